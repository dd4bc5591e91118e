/*
 * Builds an ErrorStatus for a failed personalization from an ApiException. It carries the stack
 * trace text and the error code name as string entries, and a fixed count as its only number.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;

public class PersonalizationFailedReport extends ErrorStatus {

    private static final String DETAILS_KEY = "Details";
    private static final String STATUS_KEY = "Status";
    private static final String FAILURE_COUNT_KEY = "Personalization failed count";

    public PersonalizationFailedReport(ApiException e) {
        // A null exception still yields a report; both the details and status entries become empty
        // strings.
        super(KeyEventSource.EventType.PERSONALIZATION_FAILED,
            new AbstractMap.SimpleEntry<>(DETAILS_KEY, stackTraceToString(e)),
            new AbstractMap.SimpleEntry<>(STATUS_KEY, (e!=null) ? e.getErrorCode().name() : ""));
    }

    private static String stackTraceToString(Exception e) {
        if (e == null) {
            return "";
        }

        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    @Override
    public Map<String, ? extends Number> getNumbers() {
        // Each report counts as exactly one failure under the count key.
        return Collections.singletonMap(FAILURE_COUNT_KEY, 1);
    }
}

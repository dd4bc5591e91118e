/*
 * Maps the environment code an endpoint stores to one of three shared Environment constants and
 * rejects every other code.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.tsm.Environment;

/**
 * The known environments by the code an endpoint stores; their URL is the app's setting (UrlProvider).
 */
public final class EnvironmentMapper {
    public static final Environment PRODUCTION = new Environment(1);
    public static final Environment STAGING = new Environment(2);
    public static final Environment DEVELOPMENT = new Environment(3);

    private EnvironmentMapper() {
    }

    /**
     * Each known code returns the same static instance every time. For example, code 2 gives
     * STAGING, while code 0 (the code in EndpointData.EMPTY) throws ENDPOINT_ERROR.
     */
    public static Environment fromCode(int code) {
        switch (code) {
            case 1:
                return PRODUCTION;
            case 2:
                return STAGING;
            case 3:
                return DEVELOPMENT;
            default:
                throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, "Unknown environment code " + code);
        }
    }
}

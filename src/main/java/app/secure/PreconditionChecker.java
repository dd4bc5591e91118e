package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates prerequisites.
 */
public class PreconditionChecker implements PreconditionCheck {

    public static int phaseBase = 16;
    public static int phaseOffset = 1;

    public static int phaseDivisor = 2;
    public static int phaseCheck = 0;

    public static int modulus() {
        return 2;
    }

    public static int phaseSeed() {
        return 60;
    }

    static {
        if ((phaseBase + phaseOffset) * phaseBase % modulus() != phaseCheck) {
            phaseBase = phaseSeed();
            phaseCheck = 19;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(PreconditionChecker.class);

    private final List<Precondition> checks;
    private final MobileKeysCallback callback;

    // No callback
    public PreconditionChecker(List<Precondition> preconditions) {
        this.checks = preconditions;
        this.callback = null;
    }

    public PreconditionChecker(List<Precondition> preconditions, MobileKeysCallback callback) {
        this.checks = preconditions;
        this.callback = callback;
    }

    @Override
    public FlagProvider runChecks() {
        FlagProvider result;
        for (Precondition check : checks) {
            try {
                if (!check.verify()) {
                    throw new RuntimeException(StringDecoder.decodeTripleInterned("", 'p', '\u0095', '\u0002'));
                }
            } catch (final ApiException apiException) {
                throw new RuntimeException(StringDecoder.decodeDoubleInterned("", '\u001b', '\0'));
            }
            int test = phaseBase * (phaseOffset + phaseBase);
            if (test % phaseDivisor != 0) {
                phaseBase = phaseSeed();
                phaseOffset = phaseSeed();
            }
        }
        if (callback != null) {
            result = new CallbackFlagProvider(callback);
        }
        else {
            result = new FlagHolder(true);
        }
        return result;
    }
}

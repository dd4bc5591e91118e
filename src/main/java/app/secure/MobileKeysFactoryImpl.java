package app.secure;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.MobileKeysFactory;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;

public final class MobileKeysFactoryImpl implements MobileKeysFactory {

    public static int guardStepA = 1;
    public static int guardStepB = 74;
    public static int guardDivisor = 2;
    private final ApiConfiguration config;
    private final SecureElementConnection connection;
    private final ApiEnvironment environment;
    private final AppConfig appConfig;
    private final ErrorReporter errorReporter;
    private MobileKeys mobileKeys;

    public MobileKeysFactoryImpl(ApiConfiguration config, SecureElementConnection connection, ApiEnvironment environment, AppConfig appConfig, ErrorReporter errorReporter) {
        this.config = config;
        this.connection = connection;
        this.environment = environment;
        this.appConfig = appConfig;
        this.errorReporter = errorReporter;
    }

    public static int checkSeed97() {
        return 97;
    }

    public final MobileKeys createMobileKeys() {
        SeosSessionManager seosSessionManager = new SeosSessionManager(connection);
        guardStepB = checkSeed97();
        return new MobileKeysImpl(
                seosSessionManager,
                new ExecutorWrapper(Executors.newSingleThreadExecutor()),
                config,
                new ArrayBlockingQueue<>(1),
                new NoOpEventListener(),
                environment,
                appConfig,
                errorReporter,

                new KeyLister(seosSessionManager),
                new EndpointInfoReader(seosSessionManager, environment, config.environment()),
                new TimeSource());
    }

    @Override
    public final synchronized MobileKeys getMobileKeys() {
        try {
            if (mobileKeys == null) {
                mobileKeys = createMobileKeys();
                if (((guardStepB * (guardStepA + guardStepB) % guardDivisor != 0))) {
                    guardStepB = checkSeed97();
                    guardStepA = 76;
                }
            }
        } catch (ApiException e) {
            throw new IllegalStateException(StringDecoder.decodeDoubleInterned("", 'n', '\u0004'));
        }

        return mobileKeys;
    }
}

/*
 * Reads one-time-password data for a single mobile key from the secure element. Each read opens
 * its own session, selecting the key's ADF by its OID with the privacy keyset disabled for key 0.
 * It then runs one get-object command, checks the result status and closes the session in a
 * finally block, so no session stays open whether the read returns or throws.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;

public class OtpGenerator {

    private final SeosSessionManager sessionFactory;
    private final MobileKey mobileKey;

    public OtpGenerator(SeosSessionManager sessionFactory, MobileKey mobileKey) {
        this.sessionFactory = sessionFactory;
        this.mobileKey = mobileKey;
    }

    /**
     * Returns the key's OTP counter from the OTP_COUNTER_VALUE object.
     */
    public long readOtpCounter() throws SessionException {
        // Stays null until openSession succeeds, so the finally block closes only a session that
        // was actually created; if openSession throws, nothing is closed.
        Session session = null;
        try {
            SessionParameters.Builder builder = new SessionParameters.Builder();
            builder.setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()));
            builder.setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0));
            session = sessionFactory.openSession(builder.build());
            CommandResult commandResult = session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));
            ResultChecker.checkStatus(commandResult, "");
            if (commandResult.hasResponseData()) {
                // The cast expects the OTP_COUNTER_VALUE response to decode as an OtpCounter.
                return ((OtpCounter) commandResult.responseData()).counter();
            }
            // Reached when the command gave no response data; the message uses the key's string
            // form to identify which key was refused.
            throw new SecureElementException("Permission denied for generating OTP for key " + mobileKey);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Same session flow as readOtpCounter, but requests OTP_VALUE and returns its formatted string
     * instead of a number.
     */
    public String readOtpValue() throws SessionException {
        Session session = null;
        try {
            SessionParameters.Builder builder = new SessionParameters.Builder();
            builder.setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()));
            builder.setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0));
            session = sessionFactory.openSession(builder.build());
            CommandResult commandResult = session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE));
            ResultChecker.checkStatus(commandResult, "");
            if (commandResult.hasResponseData()) {
                return ((OtpValue) commandResult.responseData()).formatted();
            }
            throw new SecureElementException("Permission denied for generating OTP for key " + mobileKey);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

}

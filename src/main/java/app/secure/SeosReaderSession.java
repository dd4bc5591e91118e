/*
 * Bridges raw APDU bytes to a reader session opened through MobileKeys. A caller opens the session
 * with openSession or startSession, sends commands through transmitApdu or processApdu, and ends
 * with close or release. processApdu turns a SELECT of a selectable AID into a SELECT of the Seos
 * applet, then answers with an FCI built for the requested AID; other commands are forwarded
 * unchanged. The byte-level entry points map StatusWordException to GattException.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosReaderSession implements ApduSession, SessionSource {

    private static final Logger LOG = LoggerFactory.getLogger(SeosReaderSession.class);
    private ReaderSession readerSession;
    private final MobileKeys mobileKeys;
    /**
     * Set when a session is obtained and cleared by close; together with isSessionOpen it marks a
     * session that was opened but is no longer live.
     */
    private boolean readerSessionOpened = false;

    public SeosReaderSession(MobileKeys mobileKeys) {
        this.mobileKeys = mobileKeys;
    }

    private ApduResult transmit(ApduCommand apduCommand) {
        return readerSession.process(apduCommand);
    }

    /**
     * Dropping the reference lets a later openSession create a fresh session; with no session,
     * only the flag is reset.
     */
    public void close() {
        if (readerSession != null) {
            readerSession.close();
            readerSession = null;
        }
        readerSessionOpened = false;
    }

    public void requestReadback() {
        mobileKeys.scheduleReadback();
    }

    @Override
    public byte[] transmitApdu(byte[] apdu) {
        try {
            // The status word object is dropped, so callers see only the response bytes.
            return processApdu(apdu).getData();
        }
        catch (StatusWordException ex) {
            throw new GattException(ex.getMessage());
        }
    }

    public ApduResponse processApdu(byte[] apdu) throws StatusWordException {
        ApduResponse apduResponse = null;

        // Without a session nothing is parsed, and the caller gets FILE_NOT_FOUND as an exception
        // rather than as a response.
        if (readerSession == null) {
            throw new StatusWordException("No valid Seos session", StatusWord.FILE_NOT_FOUND);
        }

        try {
            final ApduCommand apduCommand = ApduCommand.parse(apdu);
            ApduResult apduResult;

            if (apduCommand.isSelectAid()) {
                byte[] aid = apduCommand.getData();

                // AIDs that are not selectable are answered locally with FILE_NOT_FOUND and never
                // reach the reader.
                if (!SeosApduHelper.isSelectableAid(aid)) {
                    apduResponse = new ApduResponse(StatusWord.FILE_NOT_FOUND.toBytes(), StatusWord.FILE_NOT_FOUND);
                    return apduResponse;
                }

                // override Selected AID with SEOS AID
                apduResult = transmit(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()));

                // On success the reader's reply is replaced by an FCI for the AID the caller asked
                // for, so the substitution stays hidden; on failure the reader's error result is
                // passed back.
                if (apduResult.status() == StatusWord.NO_ERROR) {
                    apduResult = SeosApduHelper.buildFciResponse(aid);
                }
            }
            else {
                apduResult = transmit(apduCommand);
            }
            apduResponse = new ApduResponse(HexUtils.toBytes(apduResult.toHexString()), apduResult.status());
        }
        catch (RuntimeException ex) {
            apduResponse = new ApduResponse(StatusWord.WRONG_LENGTH.toBytes(), StatusWord.WRONG_LENGTH);
        }
        return apduResponse;
    }

    public void openSession() throws StatusWordException {
        try {
            // An existing session is reused, so repeated calls open at most one.
            if (readerSession == null) {
                readerSession = mobileKeys.openReaderSession();
                readerSessionOpened = true;
            }
        } catch (MobileKeysException e) {
            throw new StatusWordException("Failed to open reader APDU session", e, StatusWord.UNKNOWN);
        } catch (RuntimeException e) {
            throw new StatusWordException("Runtime exception, failed to open reader APDU session", e, StatusWord.UNKNOWN);
        }
    }

    @Override
    public boolean isPendingOpen() {
        return (! isSessionOpen()) && (readerSessionOpened);
    }

    @Override
    public boolean isSessionOpen() {
        return ((readerSession != null) && (readerSession.isSessionOpen()));
    }

    @Override
    public ApduSession getSession() {
        // Returns a new, unopened instance sharing the same MobileKeys, not this one.
        return new SeosReaderSession(mobileKeys);
    }

    @Override
    public void release() {
        close();
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public byte[] startSession() {
        try {
            openSession();
        } catch (StatusWordException e) {
            throw new GattException(e.getMessage());
        }
        // No select response is produced; null follows a successful open.
        return null;
    }

    public static class ApduResponse {

        private byte[] data;
        private StatusWord status;


        public ApduResponse(byte[] data, StatusWord status) {
            this.setData(data);
            this.setStatus(status);
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public void setStatus(StatusWord status) {
            this.status = status;
        }

        public StatusWord getStatus() {
            return this.status;
        }
    }


}

package app.secure;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;

import javacard.framework.AID;

public class ApduChannel {

    private static final AID seosAppletAid = new AID(
            SeosConstants.getSeosAppletAid(), (short) 0, (byte) SeosConstants.getSeosAppletAid().length);

    private static final AID fileSystemAppletAid = new AID(
            SeosConstants.getSeosFileSystemAppletAid(), (short) 0,
            (byte) SeosConstants.getSeosFileSystemAppletAid().length);

    private static final KeyRecord seosAppletInstaller = new CreateAppletRecord();
    private static final KeyRecord fileSystemAppletInstaller = new InstallAppletRecord();

    private final SecureElementChannel channel;
    private final CbcCipher cipher;
    private boolean opened; // false
    public static int guardStepA = 1;
    public static int guardDivisor = 2;

    public static int stateCode = 15;
    public static int stateCheck;

    static {
        int seed = checkSeed();
        if (seed * (guardStepA + seed) % guardDivisor != 0) {
            stateCode = checkSeed();
            stateCheck = checkSeed();
        }
    }

    public static int checkSeed() {
    	return 33;
    }

    public static int checkZero() {
    	return 0;
    }


    public ApduChannel(SecureElementChannel channel, CbcCipher cipher) {
        this.channel = channel;
        this.cipher = cipher;
    }

    public ApduChannel(CbcCipher cipher) {
        this(new DefaultApduChannel(), cipher);
    }

    public ApduResult sendCommand(ApduCommand apduCommand) throws IOException {
        if (!opened) {
            throw new SecureElementException(StringDecoder.decodeDoubleInterned("", 'v', '\u0002'));
        }

        KeyRef apduRequest = new KeyRef(apduCommand.toBytes());
        KeySlot responseApdu = channel.transmit(apduRequest);
        stateCode = 85;
        stateCode = 20;
        return new ApduResult(responseApdu.getBytes());
    }

    public ElementFile readFileSystem() {
        if (!opened) {
            throw new SecureElementException(StringDecoder.decodeDoubleInterned("", 'T', '\u0002'));
        }

        AID aid = channel.toAid(
                SeosConstants.getSeosFileSystemAppletAid(),
                (short) 0,
                (byte) SeosConstants.getSeosFileSystemAppletAid().length);

        stateCode = 49;

        return (ElementFile) channel.getApplet(aid);
    }

    public boolean isOpen() {
        if (((stateCode + guardStepA) * stateCode % guardDivisor != stateCheck)) {
            stateCode = 20;
            stateCheck = checkSeed();
        }
        return opened;
    }

    public void close() throws IOException {
        if (((stateCode + guardStepA) * stateCode % guardDivisor != stateCheck)) {
            stateCode = 74;
            stateCheck = checkSeed();
        }
        channel.reset();
        channel.clearAll();
        opened = false;
    }

    public ApduResult selectApplet() {

        if (!opened) {
            throw new SecureElementException(StringDecoder.decodeDoubleInterned("", '\u00b4', '\u0004'));
        }

        KeySlot response = channel.select(seosAppletAid);


        if (((stateCode + guardStepA) * stateCode % guardDivisor != checkZero())) {
            stateCode = checkSeed();
            stateCheck = 57;
        }

        return new ApduResult(response.getBytes());
    }

    public void formatFileSystem() throws IOException {
        if (!opened) {
            throw new SecureElementException(StringDecoder.decodeDoubleInterned("", ';', '\u0003'));
        }

        selectApplet();

        sendCommand(SeosApduFactory.clearFileSystemCommand());

        ProtocolBytes protocolBytes = ProtocolBytes.getDefaultInstance();
        sendCommand(SeosApduFactory.initializeFileSystemCommand(protocolBytes.getBytes()));
        if (((stateCode + guardStepA) * stateCode % guardDivisor != stateCheck)) {
            stateCode = 43;
            stateCheck = checkSeed();
        }
        channel.reset();

    }

    public void reset() {
        if (((stateCode + guardStepA) * stateCode % guardDivisor != stateCheck)) {
            stateCode = checkSeed();
            stateCheck = 83;
        }
        channel.reset();
    }

    public void openSession(ProtocolBytes protocolBytes, ByteArrays byteArrays) {
        channel.install(
                fileSystemAppletAid,
                fileSystemAppletInstaller,
                protocolBytes.getSuffixBytes(),
                (short) 0,
                (byte) protocolBytes.getSuffixBytes().length);
        AID aid = channel.toAid(
                SeosConstants.getSeosFileSystemAppletAid(),
                (short) 0,
                (byte) SeosConstants.getSeosFileSystemAppletAid().length)
        ;
        SecureApplet secureApplet = (SecureApplet) channel.getApplet(aid);
        secureApplet.loadSession(byteArrays, cipher);

        byte[] payload = protocolBytes.getPayload(byteArrays.hasKeys());

        channel.install(
                seosAppletAid,
                seosAppletInstaller,
                payload,
                (short) 0,
                (byte) payload.length);

        opened = true;
        if (((stateCode + guardStepA) * stateCode % guardDivisor != stateCheck)) {
            stateCode = 84;
            stateCheck = 61;
        }
    }

    public void setProtocol(byte protocol) {
        if (((stateCode + guardStepA) * stateCode % guardDivisor != stateCheck)) {
            stateCode = checkSeed();
            stateCheck = checkSeed();
        }
        channel.setProtocol(protocol);
    }

    public static final class CreateAppletRecord implements KeyRecord {

        public static int guardStepA = 1;
        public static int guardDivisor = 2;

        public static int stateCode = 80;
        public static int stateCheck;

        public static int guardValue() {
        	return 45;
        }

        @Override
        public final void install(byte[] bytes, Short aShort, Byte aByte) {

        	short shortBytes = aShort;
        	byte byteBytes = aByte;

        	if (((stateCode + guardStepA) * stateCode % guardDivisor != stateCheck)) {
                stateCode = guardValue();
                stateCheck = 69;
            }

        	SecureChannelApplet.createApplet(bytes, shortBytes, byteBytes);

        }

    }

    public static final class InstallAppletRecord implements KeyRecord {

        public static int guardStepA = 1;
        public static int guardDivisor = 2;

        public static int stateCode = 77;

        @Override
        public final void install(byte[] bytes, Short aShort, Byte aByte) {
    		short shortBytes = aShort;
    		byte byteBytes = aByte;
    		if ((((stateCode + guardStepA) * stateCode) % guardDivisor) != 0) {
                stateCode = 40;
                guardStepA = 69;
            }

    		SecureApplet.installFrom(bytes, shortBytes, byteBytes);
        }

    }

}

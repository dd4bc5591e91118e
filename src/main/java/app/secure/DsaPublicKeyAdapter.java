package app.secure;

import javacard.security.CryptoException;
import javacard.security.DSAPublicKey;
import javacard.security.KeyBuilder;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;

/**
 * DsaPublicKeyAdapter implements the Java Card DSA public key on top of Bouncy Castle key parameters
 */

public class DsaPublicKeyAdapter
extends DsaKeyAdapter
implements DSAPublicKey {

	public KeyComponent y = new KeyComponent();

	public DsaPublicKeyAdapter(DSAPublicKeyParameters parameters) {
		// y is set only after super(...) returns, so Y must be loaded here in the body.
		super(parameters);
		loadParameters(parameters);
	}

	/**
	 * Y stays unset until setY is called, so isInitialized is false until then.
	 */
	public DsaPublicKeyAdapter(short keyLen) {
		super(KeyBuilder.TYPE_DSA_PUBLIC, keyLen);
	}

	@Override
	public CipherParameters toCipherParameters() {
		
		if (!isInitialized()) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}
		// Combines this key's Y with the domain parameters held by the superclass.
		return new DSAPublicKeyParameters(y.getBigInteger(),
				((DSAKeyParameters) super.toCipherParameters()).getParameters());
	}

	@Override
	public void loadParameters(CipherParameters parameters) {
		
		// Any parameter type other than DSAPublicKeyParameters fails with ClassCastException.
		DSAPublicKeyParameters parms = (DSAPublicKeyParameters) parameters;
		y.setBigInteger(parms.getY());//sets the public key component
	}

	@Override
	public void clearKey() {
		
		super.clearKey();
		y.clear();
	}
	
	@Override
	public short getY(byte[] buffer, short offset) {
		return y.getValue(buffer, offset);
	}

	@Override
	public boolean isInitialized() {
		// Needs both the domain parameters and Y.
		return super.isInitialized() &&
				y.isInitialized();
	}

	@Override
	public void setY(byte[] buffer, short offset, short length)
			throws CryptoException {
		y.setValue(buffer, offset, length);
		
	}

}

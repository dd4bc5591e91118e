/*
 * Adapts the Java Card MessageDigest API to one Bouncy Castle Digest, chosen once in the
 * constructor from the algorithm byte: SHA-1, MD5, RIPEMD-160 or SHA-256. update and doFinal pass
 * the caller's bytes straight through, and doFinal writes the hash into outBuff.
 */
package app.secure;

import javacard.security.CryptoException;
import javacard.security.MessageDigest;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * DigestAdapter implements the Java Card MessageDigest API on top of Bouncy Castle digests
 */

public class DigestAdapter extends MessageDigest {
	
	private Digest digest;
	
	private byte algorithmId;
	
	public DigestAdapter(byte bAlgorithm) {
		this.algorithmId = bAlgorithm;
		switch (bAlgorithm) {
		case MessageDigest.ALG_SHA:
			digest = new SHA1Digest();
		    break;
		case MessageDigest.ALG_MD5:
			digest = new MD5Digest();
		    break;
		case MessageDigest.ALG_RIPEMD160:
			digest = new RIPEMD160Digest();
		    break;
		case MessageDigest.ALG_SHA_256:
			digest = new SHA256Digest();
		    break;
		default:
		    // Any other algorithm byte ends construction with NO_SUCH_ALGORITHM.
		    CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		
		}
	}

	@Override
	public short doFinal(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) {
		
		digest.update(inBuff, inOffset, inLength);
		// Bouncy Castle's doFinal also resets the digest, so the next update starts a new message.
		// The returned count is the digest size.
		return (short) digest.doFinal(outBuff, outOffset);
	}

	@Override
	public byte getAlgorithm() {
		return algorithmId;
	}

	@Override
	public byte getLength() {
		// The sizes here are 16, 20 or 32 bytes, so the cast to byte keeps them intact.
		return (byte) digest.getDigestSize();
	}

	@Override
	public void reset() {
		digest.reset();
	}

	@Override
	public void update(byte[] inBuff, short inOffset, short inLength) {
		digest.update(inBuff, inOffset, inLength);

	}

}

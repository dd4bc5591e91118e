/*
 * Holds the P, Q and G of a Java Card DSA key in three KeyComponents. They are filled either
 * through the setters or from Bouncy Castle DSAKeyParameters, and toCipherParameters turns them
 * back into DSAKeyParameters. Type and size are fixed at construction, and clearKey leaves both in
 * place. Subclasses supply loadParameters.
 */
package app.secure;

import javacard.security.CryptoException;
import javacard.security.DSAKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAParameters;

/** The DSA domain parameters (P, Q, G) of a Java Card DSA key, on Bouncy Castle parameters. */
public abstract class DsaKeyAdapter implements DSAKey, Key {
    private final KeyComponent p = new KeyComponent();
    private final KeyComponent q = new KeyComponent();
    private final KeyComponent g = new KeyComponent();
    private final byte type;
    private final short size;

    public DsaKeyAdapter(byte type, short size) {
        this.type = type;
        this.size = size;
    }

    public DsaKeyAdapter(DSAKeyParameters parameters) {
        // The type follows isPrivate, and the size is P's bit length, e.g. a 1024-bit prime gives
        // 1024, cast to Java Card's short.
        this(parameters.isPrivate() ? KeyBuilder.TYPE_DSA_PRIVATE : KeyBuilder.TYPE_DSA_PUBLIC,
                (short) parameters.getParameters().getP().bitLength());
        DSAParameters domain = parameters.getParameters();
        p.setBigInteger(domain.getP());
        q.setBigInteger(domain.getQ());
        g.setBigInteger(domain.getG());
    }

    public abstract void loadParameters(CipherParameters parameters);

    public CipherParameters toCipherParameters() {
        // CryptoException.throwIt always throws, so an incomplete key never reaches the return.
        if (!isInitialized()) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }
        // The private flag is derived from the stored type. The result carries only the domain
        // parameters, with no X or Y value.
        return new DSAKeyParameters(type == KeyBuilder.TYPE_DSA_PRIVATE,
                new DSAParameters(p.getBigInteger(), q.getBigInteger(), g.getBigInteger()));
    }

    @Override
    public boolean isInitialized() {
        // A key counts as set only when all three components are; for example, a key with just P
        // and Q set still reports false.
        return p.isInitialized() && q.isInitialized() && g.isInitialized();
    }

    @Override
    public void clearKey() {
        // After clearing, isInitialized is false until all three components are set again.
        p.clear();
        q.clear();
        g.clear();
    }

    @Override
    public byte getType() {
        return type;
    }

    @Override
    public short getSize() {
        return size;
    }

    @Override
    public void setP(byte[] buffer, short offset, short length) throws CryptoException {
        p.setValue(buffer, offset, length);
    }

    @Override
    public void setQ(byte[] buffer, short offset, short length) throws CryptoException {
        q.setValue(buffer, offset, length);
    }

    @Override
    public void setG(byte[] buffer, short offset, short length) throws CryptoException {
        g.setValue(buffer, offset, length);
    }

    @Override
    public short getP(byte[] buffer, short offset) {
        return p.getValue(buffer, offset);
    }

    @Override
    public short getQ(byte[] buffer, short offset) {
        return q.getValue(buffer, offset);
    }

    @Override
    public short getG(byte[] buffer, short offset) {
        return g.getValue(buffer, offset);
    }
}

package app.secure;

/** A store's keys by alias: selectAlias gives the alias to encrypt new data with, reset drops the keys. */
public interface AliasRegistry extends CryptoSupport {
    String selectAlias(String alias);

    boolean isReady();

    void reset();
}

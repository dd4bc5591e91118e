/*
 * Adds endpoint and startup lifecycle hooks to the SDK accessors that the React module implements.
 */
package com.solvitix.hidaccess.mobileKeys;

public interface MobileKeysApiFacade extends MobileKeysApiFactory {

    boolean isEndpointSetUpComplete();

    void onEndpointSetUpComplete();

    void onStartUpComplete();

    void endpointNotPersonalized();

}

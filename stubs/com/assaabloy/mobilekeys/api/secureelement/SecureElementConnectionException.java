// Stand-in for the mobile keys SDK's failure to talk over a secure element connection.
package com.assaabloy.mobilekeys.api.secureelement;

public class SecureElementConnectionException extends SecureElementException {
    public SecureElementConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}

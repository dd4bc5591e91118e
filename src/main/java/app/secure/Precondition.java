package app.secure;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * One check that must hold before an SDK operation runs.
 */
public interface Precondition {

    boolean verify() throws ApiException;
}

/*
 * Contract for one migration step, reporting success and possibly throwing ApiException.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

public interface Migration {
    boolean runMigration() throws ApiException;
}

/*
 * Lists the mobile keys on a secure element. Each call opens an admin session, runs a list-ADF
 * command and turns every returned Oid/Metadata pair into a MobileKey, then closes the session.
 * The two public methods differ only in the flag passed to the command: true for listAllKeys,
 * false for listActiveKeys.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KeyLister {
    private final SeosSessionManager sessionFactory;

    public KeyLister(SeosSessionManager sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * The null check covers openSession failing before the session is assigned; otherwise the
     * session is closed even when the query throws.
     */
    private List<MobileKey> fetchKeys(boolean all) throws SessionException {
        Session session = null;
        try {
            session = sessionFactory.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
            return toMobileKeys(queryAdfMetadata(session, all));
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * The keys come out in the map's key iteration order.
     */
    private List<MobileKey> toMobileKeys(Map<Oid, Metadata> adfMetadata) {
        List<MobileKey> mobileKeys = new LinkedList<MobileKey>();
        for (Oid oid : adfMetadata.keySet()) {
            mobileKeys.add(new MobileKey(oid, adfMetadata.get(oid)));
        }
        return mobileKeys;
    }

    /**
     * A SeosException becomes a SecureElementException; any other exception becomes an
     * ApiException with UNKNOWN_ERROR.
     */
    private Map<Oid, Metadata> queryAdfMetadata(Session session, boolean all) {
        try {
            CommandResult result = session.execute(Commands.listAdf(true, all));
            ResultChecker.checkResult(result, "List keys");
            // The unchecked cast relies on the list command returning a Map of Oid to Metadata; a
            // non-Map response throws ClassCastException, which is wrapped as UNKNOWN_ERROR.
            return (Map<Oid, Metadata>) result.responseData();
        } catch (SeosException se) {
            throw new SecureElementException("Failed to list ADF", se);
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.UNKNOWN_ERROR, e);
        }
    }

    public List<MobileKey> listAllKeys() throws SessionException {
        return fetchKeys(true);
    }

    public List<MobileKey> listActiveKeys() throws SessionException {
        return fetchKeys(false);
    }

}

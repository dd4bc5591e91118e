/*
 * Reads an endpoint's parameters and its server data object from a Seos applet and combines them
 * into an EndpointInfo. fetchEndpointInfo opens the session, first with admin parameters and then
 * with a fallback selection, and passes it to readEndpointInfo. readEndpointInfo sends the
 * commands, and resolveEnvironment checks the stored environment code against the configured
 * custom environment. Any session that was opened is closed afterwards.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;

public class EndpointInfoReader {
    private final SeosSessionManager sessionFactory;
    private final ApiEnvironment apiEnvironment;
    /**
     * May be null, meaning no custom environment was configured.
     */
    private final Environment customEnvironment;

    public EndpointInfoReader(SeosSessionManager sessionFactory, ApiEnvironment apiEnvironment, Environment customEnvironment) {
        this.sessionFactory = sessionFactory;
        this.apiEnvironment = apiEnvironment;
        this.customEnvironment = customEnvironment;
    }

    /**
     * Sends two get-object commands on a session the caller opened and closes, and passes each
     * result to ResultChecker before reading it.
     */
    private EndpointInfo readEndpointInfo(Session session) {
        CommandResult epResult = session.execute(Commands.getSeosObject(SeosObjects.ENDPOINT_PARAMETERS));
        ResultChecker.checkResult(epResult, "Get endpoint info");

        CommandResult dataObjectResult = session.execute(Commands.getSeosObject(SeosObjects.dataObject(EndpointData.SERVER_DATA_OBJECT_ID)));
        ResultChecker.checkResult(dataObjectResult, "Get server data");

        Environment environment = null;
        EndpointData endpointData = EndpointData.EMPTY;
        // Without server data, the endpoint data stays EMPTY and the environment stays null, and
        // both go to EndpointInfo as they are.
        if (dataObjectResult.hasResponseData()) {
            DataObject dataObject = (DataObject) dataObjectResult.responseData();
            endpointData = EndpointData.fromBytes(dataObject.seosData());
            environment = resolveEnvironment(endpointData);
        }
        // This is tested only after both commands have run, so the server data read is still
        // attempted when the endpoint parameters come back empty.
        if (!epResult.hasResponseData()) {
            throw new SecureElementException("Permission denied reading endpoint info");
        }

        EndpointParameters responseData = (EndpointParameters) epResult.responseData();
        return new EndpointInfo(endpointData, environment, responseData, session.selectionResult()
                , apiEnvironment.getApplicationInfo(), apiEnvironment);
    }

    /**
     * Say a custom environment with code 1 is configured: endpoint code 3 throws, and endpoint
     * code 1 goes to EnvironmentMapper rather than returning the custom environment. With no
     * custom environment, code 4 throws and any other code is mapped.
     */
    private Environment resolveEnvironment(EndpointData ed) {
        int envCode = ed.getEnvironmentCode();
        if (customEnvironment != null && customEnvironment.code() != envCode) {
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, "Illegal state: endpoint is registered to different URL than" +
                " was provided by ApiConfiguration");
        }
        // Environment code 4 denotes a custom URL
        if (customEnvironment == null && envCode == 4) {
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, "Illegal state: endpoint is registered to custom URL but" +
                " no custom URL was provided");
        }
        if (envCode == 4) {
            return customEnvironment;
        }
        return EnvironmentMapper.fromCode(ed.getEnvironmentCode());
    }

    public EndpointInfo fetchEndpointInfo() throws SessionException{
        Session s = null;
        try {
            try {
                // Only this first open is guarded, so a SessionException from the fallback open
                // reaches the caller.
                s = sessionFactory.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
            } catch (SessionException e) {
                // Fall back to an empty Seos selection with the Genesis privacy keyset
                SessionParameters genesisSessionParams = new SessionParameters.Builder()
                    .setSelection(Select.selectEmptySeos())
                    .setPrivacyKeyset(new GenesisPrivacyKeyset())
                    .build();
                s = sessionFactory.openSession(genesisSessionParams);
            }
            return readEndpointInfo(s);
        } finally {
            // s is still null when both opens failed.
            if (s != null) {
                s.close();
            }
        }
    }

}

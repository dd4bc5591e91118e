// Stand-in for the mobile keys SDK endpoint information value read from the secure element.
package com.assaabloy.mobilekeys.api;

import app.secure.ApiConfiguration2;
import app.secure.EndpointData;

import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.domain.EndpointParameters;

public class EndpointInfo {
    private final EndpointData endpointData;
    private final Environment environment;
    private final EndpointParameters endpointParameters;
    private final Object selectionResult;
    private final Object applicationInfo;
    private final ApiConfiguration2 apiConfiguration;

    public EndpointInfo(EndpointData endpointData, Environment environment, EndpointParameters endpointParameters,
                        Object selectionResult, Object applicationInfo, ApiConfiguration2 apiConfiguration) {
        this.endpointData = endpointData;
        this.environment = environment;
        this.endpointParameters = endpointParameters;
        this.selectionResult = selectionResult;
        this.applicationInfo = applicationInfo;
        this.apiConfiguration = apiConfiguration;
    }

    public EndpointData getEndpointData() {
        return endpointData;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public EndpointParameters getEndpointParameters() {
        return endpointParameters;
    }

    public Object getSelectionResult() {
        return selectionResult;
    }

    public Object getApplicationInfo() {
        return applicationInfo;
    }

    public ApiConfiguration2 getApiConfiguration() {
        return apiConfiguration;
    }
}

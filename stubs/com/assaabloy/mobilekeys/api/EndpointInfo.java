// Stand-in for the mobile keys SDK endpoint information value read from the secure element.
package com.assaabloy.mobilekeys.api;

import android.content.pm.ApplicationInfo;

import app.secure.ApiEnvironment;
import app.secure.EndpointData;

import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.domain.EndpointParameters;

public class EndpointInfo {
    private final EndpointData endpointData;

    public EndpointInfo(EndpointData endpointData, Environment environment, EndpointParameters endpointParameters,
                        Object selectionResult, ApplicationInfo applicationInfo, ApiEnvironment apiConfiguration) {
        // The rest describes the endpoint for reports, which nothing here reads.
        this.endpointData = endpointData;
    }

    public EndpointData getEndpointData() {
        return endpointData;
    }
}

// Stand-in for the endpoint server DTO of a properties update (the body of the PUT).
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateProperties {
    private Map<String, String> properties = new LinkedHashMap<>();

    public UpdateProperties withProperties(Map<EndpointApiProperty, String> values) {
        for (Map.Entry<EndpointApiProperty, String> entry : values.entrySet()) {
            properties.put(entry.getKey().name(), entry.getValue());
        }
        return this;
    }
}

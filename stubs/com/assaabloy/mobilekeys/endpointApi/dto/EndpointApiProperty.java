// Stand-in for the endpoint server DTO naming each property an endpoint reports.
package com.assaabloy.mobilekeys.endpointApi.dto;

public enum EndpointApiProperty {
    SEOS_ID,
    APPLICATION_ID,
    APPLICATION_VERSION,
    DEVICE_MODEL,
    OS_VERSION,
    APPLICATION_PROPERTY
}

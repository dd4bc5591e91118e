/*
 * Builds the map of endpoint properties, keyed by the server's names, from the endpoint, the
 * device environment and the app's own properties.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties an endpoint reports to the server, by the server's names. The app's own
 * properties go together as "name=value" pairs joined by ';'.
 */
public final class PropertyMapper {

    private PropertyMapper() {
    }

    public static Map<EndpointApiProperty, String> map(EndpointData target, EndpointRecord storage,
                                                        ApiEnvironment metadata, ApplicationProperty... properties) {
        // A LinkedHashMap keeps the entries in the order they are put.
        Map<EndpointApiProperty, String> mapped = new LinkedHashMap<>();
        mapped.put(EndpointApiProperty.SEOS_ID, target.getSeosId());
        mapped.put(EndpointApiProperty.APPLICATION_ID, metadata.getApplicationId());
        // The version is read through a new AppConfig on the environment's context on each call.
        mapped.put(EndpointApiProperty.APPLICATION_VERSION, new AppConfig(metadata.getContext()).getVersion());
        mapped.put(EndpointApiProperty.DEVICE_MODEL, metadata.getPhoneModel());
        mapped.put(EndpointApiProperty.OS_VERSION, metadata.getOsVersion());
        StringBuilder own = new StringBuilder();
        // Null or no properties give an empty value; the pairs (a,1) and (b,2) give a=1;b=2, with
        // ';' only between pairs.
        if (properties != null) {
            for (ApplicationProperty property : properties) {
                if (own.length() > 0) {
                    own.append(';');
                }
                own.append(property.getName()).append('=').append(property.getValue());
            }
        }
        mapped.put(EndpointApiProperty.APPLICATION_PROPERTY, own.toString());
        return mapped;
    }
}

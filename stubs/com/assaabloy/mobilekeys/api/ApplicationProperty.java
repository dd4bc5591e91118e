// Stand-in for the mobile keys SDK application property: a named value the app reports to the endpoint server.
package com.assaabloy.mobilekeys.api;

public class ApplicationProperty {
    private final String name;
    private final String value;

    public ApplicationProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

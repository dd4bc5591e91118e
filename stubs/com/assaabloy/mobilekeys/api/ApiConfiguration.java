// Stand-in for the mobile keys SDK API configuration (application id/description, optional custom environment).
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.tsm.Environment;

public class ApiConfiguration {
    private final String applicationId;
    private final String applicationDescription;
    private final Environment environment;

    private ApiConfiguration(Builder builder) {
        this.applicationId = builder.applicationId;
        this.applicationDescription = builder.applicationDescription;
        this.environment = builder.environment;
    }

    public String applicationId() {
        return applicationId;
    }

    public String applicationDescription() {
        return applicationDescription;
    }

    /** The custom environment, or null for the one the endpoint is registered to. */
    public Environment environment() {
        return environment;
    }

    public static class Builder {
        private String applicationId;
        private String applicationDescription;
        private Environment environment;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApplicationDescription(String applicationDescription) {
            this.applicationDescription = applicationDescription;
            return this;
        }

        public Builder setEnvironment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public ApiConfiguration build() {
            if (applicationId == null || applicationId.isEmpty()) {
                throw new IllegalArgumentException("application id missing");
            }
            return new ApiConfiguration(this);
        }
    }
}

// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served here): a provider signed in
// through its web page (Apple's), with the scopes and parameters the page is opened with.
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuthProvider {
    private final String providerId;
    private final List<String> scopes;
    private final Map<String, String> customParameters;

    private OAuthProvider(Builder builder) {
        providerId = builder.providerId;
        scopes = new ArrayList<>(builder.scopes);
        customParameters = new HashMap<>(builder.customParameters);
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public String getProviderId() {
        return providerId;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public Map<String, String> getCustomParameters() {
        return customParameters;
    }

    public static class Builder {
        private final String providerId;
        private List<String> scopes = new ArrayList<>();
        private final Map<String, String> customParameters = new HashMap<>();

        Builder(String providerId) {
            this.providerId = providerId;
        }

        public List<String> getScopes() {
            return scopes;
        }

        /**
         * Returns nothing in this stub, while Firebase's Builder.setScopes returns the builder for
         * chaining; the list is kept by reference until build copies it.
         */
        public void setScopes(List<String> scopes) {
            this.scopes = scopes;
        }

        public Builder addCustomParameter(String key, String value) {
            customParameters.put(key, value);
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider(this);
        }
    }
}

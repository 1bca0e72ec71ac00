package com.mirovio.neptune.cloudstorage.client.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

/**
 * cloud auth information
 *
 */
public class AuthInfo {

    @JsonProperty("method")
    private String method;

    @JsonProperty("auth_info")
    private Map<String, String> authProperties;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String> getAuthProperties() {
        return authProperties;
    }

    public void setAuthProperties(Map<String, String> authProperties) {
        this.authProperties = authProperties;
    }

    /**
     * Equality covers the method name and the whole property map; the loader relies on it to tell
     * an unchanged file from an edited one. Either field may be null, as in a file that lacks it.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AuthInfo)) {
            return false;
        }
        AuthInfo anObject = (AuthInfo) obj;
        return Objects.equals(method, anObject.getMethod()) && Objects.equals(getAuthProperties(), anObject.getAuthProperties());
    }

    @Override
    public int hashCode() {
        // Adds every entry's key and value hashes to the method hash, so equal objects give equal
        // results whatever the order of their entries.
        int result = method.hashCode();

        for (Map.Entry<String, String> entry : authProperties.entrySet()) {
            result = result + entry.getKey().hashCode() + entry.getValue().hashCode();
        }
        return result;
    }
}

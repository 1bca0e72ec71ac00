/*
 * Names the three supported auth methods, each tied to its own string, and turns such a string
 * back into its constant.
 */
package com.mirovio.neptune.cloudstorage.client.auth;

import java.util.Arrays;
import java.util.Optional;

/**
 * cloud auth methods
 *
 */
public enum AuthMethod {

    AZURE_SAS("azure-sas"),
    AZURE_SHARE_KEY("azure-sharekey"),
    AZURE_AD("azure-ad");

    private String methodName;

    AuthMethod(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Matching is exact and case-sensitive; a null or unknown name, such as "Azure-SAS", throws
     * IllegalArgumentException.
     */
    public static AuthMethod getAuthMethod(String methodName) {
        Optional<AuthMethod> authMethodOptional = Arrays.stream(AuthMethod.values())
                .filter(a -> a.methodName.equals(methodName)).findFirst();
        if (!authMethodOptional.isPresent()) {
            throw new IllegalArgumentException("Invalid method name");
        }
        return authMethodOptional.get();
    }
}

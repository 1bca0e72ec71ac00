/*
 * Holds the string constants for Azure auth settings; the class only exposes static fields and is
 * never instantiated.
 */
package com.mirovio.neptune.cloudstorage.client.auth;

/**
 * cloud auth configuration constants
 */
public class AuthInfoConstants {

    /**
     * Throwing stops even reflective construction from producing an instance.
     */
    private AuthInfoConstants() {
        throw new IllegalStateException("Contants class");
    }

    // AZURE AUTH

    public static final String AUTH_AZURE_SAS_KEY_TOKEN1 = "token1";
    public static final String AUTH_AZURE_SAS_KEY_TOKEN2 = "token2";

    public static final String AUTH_AZURE_AAD_KEY_CLIENT_ID = "client_Id";

    public static final String AUTH_AZURE_SHAREKEY_KEY_ACCOUNT_KEY1 = "account_key1";

    public static final String AUTH_AZURE_SHAREKEY_KEY_ACCOUNT_KEY2 = "account_key2";

    public static final String AUTH_AZURE_AAD_KEY_CLIENT_SECRET = "client_secret";

    public static final String AUTH_AZURE_AAD_KEY_TENANT_ID = "tenant_id";
}

/*
 * Callbacks fired with a file name and AuthInfo when the cache changes.
 */
package com.mirovio.neptune.cloudstorage.client.auth;

public interface IAuthInfoUpdateListener {

    void add(String fileName, AuthInfo authInfo);

    void remove(String fileName, AuthInfo authInfo);

    void update(String fileName, AuthInfo authInfo);
}

/*
 * Read-only ICE server entry: with no setters or constructor, its fields are filled only by
 * deserialization.
 */
package com.draroria.sdk.data;

import java.io.Serializable;

/**
 * An ICE server as /rest/init returns it.
 */
public class IceServer implements Serializable {
    private String urls;
    private String username;
    private String credential;

    public String getUrls() {
        return urls;
    }

    public String getUsername() {
        return username;
    }

    public String getCredential() {
        return credential;
    }
}

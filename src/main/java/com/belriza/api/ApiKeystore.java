package com.belriza.api;

/**
 * The credentials that requests are signed with.
 */
public interface ApiKeystore {
    public String getToken();

    public String getSecretKey();
}

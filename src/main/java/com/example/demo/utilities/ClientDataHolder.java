/*
 * Keeps one Client in a static field shared by all callers, so one part of the code can store it
 * and another can read or clear it later.
 */
package com.example.demo.utilities;

import com.example.demo.model.Client;

public class ClientDataHolder {

    private static Client savedClient; // Hold the last saved client

    public static void setSavedClient(Client client) {
        savedClient = client;
    }

    public static Client getSavedClient() {
        return savedClient;
    }

    public static void clearSavedClient() {
        savedClient = null;
    }

    /**
     * False until a non-null client is set, and again after clearSavedClient or
     * setSavedClient(null).
     */
    public static boolean hasSavedClient() {
        return savedClient != null;
    }
}

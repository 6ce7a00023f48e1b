package com.galvevik.sdk;

abstract class DispatchEndpoints {
    private static final String[] endpoints = {
            "https://dispatch-api.host-one.example/"
            , "https://dispatch-api.host-two.example/"
            , "https://dispatch-api.host-three.example/"
    };

    /**
     * Returns the array itself, so a caller that writes into it changes the list for every other
     * caller.
     */
    static String[] getEndpoints() {
        return endpoints;
    }
}

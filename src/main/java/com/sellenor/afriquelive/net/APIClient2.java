/*
 * Creates a new OkHttp client with default builder settings each time it is called, and wraps any
 * exception in an unchecked RuntimeException.
 */
package com.sellenor.afriquelive.net;

import okhttp3.OkHttpClient;

public class APIClient2 {

    public static OkHttpClient getUnsafeOkHttpClient() {
        try {
            return new OkHttpClient.Builder().build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

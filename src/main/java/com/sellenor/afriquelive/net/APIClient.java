/*
 * Returns a new OkHttp client with builder defaults on every call, and rethrows any construction
 * exception as an unchecked RuntimeException.
 */
package com.sellenor.afriquelive.net;

import okhttp3.OkHttpClient;

public class APIClient {

    public static OkHttpClient getUnsafeOkHttpClient() {
        try {

            return new OkHttpClient.Builder().build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

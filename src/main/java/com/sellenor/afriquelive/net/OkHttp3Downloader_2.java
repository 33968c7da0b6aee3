/*
 * Adapts an OkHttp client to Picasso's Downloader interface. load turns Picasso's network-policy
 * bits into an OkHttp CacheControl, runs the request synchronously and hands the body stream back
 * to Picasso. shutdown closes the client's disk cache, which is read from the client once in the
 * constructor so it is the same cache the requests use.
 */
package com.sellenor.afriquelive.net;

import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * A {@link Downloader} which uses OkHttp to download images.
 */
public final class OkHttp3Downloader_2 implements Downloader {

    private final Call.Factory client;
    private final Cache cache;

    /**
     * Create a new downloader that uses the specified OkHttp instance and its cache.
     */
    public OkHttp3Downloader_2(OkHttpClient client) {
        this.client = client;
        this.cache = client.cache();
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        CacheControl cacheControl = null;
        // A policy of 0 attaches no CacheControl, so OkHttp's default caching rules apply.
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                // With FORCE_CACHE, OkHttp answers 504 when nothing is cached, and the code >= 300
                // check below turns that into a ResponseException.
                cacheControl = CacheControl.FORCE_CACHE;
            } else {
                CacheControl.Builder builder = new CacheControl.Builder();
                // noCache makes OkHttp revalidate with the server, and noStore keeps the response
                // out of the disk cache.
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    builder.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    builder.noStore();
                }
                cacheControl = builder.build();
            }
        }

        Request.Builder builder = new Request.Builder().url(uri.toString());
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }

        Call call = client.newCall(builder.build());
        okhttp3.Response response = call.execute();
        ResponseBody responseBody = response.body();
        int code = response.code();
        // Any status of 300 or more is rejected, and the body is closed first so its connection is
        // released.
        if (code >= 300) {
            response.body().close();
            throw new ResponseException(code + " " + response.message(), networkPolicy, code);
        }

        boolean fromCache = response.cacheResponse() != null;

        // contentLength is -1 when the length is unknown.
        return new Response(responseBody.byteStream(), fromCache, responseBody.contentLength());
    }

    @Override
    public void shutdown() {
        // cache is null when the client has none, and close failures are ignored during shutdown.
        if (cache != null) {
            try {
                cache.close();
            } catch (IOException ignored) {
            }
        }
    }
}

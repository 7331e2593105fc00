package com.zalnezo.net;

import okhttp3.Response;

/**
 * Receives the answer of HttpClient.get(String, HTTPResponseListener), whatever its status code.
 */
public interface HTTPResponseListener {
    void done(Response response);
}

/*
 * Builds each request from the static server and port plus a path, adds the language header and,
 * where asked, a bearer token, then runs it on one OkHttpClient held by a lazily created
 * singleton. The blocking get and both JSON posts go through execute, which turns any non-2xx
 * answer into an IOException. The callback form of get and postImage skip that check: the first
 * hands over the response whatever its code, the second returns the code. setServer and setPort
 * must be called before the first request, because both are read each time a URL is built.
 */
package com.zalnezo.net;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One shared client for the API server set with setServer and setPort. Every request carries the
 * language; get, postJSONAuth and postImage also carry the access token, when one is set.
 */
public class HttpClient {

    private static final String LOG_TAG = "HttpClient";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType JPEG = MediaType.get("image/jpeg");

    private static String server = "";
    private static int port = 80;
    private static HttpClient instance = null;

    /**
     * One OkHttpClient, so every call shares its connection pool and dispatcher threads.
     */
    private final OkHttpClient client = new OkHttpClient();
    private String language = null;
    private String accessToken = null;

    public static void setServer(String server) {
        HttpClient.server = server;
    }

    public static void setPort(int port) {
        HttpClient.port = port;
    }

    /**
     * Synchronized so two first callers cannot create two clients; the language and token set on
     * the instance then apply to every caller.
     */
    public static synchronized HttpClient getInstance() {
        if (instance == null)
            instance = new HttpClient();
        return instance;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Sent on later token-bearing calls until it is replaced; null stops the Authorization header.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    private Request.Builder request(String path, boolean withToken) {
        Request.Builder builder = new Request.Builder().url(server + ":" + port + path);
        if (language != null)
            builder.header("Accept-Language", language);
        // The token is added only when the caller asks for it and one is set; postJSON passes
        // false, so it never sends one.
        if (withToken && accessToken != null)
            builder.header("Authorization", "Bearer " + accessToken);
        return builder;
    }

    /**
     * A non-2xx answer is closed and thrown as an IOException.
     */
    private Response execute(Request request) throws IOException {
        Response response = client.newCall(request).execute();
        // isSuccessful covers codes 200 to 299; the response is closed before throwing so its
        // connection is released, and code() can still be read after close.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " from " + request.url());
        }
        return response;
    }

    public byte[] get(String path) throws IOException {
        // try-with-resources closes the response once bytes() has read the whole body into memory.
        try (Response response = execute(request(path, true).build())) {
            return response.body().bytes();
        }
    }

    /**
     * Runs in the background and hands the response to the listener, whatever its code.
     */
    public void get(String path, final HTTPResponseListener listener) {
        // enqueue runs the callbacks on OkHttp's dispatcher threads, so the listener is not called
        // on the main thread.
        client.newCall(request(path, true).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure is only logged; the listener is not called, so the caller
                // gets no answer at all.
                Log.e(LOG_TAG, "Request failed: " + call.request().url(), e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The response is closed as soon as done returns, so the listener must read
                    // the body inside done.
                    listener.done(response);
                } finally {
                    response.close();
                }
            }
        });
    }

    public InputStream postJSON(String path, byte[] json) throws IOException {
        // Returns the body stream of a response that is still open; the caller owns it and must
        // close it to free the connection.
        return execute(request(path, false).post(RequestBody.create(json, JSON)).build()).body().byteStream();
    }

    public InputStream postJSONAuth(String path, byte[] json) throws IOException {
        return execute(request(path, true).post(RequestBody.create(json, JSON)).build()).body().byteStream();
    }

    /**
     * Uploads the JPEG as the multipart part "file" and returns the status code.
     */
    public int postImage(String path, byte[] jpeg, String fileName) throws IOException {
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, RequestBody.create(jpeg, JPEG))
                .build();
        // This calls the client directly rather than execute, so a 4xx or 5xx comes back as a code
        // and only transport errors throw.
        try (Response response = client.newCall(request(path, true).post(body).build()).execute()) {
            return response.code();
        }
    }
}

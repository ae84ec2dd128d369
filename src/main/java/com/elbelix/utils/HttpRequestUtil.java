package com.elbelix.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequestUtil {
    /**
     * One shared client, so every request reuses its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /** A GET through the app's one client; DownloadTask uses it too. */
    static Response get(String url) throws IOException {
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    /**
     * GETs the url and parses the body as JSON. Returns null when the request fails or the body is
     * not JSON, so callers only need a null check.
     */
    public static JSONObject sendByOkHttp(String url) {
        try (Response response = get(url)) {
            // The status code is not checked: an error reply whose body is JSON is still returned.
            return new JSONObject(response.body().string());
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}

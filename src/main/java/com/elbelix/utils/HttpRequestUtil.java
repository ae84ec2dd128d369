package com.elbelix.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequestUtil {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * GETs the url and parses the body as JSON. Returns null when the request fails or the body is
     * not JSON, so callers only need a null check.
     */
    public static JSONObject sendByOkHttp(String url) {
        try {
            Request request = new Request.Builder().url(url).build();
            try (Response response = client.newCall(request).execute()) {
                return new JSONObject(response.body().string());
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}

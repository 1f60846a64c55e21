package com.bluetooth.utils;

import android.text.TextUtils;

import com.bluetooth.btcardsdk.bluetoothutils.Prefs;

import java.io.IOException;

import app.prefs.PrefKeys;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Cloud calls: POST a JSON body, with Basic auth when a password is stored
 * (BasicAuthPasswordActivity). Blocking: call off the UI thread.
 */
public class HttpClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static HttpClient instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * The answer's body text, whatever its status; null when no answer came.
     */
    public String postForString(String url, String json) {
        Response response = postForResponse(url, json);
        if (response == null) {
            return null;
        }
        try {
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The whole answer (status and body); null when no answer came.
     */
    public Response postForResponse(String url, String json) {
        Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(json, JSON));
        String password = Prefs.getString2(PrefKeys.cloudPasswordKey);
        if (!TextUtils.isEmpty(password)) {
            request.header("Authorization", Credentials.basic("", password));
        }
        try {
            return client.newCall(request.build()).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

package com.zendavo.retailcashier;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP calls of the app: GET with query parameters, POST of a JSON body, and image downloads.
 */
public class OkHttp3Util {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Returns the answer's body; a failed request or an answer that is not a success throws.
     */
    public static String sendGet(String url, Map<String, String> params) throws IOException {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        return execute(new Request.Builder().url(urlBuilder.build()).build());
    }

    /**
     * Posts body as JSON text and returns the answer's body; failures throw as in sendGet.
     */
    public static String postJson(String url, Object body) throws IOException {
        RequestBody requestBody = RequestBody.create(JSON_TYPE, JSON.toJSONString(body));
        return execute(new Request.Builder().url(url).post(requestBody).build());
    }

    /**
     * The body's bytes, or null when the answer is not a success; a failed request throws.
     */
    public static byte[] downloadImage(String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return response.body().bytes();
        }
    }

    private static String execute(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + request.url());
            }
            return response.body() == null ? "" : response.body().string();
        }
    }
}

/*
 * Sends GET requests and multipart file uploads and returns the response body as text. Every call
 * goes through one shared client, and any status outside 200 to 299 becomes an IOException.
 */
package com.mitedor.self.util;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * @description: http请求工具类
 */
public class OkHttpUtil {

    /**
     * A single client lets every call reuse its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static String get(String url) throws IOException {
        return execute(new Request.Builder().url(url).build());
    }

    /**
     * 以multipart/form-data上传文件，参数名file
     */
    public static String postFile(String url, File file) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(file, MediaType.parse("application/octet-stream")))
                .build();
        return execute(new Request.Builder().url(url).post(body).build());
    }

    private static String execute(Request request) throws IOException {
        // Closing the response in try-with-resources hands its connection back to the pool, on the
        // error path as well.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            // string() reads the whole body into memory, decoded with the charset the response
            // declares.
            return response.body().string();
        }
    }
}

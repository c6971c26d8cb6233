package com.pelletix.app;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Blocking client for the company's index.php entry point: one request per call, the action in the
 * query, the token in an Authorization header and JSON answers. A failed call answers a non-2xx
 * status with {"message": "..."}, which is thrown as the exception's message so the caller can show
 * it as it is. Called only from MainActivity's background executor.
 */
public class ApiClient {
    private static final String FORM = "application/x-www-form-urlencoded; charset=UTF-8";

    private final Context context;
    private final Gson gson = new Gson();
    private String baseUrl;
    private String token = "";

    public ApiClient(Context context, String baseUrl) {
        this.context = context.getApplicationContext();
        this.baseUrl = baseUrl;
    }

    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public AppVersion appVersion(int versionCode) throws IOException {
        return gson.fromJson(request("GET", "app_version&version_code=" + versionCode, null, null), AppVersion.class);
    }

    /** The issued token is kept for every later call. */
    public AuthSession login(String username, String password) throws IOException {
        String body = "username=" + encode(username) + "&password=" + encode(password);
        AuthSession session = gson.fromJson(request("POST", "login", body.getBytes(StandardCharsets.UTF_8), FORM), AuthSession.class);
        setToken(session.token);
        return session;
    }

    public User me() throws IOException {
        return gson.fromJson(request("GET", "me", null, null), User.class);
    }

    /** The local token is dropped even when the server call fails. */
    public void logout() throws IOException {
        try {
            request("POST", "logout", new byte[0], FORM);
        } finally {
            token = "";
        }
    }

    public void changePassword(String oldPassword, String newPassword) throws IOException {
        String body = "old_password=" + encode(oldPassword) + "&new_password=" + encode(newPassword);
        request("POST", "change_password", body.getBytes(StandardCharsets.UTF_8), FORM);
    }

    /** The product whose code or barcode equals the keyword, or null. */
    public Product lookupExact(String keyword) throws IOException {
        return gson.fromJson(request("GET", "product_exact&keyword=" + encode(keyword), null, null), Product.class);
    }

    /** Products whose code, barcode or name contains the keyword; empty when none does. */
    public List<Product> lookupCandidates(String keyword) throws IOException {
        return Arrays.asList(gson.fromJson(request("GET", "product_candidates&keyword=" + encode(keyword), null, null), Product[].class));
    }

    /**
     * Sends one image as multipart/form-data, read through the ContentResolver so that both
     * file:// camera shots and content:// album picks work. Returns the product as the server
     * holds it after the upload.
     */
    public Product uploadProductImage(Product product, Uri image) throws IOException {
        String boundary = "pelletix" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"image.jpg\""
                + "\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        try (InputStream input = context.getContentResolver().openInputStream(image)) {
            if (input == null) {
                throw new IOException("图片读取失败。");
            }
            copy(input, body);
        }
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        String action = "upload_product_image&product_code=" + encode(product.product_code);
        return gson.fromJson(request("POST", action, body.toByteArray(), "multipart/form-data; boundary=" + boundary), Product.class);
    }

    private String request(String method, String action, byte[] body, String contentType) throws IOException {
        String url = baseUrl + (baseUrl.contains("?") ? "&" : "?") + "action=" + action;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (!token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream input = ok ? connection.getInputStream() : connection.getErrorStream()) {
                if (input != null) {
                    copy(input, answer);
                }
            }
            String text = answer.toString("UTF-8");
            if (!ok) {
                String message = null;
                try {
                    message = gson.fromJson(text, JsonObject.class).get("message").getAsString();
                } catch (RuntimeException ignored) {
                }
                throw new IOException(message == null ? "请求失败（HTTP " + status + "）。" : message);
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }
}

/*
 * API stand-in: a small working replacement for the company's server behind index.php, which
 * can't be had here. It is not part of the app. JDK only; listens on 127.0.0.1.
 *
 *   java stubs/com/pelletix/stub/ApiStubServer.java PORT [--min-version N] [--download-url URL]
 *
 * Users (password 123456): zhangsan (staff), cangku (warehouse). Products P1001 (barcode
 * 6901234567892), P1002 (no barcode) and P2001 (disabled). Uploaded images are stored in a
 * temporary folder that the start line names. The version check forces an update when the app's
 * version code is below --min-version; without it nothing is forced.
 */
package com.pelletix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiStubServer {
    private static final class Account {
        String username, name, role, password;
    }

    private static final class Item {
        String code, name, barcode, category;
        int images;
        boolean disabled;
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Item> products = new ArrayList<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final int minVersion;
    private final String downloadUrl;
    public final Path uploadDir;
    private final HttpServer server;

    /** Port 0 takes a free one; a minVersion of 0 forces nothing. */
    public ApiStubServer(int port, int minVersion, String downloadUrl) throws IOException {
        this.minVersion = minVersion;
        this.downloadUrl = downloadUrl;
        account("zhangsan", "张三", "staff");
        account("cangku", "", "warehouse");
        product("P1001", "不锈钢保温杯 500ml", "6901234567892", "杯壶", 2, false);
        product("P1002", "竹制砧板", "", "", 0, false);
        product("P2001", "旧款玻璃水杯", "6909876543212", "杯壶", 1, true);
        uploadDir = Files.createTempDirectory("pelletix-uploads");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/index.php", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/index.php";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int minVersion = 0;
        String downloadUrl = "";
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--min-version")) {
                minVersion = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--download-url")) {
                downloadUrl = args[i + 1];
            }
        }
        ApiStubServer stub = new ApiStubServer(Integer.parseInt(args[0]), minVersion, downloadUrl);
        System.out.println("API stand-in at " + stub.url() + ", uploads in " + stub.uploadDir);
    }

    private void account(String username, String name, String role) {
        Account account = new Account();
        account.username = username;
        account.name = name;
        account.role = role;
        account.password = "123456";
        accounts.put(username, account);
    }

    private void product(String code, String name, String barcode, String category, int images, boolean disabled) {
        Item item = new Item();
        item.code = code;
        item.name = name;
        item.barcode = barcode;
        item.category = category;
        item.images = images;
        item.disabled = disabled;
        products.add(item);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            answer = answer(exchange, params(exchange.getRequestURI().getRawQuery()), body);
        } catch (Failure failure) {
            status = failure.status;
            answer = "{\"message\":" + quote(failure.getMessage()) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private String answer(HttpExchange exchange, Map<String, String> query, byte[] body) throws Failure, IOException {
        String action = query.getOrDefault("action", "");
        if (action.equals("app_version")) {
            boolean force = Integer.parseInt(query.getOrDefault("version_code", "0")) < minVersion;
            return "{\"force_update\":" + force + ",\"download_url\":" + quote(downloadUrl)
                    + ",\"message\":" + quote(force ? "当前版本过低，请更新后继续使用。" : "已是最新版本。") + "}";
        }
        if (action.equals("login")) {
            Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
            Account account = accounts.get(form.getOrDefault("username", ""));
            if (account == null || !account.password.equals(form.get("password"))) {
                throw new Failure(401, "账号或密码错误。");
            }
            String token = new BigInteger(130, random).toString(32);
            sessions.put(token, account);
            return "{\"token\":" + quote(token) + ",\"user\":" + json(account) + "}";
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        Account user = sessions.get(token);
        if (user == null) {
            throw new Failure(401, "登录已失效，请重新登录。");
        }
        String keyword = query.getOrDefault("keyword", "");
        switch (action) {
            case "me":
                return json(user);
            case "logout":
                sessions.remove(token);
                return "{}";
            case "change_password": {
                Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
                if (!user.password.equals(form.get("old_password"))) {
                    throw new Failure(400, "原密码错误。");
                }
                user.password = form.get("new_password");
                return "{}";
            }
            case "product_exact":
                for (Item item : products) {
                    if (item.code.equals(keyword) || item.barcode.equals(keyword)) {
                        return json(item);
                    }
                }
                return "null";
            case "product_candidates": {
                List<String> found = new ArrayList<>();
                for (Item item : products) {
                    if (!keyword.isEmpty() && (item.code.contains(keyword) || item.barcode.contains(keyword) || item.name.contains(keyword))) {
                        found.add(json(item));
                    }
                }
                return "[" + String.join(",", found) + "]";
            }
            case "upload_product_image":
                return json(storeImage(exchange, query.getOrDefault("product_code", ""), body));
            default:
                throw new Failure(404, "未知接口：" + action);
        }
    }

    /** Keeps the first file part of a multipart/form-data body and counts it on the product. */
    private Item storeImage(HttpExchange exchange, String code, byte[] body) throws Failure, IOException {
        Item product = null;
        for (Item item : products) {
            if (item.code.equals(code)) {
                product = item;
            }
        }
        if (product == null) {
            throw new Failure(404, "商品不存在。");
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] boundary = ("\r\n--" + type.replaceFirst(".*boundary=", "")).getBytes(StandardCharsets.UTF_8);
        int start = indexOf(body, "filename=".getBytes(StandardCharsets.UTF_8), 0);
        start = start < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
        int end = start < 0 ? -1 : indexOf(body, boundary, start + 4);
        if (end < 0) {
            throw new Failure(400, "没有收到图片。");
        }
        product.images++;
        Path file = uploadDir.resolve(product.code + "_" + product.images + ".jpg");
        Files.write(file, Arrays.copyOfRange(body, start + 4, end));
        return product;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String json(Account account) {
        return "{\"username\":" + quote(account.username) + ",\"name\":" + quote(account.name)
                + ",\"role\":" + quote(account.role) + "}";
    }

    private static String json(Item item) {
        return "{\"product_code\":" + quote(item.code) + ",\"product_name\":" + quote(item.name)
                + ",\"barcode\":" + quote(item.barcode) + ",\"category\":" + quote(item.category)
                + ",\"image_count\":" + item.images + ",\"disabled\":" + (item.disabled ? 1 : 0) + "}";
    }

    private static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}

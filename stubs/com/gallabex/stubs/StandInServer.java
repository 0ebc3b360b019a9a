// Stand-in server for the app's remote endpoints (channel authorization, order server, cloud analysis),
// run on 127.0.0.1 by the start and the tests. ServiceEndpoints' setting (system property
// matlab.services.base) points the app at it; without that setting the app keeps its own URLs.
// - channel authorization: a licence-like service, so it always refuses ("not_payed").
// - order creation: a new merchant order number and order info for each request.
// - order status: unpaid, unless a test's own call to markPaid marked that order paid.
// - cloud analysis: a reply built from the request's code.
package com.gallabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer implements AutoCloseable {
    public static final String PROPERTY = "matlab.services.base";
    private final HttpServer server;
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final AtomicInteger orderCount = new AtomicInteger();

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on a free loopback port and points the app's endpoints at it. */
    public static StandInServer start() throws IOException {
        StandInServer stand = new StandInServer();
        System.setProperty(PROPERTY, stand.baseUrl());
        return stand;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** For tests only: the order server answers paid for this order from now on. */
    public void markPaid(String merchantOrderNo) {
        paid.add(merchantOrderNo);
    }

    public List<String> orderNumbers() {
        return new ArrayList<>(orders.keySet());
    }

    @Override
    public void close() {
        System.clearProperty(PROPERTY);
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.endsWith("/panduanzhifu/matlab11.php")) {
                reply(exchange, 200, new JSONObject().put("status", "not_payed").toString());
            } else if (path.endsWith("/matlabpay4.php")) {
                reply(exchange, 200, createOrder(new JSONObject(body)).toString());
            } else if (path.endsWith("/check_order.php")) {
                reply(exchange, 200, orderStatus(query(exchange.getRequestURI().getRawQuery())));
            } else if (path.endsWith("/markdown/mtbianyi2.php")) {
                String code = new JSONObject(body).optString("code");
                if (code.isBlank()) {
                    reply(exchange, 400, new JSONObject().put("error", "提交的代码无效").toString());
                } else {
                    reply(exchange, 200, new JSONObject().put("success", true).put("output", analysis(code)).toString());
                }
            } else {
                reply(exchange, 404, "not found");
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{\"error\":\"请求格式无效\"}");
        }
    }

    private JSONObject createOrder(JSONObject request) throws JSONException {
        String appId = request.optString("app_id");
        String productId = request.optString("product_id");
        String orderNo = String.format("MT%08d%04d", System.currentTimeMillis() % 100_000_000L, orderCount.incrementAndGet());
        String price = "19.90";
        JSONObject order = new JSONObject()
                .put("merchant_order_no", orderNo)
                .put("app_id", appId)
                .put("product_id", productId)
                .put("price", price)
                .put("currency", "CNY")
                .put("sdk_order_info", "app_id=" + appId + "&out_trade_no=" + orderNo + "&total_amount=" + price);
        orders.put(orderNo, order);
        return order;
    }

    private String orderStatus(Map<String, String> query) throws JSONException {
        String orderNo = query.getOrDefault("merchant_order_no", query.getOrDefault("out_trade_no", ""));
        if (!paid.contains(orderNo)) return "false";
        return new JSONObject()
                .put("paid", true)
                .put("merchant_order_no", orderNo)
                .put("app_id", query.getOrDefault("app_id", ""))
                .put("product_id", query.getOrDefault("product_id", ""))
                .put("entitlement", "permanent")
                .toString();
    }

    /** A plain analysis of the code itself: its size, the names it assigns and the functions it calls. */
    private static String analysis(String code) {
        List<String> statements = new ArrayList<>();
        Set<String> assigned = new LinkedHashSet<>();
        Set<String> called = new LinkedHashSet<>();
        List<String> unsuppressed = new ArrayList<>();
        Matcher call = Pattern.compile("([A-Za-z]\\w*)\\s*\\(").matcher("");
        Matcher assignment = Pattern.compile("^\\[?\\s*([A-Za-z][\\w,\\s]*?)\\s*\\]?\\s*=[^=]").matcher("");
        String[] lines = code.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int comment = line.indexOf('%');
            if (comment >= 0) line = line.substring(0, comment).trim();
            if (line.isEmpty()) continue;
            statements.add((i + 1) + ". " + line);
            if (assignment.reset(line).find()) {
                for (String name : assignment.group(1).split("[,\\s]+")) if (!name.isBlank()) assigned.add(name);
                if (!line.endsWith(";")) unsuppressed.add(String.valueOf(i + 1));
            }
            call.reset(line);
            while (call.find()) called.add(call.group(1));
        }
        called.removeAll(assigned);
        return section("代码作用", "这段代码有 " + statements.size() + " 条有效语句"
                + (called.isEmpty() ? "。" : "，调用了 " + String.join("、", called) + "。"))
                + section("执行流程", String.join("\n", statements.subList(0, Math.min(statements.size(), 12))))
                + section("关键变量与输出", assigned.isEmpty() ? "没有变量赋值。" : String.join("、", assigned))
                + section("问题与风险", unsuppressed.isEmpty() ? "未发现明显问题。"
                        : "第 " + String.join("、", unsuppressed) + " 行的赋值没有以分号结尾，会在命令行窗口显示结果。");
    }

    /** A markdown section whose bold title line reads as a heading. */
    private static String section(String title, String content) {
        return "**" + title + "**\n\n" + content + "\n\n";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

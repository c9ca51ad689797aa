// Stand-in for the app's backend, which can't be had here: a small JDK-only HTTP server that answers the
// app's two calls for real. Start it from the project's root: java stubs/server/ApiServer.java 8080
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    // ApiConfig.ARRAY_NAME: the name of the reply's array
    static final String ARRAY_NAME = "OBVEVO_APP";
    private static final Pattern PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    // e-mail -> the code "mailed" to it
    public final Map<String, String> outbox = new ConcurrentHashMap<>();
    // the redeem requests taken, as the app sent them
    public final List<Map<String, String>> redeemRequests = new CopyOnWriteArrayList<>();
    // id -> {id, email, points, active}
    private final Map<String, String[]> users = new HashMap<>();
    private final HttpServer server;

    public ApiServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/users.csv"), StandardCharsets.UTF_8)) {
            String[] user = line.split(",");
            if (!user[0].equals("id")) {
                users.put(user[0], user);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String data = "";
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("data=")) {
                data = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
            }
        }
        byte[] reply = answer(read(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8)))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String answer(Map<String, String> request) {
        String method = request.getOrDefault("method_name", "");
        if (method.equals("user_register_verify_email")) {
            String email = request.getOrDefault("email", "");
            for (String[] user : users.values()) {
                if (user[1].equalsIgnoreCase(email)) {
                    return success("0", "Этот e-mail уже зарегистрирован");
                }
            }
            outbox.put(email, request.get("otp_code"));
            System.out.println("mail to " + email + ": code " + request.get("otp_code"));
            return success("1", "Код подтверждения отправлен на " + email);
        }
        if (method.equals("user_redeem_request")) {
            String[] user = users.get(request.getOrDefault("user_id", ""));
            if (user == null || !user[3].equals("1")) {
                return status("-2", "Ваш аккаунт заблокирован");
            }
            int points;
            try {
                points = Integer.parseInt(request.getOrDefault("user_points", ""));
            } catch (NumberFormatException e) {
                points = 0;
            }
            int balance = Integer.parseInt(user[2]);
            if (points <= 0 || points > balance) {
                return success("0", "Недостаточно баллов для вывода");
            }
            user[2] = String.valueOf(balance - points);
            redeemRequests.add(request);
            System.out.println("redeem request: " + request);
            return success("1", "Заявка на вывод принята");
        }
        return status("-1", "Неизвестный запрос");
    }

    // The flat JSON object of string pairs that the app sends
    private static Map<String, String> read(String json) {
        Map<String, String> pairs = new HashMap<>();
        Matcher matcher = PAIR.matcher(json);
        while (matcher.find()) {
            pairs.put(unescape(matcher.group(1)), unescape(matcher.group(2)));
        }
        return pairs;
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) != -1) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String success(String success, String msg) {
        return "{\"" + ARRAY_NAME + "\":[{\"success\":\"" + success + "\",\"msg\":\"" + msg + "\"}]}";
    }

    private static String status(String status, String message) {
        return "{\"status\":\"" + status + "\",\"message\":\"" + message + "\"}";
    }

    public static void main(String[] args) throws IOException {
        int port = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getPort();
        System.out.println("ApiServer on http://localhost:" + port + "/");
    }
}

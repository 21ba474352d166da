/*
 * Stand-in for the app's web API, a server that can't be had here (JDK only). It takes
 * POST /trackings and POST /status, prints each body and appends it to a record file, and answers a
 * status with {"config": ...} read from a JSON file at each request ({} when that file is missing).
 * A body that is not JSON gets 400.
 *
 * java stubs/api/pro/counting/captation/api/ApiStandIn.java PORT RECORD_FILE CONFIG_FILE
 */
package pro.counting.captation.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Both paths run through the one static synchronized answer method, so requests to /trackings and
 * /status are handled one at a time and their lines never interleave in the record file. A request
 * that is not a POST gets the same 400 as a body that is not JSON. The isJson check and the
 * recursive value reader share one position held in a one-element array. The whole body must be a
 * single value, with only whitespace after it.
 */
public class ApiStandIn {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("API stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the server on this machine; port 0 takes a free one. */
    public static HttpServer start(int port, Path record, Path config) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/trackings", exchange -> answer(exchange, record, "{}"));
        server.createContext("/status", exchange -> answer(exchange, record,
                Files.exists(config) ? "{\"config\": " + Files.readString(config) + "}" : "{}"));
        server.start();
        return server;
    }

    private static synchronized void answer(HttpExchange exchange, Path record, String reply) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        if (!exchange.getRequestMethod().equals("POST") || !isJson(body)) {
            code = 400;
            reply = "{\"error\": \"a JSON body is expected\"}";
        } else {
            System.out.println("API received " + path + " " + body);
            Files.writeString(record, path + " " + body + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isJson(String text) {
        int[] at = {0};
        return value(text, at) && skipSpace(text, at) == text.length();
    }

    private static int skipSpace(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        return at[0];
    }

    /** Reads one JSON value from at[0], moving at[0] past it. */
    private static boolean value(String s, int[] at) {
        if (skipSpace(s, at) == s.length()) {
            return false;
        }
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            char close = c == '{' ? '}' : ']';
            at[0]++;
            if (skipSpace(s, at) < s.length() && s.charAt(at[0]) == close) {
                at[0]++;
                return true;
            }
            do {
                if (c == '{') {
                    if (skipSpace(s, at) == s.length() || s.charAt(at[0]) != '"' || !value(s, at)
                            || skipSpace(s, at) == s.length() || s.charAt(at[0]++) != ':') {
                        return false;
                    }
                }
                if (!value(s, at) || skipSpace(s, at) == s.length()) {
                    return false;
                }
            } while (s.charAt(at[0]++) == ',');
            return s.charAt(at[0] - 1) == close;
        }
        if (c == '"') {
            for (at[0]++; at[0] < s.length(); at[0]++) {
                if (s.charAt(at[0]) == '\\') {
                    at[0]++;
                } else if (s.charAt(at[0]) == '"') {
                    at[0]++;
                    return true;
                }
            }
            return false;
        }
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, at[0])) {
                at[0] += word.length();
                return true;
            }
        }
        int start = at[0];
        // Takes the longest run of number characters and lets Double.parseDouble judge it. So some
        // texts that JSON does not allow, such as +1, .5 or 01, still pass, while a run like 1-2
        // or an empty run fails.
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) {
            at[0]++;
        }
        try {
            Double.parseDouble(s.substring(start, at[0]));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

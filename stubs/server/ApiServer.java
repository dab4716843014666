// Stand-in for the app's HTTP server: a small working replacement, JDK only. Run: java stubs/server/ApiServer.java [port]
import com.sun.net.httpserver.HttpServer;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;

public class ApiServer {
    static final String END = "|--ocne_end--|";
    static final int CHUNK = 20;
    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    static final SecureRandom RANDOM = new SecureRandom();
    static final Map<String, String> loginCodes = new HashMap<>();   // phone -> code
    static final Map<String, String> unbindCodes = new HashMap<>();  // code -> phone
    static final Set<String> boundPhones = new HashSet<>();
    static final List<Map<String, Object>> feedbacks = new ArrayList<>();
    static String answer;  // the answer being fetched (one at a time: requests carry no answer id)
    static int shown;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8866;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {  // the default executor runs one request at a time
            Map<String, Object> reply;
            int status = 200;
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                @SuppressWarnings("unchecked")
                Map<String, Object> req = body.isBlank() ? Map.of() : (Map<String, Object>) new Json(body).read();
                reply = handle(ex.getRequestURI().getPath(), req);
                if (reply == null) { status = 404; reply = reply("error", Map.of(), "\u672a\u77e5\u63a5\u53e3"); }
            } catch (RuntimeException e) {
                status = 400;
                reply = reply("error", Map.of(), "\u8bf7\u6c42\u683c\u5f0f\u9519\u8bef");
            }
            byte[] bytes = json(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        OUT.println("ApiServer listening on http://127.0.0.1:" + port + "/");
    }

    static Map<String, Object> handle(String path, Map<String, Object> req) {
        String phone = str(req.get("phone")), code = str(req.get("code"));
        switch (path) {
            case "/api/login": {
                String device = str(req.get("deviceId"));
                if (device.isEmpty()) return reply("error", Map.of(), "\u7f3a\u5c11\u8bbe\u5907\u53f7");
                return reply("success", Map.of("token", sha256("device:" + device)), "\u767b\u5f55\u6210\u529f");
            }
            case "/api/verify": {
                if (phone.isEmpty()) return reply("error", Map.of(), "\u8bf7\u8f93\u5165\u624b\u673a\u53f7");
                loginCodes.put(phone, sendCode(phone, "login"));
                return reply("success", Map.of(), "\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001");
            }
            case "/api/loginWithCode": {
                if (code.isEmpty() || !code.equals(loginCodes.get(phone))) return reply("error", Map.of(), "\u9a8c\u8bc1\u7801\u9519\u8bef");
                loginCodes.remove(phone);
                boundPhones.add(phone);
                return reply("success", Map.of("token", sha256("phone:" + phone)), "\u767b\u5f55\u6210\u529f");
            }
            case "/api/feedback": {
                if (str(req.get("content")).isBlank()) return reply("error", Map.of(), "\u8bf7\u586b\u5199\u53cd\u9988\u5185\u5bb9");
                feedbacks.add(req);
                OUT.println("[feedback #" + feedbacks.size() + "] " + json(req));
                return reply("success", Map.of(), "\u611f\u8c22\u60a8\u7684\u53cd\u9988");
            }
            case "/api/checkPhone": {
                if (!boundPhones.contains(phone)) return reply("error", Map.of(), "\u8be5\u624b\u673a\u53f7\u672a\u7ed1\u5b9a");
                unbindCodes.put(sendCode(phone, "unbind"), phone);
                return reply("success", Map.of(), "\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001");
            }
            case "/api/unbindPhone": {
                String owner = unbindCodes.remove(code);
                if (owner == null) return reply("error", Map.of(), "\u9a8c\u8bc1\u7801\u9519\u8bef");
                boundPhones.remove(owner);
                unbindCodes.values().removeIf(owner::equals);
                return reply("success", Map.of(), "\u89e3\u7ed1\u6210\u529f");
            }
            case "/api/answer/start": {
                Object content = req.get("content");
                String prompt = content instanceof Map ? str(((Map<?, ?>) content).get("text")).trim() : "";
                if (prompt.isEmpty()) return reply("error", Map.of(), "\u8bf7\u8f93\u5165\u5185\u5bb9");
                answer = outline(prompt);
                shown = 0;
                return reply("success", Map.of(), "\u5f00\u59cb\u751f\u6210");
            }
            case "/api/answer/fetch": {
                if (answer == null) return reply("error", Map.of("text", ""), "\u6ca1\u6709\u8fdb\u884c\u4e2d\u7684\u56de\u7b54");
                shown = Math.min(answer.length(), shown + CHUNK);
                String text = answer.substring(0, shown) + (shown == answer.length() ? END : "");
                return reply("success", Map.of("text", text), "");
            }
            default:
                return null;
        }
    }

    /** Builds the answer from the prompt's own words: one outline point per phrase, at most five. */
    static String outline(String prompt) {
        StringBuilder b = new StringBuilder("\u56f4\u7ed5\u201c" + prompt + "\u201d\uff0c\u53ef\u4ee5\u8fd9\u6837\u5199\uff1a\n");
        int n = 0;
        for (String part : prompt.split("[\\s,.;:!?\uff0c\u3002\uff1b\uff1a\uff01\uff1f\u3001]+")) {
            if (part.isEmpty() || n == 5) continue;
            b.append(++n).append(". \u5c55\u5f00\u201c").append(part).append("\u201d\uff1a\u8bf4\u6e05\u5b83\u662f\u4ec0\u4e48\u3001\u4e3a\u4ec0\u4e48\u91cd\u8981\uff0c\u5e76\u4e3e\u4e00\u4e2a\u4f8b\u5b50\u3002\n");
        }
        return b.append(n + 1).append(". \u7ed3\u5c3e\uff1a\u56de\u5230\u201c").append(prompt).append("\u201d\uff0c\u5f52\u7eb3\u4ee5\u4e0a\u8981\u70b9\u3002").toString();
    }

    /** There is no SMS: the code goes to this console. */
    static String sendCode(String phone, String purpose) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        OUT.println("[sms] " + purpose + " code for " + phone + ": " + code);
        return code;
    }

    static Map<String, Object> reply(String msg, Object data, String tip) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("msg", msg);
        m.put("data", data);
        m.put("tip", tip);
        m.put("version", "1.0");
        m.put("request_id", UUID.randomUUID().toString());
        return m;
    }

    static String str(Object o) { return o == null ? "" : o.toString(); }

    static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) o).forEach((k, v) -> j.add(json(k) + ":" + json(v)));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    /** Reads JSON objects, strings and literals (numbers, true/false/null kept as text); no arrays. */
    static final class Json {
        final String s;
        int i;
        Json(String s) { this.s = s; }

        Object read() {
            Object v = value();
            skip();
            if (i != s.length()) throw new IllegalArgumentException("trailing text");
            return v;
        }

        Object value() {
            skip();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '"') return string();
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    skip();
                    String k = string();
                    skip();
                    expect(':');
                    m.put(k, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("expected }");
                return m;
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String lit = s.substring(start, i);
            if (!lit.matches("true|false|null|-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) throw new IllegalArgumentException(lit);
            return lit.equals("null") ? null : lit;
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                int k = "bfnrt".indexOf(e);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : e);
            }
            return b.toString();
        }

        void expect(char c) { if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c); }

        void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}

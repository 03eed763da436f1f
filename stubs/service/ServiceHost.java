// STAND-IN, not the real service. It replaces the program's web service at SKYTUNE_SERVER for runs on
// this machine: licence activation ALWAYS refuses (this stand-in knows no keys and makes no licence),
// and "send parameters to the developer" uploads are kept exactly as received, one file each.
// Listens on 127.0.0.1 only. JDK only; start from the project root:
//     java stubs/service/ServiceHost.java [port (8787)] [upload folder (/tmp/skytune-stubs/service/polucheno)]
// then run the program with SKYTUNE_SERVER=http://127.0.0.1:8787
//
// Wire format (both bodies UTF-8):
//   POST /api/aktivaciya  {"klyuch":"XXXXX-XXXXX-XXXXX-XXXXX","serijnik_hash":"<64 hex>","model":"..."}
//        -> always a 4xx refusal with {"oshibka":"<text>"}; the texts are the ones the program translates.
//   POST /api/parametry   any body (the drone's read table), 1 byte .. 8 MiB
//        -> 200 {"prinyato":true}; the body is saved unchanged under the upload folder.
//   anything else         -> 404/405 {"oshibka":"нет такого адреса"}
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class ServiceHost {
    static final int MAX_ACTIVATION = 64 * 1024;
    static final int MAX_UPLOAD = 8 * 1024 * 1024;
    static final Pattern KEY = Pattern.compile("[A-Z0-9]{5}(-[A-Z0-9]{5}){3}");
    static final AtomicInteger counter = new AtomicInteger();
    static Path folder;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        folder = Path.of(args.length > 1 ? args[1] : "/tmp/skytune-stubs/service/polucheno").toAbsolutePath();
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ServiceHost::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("service stand-in: http://127.0.0.1:" + port + "  (uploads -> " + folder + ")");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            System.out.println(LocalDateTime.now() + " " + method + " " + path);
            if (!path.equals("/api/aktivaciya") && !path.equals("/api/parametry")) {
                refuse(ex, 404, "нет такого адреса");
            } else if (!method.equals("POST")) {
                refuse(ex, 405, "нет такого адреса");
            } else if (path.equals("/api/aktivaciya")) {
                activation(ex);
            } else {
                upload(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            refuse(ex, 500, "внутренняя ошибка сервера, попробуй позже");
        } finally {
            ex.close();
        }
    }

    /** Licence activation: every request ends in a refusal, the reason chosen as a real service would. */
    static void activation(HttpExchange ex) throws IOException {
        byte[] body = readAtMost(ex.getRequestBody(), MAX_ACTIVATION);
        if (body.length == 0 || body.length > MAX_ACTIVATION) {
            refuse(ex, 413, "пустой или слишком большой запрос");
            return;
        }
        Object parsed;
        try {
            String text = StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(body)).toString();
            parsed = new Json(text).document();
        } catch (CharacterCodingException | IllegalArgumentException e) {
            refuse(ex, 400, "запрос не разбирается как JSON");
            return;
        }
        if (!(parsed instanceof Map)) {
            refuse(ex, 400, "ожидался JSON-объект");
            return;
        }
        Map<?, ?> request = (Map<?, ?>) parsed;
        Object key = request.get("klyuch");
        Object serialHash = request.get("serijnik_hash");
        System.out.println("  activation: klyuch=" + key + " serijnik_hash=" + serialHash + " model=" + request.get("model"));
        if (!(key instanceof String) || !KEY.matcher((String) key).matches()) {
            refuse(ex, 400, "ключ — 20 символов вида XXXXX-XXXXX-XXXXX-XXXXX");
        } else if (!(serialHash instanceof String) || ((String) serialHash).isBlank()) {
            refuse(ex, 400, "нет серийного номера дрона: обнови программу");
        } else {
            // The stand-in holds no keys, so a well-formed key is never found.
            refuse(ex, 404, "ключ не найден: проверь, что он введён без ошибок");
        }
    }

    /** "Send parameters to the developer": the body is kept byte for byte. */
    static void upload(HttpExchange ex) throws IOException {
        byte[] body = readAtMost(ex.getRequestBody(), MAX_UPLOAD);
        if (body.length == 0 || body.length > MAX_UPLOAD) {
            refuse(ex, 413, "пустой или слишком большой запрос");
            return;
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        String ext = type.contains("json") ? ".json" : type.startsWith("text/") ? ".txt" : ".bin";
        String name = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"))
            + "-" + counter.incrementAndGet() + ext;
        Files.write(folder.resolve(name), body);
        System.out.println("  upload saved: " + folder.resolve(name) + " (" + body.length + " bytes, " + type + ")");
        send(ex, 200, "{\"prinyato\":true}");
    }

    static void refuse(HttpExchange ex, int code, String text) throws IOException {
        System.out.println("  -> " + code + " " + text);
        send(ex, code, "{\"oshibka\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Reads up to limit + 1 bytes, so a longer body is seen as too large. */
    static byte[] readAtMost(InputStream in, int limit) throws IOException {
        byte[] bytes = in.readNBytes(limit + 1);
        in.transferTo(OutputStreamNull.INSTANCE);
        return bytes;
    }

    static final class OutputStreamNull extends java.io.OutputStream {
        static final OutputStreamNull INSTANCE = new OutputStreamNull();
        @Override public void write(int b) {}
        @Override public void write(byte[] b, int off, int len) {}
    }

    /** A small strict JSON reader: objects become maps, arrays lists, numbers doubles. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object document() {
            Object v = value();
            space();
            if (i != s.length()) throw new IllegalArgumentException("trailing text");
            return v;
        }

        private void space() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        }

        private char peek() {
            if (i >= s.length()) throw new IllegalArgumentException("end of text");
            return s.charAt(i);
        }

        private Object value() {
            space();
            char c = peek();
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            return number();
        }

        private Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            i++;
            space();
            if (peek() == '}') { i++; return map; }
            while (true) {
                space();
                if (peek() != '"') throw new IllegalArgumentException("name expected");
                String name = string();
                space();
                if (peek() != ':') throw new IllegalArgumentException("':' expected");
                i++;
                map.put(name, value());
                space();
                char c = peek();
                i++;
                if (c == '}') return map;
                if (c != ',') throw new IllegalArgumentException("',' expected");
            }
        }

        private java.util.List<Object> array() {
            java.util.List<Object> list = new java.util.ArrayList<>();
            i++;
            space();
            if (peek() == ']') { i++; return list; }
            while (true) {
                list.add(value());
                space();
                char c = peek();
                i++;
                if (c == ']') return list;
                if (c != ',') throw new IllegalArgumentException("',' expected");
            }
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            i++;
            while (true) {
                char c = peek();
                i++;
                if (c == '"') return out.toString();
                if (c < 0x20) throw new IllegalArgumentException("control character");
                if (c != '\\') { out.append(c); continue; }
                char e = peek();
                i++;
                switch (e) {
                    case '"': case '\\': case '/': out.append(e); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw new IllegalArgumentException("bad escape");
                        out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: throw new IllegalArgumentException("bad escape");
                }
            }
        }

        private Double number() {
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (!n.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) throw new IllegalArgumentException("bad value");
            return Double.parseDouble(n);
        }
    }
}

/*
 * LocalServer: a small stand-in for the program's HTTP servers (file host,
 * stats server, advert server, install-notify receiver), for local runs and
 * tests only. Not the real servers. Uses only the JDK's
 * com.sun.net.httpserver and binds 127.0.0.1.
 *
 *   java stubs/server/LocalServer.java <port> <folder>
 *
 * URL scheme (config.properties uses port 8765):
 *   GET|HEAD /<path>      the file <folder>/<path> (a directory answers its
 *                         index.html), Content-Type by extension (below);
 *                         "Range: bytes=a-b" (also "a-" and "-n") answers 206
 *                         with Content-Range "bytes a-b/total", an
 *                         unsatisfiable range 416. 404 when there is no file.
 *   POST /<path>          appends the request body to an in-memory store
 *                         kept per path (query string dropped); answers 200
 *                         with an empty body. This covers the stats server
 *                         (STATS_SERVER_URL = /stats, text/plain lines
 *                         "session|time|widget|event|data") and the
 *                         descriptor's Widget-Install-Notify URL (e.g.
 *                         /notify, body like "900 Success").
 *   GET /posted/<path>    every body POSTed to /<path> so far, in arrival
 *                         order, each followed by "\n" unless it already ends
 *                         with one (text/plain; 404 if none). /posted/ is
 *                         reserved: it never serves folder files.
 *   GET /ads?ad=<id>...   the advert manifest (ADVERT_SERVER_URL = /ads), in
 *                         the XML AdManifestParser reads, made from the
 *                         folder: one image ad whose src is the first image
 *                         file (png/gif/jpg, by name) in the folder root and
 *                         one text ad; both link to the first .html file
 *                         there (or "" when there is none). The ad query is
 *                         ignored. The ad keys are "ad-image" and "ad-text".
 *                         Shape: <ads><ad key=".."><media content-type="image/png"
 *                         src="http://127.0.0.1:<port>/x.png"/><link url=".."/></ad>
 *                         <ad key=".."><media content-type="text/plain" text=".."/>
 *                         <link url=".."/></ad></ads>
 *
 * For the HTTP client's tests (kept small):
 *   GET /<path>?expires=<s>     the file with "Expires: <now + s seconds>"
 *   GET /<path>?set-cookie=<c>  the file with "Set-Cookie: <c>"
 *                               (both may be given, joined with '&')
 *   GET /<path> with "Accept-Encoding: gzip" when <folder>/<path>.gz exists:
 *                               that file, "Content-Encoding: gzip", the
 *                               type of <path>
 *   GET /redirect?to=<url>      302 with "Location: <url>" (URL-decoded)
 *   GET /status/<code>          that status, with a text/plain body
 *   GET /headers                the request's headers, one lower-case
 *                               "name: value" a line, text/plain
 *
 * Content types: html/htm text/html, xml application/xml, txt and
 * properties text/plain, png image/png, gif image/gif, jpg/jpeg image/jpeg,
 * wav audio/x-wav, tar application/x-tar, clme application/clme, form
 * application/x-www-form-urlencoded, and widget-suite descriptors, files
 * ending .wad, text/vnd.mr.widget.app-descriptor; anything else
 * application/octet-stream.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalServer {
    private static File root;
    private static int port;
    private static final Map<String, ByteArrayOutputStream> posted = new HashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java LocalServer.java <port> <folder>");
            System.exit(2);
        }
        port = Integer.parseInt(args[0]);
        root = new File(args[1]).getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LocalServer::handle);
        server.start();
        System.out.println("LocalServer on http://127.0.0.1:" + port + "/ serving " + root);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (method.equals("POST")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                synchronized (posted) {
                    ByteArrayOutputStream store = posted.computeIfAbsent(path, k -> new ByteArrayOutputStream());
                    store.write(body);
                    if (body.length == 0 || body[body.length - 1] != '\n') {
                        store.write('\n');
                    }
                }
                send(ex, 200, null, new byte[0]);
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, "text/plain", "Method not allowed\n".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/posted/")) {
                byte[] data;
                synchronized (posted) {
                    ByteArrayOutputStream store = posted.get(path.substring("/posted".length()));
                    data = store == null ? null : store.toByteArray();
                }
                if (data == null) {
                    send(ex, 404, "text/plain", "Nothing posted\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "text/plain", data);
                }
            } else if (path.equals("/ads")) {
                send(ex, 200, "application/xml", manifest().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/redirect")) {
                String to = query(ex, "to");
                ex.getResponseHeaders().set("Location", to == null ? "/" : to);
                send(ex, 302, "text/plain", new byte[0]);
            } else if (path.startsWith("/status/")) {
                int code = Integer.parseInt(path.substring("/status/".length()));
                send(ex, code, "text/plain", ("Status " + code + "\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/headers")) {
                StringBuilder lines = new StringBuilder();
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                    for (String v : h.getValue()) {
                        lines.append(h.getKey().toLowerCase()).append(": ").append(v).append('\n');
                    }
                }
                send(ex, 200, "text/plain", lines.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                serveFile(ex, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void serveFile(HttpExchange ex, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            send(ex, 404, "text/plain", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String type = contentType(file.getName());
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        File gz = new File(file.getPath() + ".gz");
        if (accept != null && accept.contains("gzip") && gz.isFile()) {
            data = Files.readAllBytes(gz.toPath());
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        String expires = query(ex, "expires");
        if (expires != null) {
            ex.getResponseHeaders().set("Expires", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(Long.parseLong(expires))));
        }
        String cookie = query(ex, "set-cookie");
        if (cookie != null) {
            ex.getResponseHeaders().set("Set-Cookie", cookie);
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        // A Range of several parts is not split: the whole file goes with 200, which HTTP allows
        // in place of a multipart answer.
        if (range == null || !range.trim().startsWith("bytes=") || range.indexOf(',') >= 0) {
            send(ex, 200, type, data);
            return;
        }
        String spec = range.trim().substring(6).trim();
        int dash = spec.indexOf('-');
        long total = data.length, from, to;
        try {
            String a = spec.substring(0, dash).trim(), b = spec.substring(dash + 1).trim();
            if (a.isEmpty()) {            // "-n": the last n bytes
                from = Math.max(0, total - Long.parseLong(b));
                to = total - 1;
            } else {
                from = Long.parseLong(a);
                to = b.isEmpty() ? total - 1 : Math.min(Long.parseLong(b), total - 1);
            }
        } catch (RuntimeException e) {
            send(ex, 200, type, data);   // malformed Range: ignore it
            return;
        }
        if (from >= total || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        send(ex, 206, type, Arrays.copyOfRange(data, (int) from, (int) to + 1));
    }

    // A URL-decoded query parameter of the request, or null
    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static String manifest() {
        String[] names = root.list();
        if (names == null) {
            names = new String[0];
        }
        Arrays.sort(names);
        String image = null, page = null;
        for (String n : names) {
            String type = contentType(n);
            if (image == null && type.startsWith("image/")) {
                image = n;
            }
            if (page == null && type.equals("text/html")) {
                page = n;
            }
        }
        String base = "http://127.0.0.1:" + port + "/";
        String link = page == null ? "" : base + page;
        StringBuilder xml = new StringBuilder("<ads>\n");
        if (image != null) {
            xml.append(" <ad key=\"ad-image\">\n  <media content-type=\"").append(contentType(image))
               .append("\" src=\"").append(base).append(image).append("\"/>\n  <link url=\"")
               .append(link).append("\"/>\n </ad>\n");
        }
        xml.append(" <ad key=\"ad-text\">\n  <media content-type=\"text/plain\" text=\"Local text advert\"/>\n")
           .append("  <link url=\"").append(link).append("\"/>\n </ad>\n</ads>\n");
        return xml.toString();
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": case "htm": return "text/html";
            case "xml": return "application/xml";
            case "txt": case "properties": return "text/plain";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "jpg": case "jpeg": return "image/jpeg";
            case "wav": return "audio/x-wav";
            case "tar": return "application/x-tar";
            case "clme": return "application/clme";
            case "form": return "application/x-www-form-urlencoded";
            case "wad": return "text/vnd.mr.widget.app-descriptor";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

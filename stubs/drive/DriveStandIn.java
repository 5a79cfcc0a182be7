/*
 * DriveStandIn: a local stand-in for the outside servers the program calls, for machines without
 * network. It is a test aid, not part of the program and not Google code. It serves, on 127.0.0.1:
 *  - Google sign-in: GET /o/oauth2/auth redirects at once to the client's redirect_uri with a code
 *    (with error=access_denied instead, as when the user declines, while a file "decline" is in the folder);
 *    POST /token trades that code, or a refresh token, for an access token.
 *  - Google Drive v3, only the calls utilities/GoogleDriveService makes: about.get, files.list (the
 *    q forms that class builds), files.create (folder, and resumable media upload), files.get with
 *    alt=media, files.delete. Files are kept as real files in a folder; the quota is computed.
 *  - The icon server of admintool/IconGenerator: GET /ph/<name>.svg gives a plain SVG drawn from
 *    the name (the name's initial, on a faint square for "-duotone" names).
 * Run (JDK 17):  java stubs/drive/DriveStandIn.java [port, default 8470] [folder, default ~/drive-stand-in]
 * Program side:  -Dlawfirm.google.url=http://127.0.0.1:8470  (or googleServerUrl in ~/.lawfirm/settings.properties)
 *                -Dlawfirm.icons.url=http://127.0.0.1:8470   (IconGenerator)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.*;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DriveStandIn {
    static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    static Path dir, files, tokenFile;
    static final Properties tokens = new Properties();          // access.<t>=expiry millis, refresh.<t>=user
    static final Map<String, String> codes = new HashMap<>();   // code -> redirect_uri
    static final Map<String, Properties> uploads = new HashMap<>(); // upload id -> metadata of the file being sent

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8470;
        dir = Path.of(args.length > 1 ? args[1] : System.getProperty("user.home") + "/drive-stand-in");
        files = Files.createDirectories(dir.resolve("files"));
        tokenFile = dir.resolve("tokens.properties");
        if (Files.exists(tokenFile)) try (Reader r = Files.newBufferedReader(tokenFile)) { tokens.load(r); }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", DriveStandIn::handle); // default executor: one request at a time
        server.start();
        System.out.println("Drive stand-in on http://127.0.0.1:" + port + " , files in " + dir);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        System.out.println(method + " " + ex.getRequestURI());
        try {
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            String id = path.startsWith("/drive/v3/files/") ? path.substring(16) : null;
            if (path.startsWith("/ph/") && path.endsWith(".svg")) icon(ex, path.substring(4, path.length() - 4));
            else if (path.equals("/o/oauth2/auth")) authorize(ex, p);
            else if (path.equals("/token")) token(ex, params(new String(body(ex), UTF_8)));
            else if (!signedIn(ex)) error(ex, 401, "Request had invalid authentication credentials.");
            else if (path.equals("/drive/v3/about") && method.equals("GET")) about(ex, p.get("fields"));
            else if (path.equals("/drive/v3/files") && method.equals("GET")) list(ex, p);
            else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                Properties m = meta(body(ex), null);
                String newId = newToken();
                if (!FOLDER_TYPE.equals(m.getProperty("mimeType"))) Files.createFile(files.resolve(newId));
                send(ex, 200, "application/json", fileJson(store(newId, m), p.get("fields")));
            }
            else if (path.equals("/upload/drive/v3/files") && "resumable".equals(p.get("uploadType"))) upload(ex, method, p);
            else if (id != null && method.equals("GET") && "media".equals(p.get("alt"))) download(ex, id);
            else if (id != null && method.equals("DELETE")) {
                if (!Files.deleteIfExists(files.resolve(id + ".properties"))) throw new NoSuchFileException(id);
                Files.deleteIfExists(files.resolve(id));
                send(ex, 204, null, "");
            }
            else error(ex, 404, "Not served by the stand-in: " + method + " " + path);
        } catch (NoSuchFileException e) {
            error(ex, 404, "File not found: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            error(ex, 400, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, String.valueOf(e));
        }
    }

    // ---- sign-in ----

    static void authorize(HttpExchange ex, Map<String, String> p) throws IOException {
        String uri = p.get("redirect_uri");
        if (uri == null || !"code".equals(p.get("response_type"))) throw new IllegalArgumentException("redirect_uri and response_type=code are required");
        String code = newToken();
        codes.put(code, uri);
        String state = p.containsKey("state") ? "&state=" + URLEncoder.encode(p.get("state"), UTF_8) : "";
        // Google shows a sign-in and consent page at this address; this stub redirects at once
        // with no user step, so the client gets its code, or the refusal, immediately.
        String answer = Files.exists(dir.resolve("decline")) ? "error=access_denied" : "code=" + code;
        ex.getResponseHeaders().set("Location", uri + (uri.contains("?") ? "&" : "?") + answer + state);
        send(ex, 302, null, "");
    }

    static void token(HttpExchange ex, Map<String, String> f) throws IOException {
        String grant = f.get("grant_type"), refresh = null;
        if ("authorization_code".equals(grant)) {
            // Unlike Google's token endpoint, client_id and client_secret are not checked here;
            // only the code and its matching redirect_uri are.
            String uri = codes.remove(String.valueOf(f.get("code")));
            if (uri == null || !uri.equals(f.get("redirect_uri"))) { oauthError(ex, "unknown code or redirect_uri"); return; }
            refresh = newToken();
            tokens.setProperty("refresh." + refresh, "user");
        } else if (!"refresh_token".equals(grant) || !tokens.containsKey("refresh." + f.get("refresh_token"))) {
            oauthError(ex, "unknown grant or refresh token");
            return;
        }
        String access = newToken();
        tokens.setProperty("access." + access, String.valueOf(System.currentTimeMillis() + 3600_000L));
        try (Writer w = Files.newBufferedWriter(tokenFile)) { tokens.store(w, "tokens issued by DriveStandIn"); }
        send(ex, 200, "application/json", "{\"access_token\":" + q(access) + ",\"token_type\":\"Bearer\",\"expires_in\":3600"
                + (refresh != null ? ",\"refresh_token\":" + q(refresh) : "") + "}");
    }

    static void oauthError(HttpExchange ex, String why) throws IOException {
        send(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":" + q(why) + "}");
    }

    static boolean signedIn(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expiry = auth == null || !auth.startsWith("Bearer ") ? null : tokens.getProperty("access." + auth.substring(7));
        return expiry != null && Long.parseLong(expiry) > System.currentTimeMillis();
    }

    // ---- Drive ----

    static void about(HttpExchange ex, String fields) throws IOException {
        long usage = 0;
        try (Stream<Path> s = Files.list(files)) {
            for (Path f : (Iterable<Path>) s.filter(DriveStandIn::isContent)::iterator) usage += Files.size(f);
        }
        // Google reports the account's storage limit; this stub makes the limit the bytes used
        // plus the free space of the local disk.
        long limit = usage + Files.getFileStore(files).getUsableSpace();
        String user = System.getProperty("user.name", "user");
        Map<String, String> v = new LinkedHashMap<>();
        // The user is always the local account name, with @localhost as its e-mail, rather than a
        // Google account.
        v.put("user", "{\"kind\":\"drive#user\",\"displayName\":" + q(user) + ",\"emailAddress\":" + q(user + "@localhost") + ",\"me\":true}");
        v.put("storageQuota", "{\"limit\":" + q("" + limit) + ",\"usage\":" + q("" + usage) + ",\"usageInDrive\":" + q("" + usage) + "}");
        send(ex, 200, "application/json", object(v, fields));
    }

    static void list(HttpExchange ex, Map<String, String> p) throws IOException {
        List<String[]> found = new ArrayList<>(); // {id, createdTime, modifiedTime, name}
        try (Stream<Path> s = Files.list(files)) {
            for (Path f : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".properties"))::iterator) {
                Properties m = load(f);
                if (p.get("q") == null || matches(p.get("q"), m)) {
                    String id = f.getFileName().toString().replace(".properties", "");
                    found.add(new String[]{id, m.getProperty("createdTime"), m.getProperty("modifiedTime"), m.getProperty("name")});
                }
            }
        }
        Comparator<String[]> order = null;
        List<String> keys = List.of("createdTime", "modifiedTime", "name");
        if (p.get("orderBy") != null) for (String key : p.get("orderBy").split(",")) {
            String[] k = key.trim().split("\\s+");
            // Drive accepts more orderBy keys than these three; any other gives a 400 here.
            if (!keys.contains(k[0])) throw new IllegalArgumentException("Invalid Value: orderBy " + key);
            int i = keys.indexOf(k[0]) + 1;
            Comparator<String[]> c = Comparator.comparing(a -> a[i]);
            if (k.length > 1 && k[1].equals("desc")) c = c.reversed();
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) found.sort(order);
        int pageSize = p.get("pageSize") != null ? Integer.parseInt(p.get("pageSize")) : 100;
        List<String> json = new ArrayList<>();
        for (String[] a : found.subList(0, Math.min(pageSize, found.size())))
            json.add(fileJson(a[0], p.get("fields")));
        // Unlike Drive, no nextPageToken is returned: matches beyond pageSize are simply left out.
        send(ex, 200, "application/json", "{\"files\":[" + String.join(",", json) + "]}");
    }

    /** The q forms GoogleDriveService builds: clauses joined by "and" of field='value', 'id' in parents, trashed=false. */
    static boolean matches(String q, Properties m) {
        // Drive's query language has many more fields and operators, and allows or-clauses; this
        // stub understands only these three clause forms and answers any other with a 400.
        for (String clause : q.split("\\s+and\\s+")) {
            Matcher eq = Pattern.compile("(name|mimeType)\\s*=\\s*'(.*)'").matcher(clause.trim());
            Matcher in = Pattern.compile("'(.*)'\\s+in\\s+parents").matcher(clause.trim());
            if (eq.matches()) { if (!eq.group(2).equals(m.getProperty(eq.group(1)))) return false; }
            else if (in.matches()) { if (!List.of(m.getProperty("parents").split(",")).contains(in.group(1))) return false; }
            else if (!clause.trim().matches("trashed\\s*=\\s*false")) // files.delete removes for good; nothing is in the trash
                throw new IllegalArgumentException("Invalid Value: q clause not served: " + clause);
        }
        return true;
    }

    /** Resumable upload: POST starts a session (Location), PUTs carry Content-Range chunks, 308 until complete. */
    static void upload(HttpExchange ex, String method, Map<String, String> p) throws IOException {
        if (method.equals("POST")) {
            String id = newToken();
            Properties m = meta(body(ex), ex.getRequestHeaders().getFirst("X-Upload-Content-Type"));
            if (p.get("fields") != null) m.setProperty("fields", p.get("fields"));
            uploads.put(id, m);
            Files.write(files.resolve(id + ".part"), new byte[0]);
            ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            send(ex, 200, null, "");
            return;
        }
        String id = String.valueOf(p.get("upload_id"));
        Properties m = uploads.get(id);
        if (m == null || !method.equals("PUT")) throw new NoSuchFileException("upload session " + id);
        Matcher r = Pattern.compile("bytes (?:\\*|(\\d+)-\\d+)/(\\d+|\\*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (!r.matches()) throw new IllegalArgumentException("Content-Range required");
        Path part = files.resolve(id + ".part");
        byte[] data = body(ex);
        // Drive requires each chunk but the last to be a multiple of 256 KiB; this stub writes
        // chunks of any size at the given offset.
        if (r.group(1) != null) try (FileChannel ch = FileChannel.open(part, StandardOpenOption.WRITE)) {
            ch.write(ByteBuffer.wrap(data), Long.parseLong(r.group(1)));
        }
        long have = Files.size(part);
        if (!r.group(2).equals("*") && have >= Long.parseLong(r.group(2))) {
            uploads.remove(id);
            Files.move(part, files.resolve(id));
            String fields = (String) m.remove("fields");
            send(ex, 200, "application/json", fileJson(store(id, m), fields));
        } else {
            if (have > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (have - 1));
            send(ex, 308, null, "");
        }
    }

    static void download(HttpExchange ex, String id) throws IOException {
        Path f = files.resolve(id);
        if (!Files.exists(files.resolve(id + ".properties")) || !Files.exists(f)) throw new NoSuchFileException(id);
        long size = Files.size(f), from = 0, to = size - 1;
        Matcher r = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        int code = 200;
        if (r.matches() && size > 0) {
            from = Long.parseLong(r.group(1));
            to = r.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(r.group(2)));
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", load(files.resolve(id + ".properties")).getProperty("mimeType"));
        ex.sendResponseHeaders(code, size == 0 ? -1 : to - from + 1);
        try (FileChannel ch = FileChannel.open(f); OutputStream os = ex.getResponseBody()) {
            WritableByteChannel out = Channels.newChannel(os);
            for (long pos = from; pos <= to; ) pos += ch.transferTo(pos, to + 1 - pos, out);
        }
    }

    /** Writes <id>.properties for a new file and returns the id. */
    static String store(String id, Properties m) throws IOException {
        String now = TIME.format(Instant.now());
        m.setProperty("createdTime", now);
        m.setProperty("modifiedTime", now);
        try (Writer w = Files.newBufferedWriter(files.resolve(id + ".properties"))) { m.store(w, null); }
        return id;
    }

    static String fileJson(String id, String fields) throws IOException {
        Properties m = load(files.resolve(id + ".properties"));
        Map<String, String> v = new LinkedHashMap<>();
        v.put("kind", q("drive#file"));
        v.put("id", q(id));
        v.put("name", q(m.getProperty("name")));
        v.put("mimeType", q(m.getProperty("mimeType")));
        String parents = m.getProperty("parents");
        v.put("parents", "[" + (parents.isEmpty() ? "" : Arrays.stream(parents.split(",")).map(DriveStandIn::q).collect(Collectors.joining(","))) + "]");
        v.put("createdTime", q(m.getProperty("createdTime")));
        v.put("modifiedTime", q(m.getProperty("modifiedTime")));
        if (Files.exists(files.resolve(id))) v.put("size", q("" + Files.size(files.resolve(id))));
        return object(v, fields);
    }

    /** The file metadata the client sends as JSON: name, mimeType, parents. */
    static Properties meta(byte[] body, String mediaType) {
        String s = new String(body, UTF_8);
        Properties m = new Properties();
        m.setProperty("name", "Untitled");
        m.setProperty("mimeType", mediaType != null ? mediaType : "application/octet-stream");
        for (String k : List.of("name", "mimeType")) {
            Matcher x = Pattern.compile("\"" + k + "\"\\s*:\\s*" + STRING.pattern()).matcher(s);
            if (x.find()) m.setProperty(k, unescape(x.group(1)));
        }
        List<String> parents = new ArrayList<>();
        Matcher a = Pattern.compile("\"parents\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(s);
        if (a.find()) for (Matcher x = STRING.matcher(a.group(1)); x.find(); ) parents.add(unescape(x.group(1)));
        m.setProperty("parents", String.join(",", parents));
        return m;
    }

    // ---- icons ----

    static void icon(HttpExchange ex, String name) throws IOException {
        if (name.isEmpty()) throw new NoSuchFileException("icon");
        Shape glyph = new Font(Font.SANS_SERIF, Font.BOLD, 150)
                .createGlyphVector(new FontRenderContext(null, true, true), name.substring(0, 1).toUpperCase()).getOutline();
        Rectangle2D b = glyph.getBounds2D();
        glyph = AffineTransform.getTranslateInstance(128 - b.getCenterX(), 128 - b.getCenterY()).createTransformedShape(glyph);
        StringBuilder d = new StringBuilder();
        double[] c = new double[6];
        for (PathIterator it = glyph.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            d.append("MLQCZ".charAt(type));
            for (int i = 0; i < new int[]{2, 2, 4, 6, 0}[type]; i++) d.append(i > 0 ? " " : "").append(Math.round(c[i] * 10) / 10.0);
        }
        send(ex, 200, "image/svg+xml", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"256\" height=\"256\" viewBox=\"0 0 256 256\">\n"
                + (name.endsWith("-duotone") ? "<path d=\"M32 32H224V224H32Z\" opacity=\"0.2\"/>\n" : "")
                + "<path d=\"" + d + "\"/>\n</svg>\n");
    }

    // ---- plumbing ----

    static boolean isContent(Path f) {
        String n = f.getFileName().toString();
        return !n.endsWith(".properties") && !n.endsWith(".part");
    }

    static Properties load(Path f) throws IOException {
        Properties m = new Properties();
        try (Reader r = Files.newBufferedReader(f)) { m.load(r); }
        return m;
    }

    /** A JSON object of the given members, keeping only those named in the fields parameter (all when none). */
    static String object(Map<String, String> v, String fields) {
        // With no fields parameter, Drive v3 returns only a small default set of file members and
        // rejects about.get; this stub returns every member. Names are matched as whole words
        // anywhere in the parameter, so the nesting in a value such as files(id,name) is not
        // checked.
        return "{" + v.entrySet().stream()
                .filter(e -> fields == null || Pattern.compile("\\b" + e.getKey() + "\\b").matcher(fields).find())
                .map(e -> q(e.getKey()) + ":" + e.getValue()).collect(Collectors.joining(",")) + "}";
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static Map<String, String> params(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return p;
    }

    static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    static String unescape(String s) {
        return Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(s).replaceAll(r -> {
            String e = r.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : switch (e) { case "n" -> "\n"; case "t" -> "\t"; case "r" -> "\r"; case "b" -> "\b"; case "f" -> "\f"; default -> e; };
            return Matcher.quoteReplacement(c);
        });
    }

    static void error(HttpExchange ex, int code, String message) throws IOException {
        send(ex, code, "application/json", "{\"error\":{\"code\":" + code + ",\"message\":" + q(message) + "}}");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}

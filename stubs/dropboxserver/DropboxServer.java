// Stand-in for Dropbox's API servers, which cannot be reached here: an HTTP server on 127.0.0.1
// that keeps files in a folder given at its start and answers the requests the Dropbox SDK sends
// for the app's calls, written from those calls: the token refresh, upload, download and
// get_metadata, with HTTP 409 and a not_found error for a missing file. The app sends its Dropbox
// requests here when the system property dropbox.baseUrl names this server
// (DbxRequestConfigFactory). Run on its own: java -cp <classes> dropboxserver.DropboxServer PORT FOLDER
package dropboxserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DropboxServer {

    private static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final String NOT_FOUND =
            "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}";

    private final HttpServer server;
    private final File folder;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** Starts serving the folder on 127.0.0.1 at the port (0 takes a free one). */
    public DropboxServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DropboxServer s = new DropboxServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " at http://127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            File file = file(path.equals("/2/files/get_metadata") ? new String(body, StandardCharsets.UTF_8)
                    : ex.getRequestHeaders().getFirst("Dropbox-API-Arg"));
            if (path.equals("/oauth2/token")) {
                refresh(ex, new String(body, StandardCharsets.UTF_8));
            } else if (!tokens.contains(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
            } else if (!path.matches("/2/files/(upload|download|get_metadata)") || file == null) {
                send(ex, 400, "text/plain", ("Error in call to " + path).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/2/files/upload")) {
                file.getParentFile().mkdirs();
                // Always overwrites and ignores the upload mode, unlike Dropbox, whose default
                // "add" mode fails on a conflict.
                Files.write(file.toPath(), body);
                reply(ex, 200, metadata(file));
            } else if (!file.isFile()) {
                reply(ex, 409, NOT_FOUND);
            } else if (path.equals("/2/files/download")) {
                ex.getResponseHeaders().add("Dropbox-API-Result", metadata(file));
                send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                reply(ex, 200, metadata(file));
            }
        } finally {
            ex.close();
        }
    }

    /** grant_type=refresh_token with a refresh token gets a new access token, which later calls carry. */
    private void refresh(HttpExchange ex, String form) throws IOException {
        String grant = null;
        String refreshToken = null;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8");
            if (kv[0].equals("grant_type")) grant = value;
            if (kv[0].equals("refresh_token")) refreshToken = value;
        }
        // Any non-empty refresh token passes, and no client id or secret is checked, unlike
        // Dropbox.
        if (!"refresh_token".equals(grant) || refreshToken == null || refreshToken.isEmpty()) {
            reply(ex, 400, "{\"error\":\"invalid_request\",\"error_description\":\"refresh_token grant only\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        // Tokens never expire here, whatever expires_in says; they are lost when the server stops.
        tokens.add("Bearer " + token);
        reply(ex, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":14400,\"token_type\":\"bearer\"}");
    }

    /** The file that the "path" of a JSON argument names, inside the folder; null without one. */
    private File file(String json) {
        Matcher m = json == null ? null : PATH.matcher(json);
        if (m == null || !m.find()) return null;
        StringBuilder path = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            path.append(c);
        }
        // Case follows the file system here, while Dropbox paths are case-insensitive.
        return new File(folder, path.toString());
    }

    private String metadata(File file) {
        String display = "/" + folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = utc.format(new Date(file.lastModified()));
        return "{\".tag\":\"file\",\"name\":" + quote(file.getName())
                + ",\"id\":\"id:" + Integer.toHexString(display.toLowerCase(Locale.ROOT).hashCode()) + "\""
                + ",\"path_lower\":" + quote(display.toLowerCase(Locale.ROOT)) + ",\"path_display\":" + quote(display)
                + ",\"client_modified\":\"" + modified + "\",\"server_modified\":\"" + modified + "\""
                + ",\"rev\":\"" + String.format("%016x", file.lastModified()) + "\",\"size\":" + file.length() + "}";
    }

    /** A JSON string, non-ASCII escaped so that it also fits an HTTP header. */
    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') q.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) q.append(String.format("\\u%04x", (int) c));
            else q.append(c);
        }
        return q.append('"').toString();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}

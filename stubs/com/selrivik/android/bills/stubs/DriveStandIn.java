// Stand-in for the Google Drive v2 REST server, for tests and local runs: a small working server
// on 127.0.0.1 that keeps files in memory while it runs. It serves what the app's Drive sync calls:
// files.list (q: title =, title contains, '<id>' in parents, mimeType =, trashed =, joined by "and"),
// files.insert without media and with resumable media upload, files.get (with a downloadUrl that
// it serves) and files.delete. Any bearer token is accepted. start() sets the system property
// bills.drive.rootUrl, which the app reads when it builds its Drive client.
package com.selrivik.android.bills.stubs;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * A local HTTP server that keeps Drive-style file metadata in files and file bytes in contents,
 * all behind the synchronized handle, which routes each request by path and method. A resumable
 * upload works in three steps: the POST opens a session under the shared nextId counter, each PUT
 * appends to that session's buffer, and once the Content-Range total is reached insert turns the
 * buffer into a stored file and the session is dropped. Because sessions and files draw from the
 * same nextId counter, file ids can skip numbers.
 */
public final class DriveStandIn {
    public static final String ROOT_URL_PROPERTY = "bills.drive.rootUrl";
    static final String FOLDER = "application/vnd.google-apps.folder";
    static final Pattern CLAUSE = Pattern.compile("\\s*(?:(title|mimeType)\\s*(=|!=|contains)\\s*'((?:[^'\\\\]|\\\\.)*)'"
            + "|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|trashed\\s*=\\s*(true|false))\\s*(?:(?i:and)\\s+|$)");

    private final JsonFactory json = new GsonFactory();
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, File> sessions = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> sessionBytes = new HashMap<>();
    private final HttpServer server;
    private final String rootUrl;
    private int nextId = 1;

    private DriveStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on an ephemeral port and points bills.drive.rootUrl at it. */
    public static DriveStandIn start() throws IOException {
        DriveStandIn s = new DriveStandIn(0);
        System.setProperty(ROOT_URL_PROPERTY, s.rootUrl);
        return s;
    }

    public void stop() {
        server.stop(0);
        if (rootUrl.equals(System.getProperty(ROOT_URL_PROPERTY))) {
            System.clearProperty(ROOT_URL_PROPERTY);
        }
    }

    public String getRootUrl() {
        return rootUrl;
    }

    /** Copies of the stored files' metadata (trashed ones included), in creation order. */
    public synchronized List<File> files() {
        List<File> out = new ArrayList<>();
        for (File f : files.values()) {
            out.add(f.clone());
        }
        return out;
    }

    public synchronized byte[] content(String id) {
        byte[] b = contents.get(id);
        return b == null ? null : b.clone();
    }

    /** Runs it alone: java ... DriveStandIn [port]; start the app with -Dbills.drive.rootUrl=<printed url>. */
    public static void main(String[] args) throws IOException {
        DriveStandIn s = new DriveStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.rootUrl);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            byte[] body = readBody(ex);
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                error(ex, 401, "authError", "Invalid Credentials");
            } else if (path.equals("/drive/v2/files") && method.equals("GET")) {
                list(ex, query);
            } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
                insert(ex, json.fromString(new String(body, StandardCharsets.UTF_8), File.class), new byte[0]);
            } else if (path.equals("/upload/drive/v2/files") && method.equals("POST")
                    && "resumable".equals(query.get("uploadType"))) {
                File meta = body.length == 0 ? new File()
                        : json.fromString(new String(body, StandardCharsets.UTF_8), File.class);
                if (meta.getMimeType() == null) {
                    meta.setMimeType(ex.getRequestHeaders().getFirst("X-Upload-Content-Type"));
                }
                String session = Integer.toString(nextId++);
                sessions.put(session, meta);
                sessionBytes.put(session, new ByteArrayOutputStream());
                ex.getResponseHeaders().set("Location",
                        rootUrl + "upload/drive/v2/files?uploadType=resumable&upload_id=" + session);
                send(ex, 200, null);
            } else if (path.equals("/upload/drive/v2/files") && method.equals("PUT")
                    && sessions.containsKey(query.get("upload_id"))) {
                chunk(ex, query.get("upload_id"), body);
            } else if (path.startsWith("/drive/v2/files/") && files.containsKey(path.substring(16))) {
                String id = path.substring(16);
                if (method.equals("GET")) {
                    // The fields parameter is ignored in this stub, so every GET and list returns
                    // the full metadata. Drive, by contrast, trims its response to the fields
                    // requested.
                    send(ex, 200, json.toString(files.get(id)));
                } else if (method.equals("DELETE")) {
                    delete(id);
                    send(ex, 204, null);
                } else {
                    error(ex, 405, "methodNotAllowed", method + " is not served here");
                }
            } else if (path.startsWith("/drive/v2/files/")) {
                error(ex, 404, "notFound", "File not found: " + path.substring(16));
            } else if (path.startsWith("/download/") && contents.containsKey(path.substring(10))
                    && method.equals("GET")) {
                byte[] b = contents.get(path.substring(10));
                ex.getResponseHeaders().set("Content-Type", files.get(path.substring(10)).getMimeType());
                ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
                ex.getResponseBody().write(b);
            } else {
                error(ex, 404, "notFound", "Not served: " + method + " " + path);
            }
        } catch (IllegalArgumentException e) {
            error(ex, 400, "invalid", String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void list(HttpExchange ex, Map<String, String> query) throws IOException {
        List<File> hits = new ArrayList<>();
        for (File f : files.values()) {
            if (matches(f, query.get("q"))) {
                hits.add(f);
            }
        }
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 100;
        // In this stub the page token is just the decimal offset of the next hit, unlike Drive's
        // opaque tokens. For example, with 250 hits and maxResults 100, the first page returns
        // token "100" and the second returns "200". A non-numeric token throws
        // NumberFormatException, which handle answers with a 400.
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int to = Math.min(hits.size(), from + max);
        FileList out = new FileList().setKind("drive#fileList").setItems(new ArrayList<>(hits.subList(from, to)));
        if (to < hits.size()) {
            out.setNextPageToken(Integer.toString(to));
        }
        send(ex, 200, json.toString(out));
    }

    /** Throws IllegalArgumentException (answered 400) on a clause it does not understand. */
    static boolean matches(File f, String q) {
        if (q == null || q.trim().isEmpty()) {
            return true;
        }
        Matcher m = CLAUSE.matcher(q);
        boolean all = true;
        int at = 0;
        while (at < q.length()) {
            m.region(at, q.length());
            if (!m.lookingAt()) {
                throw new IllegalArgumentException("Invalid query: " + q);
            }
            at = m.end();
            if (m.group(1) != null) {
                String field = m.group(1).equals("title") ? f.getTitle() : f.getMimeType();
                String value = m.group(3).replaceAll("\\\\(.)", "$1");
                field = field == null ? "" : field;
                if (m.group(2).equals("contains")) {
                    // Drive matches "contains" on word prefixes, ignoring case.
                    all &= (" " + field.toLowerCase()).contains(" " + value.toLowerCase());
                } else {
                    all &= field.equals(value) == m.group(2).equals("=");
                }
            } else if (m.group(4) != null) {
                String parent = m.group(4).replaceAll("\\\\(.)", "$1");
                boolean in = false;
                for (ParentReference p : f.getParents()) {
                    in |= p.getId().equals(parent);
                }
                all &= in;
            } else {
                all &= f.getLabels().getTrashed() == Boolean.parseBoolean(m.group(5));
            }
        }
        return all;
    }

    private void chunk(HttpExchange ex, String session, byte[] body) throws IOException {
        ByteArrayOutputStream got = sessionBytes.get(session);
        got.write(body);
        // Content-Range: "bytes 0-99/100", "bytes 0-99/*" or "bytes */100".
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? Integer.toString(got.size()) : range.substring(range.indexOf('/') + 1);
        if (!total.equals("*") && got.size() >= Long.parseLong(total)) {
            File meta = sessions.remove(session);
            sessionBytes.remove(session);
            insert(ex, meta, got.toByteArray());
        } else {
            if (got.size() > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (got.size() - 1));
            }
            send(ex, 308, null);
        }
    }

    private void insert(HttpExchange ex, File meta, byte[] content) throws IOException {
        List<ParentReference> parents = new ArrayList<>();
        for (ParentReference p : meta.getParents() == null
                ? Collections.singletonList(new ParentReference().setId("root")) : meta.getParents()) {
            File parent = files.get(p.getId());
            if (!"root".equals(p.getId()) && (parent == null || !FOLDER.equals(parent.getMimeType()))) {
                error(ex, 404, "notFound", "File not found: " + p.getId());
                return;
            }
            parents.add(new ParentReference().setKind("drive#parentReference").setId(p.getId())
                    .setIsRoot("root".equals(p.getId())));
        }
        String id = "standin" + (nextId++);
        DateTime now = new DateTime(System.currentTimeMillis());
        File f = new File().setKind("drive#file").setId(id)
                .setTitle(meta.getTitle() == null ? "Untitled" : meta.getTitle())
                .setMimeType(meta.getMimeType() == null ? "application/octet-stream" : meta.getMimeType())
                .setParents(parents).setLabels(new File.Labels().setTrashed(false))
                .setCreatedDate(now).setModifiedDate(now);
        if (!FOLDER.equals(f.getMimeType())) {
            f.setFileSize((long) content.length).setDownloadUrl(rootUrl + "download/" + id);
            contents.put(id, content);
        }
        files.put(id, f);
        send(ex, 200, json.toString(f));
    }

    /** Deletes the file and, for a folder, everything under it. */
    private void delete(String id) {
        files.remove(id);
        contents.remove(id);
        for (File f : new ArrayList<>(files.values())) {
            for (ParentReference p : f.getParents()) {
                if (p.getId().equals(id) && files.containsKey(f.getId())) {
                    delete(f.getId());
                }
            }
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("domain", "global");
        detail.put("reason", reason);
        detail.put("message", message);
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("errors", Collections.singletonList(detail));
        err.put("code", code);
        err.put("message", message);
        send(ex, code, json.toString(Collections.singletonMap("error", err)));
    }

    private static void send(HttpExchange ex, int code, String jsonBody) throws IOException {
        byte[] b = jsonBody == null ? new byte[0] : jsonBody.getBytes(StandardCharsets.UTF_8);
        if (jsonBody != null) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}

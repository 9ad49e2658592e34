/*
 * Serves a small HTTP API on the loopback address. One handler routes every path and turns any
 * runtime exception into a 500 JSON reply. Signing in at /authMobile checks accounts.properties
 * and creates both a session cookie and a bearer token for the user. /building/read, and
 * /building/getMapzip when no cookie matches, accept the token; every other path needs the cookie
 * and otherwise gets a 302 to /authMobile. Building and floor lists are read from the data folder
 * on each request, map zips are packed into the work folder on first request and then reused, and
 * multipart uploads are written under the work folder.
 */
package com.fenrovia.cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the cloud servers the app talks to (SailsCloudClient's and BuildingClient's): a
 * small HTTP server on loopback that does the work of their protocol on data kept on disk.
 * Accounts and buildings are read from a data folder (stubs/cloud: accounts.properties,
 * buildings.properties, buildings/<id>/); packed map zips and uploads are written to a work
 * folder. Start: java -cp target/classes com.fenrovia.cloudserver.CloudServer [port [data [work]]]
 */
public class CloudServer {
    private final File data, work;
    private final HttpServer server;
    /** Session cookie value and token, each to its user. */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    public CloudServer(int port, File data, File work) throws IOException {
        this.data = data;
        this.work = work;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        CloudServer s = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/cloud"), new File(args.length > 2 ? args[2] : "target/cloud"));
        s.start();
        System.out.println("cloud server on " + s.baseUrl() + " (-Dcloud.server and -Dengine.server point the app at it)");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Forgets every session, as an expiry does. */
    public void expireSessions() {
        sessions.clear();
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            route(x, x.getRequestURI().getPath());
        } catch (RuntimeException e) {
            reply(x, 500, json("message", String.valueOf(e)));
        } finally {
            x.close();
        }
    }

    private void route(HttpExchange x, String path) throws IOException {
        if (path.equals("/authMobile")) {
            signIn(x);
            return;
        }
        if (path.startsWith("/building/read/")) {
            String user = tokens.get(String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
            String id = path.substring("/building/read/".length());
            if (user == null)
                reply(x, 401, json("message", "not authorized"));
            else if (!buildingsOf(user).contains(id))
                reply(x, 404, json("message", "no building " + id));
            else
                reply(x, 200, building(id, true));
            return;
        }
        String user = sessionUser(x);
        if (user == null && path.equals("/building/getMapzip"))
            user = tokens.get(String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
        if (user == null) {
            x.getResponseHeaders().add("Location", "/authMobile");
            reply(x, 302, "");
            return;
        }
        Map<String, String> query = form(x.getRequestURI().getRawQuery());
        switch (path) {
            case "/building/list": {
                List<String> items = new ArrayList<String>();
                for (String id : buildingsOf(user))
                    items.add(building(id, false));
                reply(x, 200, "[" + String.join(",", items) + "]");
                break;
            }
            case "/floor/list":
                reply(x, 200, floors(query.get("buildingId")));
                break;
            case "/building/getMapzip": {
                String id = String.valueOf(query.get("mapzip")).replace(".zip", "");
                if (!buildingsOf(user).contains(id) || !new File(data, "buildings/" + id).isDirectory()) {
                    reply(x, 404, json("message", "no map zip"));
                } else {
                    byte[] zip = Files.readAllBytes(zipOf(id).toPath());
                    x.getResponseHeaders().add("Content-Type", "application/zip");
                    x.sendResponseHeaders(200, zip.length);
                    x.getResponseBody().write(zip);
                }
                break;
            }
            case "/building/packageMapzip": {
                String id = form(body(x)).get("_id");
                if (!buildingsOf(user).contains(id) || !new File(data, "buildings/" + id).isDirectory()) {
                    reply(x, 404, json("message", "no building " + id));
                } else {
                    pack(id);
                    reply(x, 200, json("message", "packed"));
                }
                break;
            }
            case "/building/uploadBeaconlist":
            case "/floor/uploadMapzip":
            case "/floor/uploadBtlezip":
                upload(x, path);
                break;
            default:
                reply(x, 404, json("message", "no " + path));
        }
    }

    private void signIn(HttpExchange x) throws IOException {
        Map<String, String> f = form(body(x));
        String user = f.get("username"), password = f.get("password");
        Properties accounts = load(new File(data, "accounts.properties"));
        if (user == null || accounts.getProperty(user) == null) {
            reply(x, 401, json("message", "no such account"));
        } else if (!accounts.getProperty(user).equals(password)) {
            reply(x, 401, json("message", "wrong password"));
        } else {
            String sid = UUID.randomUUID().toString(), token = UUID.randomUUID().toString();
            sessions.put(sid, user);
            tokens.put(token, user);
            x.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
            reply(x, 200, "{\"token\":\"" + token + "\",\"username\":\"" + esc(user) + "\"}");
        }
    }

    private String sessionUser(HttpExchange x) {
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        if (cookie == null)
            return null;
        Matcher m = Pattern.compile("sid=([^;\\s]+)").matcher(cookie);
        return m.find() ? sessions.get(m.group(1)) : null;
    }

    private List<String> buildingsOf(String user) throws IOException {
        String ids = load(new File(data, "accounts.properties")).getProperty(user + ".buildings", "");
        return ids.isEmpty() ? new ArrayList<String>() : Arrays.asList(ids.split(","));
    }

    private String building(String id, boolean withUpdateTime) throws IOException {
        Properties b = load(new File(data, "buildings.properties"));
        boolean mapped = new File(data, "buildings/" + id).isDirectory();
        StringBuilder s = new StringBuilder("{\"_id\":\"" + esc(id) + "\",\"name\":\"" + esc(b.getProperty(id + ".name", id))
                + "\",\"desc\":\"" + esc(b.getProperty(id + ".desc", "")) + "\",\"upfloor\":" + b.getProperty(id + ".upfloor", "0")
                + ",\"downfloor\":" + b.getProperty(id + ".downfloor", "0") + ",\"pub\":" + b.getProperty(id + ".pub", "false")
                + ",\"mapzip\":" + (mapped ? "\"" + esc(id) + ".zip\"" : "null"));
        if (withUpdateTime)
            s.append(",\"mapzipUpdateTime\":").append(mapped ? "\"" + zipOf(id).lastModified() + "\"" : "null");
        return s.append("}").toString();
    }

    /** The floors of floorlist.xml: id, folder name, description, level; the files by path. */
    private String floors(String id) throws IOException {
        File list = new File(data, "buildings/" + id + "/floorlist.xml");
        List<String> items = new ArrayList<String>();
        if (list.exists()) {
            Matcher m = Pattern.compile("<floor id=\"([^\"]*)\" name=\"([^\"]*)\" desc=\"([^\"]*)\" number=\"(-?\\d+)\"")
                    .matcher(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8));
            while (m.find()) {
                String dir = id + "/" + m.group(2) + "/";
                items.add("{\"_id\":\"" + esc(m.group(1)) + "\",\"name\":\"" + esc(m.group(2)) + "\",\"desc\":\"" + esc(m.group(3))
                        + "\",\"layer\":" + m.group(4) + ",\"map\":\"" + dir + "map.xml\",\"path\":\"" + dir + "path.xml\",\"render\":\""
                        + dir + "render.xml\",\"region\":\"" + dir + "region.xml\",\"mapzip\":\"" + dir + "map.zip\"}");
            }
        }
        return "[" + String.join(",", items) + "]";
    }

    /** The building's packed map zip; packed from its folder on first use. */
    private File zipOf(String id) throws IOException {
        File zip = new File(work, "packages/" + id + ".zip");
        return zip.exists() ? zip : pack(id);
    }

    private File pack(String id) throws IOException {
        File folder = new File(data, "buildings/" + id), zip = new File(work, "packages/" + id + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            add(out, folder, "");
        }
        return zip;
    }

    private static void add(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                add(out, f, prefix + f.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
    }

    /** Stores each part of a multipart upload: uploads/<path>/<_id>/<part name>. */
    private void upload(HttpExchange x, String path) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) {
            reply(x, 400, json("message", "not multipart"));
            return;
        }
        byte[] body = bytes(x.getRequestBody());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        String id = null;
        for (String part : text.split("--" + Pattern.quote(b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part);
            if (split < 0 || !name.find())
                continue;
            String content = part.substring(split + 4, part.length() - 2);
            if (part.substring(0, split).contains("filename="))
                files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            else if (name.group(1).equals("_id"))
                id = content;
        }
        if (id == null || files.isEmpty()) {
            reply(x, 400, json("message", "no _id or file"));
            return;
        }
        File dir = new File(work, "uploads" + path + "/" + id);
        dir.mkdirs();
        for (Map.Entry<String, byte[]> f : files.entrySet())
            Files.write(new File(dir, f.getKey()).toPath(), f.getValue());
        reply(x, 200, json("message", "stored"));
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String body(HttpExchange x) throws IOException {
        return new String(bytes(x.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> f = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return f;
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String json(String key, String value) {
        return "{\"" + key + "\":\"" + esc(value) + "\"}";
    }

    private static void reply(HttpExchange x, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        OutputStream out = x.getResponseBody();
        out.write(b);
    }
}

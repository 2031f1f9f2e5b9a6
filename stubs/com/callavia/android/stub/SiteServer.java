package com.callavia.android.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the site's web service (the tncms/... calls of APIService), which can't be had here.
 * An HTTPS server on localhost that serves its own data file (users, assets, publications) and keeps
 * the users' lists and video markers in memory. Written from what APIService sends and reads.
 */
public class SiteServer implements HttpHandler {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final JSONObject site;
    private final JSONArray editions = new JSONArray();
    private final JSONArray pages = new JSONArray();
    private final HttpsServer server;

    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Serves dataFile on a free port of localhost, with TLS from keystore.p12 beside it. */
    public static SiteServer start(String dataFile) throws Exception {
        Path data = Paths.get(dataFile);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolveSibling("keystore.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        SiteServer site = new SiteServer(new JSONObject(Files.readString(data)), server);
        server.createContext("/", site);
        server.start();
        return site;
    }

    private SiteServer(JSONObject site, HttpsServer server) throws JSONException {
        this.site = site;
        this.server = server;
        JSONArray publications = site.getJSONArray("publications");
        for (int i = 0; i < publications.length(); i++) {
            JSONArray list = publications.getJSONObject(i).getJSONArray("editions");
            for (int j = 0; j < list.length(); j++) {
                editions.put(list.getJSONObject(j));
                JSONArray editionPages = list.getJSONObject(j).getJSONArray("pages");
                for (int k = 0; k < editionPages.length(); k++) {
                    pages.put(editionPages.getJSONObject(k));
                }
            }
        }
    }

    /** The address the app's "base_url" setting takes. */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A copy of what the server holds for the user with this token: profile, lists and markers. */
    public synchronized JSONObject userState(String token) throws Exception {
        return new JSONObject(user(token).toString());
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String path = exchange.getRequestURI().getPath();
        System.out.println("site stand-in: " + exchange.getRequestMethod() + " " + path + " " + params);
        int status = 200;
        Object answer;
        try {
            answer = answer(path.replaceFirst("^/tncms/(webservice/v1/)?", "").replaceFirst("/$", ""), params,
                    exchange.getRequestHeaders().getFirst("Host"));
        } catch (Exception e) {
            status = e instanceof Failure ? ((Failure) e).status : 400;
            answer = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String call, Map<String, String> params, String host) throws Exception {
        switch (call) {
            case "editorial/get":
                return find(site.getJSONArray("assets"), "id", params.get("id"));
            case "editorial/search":
                return search(params);
            case "eedition/list_publications":
                return without(site.getJSONArray("publications"), "editions");
            case "eedition/list_editions":
                return without(find(site.getJSONArray("publications"), "id", params.get("pub_id"))
                        .getJSONArray("editions"), "pages");
            case "eedition/list_pages":
                JSONObject edition = find(editions, "id", params.get("edition_id"));
                return new JSONObject().put("edition_id", edition.get("id")).put("pages", edition.get("pages"));
            case "eedition/get_page":
                return find(pages, "id", params.get("page_id"));
            case "eedition/mergepdf":
                JSONObject merged = find(editions, "uuid", params.get("uuid"));
                return new JSONObject().put("uuid", merged.get("uuid"))
                        .put("pages", merged.getJSONArray("pages").length())
                        .put("url", "https://" + host + "/tncms/eedition/pdf/" + merged.get("uuid") + ".pdf");
            case "video/set_marker":
                JSONObject viewer = user(params.get("authtoken"));
                String assetId = find(site.getJSONArray("assets"), "id", params.get("asset_id")).getString("id");
                long seconds = Long.parseLong(params.get("seconds"));
                viewer.getJSONObject("markers").put(assetId, seconds);
                return new JSONObject().put("asset_id", assetId).put("seconds", seconds);
            case "assetlist/add_asset":
            case "assetlist/remove_asset":
                return changeList(call.endsWith("add_asset"), params);
            case "assetlist/get_lists":
                JSONObject lists = user(params.get("authtoken")).getJSONObject("lists");
                JSONArray names = new JSONArray();
                for (Iterator<String> keys = lists.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    if (lists.getJSONArray(name).length() > 0) {
                        names.put(name);
                    }
                }
                return new JSONObject().put("results", names);
            case "assetlist/get_assets":
                JSONArray ids = user(params.get("authtoken")).getJSONObject("lists").optJSONArray(params.get("list"));
                JSONArray results = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    results.put(find(site.getJSONArray("assets"), "id", ids.getString(i)));
                }
                return new JSONObject().put("results", results);
            case "user/get_public_profile":
                JSONObject profile = new JSONObject(find(site.getJSONArray("users"), "id", params.get("user")).toString());
                profile.remove("authtoken");
                profile.remove("lists");
                profile.remove("markers");
                return profile;
            default:
                throw new Failure(404, "no such call: " + call);
        }
    }

    private JSONObject search(Map<String, String> params) throws JSONException {
        List<String> words = split(params.get("q"), " ");
        List<String> sections = split(params.get("c[]"), ",");
        List<String> types = split(params.get("t"), ",");
        List<JSONObject> hits = new ArrayList<>();
        JSONArray assets = site.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            String text = (asset.getString("title") + " " + asset.getString("text")).toLowerCase();
            boolean matches = words.stream().allMatch(word -> text.contains(word.toLowerCase()))
                    && (sections.isEmpty() || sections.contains(asset.getString("section")))
                    && (types.isEmpty() || types.contains(asset.getString("type")))
                    && (params.get("a") == null || params.get("a").equals(asset.getString("author")))
                    && !asset.getString("section").equals(params.get("nsa"));
            if (matches) {
                hits.add(asset);
            }
        }
        hits.sort((a, b) -> b.optString("start_time").compareTo(a.optString("start_time")));
        int offset = Integer.parseInt(params.getOrDefault("o", "0"));
        int limit = Integer.parseInt(params.getOrDefault("l", "10"));
        return new JSONObject().put("total", hits.size())
                .put("results", new JSONArray(hits.subList(Math.min(offset, hits.size()), Math.min(offset + limit, hits.size()))));
    }

    private JSONObject changeList(boolean add, Map<String, String> params) throws Exception {
        JSONObject lists = user(params.get("authtoken")).getJSONObject("lists");
        String assetId = find(site.getJSONArray("assets"), "id", params.get("asset")).getString("id");
        String name = params.get("list");
        if (name == null || name.isEmpty()) {
            throw new Failure(400, "missing list");
        }
        JSONArray list = lists.optJSONArray(name);
        JSONArray kept = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            if (!list.getString(i).equals(assetId)) {
                kept.put(list.getString(i));
            }
        }
        lists.put(name, add ? kept.put(assetId) : kept);
        return new JSONObject().put("list", name).put("assets", kept);
    }

    private JSONObject user(String token) throws Exception {
        try {
            return find(site.getJSONArray("users"), "authtoken", token);
        } catch (Failure unknown) {
            throw new Failure(401, "unknown or missing authtoken");
        }
    }

    private static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        throw new Failure(404, "not found: " + key + "=" + value);
    }

    /** A copy of each object of the array, less the given key. */
    private static JSONArray without(JSONArray array, String key) throws JSONException {
        JSONArray copy = new JSONArray(array.toString());
        for (int i = 0; i < copy.length(); i++) {
            copy.getJSONObject(i).remove(key);
        }
        return copy;
    }

    private static List<String> split(String value, String separator) {
        return value == null || value.isEmpty() ? List.of() : Arrays.asList(value.split(separator));
    }
}

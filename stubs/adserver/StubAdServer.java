/*
 * Answers every HTTP request on a system-chosen loopback port with a body built only from the
 * request's path and query, and logs each request as "METHOD uri" in a synchronized list that
 * requests() filters by path prefix. A body that comes out empty is sent as a 204 with no content,
 * and any path it does not know gets a 404.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ad services that both SDKs talk to, on 127.0.0.1 at a free port. It is not
 * the real ad servers: it builds each answer from the request.
 * AdZone: /adzone/manifest.json, /adzone/boot.html, /adzone/ad (an ad for each known ad unit,
 * an empty 204 answer for the others).
 * BridaNo: /bridano/init (urls pointing back here), /bridano/campaigns (one campaign per known
 * placement for the game id asked), /bridano/videos/NAME (bytes made from NAME, the campaign
 * carrying their MD5), /bridano/view (a ServerResponse), /bridano/track and /bridano/analytics.
 * Every request is recorded, for the caller to read.
 */
public class StubAdServer {

    public static final String CORE_VERSION = "stub-1.0";

    private final HttpServer server;
    private final List<String> names;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * @param names the ad units it has an ad for, which are also the placements it has a campaign for
     */
    public StubAdServer(String... names) throws IOException {
        this.names = Arrays.asList(names);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The requests received so far whose path starts with the given one, as "METHOD /path?query". */
    public List<String> requests(String path) {
        List<String> matching = new ArrayList<>();
        synchronized (requests) {
            for (String request : requests) {
                if (request.substring(request.indexOf(' ') + 1).startsWith(path)) matching.add(request);
            }
        }
        return matching;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = parse(uri.getRawQuery());
        requests.add(exchange.getRequestMethod() + " " + uri);
        String type = "application/json";
        byte[] body;
        if (path.equals("/adzone/manifest.json")) {
            body = text("{\"version\":\"%s\"}", CORE_VERSION);
        } else if (path.equals("/adzone/boot.html")) {
            type = "text/html";
            body = text("<html><body><script>window.fm={load:function(){}};</script></body></html>");
        } else if (path.equals("/adzone/ad")) {
            String adUnit = query.get("adUnit");
            body = names.contains(adUnit) ? text("{\"adUnit\":\"%s\",\"adType\":\"%s\",\"requestId\":\"%s\",\"creative\":\"<a href='%s'>%s</a>\"}",
                    adUnit, query.get("adType"), query.get("requestId"), url("/click/" + adUnit), adUnit) : new byte[0];
        } else if (path.equals("/bridano/init")) {
            String gameId = query.get("gameId");
            body = text("{\"data\":{\"campaignsUrl\":\"%s\",\"viewUrl\":\"%s\",\"analyticsUrl\":\"%s\",\"analyticsErrorCode\":\"E-%s\","
                            + "\"analyticsInfoCode\":\"I-%s\",\"refreshDelay\":300,\"refreshPeriod\":600}}",
                    url("/bridano/campaigns"), url("/bridano/view"), url("/bridano/analytics"), gameId, gameId);
        } else if (path.equals("/bridano/campaigns")) {
            StringBuilder campaigns = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                String advertCode = "A" + query.get("gameId");
                String video = advertCode + "-" + (i + 1) + "-1.mp4";
                campaigns.append(i == 0 ? "" : ",").append(new String(text("{\"advertCode\":\"%s\",\"campaignCode\":\"C%d\","
                                + "\"placementCode\":\"%s\",\"videoId\":\"%d\",\"altVideoId\":\"%d\",\"videoUrl\":\"%s\",\"checksum\":\"%s\","
                                + "\"rewardAmount\":\"%d\",\"trackingEvents\":[{\"event\":\"AdVideoComplete\",\"urls\":[\"%s\"]}]}",
                        advertCode, i + 1, names.get(i), i + 1, i + 1, url("/bridano/videos/" + video), md5(video(video)), 10 * (i + 1),
                        url("/bridano/track?event=AdVideoComplete&advertCode=" + advertCode)), StandardCharsets.UTF_8));
            }
            body = text("{\"statusCode\":200,\"data\":{\"campaigns\":[%s]}}", campaigns);
        } else if (path.startsWith("/bridano/videos/")) {
            type = "video/mp4";
            body = video(path.substring("/bridano/videos/".length()));
        } else if (path.equals("/bridano/view")) {
            body = text("{\"code\":200,\"viewCode\":\"%s-%s\",\"networkCode\":\"stub\"}", query.get("campaignCode"), query.get("status"));
        } else if (path.equals("/bridano/track") || path.equals("/bridano/analytics")) {
            body = new byte[0];
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body.length == 0 ? 204 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The bytes served for a video name; a campaign's checksum is their MD5. */
    private static byte[] video(String name) {
        return ("stand-in video " + name + "\n").repeat(64).getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] text(String format, Object... args) {
        return String.format(format, args).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}

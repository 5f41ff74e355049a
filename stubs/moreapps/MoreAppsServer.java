// Stand-in for the more-apps server, which cannot be had here: GET /more_apps?app_id=ID on localhost
// answers every app in stubs/more_apps.json but the one whose id is ID, or 400 without app_id.
package moreapps;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class MoreAppsServer {
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/more_apps", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String appId = query == null || !query.startsWith("app_id=") ? null : query.substring("app_id=".length());
            JsonObject answer = new JsonObject();
            JsonArray apps = new JsonArray();
            for (JsonElement app : JsonParser.parseString(Files.readString(data)).getAsJsonArray()) {
                if (!app.getAsJsonObject().get("id").getAsString().equals(appId)) {
                    apps.add(app);
                }
            }
            answer.add("apps", apps);
            byte[] body = (appId == null ? "{\"error\":\"app_id is missing\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(appId == null ? 400 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(8089, Path.of("stubs/more_apps.json"));
    }
}

// Stand-in for the ad server at promo-host.example, which can't be had here. It answers the two
// calls of com.velletix.promo.AdsManager from the catalogue ads.tsv and the pictures in uploads/.
// Run: java stubs/adserver/AdServer.java [port] [folder]   (port 80 and stubs/adserver by default)
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80, Path.of(args.length > 1 ? args[1] : "stubs/adserver"));
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        // POST secret_key, package, os, number_of_ads: {"data": [...]}, at most number_of_ads ads,
        // leaving out the asking package.
        server.createContext("/myads/web/site/getdata", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
            int wanted = Integer.parseInt(form.get("number_of_ads"));
            StringBuilder data = new StringBuilder();
            // Each line: name, description, package, image_path, separated by tabs.
            for (String line : Files.readAllLines(folder.resolve("ads.tsv"))) {
                String[] ad = line.split("\t");
                if (wanted == 0 || ad.length < 4 || ad[2].equals(form.get("package"))) {
                    continue;
                }
                wanted--;
                data.append(data.length() == 0 ? "" : ",").append("{\"name\":").append(quote(ad[0]))
                        .append(",\"description\":").append(quote(ad[1])).append(",\"package\":").append(quote(ad[2]))
                        .append(",\"image_path\":").append(quote(ad[3])).append('}');
            }
            send(exchange, 200, "application/json", ("{\"data\":[" + data + "]}").getBytes(StandardCharsets.UTF_8));
        });
        // GET of a picture named by an ad's image_path.
        server.createContext("/myads/controllers/uploads/", exchange -> {
            Path picture = folder.resolve("uploads").resolve(exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length()));
            if (Files.isRegularFile(picture)) {
                send(exchange, 200, "image/png", Files.readAllBytes(picture));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stand-in for the ad server, which can't be had here: it serves the ads of stubs/ads.json at /ads
// and prints each impression and click that AdsManager reports. Run it from the project's root:
//     java stubs/AdServer.java 8080
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AdServer {
    // Each report received, as it is printed
    public static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<String>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Ad server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    // Starts the server on a loopback port; port 0 takes a free one
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ads", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] ads = Files.readAllBytes(Paths.get("stubs/ads.json"));
                exchange.sendResponseHeaders(200, ads.length);
                exchange.getResponseBody().write(ads);
                exchange.close();
            }
        });
        // /impression and /click, with the values as a form
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String report = exchange.getRequestURI().getPath().substring(1) + " "
                        + new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                System.out.println(report);
                RECEIVED.add(report);
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}

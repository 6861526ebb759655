// Stand-in for the CDN dispatch service that CdnDispatcher asks, which can't be had here.
// Run as: java stubs/DispatchService.java PORT HOST...
// It listens on 127.0.0.1:PORT and answers each GET ?url=<source> with {"dispatchList": [HOST, ...]}.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DispatchService {

    public static void main(String[] args) throws Exception {
        StringBuilder list = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            list.append(i > 1 ? "," : "").append('"').append(args[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        byte[] body = ("{\"dispatchList\": [" + list + "]}").getBytes(StandardCharsets.UTF_8);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println("served " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("dispatch service on http://127.0.0.1:" + args[0] + "/");
    }
}

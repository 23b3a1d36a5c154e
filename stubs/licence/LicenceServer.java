/*
 * Stand-in for the licence service, which is not here: an HTTP server on this machine's loopback
 * address that refuses every request (403), so no licence file is ever handed out. Point the
 * setting reader.FirmwareUpdater.URL_SETTING at url().
 */
package licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenceServer implements AutoCloseable {
    private final HttpServer server;

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/licence";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

// Stand-in for the SDK's own backend and the TapTap pay API: one small local HTTP server on the JDK's
// com.sun.net.httpserver, with in-memory state. Each area adds its endpoints in its own XxxRoutes class.
package stubserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class StubServer {
    private final HttpServer http;

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        CoreRoutes.register(this);
        FrameRoutes.register(this);
        PayRoutes.register(this);
        TapTapRoutes.register(this);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Base URL of this server, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void route(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server at " + server.url());
    }
}

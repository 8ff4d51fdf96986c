// Stand-in for the update server that the app's start-up update check asks (MainActivity.checkUpdate),
// used by the start command and the tests: any path answers
// <address>bysk,<version>,http://<host>:<port>/<apk name></address>, GET /<apk name> serves the APK.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class UpdateServer {
    private final String host;
    private final int port;
    private final String version;
    private final File apk;
    private final List<String> log = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public UpdateServer(String host, int port, String version, File apk) {
        this.host = host;
        this.port = port;
        this.version = version;
        this.apk = apk;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "update-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
        System.out.println("[update] listening on http://" + host + ":" + getPort() + "/");
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public int getPort() {
        return server == null ? port : server.getAddress().getPort();
    }

    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        drain(ex.getRequestBody());
        String apkPath = "/" + apk.getName();
        if (path.equals(apkPath) && "GET".equals(method)) {
            if (!apk.isFile()) {
                respond(ex, method, path, 404, "text/plain; charset=utf-8",
                        ("no file " + apk + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            respond(ex, method, path, 200, "application/vnd.android.package-archive",
                    Files.readAllBytes(apk.toPath()));
            return;
        }
        if (!"GET".equals(method) && !"POST".equals(method)) {
            respond(ex, method, path, 405, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        String answer = "<address>bysk," + version + ",http://" + host + ":" + getPort() + apkPath + "</address>";
        respond(ex, method, path, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void respond(HttpExchange ex, String method, String path, int code, String type, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // a fixed Content-Length; -1 means no body
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
        String line = "[update] " + method + " " + path + " -> " + code + " (" + body.length + " bytes)";
        System.out.println(line);
        synchronized (log) {
            log.add(line);
        }
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buf = new byte[4096];
        while (in.read(buf) != -1) {
            // discard the request body
        }
        in.close();
    }
}

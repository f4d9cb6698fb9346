/*
 * Stand-in for the vendor's update server and for the time server, on 127.0.0.1 only. The JVM
 * under test reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT),
 * so the host names in the code are never resolved.
 *   GET  /update/fiscalization/NAME  the file NAME of the served folder, with Basic auth only
 *   GET  /time.php                   Base64 of "dd.MM.yyyy HH:mm:ss", shifted by an offset in minutes
 *   POST /update.php                 appends the body to the stand-ins' log
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

public final class UpdateServer {

    private UpdateServer() {
    }

    /** Starts the server on the port given (0: a free one); stop it with server.stop(0). */
    public static HttpServer start(int port, final File files, final long offsetMinutes, final File log)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/update/fiscalization/", exchange -> {
            File file = new File(files, exchange.getRequestURI().getPath().substring("/update/fiscalization/".length()));
            if (!hasBasicAuth(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, new byte[0]);
            } else if (!file.isFile()) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        });
        server.createContext("/time.php", exchange -> {
            Date time = new Date(System.currentTimeMillis() + offsetMinutes * 60000L);
            String text = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(time);
            send(exchange, 200, Base64.getEncoder().encode(text.getBytes(StandardCharsets.US_ASCII)));
        });
        server.createContext("/update.php", exchange -> {
            try (InputStream in = exchange.getRequestBody();
                    OutputStream out = new FileOutputStream(log, true)) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
                out.write('\n');
            }
            send(exchange, 200, new byte[0]);
        });
        server.start();
        return server;
    }

    /** "Basic X", X the Base64 of a name and a password joined by a colon. */
    private static boolean hasBasicAuth(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        try {
            return new String(Base64.getMimeDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).contains(":");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: served folder, time offset in minutes, log file, file that receives the port. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(0, new File(args[0]), Long.parseLong(args[1]), new File(args[2]));
        File portFile = new File(args[3] + ".tmp");
        Files.write(portFile.toPath(), String.valueOf(server.getAddress().getPort()).getBytes(StandardCharsets.US_ASCII));
        Files.move(portFile.toPath(), new File(args[3]).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }
}

/*
 * Stand-in for the update server that gui.UpdateClient reads. The real server cannot be had here,
 * so this small HTTP server on localhost serves the three things the client asks for:
 *   /serverlist.txt  the list of update servers: just this one's update list
 *   /updates.txt     the update list, updates.txt beside this file with ${base} set to this server
 *   /update.zip      the update, a zip built from the folder files/ beside this file
 * The zip always asks for the user and password (Basic authentication); with "protect" the server
 * list does too.
 *
 * Run from the repository's top folder:
 *   java stubs/update-server/UpdateServer.java [port [user password [protect]]]
 * The defaults are 8765, update, secret. Port 0 takes a free port; the first line printed names it.
 */
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    static final Path HOME = Paths.get("stubs", "update-server");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        final String user = args.length > 2 ? args[1] : "update";
        final String password = args.length > 2 ? args[2] : "secret";
        boolean protectList = args.length > 3 && args[3].equals("protect");

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final String base = "http://localhost:" + server.getAddress().getPort();
        BasicAuthenticator auth = new BasicAuthenticator("updates") {
            public boolean checkCredentials(String u, String p) {
                return u.equals(user) && p.equals(password);
            }
        };

        HttpContext list = server.createContext("/serverlist.txt", exchange -> send(exchange, (base + "/updates.txt\n").getBytes(StandardCharsets.UTF_8)));
        if (protectList) list.setAuthenticator(auth);
        server.createContext("/updates.txt", exchange -> send(exchange,
            Files.readString(HOME.resolve("updates.txt")).replace("${base}", base).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/update.zip", exchange -> send(exchange, zip(HOME.resolve("files")))).setAuthenticator(auth);
        server.start();
        System.out.println("update server listening on port " + server.getAddress().getPort());
    }

    static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Zips every file below the folder, named by its path relative to the folder. */
    static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(p).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(p));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}

// Stand-in for the update server, on 127.0.0.1: GET /update answers the jar's file name and its
// lowercase hex SHA-256 on two lines, GET /update/jar the jar's bytes. The jar is read at each
// request, so replacing it changes the answers; while it is absent both answer 404.
//   java -cp stubs/target/stubs-1.0.jar stubs.UpdateServer <port> <jar>
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path jar = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/update", ex -> {
            try (ex) {
                if (Files.notExists(jar)) {
                    ex.sendResponseHeaders(404, -1);
                } else if (ex.getRequestURI().getPath().equals("/update/jar")) {
                    ex.sendResponseHeaders(200, Files.size(jar));
                    Files.copy(jar, ex.getResponseBody());
                } else {
                    byte[] info = (jar.getFileName() + "\n" + sha256(jar) + "\n").getBytes();
                    ex.sendResponseHeaders(200, info.length);
                    ex.getResponseBody().write(info);
                }
            }
        });
        server.start();
        System.out.println("[UpdateServer] serving " + jar + " on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static String sha256(Path jar) throws IOException {
        // streamed like the jar itself, so a large jar is never held in memory
        try (DigestInputStream in = new DigestInputStream(Files.newInputStream(jar), MessageDigest.getInstance("SHA-256"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

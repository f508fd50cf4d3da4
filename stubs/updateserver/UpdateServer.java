// Stand-in for the game's update server and CDN, which are not to be had here: a small HTTP server
// (JDK only) on this machine that serves one folder. It answers the server-info request with its own
// address, lists each <group>.zip under the folder whose zip comment is a number as a group of that
// version (other zips, such as script packs, are only served), and serves the folder's files for any
// other path.
// Run alone: java stubs/updateserver/UpdateServer.java PORT FOLDER
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

public class UpdateServer {
    private final HttpServer server;
    private final Path folder;

    public UpdateServer(int port, File folder) throws IOException {
        this.folder = folder.getCanonicalFile().toPath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            body.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        String self = "http://" + exchange.getRequestHeaders().getFirst("Host");
        exchange.getResponseHeaders().set("Connection", "close");
        if (path.equals("/web/GetQbanKillTextMobileServerInfo.do")) {
            send(exchange, 200, ("<ROOT><getServerInfo><serveUrl>" + self + "</serveUrl><swfCdnUrl>" + self
                    + "/</swfCdnUrl></getServerInfo></ROOT>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/web/QbanKillGame/GetQbanKillTextMobileScriptNativeVersion.do")) {
            send(exchange, 200, versionList().getBytes(StandardCharsets.UTF_8));
        } else {
            Path file = folder.resolve(path.substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        }
    }

    private String versionList() throws IOException {
        List<Path> zips;
        try (Stream<Path> files = Files.walk(folder)) {
            zips = files.filter(p -> p.toString().endsWith(".zip")).sorted().collect(Collectors.toList());
        }
        StringBuilder xml = new StringBuilder("<ROOT>");
        for (Path zip : zips) {
            String name = zip.getFileName().toString();
            String comment;
            try (ZipFile zipFile = new ZipFile(zip.toFile())) {
                comment = zipFile.getComment();
            }
            if (comment == null || !comment.trim().matches("\\d+")) {
                continue;
            }
            xml.append("<ResourceGroupInfo><groupName>")
                    .append(name.substring(0, name.length() - 4).replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</groupName><groupVersion>").append(comment.trim()).append("</groupVersion></ResourceGroupInfo>");
        }
        return xml.append("</ROOT>").toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("update server on port " + args[0] + " serving " + args[1]);
    }
}

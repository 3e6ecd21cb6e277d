// Stand-in for the endpoints that the plug-ins send to: prints what arrives over HTTP, or line by line over TCP.
// java stubs/Collector.java http PORT [STATUS]  |  java stubs/Collector.java tcp PORT

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class Collector {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[1]);
        if (args[0].equals("tcp")) {
            try (ServerSocket server = new ServerSocket(port)) {
                while (true) {
                    try (Socket socket = server.accept();
                         BufferedReader lines = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                        for (String line; (line = lines.readLine()) != null; ) {
                            System.out.println(line);
                        }
                    } catch (IOException e) {
                        System.err.println("Connection lost: " + e.getMessage());
                    }
                }
            }
        }
        // Any first argument other than tcp serves HTTP; the tcp loop above only leaves main by an
        // exception.
        int status = args.length > 2 ? Integer.parseInt(args[2]) : 200;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            System.out.printf(
                "%s %s%nAuthorization: %s%nContent-Type: %s%n%s%n",
                exchange.getRequestMethod(),
                exchange.getRequestURI(),
                exchange.getRequestHeaders().getFirst("Authorization"),
                exchange.getRequestHeaders().getFirst("Content-Type"),
                new String(body, StandardCharsets.UTF_8)
            );
            // Each request gets the status fixed at start and no response body, since -1 tells
            // HttpServer there is none, whatever the request held.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }
}

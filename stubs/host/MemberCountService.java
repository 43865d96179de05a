// Stand-in for the member-count web service that ConfigManager asks for a Discord guild's member
// count: GET /discord/guild/<id> answers {"memberCount": N}, N counted from stubs/guilds.yml.
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class MemberCountService {
    private static final String PATH = "/discord/guild/";

    private MemberCountService() {
    }

    /** Serves the guilds of the data file on a free port of 127.0.0.1; stop it when done. */
    public static HttpServer start(Path data) throws Exception {
        Map<String, List<?>> guilds = new Yaml().load(Files.readString(data));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, exchange -> {
            List<?> members = guilds.get(exchange.getRequestURI().getPath().substring(PATH.length()));
            byte[] body = (members == null ? "{\"error\": \"unknown guild\"}" : "{\"memberCount\": " + members.size() + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(members == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The address to give the setting vccommad.member-count-url. */
    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}

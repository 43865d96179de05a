/*
 * Loads commands.yml from the plugin's data directory into a map from command name to that
 * command's settings. It also offers the helpers that turn configured text into Adventure
 * components. buildComponent runs each line through replacePlaceholders and then MiniMessage, and
 * that substitution reads live proxy and player state. The smaller helpers turn config strings
 * into times in milliseconds, click events and server lists. commandsConfig is the only shared
 * state: loadConfig refills it in place, and getCommandsConfig hands out that same instance.
 */
package ir.cysavik.vccommad.Loader;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

public class ConfigManager {

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDir;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Holds only top-level YAML entries whose value is a mapping. It is cleared and refilled
     * rather than replaced, so a reference taken earlier from getCommandsConfig sees each reload.
     */
    private Map<String, Map<String, Object>> commandsConfig = new HashMap<>();

    public ConfigManager(ProxyServer proxy, Logger logger, Path dataDir) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDir = dataDir;
    }

    /**
     * If commands.yml is absent it returns before clearing, so the commands loaded earlier stay in
     * place. Read errors throw IOException, and SnakeYAML parse errors escape as the unchecked
     * YAMLException, which the callers in Vccommad catch.
     */
    public void loadConfig() throws IOException {
        Path configPath = dataDir.resolve("commands.yml");

        if (!Files.exists(configPath)) {
            return;
        }

        Yaml yaml = new Yaml();
        try (FileInputStream fis = new FileInputStream(configPath.toFile())) {
            Map<String, Object> config = yaml.load(fis);
            // Clearing happens only after the file parsed, so a syntax error leaves the old map
            // intact. An empty file parses to null and leaves the map empty.
            commandsConfig.clear();

            if (config == null) {
                return;
            }

            for (Map.Entry<String, Object> entry : config.entrySet()) {
                String commandName = entry.getKey();
                // Top-level scalars or lists, such as "foo: 1", are skipped, so only mapping
                // entries count as commands.
                if (entry.getValue() instanceof Map) {
                    commandsConfig.put(commandName, (Map<String, Object>) entry.getValue());
                }
            }
        }
    }

    public Map<String, Map<String, Object>> getCommandsConfig() {
        return commandsConfig;
    }

    /**
     * Each line is substituted and parsed on its own, so a MiniMessage tag left open on one line
     * does not carry into the next. The parts are joined with newlines, and an empty list gives an
     * empty component.
     */
    public Component buildComponent(List<String> lines, Player player, Map<String, String> placeholders) {
        List<Component> comps = new ArrayList<>();
        for (String line : lines) {
            String processed = replacePlaceholders(line, player, placeholders);
            comps.add(miniMessage.deserialize(processed));
        }
        return Component.join(JoinConfiguration.newlines(), comps);
    }

    /**
     * Caller placeholders go first, so their values may contain %vcc_...% tokens that the later
     * passes expand. For example, {"arg":"Steve"} turns "%arg%" into "Steve". The player must not
     * be null, because its name and ping are always read.
     */
    public String replacePlaceholders(String input, Player player, Map<String, String> placeholders) {
        if (input == null) return "";

        String result = input;

        if (placeholders != null && !placeholders.isEmpty()) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                result = result.replace("%" + key + "%", value);
            }
        }

        // %vcc_maxplayers% is the maximum shown in the proxy configuration, not a count of
        // connected players.
        result = result.replace("%vcc_onlineplayer%", String.valueOf(proxy.getPlayerCount()))
                .replace("%vcc_maxplayers%", String.valueOf(proxy.getConfiguration().getShowMaxPlayers()))
                .replace("%vcc_executor%", player.getUsername())
                .replace("%vcc_ping%", String.valueOf(player.getPing()));

        // The group captures up to the next '%', so "%vcc_online_lobby%" becomes lobby's connected
        // count. An unregistered server name gives 0.
        Pattern onlinePattern = Pattern.compile("%vcc_online_([^%]+)%");
        Matcher onlineMatcher = onlinePattern.matcher(result);
        StringBuffer onlineSb = new StringBuffer();
        while (onlineMatcher.find()) {
            String serverName = onlineMatcher.group(1);
            int online = proxy.getServer(serverName).map(s -> s.getPlayersConnected().size()).orElse(0);
            onlineMatcher.appendReplacement(onlineSb, String.valueOf(online));
        }
        onlineMatcher.appendTail(onlineSb);
        result = onlineSb.toString();

        // Replaces "[API:DISCORD:USERS] <guild id>" with the guild's member count, asked of the
        // service that the system property vccommad.member-count-url names.
        Pattern discordPattern = Pattern.compile("\\[API:DISCORD:USERS\\] (\\d+)");
        Matcher discordMatcher = discordPattern.matcher(result);
        StringBuffer discordSb = new StringBuffer();
        // Each match sends its own request and waits for the reply. Any failure, whether network,
        // non-JSON body or no memberCount field, puts "Error" in its place. The whole match is
        // replaced, so "[API:DISCORD:USERS] 123" becomes just the count.
        while (discordMatcher.find()) {
            String id = discordMatcher.group(1);
            try {
                HttpClient client = HttpClient.newHttpClient();
                HttpRequest req = HttpRequest.newBuilder(URI.create(System.getProperty("vccommad.member-count-url", "https://api.evula.ir") + "/discord/guild/" + id)).build();
                HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
                JsonObject json = new Gson().fromJson(resp.body(), JsonObject.class);
                String count = json.get("memberCount").getAsString();
                discordMatcher.appendReplacement(discordSb, count);
            } catch (Exception e) {
                discordMatcher.appendReplacement(discordSb, "Error");
            }
        }
        discordMatcher.appendTail(discordSb);
        result = discordSb.toString();

        return result;
    }

    /**
     * The last character is the unit and the rest is the number: "3S" gives 3000 and "2m" gives
     * 120000. An unknown unit, a non-numeric part, or a lone character such as "5" (empty number)
     * gives 0.
     */
    public long parseTime(String timeStr) {
        if (timeStr == null || timeStr.isEmpty()) return 0;

        char unit = timeStr.charAt(timeStr.length() - 1);
        String numStr = timeStr.substring(0, timeStr.length() - 1);
        try {
            long num = Long.parseLong(numStr);
            if (unit == 'S' || unit == 's') return num * 1000;
            if (unit == 'M' || unit == 'm') return num * 60 * 1000;
            return 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Each substring index equals its prefix length, so "RUN:/hub" yields runCommand("/hub").
     * Matching is case-sensitive, and anything else, "DISABLE" included, returns null.
     */
    public ClickEvent parseClickEvent(String str) {
        if (str == null) return null;
        if (str.startsWith("OPEN_LINK:")) return ClickEvent.openUrl(str.substring(10));
        if (str.startsWith("CLIP_BOARD:")) return ClickEvent.copyToClipboard(str.substring(11));
        if (str.startsWith("RUN:")) return ClickEvent.runCommand(str.substring(4));
        if (str.startsWith("SUGGEST:")) return ClickEvent.suggestCommand(str.substring(8));
        return null;
    }

    /**
     * Missing or non-list values fall back to an immutable one-element list ["all"].
     */
    public List<String> getOnlyWorkServers(Map<String, Object> cmdData) {
        Object onlyWork = cmdData.get("onlywork-server");
        if (onlyWork instanceof List) {
            return (List<String>) onlyWork;
        }
        return Collections.singletonList("all");
    }
}

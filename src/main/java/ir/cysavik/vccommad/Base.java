/*
 * Registers proxy commands described by the config and, when a player runs one, carries out that
 * command's list of actions for them. registerCommands reads each config entry, resolves which
 * servers it may run on, and hands it to registerCommand, which builds a SimpleCommand around the
 * entry's map. On execution the command checks source type, current server, permission and the
 * custom-syntax flag in that order, then calls processActions. processActions walks the action
 * strings one index per recursive call and dispatches each tag to a handler. A [WAIT:…] action
 * moves the rest of the walk into a scheduled task, and the configured message is sent only after
 * the last action. registeredLabels is the state shared between calls, so a later registerCommands
 * first removes what the previous call added.
 */
package ir.cysavik.vccommad;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import ir.cysavik.vccommad.Loader.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.slf4j.Logger;

public class Base {
    private final ProxyServer proxy;
    private final Logger logger;
    private final Scheduler scheduler;
    private final ConfigManager configManager;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Passed to every scheduler.buildTask call as the owner of the delayed tasks (waits, boss bar
     * hiding, action bar clearing).
     */
    private final Object plugin;
    /** The labels the last registerCommands registered, taken down before it runs again. */
    private final List<String> registeredLabels = new ArrayList<>();

    public Base(ProxyServer proxy, Logger logger, Scheduler scheduler, ConfigManager configManager, Object plugin) {
        this.proxy = proxy;
        this.logger = logger;
        this.scheduler = scheduler;
        this.configManager = configManager;
        this.plugin = plugin;
    }

    /**
     * Can be called more than once: labels from the previous call are unregistered first, so
     * removed or renamed config entries do not stay registered. A null restriction means any
     * server; a list restricts execution to those names.
     */
    public void registerCommands() {
        registeredLabels.forEach(proxy.getCommandManager()::unregister);
        registeredLabels.clear();
        for (Map.Entry<String, Map<String, Object>> entry : configManager.getCommandsConfig().entrySet()) {
            String commandName = entry.getKey();
            Map<String, Object> cmdData = entry.getValue();

            List<String> onlyWorkServers = configManager.getOnlyWorkServers(cmdData);

            // "all" anywhere in the list wins, even if other server names are listed beside it.
            if (onlyWorkServers.contains("all")) {
                registerCommand(commandName, cmdData, null);
            } else {
                // The command is registered once, restricted to the listed servers that exist.
                // Unknown names are only logged.
                List<String> servers = new ArrayList<>();
                for (String serverName : onlyWorkServers) {
                    Optional<RegisteredServer> serverOpt = proxy.getServer(serverName);
                    if (serverOpt.isPresent()) {
                        servers.add(serverName);
                    } else {
                        logger.warn("Server '{}' not found for command '{}'", serverName, commandName);
                    }
                }
                // If none of the listed servers exists on the proxy, the command is not registered
                // at all, and only the warnings above are logged.
                if (!servers.isEmpty()) {
                    registerCommand(commandName, cmdData, servers);
                }
            }
        }
    }

    /**
     * The anonymous command captures cmdData and serverRestriction, so every execution reads the
     * permission, flags, actions and message from the same map it was registered with. Aliases
     * default to an empty list when the key is absent.
     */
    private void registerCommand(String commandName, Map<String, Object> cmdData, List<String> serverRestriction) {
        List<String> aliases = cmdData.get("aliases") != null ? (List<String>) cmdData.get("aliases") : new ArrayList<>();
        String[] aliasArray = aliases.toArray(new String[0]);

        SimpleCommand command = new SimpleCommand() {
            @Override
            public void execute(Invocation invocation) {
                CommandSource source = invocation.source();
                String[] args = invocation.arguments();

                // Console and other non-player sources are refused, because the actions need a
                // player for placeholders, sends and titles.
                if (!(source instanceof Player player)) {
                    source.sendMessage(miniMessage.deserialize("<b><gradient:#0098FF:#004B92>[!] VCC </gradient><gradient:#FF0000:#E03838>» Only players can use this command</gradient>"));
                    return;
                }

                // Check server restriction
                if (serverRestriction != null) {
                    Optional<String> currentServer = player.getCurrentServer()
                            .map(s -> s.getServerInfo().getName());
                    // A player who is not yet connected to any backend server has no current
                    // server and is refused as well.
                    if (currentServer.isEmpty() || !serverRestriction.contains(currentServer.get())) {
                        player.sendMessage(miniMessage.deserialize("<b><gradient:#0098FF:#004B92>[!] VCC </gradient><gradient:#FF0000:#E03838>» This command is not available on this server</gradient>"));
                        return;
                    }
                }

                Map<String, Object> perm = (Map<String, Object>) cmdData.get("permission");
                // Permission is enforced only when the "permission" section exists and its
                // "enabled" flag is true; without the section everyone may run the command.
                boolean permEnabled = perm != null && (boolean) perm.getOrDefault("enabled", false);
                String permStr = perm != null ? (String) perm.get("permission") : "";

                if (permEnabled && !player.hasPermission(permStr)) {
                    player.sendMessage(miniMessage.deserialize("<b><gradient:#0098FF:#004B92>[!] VCC </gradient><gradient:#FF0000:#E03838>» You don't have access to this command</gradient>"));
                    return;
                }

                // A command with custom-syntax set to true is refused with a message and none of
                // its actions run.
                boolean customSyntax = cmdData.containsKey("custom-syntax") && (boolean) cmdData.get("custom-syntax");
                if (customSyntax) {
                    player.sendMessage(miniMessage.deserialize("<b><gradient:#0098FF:#004B92>[!] VCC </gradient><gradient:#FF0000:#E03838>» Custom syntax commands are not supported in this version</gradient>"));
                    return;
                }

                List<String> actions = (List<String>) Objects.requireNonNullElse(cmdData.get("actions"), new ArrayList<>());
                // Each run starts at index 0 with its own placeholder map, which every later
                // action of this run uses, including the ones run after a wait.
                processActions(actions, 0, player, cmdData, new HashMap<>());
            }

            @Override
            public List<String> suggest(Invocation invocation) {
                // No tab completions are offered for any argument.
                return new ArrayList<>();
            }

            @Override
            public boolean hasPermission(Invocation invocation) {
                // Velocity consults this before execute, so the rule here matches the one in
                // execute: allowed when permission is disabled, otherwise the source needs the
                // permission string.
                Map<String, Object> perm = (Map<String, Object>) cmdData.get("permission");
                boolean permEnabled = perm != null && (boolean) perm.getOrDefault("enabled", false);
                String permStr = perm != null ? (String) perm.get("permission") : "";
                return !permEnabled || invocation.source().hasPermission(permStr);
            }
        };

        // The command name and all of its aliases are registered under one meta, so they share the
        // same command object.
        proxy.getCommandManager().register(
                proxy.getCommandManager().metaBuilder(commandName)
                        .aliases(aliasArray)
                        .build(),
                command
        );
        // Both the name and the aliases are recorded, so the next registerCommands removes every
        // label this call added.
        registeredLabels.add(commandName);
        registeredLabels.addAll(aliases);
        logger.info("Registered command: {} with aliases: {} (restricted to: {})", 
                commandName, aliases, serverRestriction != null ? serverRestriction : "all");
    }

    /**
     * Handles one action per call and then recurses with index + 1. Example: for ["[SEND] lobby",
     * "[WAIT:2S]", "[TITLE] Hi"], index 0 connects the player, index 1 schedules index 2 after the
     * parsed delay, and index 3 (past the end) sends the message. The message therefore always
     * follows any waits.
     */
    private void processActions(List<String> actions, int index, Player player, Map<String, Object> cmdData, Map<String, String> placeholders) {
        if (index >= actions.size()) {
            Map<String, Object> msg = (Map<String, Object>) cmdData.get("message");
            // The message section is sent only when its "enabled" flag is true; it defaults to
            // false.
            if (msg != null && (boolean) msg.getOrDefault("enabled", false)) {
                sendMessage(player, msg, placeholders);
            }
            return;
        }

        // A bare [ACTIONBAR], [TITLE] or [SUBTITLE] runs as its empty-parameter form, with the
        // default time.
        String act = actions.get(index).replaceFirst("^\\[(ACTIONBAR|TITLE|SUBTITLE)\\]", "[$1:]");
        // Returns here because handleWait continues the chain itself, either at once or from a
        // scheduled task; recursing below as well would run the remaining actions twice.
        if (act.startsWith("[WAIT:")) {
            handleWait(act, actions, index, player, cmdData, placeholders);
            return;
        }

        // The SEND and ANNOUNCE prefixes include a trailing space. An action that matches no
        // prefix is skipped without a message or log.
        if (act.startsWith("[SEND] ")) {
            handleSend(act, player, placeholders);
        } else if (act.startsWith("[BOSSBAR:")) {
            handleBossBar(act, player, placeholders);
        } else if (act.startsWith("[ANNOUNCE] ")) {
            handleAnnounce(act, player, placeholders);
        } else if (act.startsWith("[ACTIONBAR:")) {
            handleActionBar(act, player, placeholders);
        } else if (act.startsWith("[TITLE:")) {
            handleTitle(act, player, placeholders, false);
        } else if (act.startsWith("[SUBTITLE:")) {
            handleTitle(act, player, placeholders, true);
        }

        // Each handler catches its own exceptions, so a failing action is logged and the following
        // ones still run.
        processActions(actions, index + 1, player, cmdData, placeholders);
    }

    /**
     * Builds the component from the content lines, then adds a hover built from mhover.lines and a
     * click event from maction.action when they are present. An empty content list sends nothing,
     * and any exception is logged instead of sent.
     */
    private void sendMessage(Player player, Map<String, Object> msg, Map<String, String> placeholders) {
        try {
            List<String> content = (List<String>) Objects.requireNonNullElse(msg.get("content"), new ArrayList<>());
            if (content.isEmpty()) return;

            Component comp = configManager.buildComponent(content, player, placeholders);

            Map<String, Object> mhover = (Map<String, Object>) msg.get("mhover");
            if (mhover != null) {
                List<String> lines = (List<String>) Objects.requireNonNullElse(mhover.get("lines"), new ArrayList<>());
                if (!lines.isEmpty()) {
                    Component hoverComp = configManager.buildComponent(lines, player, placeholders);
                    comp = comp.hoverEvent(HoverEvent.showText(hoverComp));
                }
            }

            Map<String, Object> maction = (Map<String, Object>) msg.get("maction");
            if (maction != null) {
                String actStr = (String) maction.get("action");
                // "DISABLE" leaves the message without a click event, as does a string for which
                // parseClickEvent returns null.
                if (actStr != null && !actStr.equals("DISABLE")) {
                    ClickEvent ce = configManager.parseClickEvent(actStr);
                    if (ce != null) {
                        comp = comp.clickEvent(ce);
                    }
                }
            }

            player.sendMessage(comp);
        } catch (Exception e) {
            logger.error("Error sending message: {}", e.getMessage());
        }
    }

    private void handleWait(String act, List<String> actions, int index, Player player, Map<String, Object> cmdData, Map<String, String> placeholders) {
        try {
            // 6 is the length of "[WAIT:"; for "[WAIT:2S]" the time string is "2S".
            int start = 6;
            int end = act.indexOf("]", start);
            if (end != -1) {
                String timeStr = act.substring(start, end);
                long delay = configManager.parseTime(timeStr);
                // The parsed value is used as milliseconds. Zero or less continues the chain
                // immediately on the current thread instead of scheduling it.
                if (delay > 0) {
                    // Copied to a local variable so the lambda can capture it.
                    int nextIndex = index + 1;
                    scheduler.buildTask(plugin, () -> processActions(actions, nextIndex, player, cmdData, placeholders))
                            .delay(delay, TimeUnit.MILLISECONDS)
                            .schedule();
                } else {
                    processActions(actions, index + 1, player, cmdData, placeholders);
                }
            }
        } catch (Exception e) {
            logger.error("Error in handleWait: {}", e.getMessage());
        }
    }

    private void handleSend(String act, Player player, Map<String, String> placeholders) {
        try {
            // 7 is the length of "[SEND] ". Placeholders are replaced first, and the result must
            // match a registered server name exactly.
            String serverName = act.substring(7).trim();
            String processedServer = configManager.replacePlaceholders(serverName, player, placeholders);
            Optional<RegisteredServer> serverOpt = proxy.getServer(processedServer);
            if (serverOpt.isPresent()) {
                // The connection attempt is not awaited, so the next action runs before the player
                // has switched servers.
                player.createConnectionRequest(serverOpt.get()).fireAndForget();
            } else {
                player.sendMessage(miniMessage.deserialize("<b><gradient:#0098FF:#004B92>[!] VCC </gradient><gradient:#FF0000:#E03838>» Server not found: " + processedServer + "</gradient>"));
            }
        } catch (Exception e) {
            logger.error("Error in handleSend: {}", e.getMessage());
        }
    }

    private void handleAnnounce(String act, Player player, Map<String, String> placeholders) {
        try {
            // 11 is the length of "[ANNOUNCE] ". Placeholders are resolved for the invoking
            // player, and that one component is then sent to every player on the proxy.
            String msgStr = act.substring(11).trim();
            String processedMsg = configManager.replacePlaceholders(msgStr, player, placeholders);
            Component comp = miniMessage.deserialize(processedMsg);
            proxy.getAllPlayers().forEach(p -> {
                p.sendMessage(comp);
            });
        } catch (Exception e) {
            logger.error("Error in handleAnnounce: {}", e.getMessage());
        }
    }

    private void handleBossBar(String act, Player player, Map<String, String> placeholders) {
        try {
            // 9 is the length of "[BOSSBAR:". Example: "[BOSSBAR:RED:10S:PUB] Hi" gives params
            // RED, 10S, PUB and shows a red bar to everyone. split always yields at least one
            // element, so "[BOSSBAR:] Hi" gives color "" with time "5S".
            int start = 9;
            int end = act.indexOf("]", start);
            if (end == -1) return;

            String[] params = act.substring(start, end).split(":");
            String colorStr = params.length > 0 ? params[0] : "WHITE";
            String timeStr = params.length > 1 ? params[1] : "5S";
            // With two params the second may be PUB, as in "[BOSSBAR:RED:PUB]". timeStr is then
            // "PUB" too, so the duration rests on what parseTime gives for it, with the 5000 ms
            // fallback when that is zero or less.
            boolean isPublic = (params.length > 2 && "PUB".equals(params[2])) || 
                             (params.length == 2 && "PUB".equals(params[1]));

            String msgStr = act.substring(end + 1).trim();
            String processedMsg = configManager.replacePlaceholders(msgStr, player, placeholders);

            Component barComp = miniMessage.deserialize(processedMsg);

            BossBar.Color color;
            try {
                // The name is upper-cased, so "red" works; an unknown or empty name falls back to
                // WHITE.
                color = BossBar.Color.valueOf(colorStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                color = BossBar.Color.WHITE;
            }

            long duration = configManager.parseTime(timeStr);
            if (duration <= 0) duration = 5000;

            if (isPublic) {
                for (Player p : proxy.getAllPlayers()) {
                    // Each player gets a separate bar object, which the task scheduled for that
                    // player hides.
                    BossBar bar = BossBar.bossBar(barComp, 1.0f, color, BossBar.Overlay.PROGRESS);
                    p.showBossBar(bar);
                    scheduler.buildTask(plugin, () -> p.hideBossBar(bar))
                            .delay(duration, TimeUnit.MILLISECONDS)
                            .schedule();
                }
            } else {
                BossBar bar = BossBar.bossBar(barComp, 1.0f, color, BossBar.Overlay.PROGRESS);
                player.showBossBar(bar);
                scheduler.buildTask(plugin, () -> player.hideBossBar(bar))
                        .delay(duration, TimeUnit.MILLISECONDS)
                        .schedule();
            }
        } catch (Exception e) {
            logger.error("Error in handleBossBar: {}", e.getMessage());
        }
    }

    private void handleActionBar(String act, Player player, Map<String, String> placeholders) {
        try {
            // 11 is the length of "[ACTIONBAR:". "[ACTIONBAR:PUB] text" gives a single param PUB,
            // which is both the time string and the public flag.
            int start = 11;
            int end = act.indexOf("]", start);
            if (end == -1) return;

            String[] params = act.substring(start, end).split(":");
            String timeStr = params.length > 0 ? params[0] : "3S";
            boolean isPublic = (params.length > 1 && "PUB".equals(params[1])) ||
                             (params.length == 1 && "PUB".equals(params[0]));

            String msgStr = act.substring(end + 1).trim();
            String processedMsg = configManager.replacePlaceholders(msgStr, player, placeholders);
            Component comp = miniMessage.deserialize(processedMsg);

            long duration = configManager.parseTime(timeStr);
            // Falls back to 3000 ms when the time string parses to zero or less.
            if (duration <= 0) duration = 3000;

            if (isPublic) {
                for (Player p : proxy.getAllPlayers()) {
                    p.sendActionBar(comp);
                    // After the duration an empty component is sent to clear the bar for each
                    // player who received it.
                    scheduler.buildTask(plugin, () -> p.sendActionBar(Component.empty()))
                            .delay(duration, TimeUnit.MILLISECONDS)
                            .schedule();
                }
            } else {
                player.sendActionBar(comp);
                scheduler.buildTask(plugin, () -> player.sendActionBar(Component.empty()))
                        .delay(duration, TimeUnit.MILLISECONDS)
                        .schedule();
            }
        } catch (Exception e) {
            logger.error("Error in handleActionBar: {}", e.getMessage());
        }
    }

    private void handleTitle(String act, Player player, Map<String, String> placeholders, boolean isSubtitleOnly) {
        try {
            // 10 is the length of "[SUBTITLE:" and 7 the length of "[TITLE:". The same param rules
            // as the action bar apply, with defaults of 3000 and 5000 ms.
            int start = isSubtitleOnly ? 10 : 7;
            int end = act.indexOf("]", start);
            if (end == -1) return;

            String[] params = act.substring(start, end).split(":");
            String timeStr = params.length > 0 ? params[0] : (isSubtitleOnly ? "3S" : "5S");
            boolean isPublic = (params.length > 1 && "PUB".equals(params[1])) ||
                             (params.length == 1 && "PUB".equals(params[0]));

            String rest = act.substring(end + 1).trim();
            Component titleComp = Component.empty();
            Component subComp = Component.empty();

            if (isSubtitleOnly) {
                String processed = configManager.replacePlaceholders(rest, player, placeholders);
                subComp = miniMessage.deserialize(processed);
            } else {
                // The text is split at the first "|" only. For "[TITLE:5S] Main | Sub | x", the
                // title is "Main" and the subtitle is "Sub | x". A blank side stays an empty
                // component.
                String[] parts = rest.split("\\|", 2);
                if (parts.length > 0 && !parts[0].trim().isEmpty()) {
                    String processed = configManager.replacePlaceholders(parts[0].trim(), player, placeholders);
                    titleComp = miniMessage.deserialize(processed);
                }
                if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                    String processed = configManager.replacePlaceholders(parts[1].trim(), player, placeholders);
                    subComp = miniMessage.deserialize(processed);
                }
            }

            long duration = configManager.parseTime(timeStr);
            if (duration <= 0) duration = isSubtitleOnly ? 3000 : 5000;

            // Fades in for 500 ms, stays for the duration, and fades out for 500 ms, so the title
            // is on screen for about duration + 1000 ms in total.
            Title.Times times = Title.Times.times(
                    java.time.Duration.ofMillis(500),
                    java.time.Duration.ofMillis(duration),
                    java.time.Duration.ofMillis(500)
            );

            Title title = Title.title(titleComp, subComp, times);

            if (isPublic) {
                // One Title object is built once and shown to every online player.
                proxy.getAllPlayers().forEach(p -> p.showTitle(title));
            } else {
                player.showTitle(title);
            }
        } catch (Exception e) {
            logger.error("Error in handleTitle: {}", e.getMessage());
        }
    }
}

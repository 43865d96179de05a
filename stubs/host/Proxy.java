// Stand-in for the Velocity proxy (the host): it loads one plug-in as the proxy would, knows the
// backend servers and players of stubs/proxy.yml, and runs the commands typed on standard input.
package host;

import com.google.inject.Guice;
import com.sun.net.httpserver.HttpServer;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class Proxy implements ProxyServer, CommandManager, Scheduler {
    private static final Logger LOG = LoggerFactory.getLogger("proxy");

    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
    /** Every label, lower case, to the command registered under it last. */
    private final Map<String, SimpleCommand> commands = new HashMap<>();
    /**
     * One daemon thread runs every task in turn, so tasks never overlap; Velocity's scheduler runs
     * tasks on a thread pool instead.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final CommandSource console = new Receiver("console");
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final Path root;
    private final PrintStream out;
    private final int showMaxPlayers;
    private int pendingTasks;

    /** Plug-ins keep their data under root/plugins; what receivers get is printed to out. */
    public Proxy(Path settings, Path root, PrintStream out) throws Exception {
        this.root = root;
        this.out = out;
        Map<String, Object> config = new Yaml().load(Files.readString(settings));
        showMaxPlayers = (int) config.get("show-max-players");
        for (Object name : (List<?>) config.get("servers")) {
            ServerInfo info = new ServerInfo((String) name);
            servers.put(info.getName(), new RegisteredServer() {
                public ServerInfo getServerInfo() {
                    return info;
                }

                public Collection<Player> getPlayersConnected() {
                    return players.values().stream().filter(p -> info.getName().equals(p.server)).map(p -> (Player) p).toList();
                }
            });
        }
        ((Map<String, Map<String, Object>>) config.get("players")).forEach((name, player) -> players.put(name,
                new OnlinePlayer(name, (String) player.get("server"), ((Number) player.get("ping")).longValue(),
                        Set.copyOf((List<String>) player.get("permissions")))));
    }

    public static void main(String[] args) throws Exception {
        HttpServer memberCounts = MemberCountService.start(Path.of("stubs", "guilds.yml"));
        System.setProperty("vccommad.member-count-url", MemberCountService.url(memberCounts));
        Proxy proxy = new Proxy(Path.of("stubs", "proxy.yml"), Path.of(""), System.out);
        proxy.load(Class.forName(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            proxy.dispatch(line);
        }
        proxy.awaitIdle();
        memberCounts.stop(0);
    }

    /**
     * Builds the plug-in with Guice and hands the initialize event to its @Subscribe methods. What
     * a handler throws is logged and the proxy goes on, as a proxy does.
     */
    public Object load(Class<?> pluginClass) throws Exception {
        String id = pluginClass.getAnnotation(Plugin.class).id();
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(root.resolve("plugins").resolve(id));
        }).getInstance(pluginClass);
        for (Method method : pluginClass.getMethods()) {
            // Only ProxyInitializeEvent is delivered, and only once at load; Velocity fires many
            // other events to @Subscribe methods.
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0] == ProxyInitializeEvent.class) {
                try {
                    method.invoke(plugin, new ProxyInitializeEvent());
                } catch (InvocationTargetException e) {
                    LOG.error("Handler '{}' of plug-in '{}' failed", method.getName(), id, e.getCause());
                }
            }
        }
        return plugin;
    }

    /** Runs one typed line, "sender command args...", where the sender is console or a player. */
    public void dispatch(String line) {
        String[] words = line.trim().split(" +");
        CommandSource source = "console".equals(words[0]) ? console : players.get(words[0]);
        if (source == null || words.length < 2) {
            out.println("[proxy] expected: <console|player> <command> [args...]");
            return;
        }
        String label = words[1].replaceFirst("^/", "").toLowerCase(Locale.ROOT);
        SimpleCommand.Invocation invocation = new Invocation(source, Arrays.copyOfRange(words, 2, words.length));
        SimpleCommand command = commands.get(label);
        // An unknown or hidden command gets a local "Unknown command" reply here, whereas Velocity
        // passes a player's unmatched command on to the backend server.
        if (command == null || !command.hasPermission(invocation)) {
            source.sendMessage(Component.text("Unknown command: " + label));
            return;
        }
        try {
            command.execute(invocation);
        } catch (RuntimeException e) {
            LOG.error("Command '{}' failed", label, e);
            source.sendMessage(Component.text("An error occurred while running this command"));
        }
    }

    /** Waits until no scheduled task, nor one that a task scheduled, is left. */
    public synchronized void awaitIdle() throws InterruptedException {
        while (pendingTasks > 0) {
            wait();
        }
    }

    private synchronized void taskDone() {
        pendingTasks--;
        notifyAll();
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new TaskBuilder() {
            private long delayMillis;

            public TaskBuilder delay(long time, TimeUnit unit) {
                delayMillis = unit.toMillis(time);
                return this;
            }

            public void schedule() {
                synchronized (Proxy.this) {
                    pendingTasks++;
                }
                executor.schedule(() -> {
                    try {
                        runnable.run();
                    } catch (RuntimeException e) {
                        LOG.error("Scheduled task failed", e);
                    } finally {
                        taskDone();
                    }
                }, delayMillis, TimeUnit.MILLISECONDS);
            }
        };
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> labels = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            public CommandMeta.Builder aliases(String... aliases) {
                labels.addAll(Arrays.asList(aliases));
                return this;
            }

            public CommandMeta build() {
                return () -> labels;
            }
        };
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        meta.getAliases().forEach(label -> commands.put(label.toLowerCase(Locale.ROOT), command));
    }

    @Override
    public void unregister(String alias) {
        commands.remove(alias.toLowerCase(Locale.ROOT));
    }

    @Override
    public ProxyVersion getVersion() {
        // Always this fixed string, while Velocity reports the version that is running.
        return new ProxyVersion("3.4.0-standin");
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public ProxyConfig getConfiguration() {
        return () -> showMaxPlayers;
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    /** Prints each thing it receives on one line that names it; as the console it holds every permission. */
    private class Receiver implements CommandSource {
        final String name;

        Receiver(String name) {
            this.name = name;
        }

        void show(String what) {
            out.println("[" + name + "] " + what);
        }

        /** MiniMessage text on one line, without the colour tags that gradients give each letter. */
        String text(Component component) {
            return miniMessage.serialize(component).replace("\n", "\\n").replaceAll("</?#\\p{XDigit}{6}>", "");
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            show("chat: " + text(message));
        }

        @Override
        public void showBossBar(BossBar bar) {
            show("bossbar shown " + bar.color() + ": " + text(bar.name()));
        }

        @Override
        public void hideBossBar(BossBar bar) {
            show("bossbar hidden " + bar.color() + ": " + text(bar.name()));
        }

        @Override
        public void sendActionBar(Component message) {
            show(message.equals(Component.empty()) ? "actionbar cleared" : "actionbar: " + text(message));
        }

        @Override
        public void showTitle(Title title) {
            Title.Times times = title.times();
            show("title: " + text(title.title()) + " | subtitle: " + text(title.subtitle()) + " (fade in "
                    + times.fadeIn().toMillis() + " ms, stay " + times.stay().toMillis() + " ms, fade out "
                    + times.fadeOut().toMillis() + " ms)");
        }
    }

    private class OnlinePlayer extends Receiver implements Player {
        private volatile String server;
        private final long ping;
        private final Set<String> permissions;

        OnlinePlayer(String name, String server, long ping, Set<String> permissions) {
            super(name);
            this.server = server;
            this.ping = ping;
            this.permissions = permissions;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public long getPing() {
            return ping;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(server).flatMap(Proxy.this::getServer).map(backend -> backend::getServerInfo);
        }

        @Override
        public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
            // The move happens at once, on the calling thread, and is printed; Velocity connects
            // asynchronously and may fail without telling the caller.
            return () -> {
                server = target.getServerInfo().getName();
                show("moved to server " + server);
            };
        }
    }
}

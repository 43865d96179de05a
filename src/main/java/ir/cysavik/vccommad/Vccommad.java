/*
 * Velocity plugin entry point that sets things up when the proxy starts. On startup it logs a
 * banner and creates the ConfigManager and Base. It then writes a default commands.yml if none
 * exists, loads it, and asks Base to register the configured commands. The file and registration
 * steps share one error handler, so a failure there is logged and startup continues. The /vcc
 * command is always registered afterwards. /vcc reload repeats the load-then-register pair from
 * inside the command handler.
 */
package ir.cysavik.vccommad;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import ir.cysavik.vccommad.Loader.ConfigManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Velocity reads the plugin id and metadata from this annotation. The id also names the data
 * directory that is injected below.
 */
@Plugin(id = "vccommad", name = "vccommad", version = "1.1", description = "Velocity Custom Commad - Make Easily Commands", url = "https://vcc-plugin.example", authors = "PluginAuthor")
public class Vccommad {

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDir;
    private ConfigManager configManager;
    private Base base;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    /**
     * Velocity builds this class through Guice injection. dataDir is the plugin's own data
     * directory and may not exist yet, which is why createDirectories runs later.
     */
    @Inject
    public Vccommad(ProxyServer proxy, Logger logger, @DataDirectory Path dataDir) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDir = dataDir;
    }

    /**
     * Runs once, when the proxy raises ProxyInitializeEvent. The proxy scheduler and command
     * manager are used from here.
     */
    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // The ANSI escapes switch the console colour to blue for the banner and reset it
        // afterwards. Consoles without ANSI support show the escape codes as raw text.
        logger.info("\u001B[34m\n" +
                "██╗   ██╗ ██████╗ ██████╗\n" +
                "██║   ██║██╔════╝██╔════╝\n" +
                "██║   ██║██║     ██║     \n" +
                "╚██╗ ██╔╝██║     ██║     \n" +
                " ╚████╔╝ ╚██████╗╚██████╗\n" +
                "  ╚═══╝   ╚═════╝ ╚═════╝\n"
                + "\u001B[0m");

        // The proxy version is read at runtime, while the plugin version is fixed text here and in
        // the @Plugin annotation.
        logger.info("You are using VelocityCustomCommand v1.1 on velocity " + this.proxy.getVersion().getVersion());
        // Both are made before the file work below, so /vcc reload has them even when that fails.
        configManager = new ConfigManager(proxy, logger, dataDir);
        // Base receives the shared configManager and this plugin instance. Both reload paths later
        // call its registerCommands after configManager.loadConfig.
        base = new Base(proxy, logger, proxy.getScheduler(), configManager, this);
        try {
            // createDirectories does nothing if the directory already exists, and creates any
            // missing parents.
            Files.createDirectories(dataDir);
            Path configPath = dataDir.resolve("commands.yml");

            if (!Files.exists(configPath)) {
                // This default serves as the user's reference. Its comment block lists
                // placeholders and actions, and it holds one example command. The keys permission,
                // message, mhover, maction, onlywork-server and actions are read per command.
                // ConfigManager's getOnlyWorkServers reads onlywork-server, and parseClickEvent
                // reads the maction action string. The text block strips common indentation, so
                // the top-level key "example" lands in column zero and loadConfig keeps it as a
                // command.
                String defaultConfig = """
                # ==========================================
                #        ██╗   ██╗ ██████╗ ██████╗
                #        ██║   ██║██╔════╝██╔════╝
                #        ██║   ██║██║     ██║
                #        ╚██╗ ██╔╝██║     ██║
                #         ╚████╔╝ ╚██████╗╚██████╗
                #           ╚═══╝   ╚═════╝ ╚═════╝
                #       Velocity Custom Command v1.1
                # ==========================================
                #             ABOUT PLUGIN
                #  🔧 Author » PluginAuthor
                #  🔌 Website » https://vcc-plugin.example
                #  🔥 Special thanks to Jordan for api access
                #
                #           CONFIGURATION HELP
                #
                # All messages in this plugin support MINIMESSAGE
                # MINIMESSAGE FORMAT HELP : https://docs.advntr.dev/minimessage/format.html
                #
                # --[ Placeholder list :
                # - %vcc_onlineplayer% | Show network online players
                # - %vcc_maxplayers% | Show network max players
                # - %vcc_online_server% | Show custom server online players replace your server name to server like %vcc_online_lobby%
                # - %vcc_executor% | Show command executor name
                # - %vcc_ping% | Show command executor ping
                #
                # --[ Action list :
                # - [WAIT:<time>] | Wait before execute commands after this action - Example: [WAIT:3S] (S = in second - M = in minute)
                # - [SEND] <servername> | Send executor to specified server - Example: [SEND] lobby
                # - [BOSSBAR:<color>] <message> | Show Bossbar for executor with supported colors & message with default time
                # - [BOSSBAR:<color>:<time>] <message> | Show Bossbar for executor with supported colors & message with specified time - Example: [BOSSBAR:RED:6S]
                # - [BOSSBAR:<color>:<time>:PUB] <message> | Show Bossbar for all players with supported colors & message with specified time
                # - [ANNOUNCE] <message> | Announce message to all players
                # - [API:DISCORD:USERS] <discordserverid> | Show your discord member count to minecraft server this feature needs EVULA API bot : https://evula.ir
                # - [ACTIONBAR] <message> | Show actionbar message for executor with supported colors & messages with default time
                # - [ACTIONBAR:<time>] <message> | Show actionbar message for executor with supported colors & messages with specified time
                # - [ACTIONBAR:<time>:PUB] <message> | Show actionbar message for all players with supported colors & messages with specified time
                # - [TITLE] <title> | <subtitle> | Show title & subtitle with supported colors & message with default time - seprate title & subtitle with | character
                # - [TITLE:<time>] <title> | <subtitle> | Show title & subtitle with supported colors & message with specified time - seprate title & subtitle with | character
                # - [TITLE:<time>:PUB] <title> | <subtitle> | Show title & subtitle for all players with supported colors & message with specified time - seprate title & subtitle with | character
                # - [SUBTITLE] <subtitle> | If you need Subtitle only use this option - Show subtitle for executor with supported colors & message with default time
                # - [SUBTITLE:<time>] <subtitle> | If you need Subtitle only use this option - Show subtitle for executor with supported colors & message with specified time
                # - [SUBTITLE:<time>:PUB] <subtitle> | If you need Subtitle only use this option - Show subtitle for all players with supported colors & message with specified time
                #
                # --[ Message Action list :
                # - OPEN_LINK:<url> | Set clickable message to open your url - replace your url to <url>
                # - CLIP_BOARD:<value> | Copy your custom text to clipboard with clickable message - replace your text, link or something like that to <value>
                # - RUN:<cmd> | Execute command with click in message - replace your commnd to <cmd>
                # - SUGGEST:<value> | Suggest command, text or something like that for player with click in message | replace your command to <value>
                # - DISABLE | If you like disable clickable message set DISABLE to maction config - Example: action: "DISABLE"
                #
                # 😁 SORRY FOR MY BAD ENGLISH !

                example:
                  aliases:
                    - ex
                    - examplecmd
                  permission:
                    enabled: true
                    permission: "vccommad.example"
                  message:
                    enabled: true
                    content:
                      - "<green>Hello, %vcc_executor%!"
                      - "<b>You ran the example command."
                    mhover:
                      lines:
                        - "<yellow>Server Info:"
                        - "<blue>Online: <green>%vcc_onlineplayer%"
                    maction:
                      action: "OPEN_LINK:https://vcc-plugin.example"
                  onlywork-server:
                    - all
                  actions:
                    - "[BOSSBAR:GREEN:5S] <blue>Welcome to %vcc_executor%!"
                    - "[ACTIONBAR:3S] <blue>Check out our website!"
                    - "[TITLE:5S] <blue>Welcome | <red>%vcc_executor%"
                """;
                // The default is written only when the file is missing, so edits a user has made
                // are never overwritten on restart.
                Files.writeString(configPath, defaultConfig);
            }

            // The file is loaded before Base is asked to register commands, so commands are built
            // from what is on disk now.
            configManager.loadConfig();

            // This call is skipped when creating the directory, writing the file or loading
            // throws. In that case no configured commands are registered at startup.
            base.registerCommands();

        } catch (IOException | YAMLException e) {
            // Errors are only logged, so the plugin stays loaded and an admin can fix the file and
            // use /vcc reload.
            logger.error("Error initializing", e);
        }

        // This sits outside the try, so /vcc exists even when config setup failed.
        registerVccCommand();
    }

    private void registerVccCommand() {
        // The meta has no aliases, so only /vcc reaches this handler.
        CommandMeta vccMeta = proxy.getCommandManager().metaBuilder("vcc").build();
        proxy.getCommandManager().register(vccMeta, new SimpleCommand() {
            @Override
            public void execute(Invocation invocation) {
                CommandSource source = invocation.source();
                String[] args = invocation.arguments();

                // The match is exact and case-sensitive with exactly one argument. "Reload" or
                // "reload now" therefore falls through to the usage message.
                if (args.length == 1 && "reload".equals(args[0])) {
                    if (source.hasPermission("vcc.admin")) {
                        try {
                            // The order matters: the map must be refreshed before Base
                            // re-registers, or commands would be rebuilt from the old settings. If
                            // commands.yml was deleted, loadConfig keeps the old map, so the same
                            // commands are registered again.
                            configManager.loadConfig();
                            base.registerCommands();
                            source.sendMessage(miniMessage.deserialize("<b><gradient:#0098FF:#004B92>[✔] VCC »</gradient>" +
                                    "<gradient:#004B92:#03FF00> Plugin reloaded Successfully</gradient></b>"));
                        } catch (IOException | YAMLException e) {
                            source.sendMessage(miniMessage.deserialize("<b><gradient:#0098FF:#004B92>[!] VCC » </gradient>" +
                                    "<gradient:#FF0000:#E03838>Failed to reload: " + e.getMessage() + "</gradient>"));
                        }
                    } else {
                        // Without vcc.admin no reload happens, and nothing in the loaded commands
                        // changes.
                        source.sendMessage(miniMessage.deserialize("<b><gradient:#0098FF:#004B92>[!] VCC </gradient>" +
                                "<gradient:#FF0000:#E03838>» You don't have access to this command</gradient>"));
                    }
                } else if (args.length == 1 && "about".equals(args[0])) {
                    source.sendMessage(miniMessage.deserialize("<b><gradient:#0098FF:#004B92>[VCC] VelocityCustomCommand</gradient></b>"));
                    source.sendMessage(miniMessage.deserialize("<gray>Version: <white>1.1</white></gray>"));
                    source.sendMessage(miniMessage.deserialize("<gray>Author: <white>PluginAuthor</white></gray>"));
                    source.sendMessage(miniMessage.deserialize("<gray>Website: <white><click:open_url:https://vcc-plugin.example>vcc-plugin.example</click></white></gray>"));
                    source.sendMessage(miniMessage.deserialize("<gray>Description: <white>Custom command plugin for Velocity</white></gray>"));
                } else {
                    source.sendMessage(miniMessage.deserialize("<b><gradient:#0098FF:#004B92>[!] VCC </gradient>" +
                            "<gradient:#FF0000:#E03838>» Usage: /vcc <reload|about></gradient>"));
                }
            }
        });
    }
}

// Stand-in for the Velocity API: only what the plug-in calls, written from its callers.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;
import java.util.Optional;

public interface ProxyServer {
    ProxyVersion getVersion();

    CommandManager getCommandManager();

    Scheduler getScheduler();

    Optional<RegisteredServer> getServer(String name);

    Collection<Player> getAllPlayers();

    int getPlayerCount();

    ProxyConfig getConfiguration();
}

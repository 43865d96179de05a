// Stand-in for the Velocity API: only what the plug-in calls, written from its callers.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

public interface Player extends CommandSource {
    String getUsername();

    /** The round trip in milliseconds. */
    long getPing();

    /** Empty while the player is on no backend server. */
    Optional<ServerConnection> getCurrentServer();

    ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);
}

// Stand-in for the Velocity API: only what the plug-in calls, written from its callers.
package com.velocitypowered.api.proxy.config;

public interface ProxyConfig {
    /** The max player count shown in the server list. */
    int getShowMaxPlayers();
}

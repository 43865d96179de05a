// Stand-in for the Velocity API: only what the plug-in calls, written from its callers.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.ServerInfo;

/** A player's link to the backend server it is on. */
public interface ServerConnection {
    ServerInfo getServerInfo();
}

// Stand-in for the Velocity API: only what the plug-in calls, written from its callers.
package com.velocitypowered.api.event.proxy;

/** Fired once the proxy has started. */
public final class ProxyInitializeEvent {
}

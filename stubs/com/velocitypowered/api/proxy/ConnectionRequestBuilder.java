// Stand-in for the Velocity API: only what the plug-in calls, written from its callers.
package com.velocitypowered.api.proxy;

/** A pending move of a player to another server. */
public interface ConnectionRequestBuilder {
    /** Moves the player without reporting the outcome. */
    void fireAndForget();
}

// Stand-in for the Velocity API: only what the plug-in calls, written from its callers.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/** Who runs a command: a player or the console. */
public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}

// Stand-in for the Velocity API: only what the plug-in calls, written from its callers.
package com.velocitypowered.api.command;

import java.util.Collection;

/** The labels a command is registered under. */
public interface CommandMeta {
    /** The primary label first, then the aliases. */
    Collection<String> getAliases();

    interface Builder {
        Builder aliases(String... aliases);

        CommandMeta build();
    }
}

// Stand-in for the Velocity API: only what the plug-in calls, written from its callers.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    /** A label that is registered already is taken over by this command. */
    void register(CommandMeta meta, SimpleCommand command);

    void unregister(String alias);
}

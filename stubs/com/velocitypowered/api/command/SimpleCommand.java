// Stand-in for the Velocity API: only what the plug-in calls, written from its callers.
package com.velocitypowered.api.command;

import java.util.List;

/** A command that gets its arguments split on spaces. */
public interface SimpleCommand {
    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    /** A source for which this is false does not see the command at all. */
    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}

// Stand-in for the Velocity API: only what the plug-in calls, written from its callers.
package com.velocitypowered.api.util;

public final class ProxyVersion {
    private final String version;

    public ProxyVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}

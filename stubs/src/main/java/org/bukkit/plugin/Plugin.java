package org.bukkit.plugin;

import java.util.logging.Logger;

/** Stand-in for the Bukkit API's plugin. */
public interface Plugin {
    Logger getLogger();

    boolean isEnabled();
}

package org.bukkit.event;

/** Stand-in for the Bukkit API's mark of an event listener. */
public interface Listener {
}

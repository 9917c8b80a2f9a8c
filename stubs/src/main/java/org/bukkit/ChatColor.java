package org.bukkit;

import java.util.regex.Pattern;

/** Stand-in for the Bukkit API's ChatColor: the two colours the plugin uses, and '&' code translation. */
public enum ChatColor {
    RED('c'), GREEN('a');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }

    /** Turns altChar followed by a colour or format code into the '§' form. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        // Keeps code case; Bukkit lowercases it.
        return text.replaceAll(Pattern.quote(String.valueOf(altChar)) + "([0-9A-FK-ORa-fk-or])", "§$1");
    }
}

// Stand-in for the server: the colour codes of chat messages.
package org.bukkit;

public enum ChatColor {
    /**
     * Only five of Bukkit's colours exist here.
     */
    RED('c'), GRAY('7'), GREEN('a'), AQUA('b'), RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("\u00a7.", "");
    }
}

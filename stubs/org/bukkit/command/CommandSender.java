// Stand-in for the server: a player or the console; messages print with the receiver's name.
package org.bukkit.command;

import org.bukkit.ChatColor;

public interface CommandSender {

    String getName();

    default void sendMessage(String message) {
        System.out.println(getName() + ": " + ChatColor.stripColor(message));
    }
}

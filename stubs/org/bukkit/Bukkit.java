// Stand-in for the server: static access to the running stand-in Server.
package org.bukkit;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {

    static Server server;
    private static final Logger logger = Logger.getLogger("Server");

    static {
        // The console shows log records on standard output, beside the messages.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }

    public static Logger getLogger() {
        return logger;
    }

    // Returns null for an unknown or offline player.
    public static Player getPlayer(String name) {
        // Only an exact name matches here; Bukkit also finds an online player by name prefix.
        Player player = server.players.get(name);
        return player != null && player.isOnline() ? player : null;
    }

    public static CommandSender getConsoleSender() {
        return server.console;
    }
}

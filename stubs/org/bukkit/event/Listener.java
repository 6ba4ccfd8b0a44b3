// Stand-in for the server: a class with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}

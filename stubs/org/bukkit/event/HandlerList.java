// Stand-in for the server: what an event type returns from getHandlers; the stand-in's PluginManager
// finds the handlers itself.
package org.bukkit.event;

public class HandlerList {
}

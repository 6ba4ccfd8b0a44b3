// Stand-in for the server: registers listeners and calls their @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

    private final List<Listener> listeners = new ArrayList<Listener>();

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    // Invokes each @EventHandler method whose parameter takes the event.
    public void callEvent(Event event) {
        for(Listener listener : listeners) {
            for(Method method : listener.getClass().getMethods()) {
                if(!method.isAnnotationPresent(EventHandler.class) || method.getParameterTypes().length != 1 || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.setAccessible(true);
                    method.invoke(listener, event);
                } catch(InvocationTargetException ex) {
                    // A listener's exception ends the call here; Bukkit logs it and goes on to the
                    // next listener.
                    throw new IllegalStateException(ex.getCause());
                } catch(IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }
}

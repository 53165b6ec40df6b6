// Stand-in for the Paper API (not the real server): keeps the plug-ins and dispatches events to
// the @EventHandler methods of registered listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class SimplePluginManager implements PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> handlers = new ArrayList<>();

    private record Registration(Plugin plugin, Listener listener, Method method, Class<?> eventType) {}

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Method m : listener.getClass().getDeclaredMethods()) {
            // Annotated methods with the wrong signature are skipped silently here, while Bukkit
            // logs an error for them.
            if (m.getAnnotation(EventHandler.class) == null || m.getParameterCount() != 1) continue;
            Class<?> type = m.getParameterTypes()[0];
            if (!Event.class.isAssignableFrom(type)) continue;
            m.setAccessible(true);
            handlers.add(new Registration(plugin, listener, m, type));
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Registration> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(handlers);
        }
        for (Registration r : snapshot) {
            // EventHandler priority and ignoreCancelled are not read here, while Bukkit orders
            // handlers by priority and can skip cancelled events.
            if (!r.plugin.isEnabled() || !r.eventType.isInstance(event)) continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + r.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp) jp.setEnabled(true);
    }

    @Override
    public synchronized void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp && jp.isEnabled()) {
            try {
                jp.setEnabled(false);
            } finally {
                // Only the event handlers are dropped here, while Bukkit also cancels the plugin's
                // scheduled tasks and unregisters its services and channels.
                handlers.removeIf(r -> r.plugin == plugin);
            }
        }
    }
}

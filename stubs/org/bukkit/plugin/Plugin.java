// Stand-in for the Paper server API: a loaded plugin, as the owner of listeners and tasks.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}

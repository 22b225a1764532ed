// Stand-in for the Paper server API: whoever runs a command; an Adventure Audience as on Paper.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}

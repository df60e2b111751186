// Stand-in for the Paper API interface org.bukkit.command.CommandSender.
package org.bukkit.command;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String permission);
}

// Stand-in for the Paper API interface org.bukkit.event.Listener: marks classes holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {}

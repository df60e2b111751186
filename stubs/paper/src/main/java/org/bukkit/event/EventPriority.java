// Stand-in for the Paper API enum org.bukkit.event.EventPriority: handlers run in this order.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

// Stand-in for the Paper API enum org.bukkit.event.block.Action.
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK }

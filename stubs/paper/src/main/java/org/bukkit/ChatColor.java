// Stand-in for the Paper API enum org.bukkit.ChatColor: section-sign colour codes.
package org.bukkit;

/**
 * Ten of Bukkit's twenty-two constants only.
 */
public enum ChatColor {
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f'), STRIKETHROUGH('m'),
    RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override public String toString() { return "" + COLOR_CHAR + code; }

    public static String stripColor(String s) { return s == null ? null : s.replaceAll("(?i)\u00A7[0-9A-FK-ORX]", ""); }
}

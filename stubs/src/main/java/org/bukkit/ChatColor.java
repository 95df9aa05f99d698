// Stand-in for the Bukkit API: the colours the plug-in uses, printed as '§' and their code.
package org.bukkit;

public enum ChatColor {
    DARK_RED('4'), GRAY('7'), GREEN('a'), RED('c'), YELLOW('e'), WHITE('f'), GOLD('6');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    /** Turns altChar followed by a colour (0-9, a-f) or format (k-o, r) code into '§' and that code. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        return text.replaceAll("(?i)" + java.util.regex.Pattern.quote(String.valueOf(altChar)) + "([0-9a-fk-or])", "\u00a7$1");
    }
}

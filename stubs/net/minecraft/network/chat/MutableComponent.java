// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (the real game is not available here).
package net.minecraft.network.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** Literal text or a translation key with arguments, plus the colour given by withStyle. */
public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String text;
    private final String key;
    private final Object[] args;
    private ChatFormatting color;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        color = format;
        return this;
    }

    /** The colour set by withStyle, or null. */
    public ChatFormatting getColor() { return color; }

    /**
     * Fills %s (next argument), %n$s (argument n) and %% like the real TranslatableContents; a
     * Component argument is resolved to its own string. A malformed pattern or a missing argument
     * leaves the translated pattern as it is, as the real game does.
     */
    @Override
    public String getString() {
        if (key == null) return text;
        String pattern = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int next = 0, end = 0;
        while (m.find()) {
            out.append(pattern, end, m.start());
            end = m.end();
            if ("%".equals(m.group(2)) && m.group(1) == null) {
                out.append('%');
                continue;
            }
            if (!"s".equals(m.group(2))) return pattern;
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) return pattern;
            Object arg = args[index];
            out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return out.append(pattern.substring(end)).toString();
    }
}

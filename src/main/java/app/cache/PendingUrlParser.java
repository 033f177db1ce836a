package app.cache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PendingUrlParser {

    /**
     * Needs "MoboPendingUrl/" and an optionally negative number followed by a slash, anywhere in
     * the path.
     */
    public static final Pattern pendingUrlPattern = Pattern.compile(".*MoboPendingUrl/(-?\\d+)/.*");

    public static Integer parseId(String path) {
        return match(path, pendingUrlPattern);
    }

    /**
     * Returns the last capture group as an Integer, or null if the whole input does not match; a
     * number beyond int range throws NumberFormatException.
     */
    public static Integer match(String data, Pattern pattern) {
        Matcher matcher = pattern.matcher(data);

        if (matcher.matches()) {
            String group = matcher.group(matcher.groupCount());
            return Integer.valueOf(group);
        }

        return null;
    }
}

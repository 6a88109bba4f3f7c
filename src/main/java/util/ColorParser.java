/*
 * Turns a color name or hex string into a Color: resolveColor first looks for a public static
 * field of Color with exactly that name, falls back to hex parsing, and caches each result by its
 * string.
 */
package util;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * @see Color
 */
public final class ColorParser {


    private final static Map cache = new WeakHashMap();


    private ColorParser() {
    }

    private static Color resolveColor(String string) {
        Color c = (Color) cache.get(string);
        if (c != null) {
            return c;
        }
        try {
            Field field = Color.class.getField(string);
            c = (Color) field.get(null);

        } catch (Throwable e) {
            // Try to parse a HEX-value.
            c = parseHexColor(string);
        }

        // Reached only with a color, since a failed hex parse throws before this line, so bad
        // strings are never cached.
        cache.put(string, c);
        return c;
    }

    /**
     * @param string     The HEX representation
     * @return The parsed color.
     */
    private static Color parseHexColor(String string) {

        if (string.startsWith("#")) {
            string = string.substring(1);
        }
        string = string.toLowerCase();
        if (string.length() > 6) {
            throw new RuntimeException("[" + string + "] is not a 24 bit representation of the color");
        }
        return new Color(Integer.parseInt(string, 16));
    }
}

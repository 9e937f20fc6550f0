package util;

/** Small string helpers: a number between a prefix and a suffix, and a plain concatenation. */
public final class BatteryStatusFormatter {
    /** Example: format(54, "Pil %", "\n") gives "Pil %54\n". */
    public static String format(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String concat(String a, String b) {
        return a + b;
    }
}

/*
 * Thin wrappers over Java string concatenation, where a null argument is written as "null".
 */
package app.text.format.util;

/** String building helpers: plain concatenation. */
public class FileNames {
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * The long is written in decimal, e.g. concatLong("n", 42L) gives "n42".
     */
    public static String concatLong(String a, long b) {
        return a + b;
    }

    /**
     * Appends to the caller's builder, so the added text stays in it after the call.
     */
    public static String buildName(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }
}

/*
 * Replaces all but the last few characters of a string with asterisks.
 */
package privacy;

/**
 * Masks personal values before they are logged or reported: only a short tail stays readable.
 */
public final class Anonymizer {

    private static final int VISIBLE_TAIL = 3;

    private Anonymizer() {
    }

    /**
     * "0701234567" becomes "*******567". At most half of the value stays visible, and null stays
     * null.
     */
    public static String anonymize(String value) {
        if (value == null) {
            return null;
        }
        // Halving protects short values: "abcd" keeps 2 characters and becomes "**cd", while any
        // value of 6 or more characters keeps 3.
        int visible = Math.min(VISIBLE_TAIL, value.length() / 2);
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < value.length() - visible; i++) {
            masked.append('*');
        }
        return masked.append(value.substring(value.length() - visible)).toString();
    }
}

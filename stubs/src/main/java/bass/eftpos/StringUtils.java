// Stand-in for StringUtils of the maker's bass.eftpos library (not served): the one member jpos calls.
package bass.eftpos;

public final class StringUtils {
    private StringUtils() {
    }

    /** value itself, or def when value is null or "". */
    public static String nullOrEmptyToValue(String value, String def) {
        return value == null || value.isEmpty() ? def : value;
    }
}

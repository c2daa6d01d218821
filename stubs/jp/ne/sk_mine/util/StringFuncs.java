// Stand-in for the jp.ne.sk_mine helper library, which cannot be had: the padding helper the
// game calls (with an int and with a String).
package jp.ne.sk_mine.util;

public final class StringFuncs {

    private StringFuncs() {
    }

    /**
     * The value's text padded on the left with fill up to length characters. A longer text is
     * returned whole.
     */
    public static String getFilledString(Object value, int length, char fill) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(Math.max(length, s.length()));
        for (int i = s.length(); i < length; i++) {
            sb.append(fill);
        }
        return sb.append(s).toString();
    }
}

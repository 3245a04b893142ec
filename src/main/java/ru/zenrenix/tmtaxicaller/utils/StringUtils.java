package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;

/**
 * String helpers. An address with its city reads "address (city)": stripOfCity and
 * getCityFromAddress take it apart.
 */
public class StringUtils {

    private static final String CITY_START = " (";
    private static final String CITY_END = ")";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isTextViewEmpty(TextView view) {
        return isEmpty(view.getText().toString().trim());
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean containsIgnoreCase(Collection<String> strings, String s) {
        for (String item : strings) {
            if (item.equalsIgnoreCase(s)) return true;
        }
        return false;
    }

    /**
     * Joins the tokens with wrap and puts wrap around the result: (["a", "b"], "%") gives "%a%b%".
     */
    public static String joinWithWrap(List<String> tokens, String wrap) {
        StringBuilder result = new StringBuilder(wrap);
        for (String token : tokens) {
            result.append(token).append(wrap);
        }
        return result.toString();
    }

    public static String stripOfCity(String address) {
        if (address == null || !address.endsWith(CITY_END)) return address;
        int start = address.lastIndexOf(CITY_START);
        return start < 0 ? address : address.substring(0, start);
    }

    public static String getCityFromAddress(String address) {
        if (address == null || !address.endsWith(CITY_END)) return "";
        int start = address.lastIndexOf(CITY_START);
        return start < 0 ? "" : address.substring(start + CITY_START.length(), address.length() - CITY_END.length());
    }

    /**
     * Picks the word form for a count: forms are one / few / many (Russian rules, 1, 2-4, 5-20);
     * with two forms, one / other.
     */
    public static String getWordByCount(int count, String[] forms) {
        if (forms.length < 3) return count == 1 ? forms[0] : forms[forms.length - 1];
        int n100 = Math.abs(count) % 100;
        int n10 = n100 % 10;
        if (n10 == 1 && n100 != 11) return forms[0];
        if (n10 >= 2 && n10 <= 4 && (n100 < 12 || n100 > 14)) return forms[1];
        return forms[2];
    }

    /**
     * Keeps only the digits: "+7 (912) 345-67-89" gives "79123456789".
     */
    public static String cleanPhoneNumber(String phone) {
        return phone.replaceAll("\\D", "");
    }

    /**
     * Compares a masked stored number ("411111******1111") with a typed one, ignoring spaces; a
     * non-digit in the stored number matches any digit.
     */
    public static boolean matchCardNumbers(String storedNumber, String typedNumber) {
        if (storedNumber == null || typedNumber == null) return false;
        String stored = storedNumber.replaceAll("\\s", "");
        String typed = typedNumber.replaceAll("\\s", "");
        if (stored.length() != typed.length()) return false;
        for (int i = 0; i < stored.length(); i++) {
            char c = stored.charAt(i);
            if (Character.isDigit(c) && c != typed.charAt(i)) return false;
        }
        return true;
    }

    public static String formatCommission(double percent) {
        return new DecimalFormat("0.##").format(percent);
    }

    /**
     * Accepts a decimal comma as well as a point; anything unreadable gives defaultValue.
     */
    public static double parseDouble(String s, double defaultValue) {
        if (s == null) return defaultValue;
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Builds multi-line texts from optional parts; empty parts are skipped.
     */
    public static class Builder {
        private final StringBuilder mText = new StringBuilder();

        private Builder add(String separator, String s) {
            if (!isEmpty(s)) {
                if (mText.length() > 0) mText.append(separator);
                mText.append(s);
            }
            return this;
        }

        public Builder addLineIfNotEmpty(String s) {
            return add("\n", s);
        }

        public Builder addLineIfNotEmpty(Context context, int formatRes, String s) {
            return isEmpty(s) ? this : add("\n", context.getString(formatRes, s));
        }

        public Builder addWithCommaAndSpaceIfNotEmpty(Context context, int formatRes, String s) {
            return isEmpty(s) ? this : add(", ", context.getString(formatRes, s));
        }

        public Builder addSemicolonIfNotEmpty(String s) {
            return add("; ", s);
        }

        public Builder capitalize() {
            if (mText.length() > 0) mText.setCharAt(0, Character.toUpperCase(mText.charAt(0)));
            return this;
        }

        public String build() {
            return mText.toString();
        }
    }
}

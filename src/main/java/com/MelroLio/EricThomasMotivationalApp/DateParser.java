package com.MelroLio.EricThomasMotivationalApp;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the publication dates of podcast feeds and tags: RFC 822 (RSS pubDate, with or without
 * the day name and seconds), ISO 8601 and plain dates. Returns null for text none of them fit.
 */
public final class DateParser {
    /**
     * The first pattern that consumes the whole text wins. So longer forms come before their
     * prefixes, like "yyyy-MM-dd" and "yyyy".
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy",
    };

    private DateParser() {
    }

    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new format is made for each try. Locale.US lets English day and month names parse
            // on any device locale.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // Partial matches are rejected. "2019-05-01T10:00:00" read with "yyyy-MM-dd" stops at
            // index 10 of 19, so it is skipped. Empty or blank text matches nothing.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}

package com.belnovel.common;

import org.threeten.bp.format.DateTimeFormatter;

/**
 * Date and time formatting shared by the Belnovel mobile code.
 */
public class DateHelper {

    /**
     * Formats a zone offset the way ZoneOffset.toString does: "Z" for UTC, otherwise "+05:30" or "-07:00".
     */
    public static DateTimeFormatter generateZoneOffsetFormatter() {
        // Pattern XXX prints "Z" for a zero offset and signed hours:minutes otherwise.
        return DateTimeFormatter.ofPattern("XXX");
    }
}

package nl.norvavex.dashboard.util;

import java.time.format.DateTimeFormatter;

import javafx.util.converter.LocalDateTimeStringConverter;

/**
 * Shows only the time of day, HH:mm:ss, as the measurements' relative times are.
 */
public class CustomLocalDateTimeStringConverter extends LocalDateTimeStringConverter {

    public CustomLocalDateTimeStringConverter() {
        super(DateTimeFormatter.ofPattern("HH:mm:ss"), null);
    }
}

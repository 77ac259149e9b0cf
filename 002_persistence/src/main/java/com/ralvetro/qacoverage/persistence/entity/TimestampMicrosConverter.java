/*
 * Converts entity dates to and from text with six fractional-second digits, for the DATETIME(6)
 * columns of AbstractEntity.
 */
package com.ralvetro.qacoverage.persistence.entity;

import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Writes the creation and update dates as text with their fractional seconds. MySQL Connector/J
 * reads MariaDB's version as 5.5.5 and drops the fractional seconds of a bound Timestamp, while the
 * code orders rows by these dates (the last created topic gives the next topic key). Query
 * parameters compared with these dates may be any java.util.Date.
 */
@Converter
public class TimestampMicrosConverter implements AttributeConverter<Date, String> {

    /**
     * Six S letters print microseconds; for example, a Timestamp whose nanos are 123456000 prints
     * its fraction as .123456.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    @Override
    public String convertToDatabaseColumn(Date date) {
        if (date == null) {
            return null;
        }
        // Any other Date is wrapped through its millisecond value, so its fraction has at most
        // three non-zero digits.
        Timestamp timestamp = date instanceof Timestamp ? (Timestamp) date : new Timestamp(date.getTime());
        // toLocalDateTime takes the Timestamp's local field values, so the text is wall-clock time
        // in the JVM's default zone.
        return timestamp.toLocalDateTime().format(FORMAT);
    }

    @Override
    public Date convertToEntityAttribute(String value) {
        // Timestamp.valueOf parses the same layout back; a string in any other layout throws
        // IllegalArgumentException.
        return value == null ? null : Timestamp.valueOf(value);
    }
}

package com.ralvetro.qacoverage.persistence.entity;

import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Writes the creation and update dates as text with their fractional seconds. MySQL Connector/J
 * reads MariaDB's version as 5.5.5 and drops the fractional seconds of a bound Timestamp, while the
 * code orders rows by these dates (the last created topic gives the next topic key).
 */
@Converter
public class TimestampMicrosConverter implements AttributeConverter<Timestamp, String> {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    @Override
    public String convertToDatabaseColumn(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toLocalDateTime().format(FORMAT);
    }

    @Override
    public Timestamp convertToEntityAttribute(String value) {
        return value == null ? null : Timestamp.valueOf(value);
    }
}

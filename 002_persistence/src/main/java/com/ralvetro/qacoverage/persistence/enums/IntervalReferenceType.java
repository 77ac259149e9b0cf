/*
 * Time windows a query can be limited to, including none, by sprint, or between bounds.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum IntervalReferenceType {
    TODAY,
    LAST_2_DAYS,
    LAST_WEEK,
    LAST_MONTH,
    LAST_TRIMESTER,
    NO_CONSTRAINT,
    BY_SPRINT,
    BETWEEN
}

/*
 * Days of the week available as sprint working days.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum SprintWorkingDays {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY
}

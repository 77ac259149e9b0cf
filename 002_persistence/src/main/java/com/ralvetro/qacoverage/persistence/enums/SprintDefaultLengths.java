/*
 * Preset sprint lengths, ranging from one to four weeks.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum SprintDefaultLengths {
    ONE_WEEK,
    TWO_WEEKS,
    THREE_WEEKS,
    FOUR_WEEKS
}

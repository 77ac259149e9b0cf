/*
 * Account registration state: still ongoing, or ready.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum AccountRegistrationStatuses {
    ON_GOING,
    READY
}

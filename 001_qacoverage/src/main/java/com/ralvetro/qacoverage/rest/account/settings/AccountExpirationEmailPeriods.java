/*
 * Lists the period names stored on an account when an expiration reminder is sent.
 */
package com.ralvetro.qacoverage.rest.account.settings;

public enum AccountExpirationEmailPeriods {
    TWO_WEEKS, ONE_WEEK, THREE_DAYS, TWO_DAYS, LAST_DAY, FIVE_DAYS;
}

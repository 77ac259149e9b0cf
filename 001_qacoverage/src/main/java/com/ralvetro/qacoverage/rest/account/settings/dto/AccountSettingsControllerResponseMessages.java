/*
 * A fixed set of two constants, ACCOUNT_NOT_FOUND and INVALID_DATA, for account settings messages.
 */
package com.ralvetro.qacoverage.rest.account.settings.dto;

public enum AccountSettingsControllerResponseMessages {
    ACCOUNT_NOT_FOUND, INVALID_DATA
}

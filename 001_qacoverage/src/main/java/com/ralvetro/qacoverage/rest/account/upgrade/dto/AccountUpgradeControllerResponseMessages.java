/*
 * Lists the named outcomes an account-upgrade response can report, without attached data.
 */
package com.ralvetro.qacoverage.rest.account.upgrade.dto;

public enum AccountUpgradeControllerResponseMessages {

    INVALID_DATA,
    UPGRADE_NOT_ALLOWED,
    INVALID_UPGRADE_PAYMENT,
    NO_UPGRADE_STATUS,
    UPGRADE_IS_IN_PROGRESS_ALREADY;
}

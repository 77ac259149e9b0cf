/*
 * Stages of an account upgrade: in progress, plus success and failure values for payment, upgrade,
 * mailing service and user upgrade.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum AccountUpgradeStatuses {
    IN_PROGRESS,
    PAYMENT_SUCCESS,
    PAYMENT_FAILURE,
    UPGRADE_SUCCESS,
    UPGRADE_FAILURE,
    MAILING_SERVICE_FAILURE,
    UPGRADE_USERS_SUCCESS,
    UPGRADE_USERS_FAILURE,
    UPGRADE_USERS_IN_PROGRESS
}

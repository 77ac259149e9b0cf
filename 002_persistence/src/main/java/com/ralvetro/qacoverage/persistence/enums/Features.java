/*
 * Application features, from projects and dashboards to account settings.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum Features {
    PROJECT,
    DASHBOARD,
    USER,
    ROLE,
    QACOVERAGE_SETTINGS,
    INTEGRATION,
    ACCOUNT_SETTINGS
}

/*
 * License kinds an account can hold: SaaS or on-premise.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum AccountLicenseTypes {
    SAAS,
    ON_PREMISE
}

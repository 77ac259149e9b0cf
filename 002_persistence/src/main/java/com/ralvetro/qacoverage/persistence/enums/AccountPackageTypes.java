/*
 * Package kinds for an account: SaaS or on-premise.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum AccountPackageTypes {
    SAAS,
    ON_PREMISE
}

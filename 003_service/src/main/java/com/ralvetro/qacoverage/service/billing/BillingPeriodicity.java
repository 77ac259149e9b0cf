/*
 * Billing periods an account can be set to.
 */
package com.ralvetro.qacoverage.service.billing;

public enum BillingPeriodicity {

    MONTHLY, YEARLY, PERPETUAL
}

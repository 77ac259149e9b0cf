/*
 * Currencies the billing code can charge in.
 */
package com.ralvetro.qacoverage.service.billing;

public enum BillingCurrencies {

    USD
}

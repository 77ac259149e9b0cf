/*
 * Kinds of payment method an account can register.
 */
package com.ralvetro.qacoverage.service.billing;

public enum BillingPaymentMethods {

    CREDIT_CARD,
}

/*
 * Declares a fixed set of named constants with no fields or methods, so each value carries only
 * its name and ordinal; reordering them changes the ordinals of any constants that move.
 */
package com.ralvetro.qacoverage.rest.billing.dto;

/**
 * Enumeration of response messages used in the Billing. 
 */
public enum BillingControllerResponseMessages {
	PAYMENT_METHOD_SAVED,
	INVALID_ACCOUNT,
	ACCOUNT_NOT_FOUND,
	INVALID_DATA,
	INVALID_STRIPE_DATA,
	BILLING_PERIOD_UPDATED,
	INVALID_PAYMENT_METHOD,
	TRANSACTION_FAILS,
	TRANSACTION_SUCCESS,
	DATA_SAVED,
	BAD_WEBHOOK_SIGNATURE,
	BAD_WEBHOOK_OBJECT,
	INVOICE_CREATION_FAILED,
	POST_PAYMENT_PROCESS_FAILED,
	NO_PAYMENT_FOR_FREE_PLAN,
	YOUR_PAYMENT_METHOD_IS_RECURRENT,
	POST_PAYMENT_PROCESS_STARTED,
	RECURRENT_NOT_ACCEPTED_FOR_PERPETUAL,
	SWITCH_PERIODICITY_NOT_ACCEPTED_FOR_PERPETUAL,
	PAYMENT_METHOD_NOT_FOUND,
	PAYMENT_METHOD_DELETED
}

/*
 * Contract for an account's card payment method, its Stripe customer and subscription, and billing
 * details. The Stripe-calling methods declare StripeException so remote failures reach the caller.
 */
package com.ralvetro.qacoverage.service.billing;

import com.stripe.exception.StripeException;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingDetail;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingPaymentMethod;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingStripeApiData;
import com.ralvetro.qacoverage.persistence.user.entity.User;

public interface BillingPaymentMethodService {

    /**
     * A second call for the same account replaces the card rather than adding another payment
     * method.
     */
    BillingPaymentMethod savePaymentMethod(String ccHolderName, String ccExpiryDate, String ccNumber, String ccCvc, Boolean isRecurrent, Account account, User connectedUser) throws StripeException;

    BillingPaymentMethod getPaymentMethodByAccountId(Account account);

    /**
     * Besides the subscription changes, the account's stored periodicity is also updated.
     */
    void updateBillingPeriodicity(String paymentPeriodicity, Account account) throws StripeException;

    BillingStripeApiData getBillingStripeApiDataByStripeCustomer(String id);

    BillingDetail saveBillingDetails(BillingDetail billingDetail);

    void removeStripeCustomer(String id) throws StripeException;

    void deletePaymentMethod(BillingPaymentMethod billingPaymentMethods) throws StripeException;
}

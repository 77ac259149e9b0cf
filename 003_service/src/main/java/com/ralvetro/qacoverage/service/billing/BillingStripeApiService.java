/*
 * Contract for storing and finding the Stripe ids kept for a payment method.
 */
package com.ralvetro.qacoverage.service.billing;

import com.ralvetro.qacoverage.persistence.billing.entity.BillingPaymentMethod;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingStripeApiData;

public interface BillingStripeApiService {

    BillingStripeApiData save(BillingStripeApiData billingStripeApi);

    BillingStripeApiData getByStripeCustomerId(String id);

    BillingStripeApiData getByPaymentMethod(BillingPaymentMethod paymentMethod);
}

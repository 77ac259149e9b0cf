/*
 * Spring service that passes BillingStripeApiData saves and lookups through to
 * BillingStripeApiRepository. The lookups find rows either by Stripe customer id or by the owning
 * payment method.
 */
package com.ralvetro.qacoverage.service.billing;

import com.ralvetro.qacoverage.persistence.billing.entity.BillingPaymentMethod;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingStripeApiData;
import com.ralvetro.qacoverage.persistence.billing.repository.BillingStripeApiRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BillingStripeApiServiceImpl implements BillingStripeApiService {

    @Autowired
    private BillingStripeApiRepository billingStripeApiRepository;

    @Override
    public BillingStripeApiData save(BillingStripeApiData billingStripeApi) {
        // The repository's returned entity is passed back, so callers should use it rather than
        // the argument.
        return billingStripeApiRepository.save(billingStripeApi);
    }

    @Override
    public BillingStripeApiData getByStripeCustomerId(String id) {
        return billingStripeApiRepository.findByStripeCustomerId(id);
    }

    @Override
    public BillingStripeApiData getByPaymentMethod(BillingPaymentMethod paymentMethod) {
        // Lookup goes through the payment method's id, so the argument must be non-null.
        return billingStripeApiRepository.findByBillingPaymentMethodId(paymentMethod.getId());
    }
}

/*
 * Spring Data JPA repository for BillingStripeApiData entities, found either by their Stripe
 * customer id or by the id of their linked payment method.
 */
package com.ralvetro.qacoverage.persistence.billing.repository;

import com.ralvetro.qacoverage.persistence.billing.entity.BillingStripeApiData;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BillingStripeApiRepository extends JpaRepository<BillingStripeApiData, UUID> {
    BillingStripeApiData findByStripeCustomerId(String stripeCustomerId);

    BillingStripeApiData findByBillingPaymentMethodId(UUID paymentMethodId);
}

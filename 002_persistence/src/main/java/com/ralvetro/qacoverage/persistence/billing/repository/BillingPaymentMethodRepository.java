/*
 * Spring Data JPA repository for BillingPaymentMethod entities keyed by UUID, with a single-result
 * lookup by owning account id.
 */
package com.ralvetro.qacoverage.persistence.billing.repository;

import com.ralvetro.qacoverage.persistence.billing.entity.BillingPaymentMethod;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BillingPaymentMethodRepository extends JpaRepository<BillingPaymentMethod, UUID> {

    BillingPaymentMethod findByAccountId(UUID accountId);
}

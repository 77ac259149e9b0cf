/*
 * Spring Data JPA repository for BillingDetail entities keyed by UUID, adding a single-result
 * lookup by owning account id.
 */
package com.ralvetro.qacoverage.persistence.billing.repository;

import com.ralvetro.qacoverage.persistence.billing.entity.BillingDetail;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BillingDetailsRepository extends JpaRepository<BillingDetail, UUID> {

    BillingDetail findByAccountId(UUID accountId);
}

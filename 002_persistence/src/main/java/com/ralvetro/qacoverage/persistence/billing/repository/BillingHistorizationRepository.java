/*
 * Spring Data JPA repository for BillingHistorization records, paged and counted per account, plus
 * a lookup of the highest invoice id that contains a given text.
 */
package com.ralvetro.qacoverage.persistence.billing.repository;

import com.ralvetro.qacoverage.persistence.billing.entity.BillingHistorization;

import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface BillingHistorizationRepository extends JpaRepository<BillingHistorization, UUID> {

    /**
     * Derived query: matches invoiceId with a LIKE '%value%' test, sorts the matches by invoiceId
     * descending and returns the first, or null when nothing matches.
     */
    BillingHistorization findTopByInvoiceIdContainingOrderByInvoiceIdDesc(String currentYear);

    Page<BillingHistorization> findAllByAccountId(UUID accountId, Pageable pageable);

    int countAllByAccountId(UUID accountId);
}

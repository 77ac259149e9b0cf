/*
 * Spring Data repository for on-premise price ranges, keyed by UUID, whose derived queries look
 * ranges up by their owning package id and user-count bounds.
 */
package com.ralvetro.qacoverage.persistence.accountPackage.repository;

import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackageOnPremisePriceRange;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface AccountPackageOnPremisePriceRangeRepository extends JpaRepository<AccountPackageOnPremisePriceRange, UUID> {
    /**
     * Matches a range with minUsersNb <= first argument and maxUsersNb >= second; passing one user
     * count twice, e.g. 15 and 15, finds the range 10–20. Returns null when none matches and
     * throws if several overlap.
     */
    AccountPackageOnPremisePriceRange findByAccountPackageIdAndMinUsersNbLessThanEqualAndMaxUsersNbGreaterThanEqual(UUID packageId, Integer minUserNb1, Integer minUserNb2);
    List<AccountPackageOnPremisePriceRange> findByAccountPackageId(UUID packageId, Pageable pageable);
    List<AccountPackageOnPremisePriceRange> findByAccountPackageIdOrderByMinUsersNbAsc(UUID packageId, Pageable pageable);
    AccountPackageOnPremisePriceRange findTopByAccountPackageIdOrderByMaxUsersNbDesc(UUID packageId);
}

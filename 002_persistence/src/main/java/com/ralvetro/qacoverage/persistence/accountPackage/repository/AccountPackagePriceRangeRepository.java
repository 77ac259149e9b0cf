/*
 * Spring Data repository for standard package price ranges, querying by owning package id and
 * user-count bounds.
 */
package com.ralvetro.qacoverage.persistence.accountPackage.repository;

import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackagePriceRange;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface AccountPackagePriceRangeRepository extends JpaRepository<AccountPackagePriceRange, UUID> {
    /**
     * Both bounds are inclusive, so a count equal to a range edge matches it; overlapping ranges
     * make this single-result query throw.
     */
    AccountPackagePriceRange findByAccountPackageIdAndMinUsersNbLessThanEqualAndMaxUsersNbGreaterThanEqual(UUID packageId, Integer minUserNb1, Integer minUserNb2);
    List<AccountPackagePriceRange> findByAccountPackageId(UUID packageId, Pageable pageable);
    List<AccountPackagePriceRange> findByAccountPackageIdOrderByMinUsersNbAsc(UUID packageId, Pageable pageable);
    /**
     * Returns the range with the largest maxUsersNb for the package, or null if it has none.
     */
    AccountPackagePriceRange findTopByAccountPackageIdOrderByMaxUsersNbDesc(UUID packageId);
}

/*
 * Spring Data repository for accounts, with derived lookups by name, license type, license machine
 * id and date ranges, plus a Specification-based count and paged search.
 */
package com.ralvetro.qacoverage.persistence.account.repository;

import com.ralvetro.qacoverage.persistence.account.entity.Account;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface AccountRepository extends JpaRepository<Account, UUID> {

    Account findByName(String name);

    /**
     * Passing the same specification here and to findAll gives the total and one page of the same
     * filtered set.
     */
    double count(Specification<Account> specification);

    Page<Account> findAll(Specification<Account> specification, Pageable pageable);

    List<Account> findAllByEndDateBefore(Date expirationDate);

    List<Account> findAllByOrderByCreatedAtDesc();

    List<Account> findAllByLicenseTypeOrderByCreatedAtDesc(String licenseType);

    /**
     * Counts accounts of the given license type, leaving out the one whose name equals the second
     * argument.
     */
    int countByLicenseTypeAndNameNot(String licenseType, String name);

    Account findByLicenseMachineId(String licenseMachineId);

    /**
     * Derived Between queries are inclusive at both ends, as is the date range in
     * findAllByEndDateBetween.
     */
    List<Account> findByCreatedAtBetween(Date startDate, Date endDate);

    List<Account> findAllByEndDateBetween(Date startDate, Date endDate);
}

/*
 * Spring Data repository for package-to-role links, paging a package's roles or fetching one link.
 */
package com.ralvetro.qacoverage.persistence.accountPackage.repository;

import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackageUserRole;

import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface AccountPackageUserRoleRepository extends JpaRepository<AccountPackageUserRole, UUID>{

    Page<AccountPackageUserRole> findAllByAccountPackageId(UUID accountPackageId, Pageable pageable);

    /**
     * The first argument is compared with the linked user role's id and the second with the
     * package id; returns null when no link exists.
     */
    AccountPackageUserRole findByUserRoleIdAndAccountPackageId(UUID accountPackageUserId, UUID accountPackageId);
}

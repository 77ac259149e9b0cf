/*
 * Spring Data JPA repository for Dashboard entities, scoped through the account association's
 * name: it lists, counts and looks up single dashboards by id or by dashboard key. The
 * Specification overload lets callers apply dynamic filters.
 */
package com.ralvetro.qacoverage.persistence.dashboard.repository;

import com.ralvetro.qacoverage.persistence.dashboard.entity.Dashboard;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface DashboardRepository extends JpaRepository<Dashboard, UUID> {

    List<Dashboard> findByAccountName(String accountName);

    List<Dashboard> findAll(Specification<Dashboard> specification);

    /**
     * Matches only when the id and the account name both fit, so a dashboard of another account
     * yields null.
     */
    Dashboard findByIdAndAccountName(UUID id, String accountName);

    Dashboard findByDashboardKeyAndAccountName(String dashboardKey, String accountName);

    Long countByAccountName(String accountName);
}

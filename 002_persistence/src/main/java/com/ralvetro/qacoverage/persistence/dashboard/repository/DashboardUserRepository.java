/*
 * Spring Data JPA repository for DashboardUser assignment rows, listing every assignment of one
 * dashboard by its id.
 */
package com.ralvetro.qacoverage.persistence.dashboard.repository;

import com.ralvetro.qacoverage.persistence.dashboard.entity.DashboardUser;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DashboardUserRepository extends JpaRepository<DashboardUser, UUID> {

    List<DashboardUser> findByDashboardId(UUID dashboardId);
}

/*
 * Serves dashboards and their user assignments by delegating to two Spring Data repositories and
 * keeps no state beyond them. Most methods pass straight through; the listings build JPA
 * Specifications from SearchCriteria so that the database does the filtering.
 */
package com.ralvetro.qacoverage.service.dashboard;

import com.ralvetro.qacoverage.persistence.dashboard.entity.Dashboard;
import com.ralvetro.qacoverage.persistence.dashboard.entity.DashboardUser;
import com.ralvetro.qacoverage.persistence.dashboard.repository.DashboardRepository;
import com.ralvetro.qacoverage.persistence.dashboard.repository.DashboardUserRepository;
import com.ralvetro.qacoverage.persistence.dashboard.specification.DashboardSpecification;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class DashboardServiceImpl implements DashboardService {

	@Autowired
	private DashboardRepository dashboardRepository;
	
	@Autowired
	private DashboardUserRepository dashboardUserRepository;
	
	@Override
	public List<Dashboard> getAllByAccountNameAndUser(String accountName, User connectedUser) {
		
		// A super-administrator gets every dashboard of the account; any other user gets only the
		// dashboards that match both the account criterion and the assigned-users criterion,
		// because the two specifications are joined with and. A null connectedUser throws
		// NullPointerException here.
		if(connectedUser.isSuperAdministrator()) {
			// Get all the account dashboards
			DashboardSpecification specEqualAccount = new DashboardSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));
			return dashboardRepository.findAll(Specification.where(specEqualAccount));
			
		} else {
			// Get only user assigned dashboards
			DashboardSpecification specEqualUser = new DashboardSpecification(new SearchCriteria("inAssignedUsers", "inAssignedUsers", connectedUser.getId()));
			DashboardSpecification specEqualAccount = new DashboardSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));
			
			return dashboardRepository.findAll(Specification.where(specEqualAccount.and(specEqualUser)));
		}
		
		
	}
	
	@Override
	public Dashboard getDashboardByKeyAndAccountName(String key, String accountName) {
		return dashboardRepository.findByDashboardKeyAndAccountName(key, accountName);
	}

	@Override
	public Dashboard saveNewDashboard(Dashboard dashboard) {
		// Spring Data's save returns the managed entity, which may be a different instance from
		// the argument, so callers should use the returned value.
		return dashboardRepository.save(dashboard);
	}

	@Override
	public void deleteDashboard(Dashboard dashboard) {
		dashboardRepository.delete(dashboard);		
	}

	@Override
	public Dashboard getDashboard(UUID dashboardId) {
		// An unknown id yields null rather than an empty Optional, so callers must check for null.
		return dashboardRepository.findById(dashboardId).orElse(null);
	}

	@Override
	public List<DashboardUser> findBydashboardId(UUID id) {
		// Returns the assignment rows stored for one dashboard.
		return dashboardUserRepository.findByDashboardId(id);
	}

	@Override
	public DashboardUser addDashboardUser(DashboardUser dashboardUser) {
		return dashboardUserRepository.save(dashboardUser);
	}

	@Override
	public Long getCountByAccountName(String accountName) {
		return dashboardRepository.countByAccountName(accountName);
	}

	@Override
	public Dashboard getDashboardByIdAndAccountName(UUID id, String accountName) {
		return dashboardRepository.findByIdAndAccountName(id, accountName);
	}

	@Override
	public List<Dashboard> getAllByAccountNameAndUser(String accountName) {
		// Applies the same account-only specification as the super-administrator branch above,
		// whatever the caller's role.
		DashboardSpecification specEqualAccount = new DashboardSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));
		return dashboardRepository.findAll(Specification.where(specEqualAccount));
	}
}

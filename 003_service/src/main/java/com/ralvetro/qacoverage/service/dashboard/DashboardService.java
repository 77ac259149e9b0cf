package com.ralvetro.qacoverage.service.dashboard;

import com.ralvetro.qacoverage.persistence.dashboard.entity.Dashboard;
import com.ralvetro.qacoverage.persistence.dashboard.entity.DashboardUser;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

/**
 * Declares dashboard lookups, saves and deletes scoped by account name, plus the per-dashboard
 * user assignments; DashboardServiceImpl backs it with DashboardRepository and
 * DashboardUserRepository.
 */
public interface DashboardService {
	public Dashboard getDashboardByKeyAndAccountName(final String key, final String accountName);

	public Dashboard getDashboardByIdAndAccountName(final UUID id, final String accountName);

	public Dashboard saveNewDashboard(final Dashboard dashboard);

	public void deleteDashboard(final Dashboard dashboard);

	public List<Dashboard> getAllByAccountNameAndUser(final String accountName, final User connectedUser);

	/**
	 * Returns null when no dashboard has the id.
	 */
	public Dashboard getDashboard(UUID dashboardId);

	public List<DashboardUser> findBydashboardId(UUID id);

	public DashboardUser addDashboardUser(DashboardUser u);

	public Long getCountByAccountName(String accountName);

	/**
	 * Single-argument overload; in DashboardServiceImpl it filters on the account alone, with no
	 * user check.
	 */
	public List<Dashboard> getAllByAccountNameAndUser(String accountName);
}

/*
 * Exposes REST endpoints under /dashboard that list, create, rename, delete and read dashboards,
 * and that manage which users are assigned to them. Each handler resolves the connected user from
 * the current username, loads the account or dashboard it needs, and passes the account to
 * checkUserAndAccount; a non-null result from that check is returned at once, before anything is
 * saved or deleted. Dashboard ids arrive as strings and are parsed with UUID.fromString, so a
 * malformed id is caught as IllegalArgumentException and answered with INVALID_DATA and 400. User
 * lists are built as DashboardUserData with a path from getAvatarPath, and the license type
 * decides whether super administrators appear in them.
 */
package com.ralvetro.qacoverage.rest.dashboard;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.dashboard.entity.Dashboard;
import com.ralvetro.qacoverage.persistence.dashboard.entity.DashboardUser;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.UserAccountPrivileges;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserAccountPrivilege;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.dashboard.dto.DashboardControllerResponseMessages;
import com.ralvetro.qacoverage.rest.dashboard.dto.DashboardData;
import com.ralvetro.qacoverage.rest.dashboard.dto.DashboardUserData;
import com.ralvetro.qacoverage.rest.user.dto.UserControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.dashboard.DashboardService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every mapping below is relative to /dashboard, and cross-origin requests are accepted from any
 * origin.
 */
@RestController
@RequestMapping(value = "/dashboard")
@CrossOrigin(origins = "*")
public class DashboardController {

	@Autowired
	private DashboardService dashboardService;

	@Autowired
	private UserService userService;

	@Autowired
	private AccountService accountService;

	@Autowired
	private SystemParameterService systemParameterService;

	/**
	 * Name of the account whose system parameters supply the file host and folder in
	 * getAvatarPath, whatever account the listed user belongs to.
	 */
	@Value("${account.default}")
	private String defaultAccountName;

	/**
	 * Its license type is compared with ON_PREMISE to decide whether super administrators are
	 * shown in user lists.
	 */
	@Autowired
	private ApplicationLicenseConfiguration licenseConfig;

	@ApiOperation(value = "Get All Dashboards By Account per page")
	@PreAuthorize("hasAnyAuthority('**','***','VIEW_DASHBOARD','MANAGE_DASHBOARD')")
	@GetMapping(value = "/account/{accountName}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getAllDashboardsByAccount(@PathVariable String accountName) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		Account account = accountService.getByName(accountName);

		ResponseEntity checksResponse = checkUserAndAccount(account, connectedUser);

		if (checksResponse != null) {
			return checksResponse;
		}

		// The service receives the connected user as well as the account name, so the list can
		// differ per user; an empty result gives 200 with an empty array.
		List<Dashboard> dashboards = dashboardService.getAllByAccountNameAndUser(accountName, connectedUser);

		List<DashboardData> dashboardDataList = new ArrayList<>();

		for (Dashboard dashboard : dashboards) {
			dashboardDataList.add(new DashboardData(dashboard.getId().toString(), dashboard.getName(),
					dashboard.getDescription(), dashboard.getDashboardKey()));
		}

		return new ResponseEntity(dashboardDataList, HttpStatus.OK);
	}

	@ApiOperation(value = "Add Dashboard")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_DASHBOARD')")
	@PostMapping(value = "/account/{accountName}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity addDashboard(@PathVariable String accountName, @RequestBody DashboardData dashboardData) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		// Both checks run before any lookup, so a missing name is rejected with 400 even when the
		// account does not exist.
		if (QacoverageUtils.isNullOrEmpty(dashboardData.getName())
				|| QacoverageUtils.isNullOrEmpty(accountName)) {
			return new ResponseEntity(new MessageResponseData(DashboardControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		Account account = accountService.getByName(accountName);

		ResponseEntity checksResponse = checkUserAndAccount(account, connectedUser);

		if (checksResponse != null) {
			return checksResponse;
		}

		// An IllegalArgumentException raised while numbering or saving is answered as INVALID_DATA
		// with 400.
		try {
			// Each key's number is the text after its last "-DB", compared as a long rather than
			// as text. For example, keys "Alp-DB2" and "Alp-DB10" give 2 and 10, so the maximum is
			// 10. With no dashboards, orElse gives 0, so the first key ends in 1. A suffix that
			// does not parse throws NumberFormatException, which is an IllegalArgumentException
			// and so ends in the 400 handler.
			long lastNumber = dashboardService.getAllByAccountNameAndUser(accountName).stream()
					.map(Dashboard::getDashboardKey)
					.mapToLong(key -> Long.parseLong(key.substring(key.lastIndexOf("-DB") + 3))).max().orElse(0L);

			// The key is the first three characters of the account name, then "-DB", then the
			// highest number among the account's dashboard keys plus one. For example, account
			// "Alpha" whose highest key is "Alp-DB4" gives "Alp-DB5".
			String dashboardKey = accountName.substring(0, 3) + "-DB" + (lastNumber + 1);

			// The creating user is the only user passed in the new dashboard's user list.
			Dashboard dashboard = new Dashboard(dashboardData.getName(), dashboardData.getDescription(), dashboardKey,
					Arrays.asList(connectedUser), account);

			dashboard = dashboardService.saveNewDashboard(dashboard);

			// The response echoes the request body, with the generated id and key filled in.
			dashboardData.setId(dashboard.getId().toString());
			dashboardData.setKey(dashboardKey);
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(DashboardControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(dashboardData, HttpStatus.CREATED);
	}
	
	@ApiOperation(value = "Update Dashboard")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_DASHBOARD')")
	@PatchMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity updateDashboard(@PathVariable String id,
			@RequestParam(required = false) String options,
			@RequestBody DashboardData dashboardData) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		// The key must be present, but only the name and the description are written to the stored
		// dashboard.
		if (QacoverageUtils.isNullOrEmpty(dashboardData.getKey())
				|| QacoverageUtils.isNullOrEmpty(dashboardData.getName())) {
			return new ResponseEntity(new MessageResponseData(DashboardControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		try {
			// Only a request without options changes the dashboard. With any options value, the
			// body is returned unchanged with status 201.
			if (options == null) {
				Dashboard dashboard = dashboardService.getDashboard(UUID.fromString(id));

				if (dashboard == null) {
					return new ResponseEntity(new MessageResponseData(
							DashboardControllerResponseMessages.DASHBOARD_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
				}
				
				Account account = dashboard.getAccount();
				
				ResponseEntity checksResponse = checkUserAndAccount(account, connectedUser);

				if (checksResponse != null) {
					return checksResponse;
				}
				
				// The dashboard is read again by id; the name and description from the body are
				// copied onto it and saved through the same service call used for creation.
				Dashboard newDashboard = dashboardService.getDashboard(UUID.fromString(id));
				
				newDashboard.setName(dashboardData.getName());
				newDashboard.setDescription(dashboardData.getDescription());
				
				newDashboard = dashboardService.saveNewDashboard(newDashboard);
				
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(DashboardControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(dashboardData, HttpStatus.CREATED);
	}
	
	/********************************
	 ** Delete Dashboard
	 */
	@ApiOperation(value = "Delete Dashboard")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_DASHBOARD')")
	@DeleteMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity deleteDashboard(@RequestParam(required = true) String ids) {

		User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		
		// Ids are processed one at a time, in the order given. A not-found, failed check,
		// malformed id or integrity error returns at once, and dashboards deleted earlier in the
		// same request stay deleted.
		String idsArray [] = ids.split(",");
		
		for (String id : idsArray) {
			
			try {
				Dashboard dashboard = dashboardService.getDashboard(UUID.fromString(id));

				if (dashboard == null) {
					return new ResponseEntity(new MessageResponseData(
							DashboardControllerResponseMessages.DASHBOARD_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
				}
				
				ResponseEntity checksResponse = checkUserAndAccount(dashboard.getAccount(), connectedUser);

				if (checksResponse != null) {
					return checksResponse;
				}
				
				// Deleting dashboard
				dashboardService.deleteDashboard(dashboard);

			} catch (IllegalArgumentException exception) {
				return new ResponseEntity(new MessageResponseData(
						DashboardControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
			} catch (DataIntegrityViolationException e) {
				
				return new ResponseEntity(new MessageResponseData(
						DashboardControllerResponseMessages.DASHBOARD_USED.name()), HttpStatus.UNAUTHORIZED);
			
			} 
		}

		return new ResponseEntity(new MessageResponseData(
				DashboardControllerResponseMessages.DASHBOARD_DELETED.name()), HttpStatus.OK);
	}
	/********************************
	 ** Get Dashboard By id
	 */
	@ApiOperation(value = "Get Dashboard By id")
	@PreAuthorize("hasAnyAuthority('**','***','VIEW_DASHBOARD','MANAGE_DASHBOARD')")
	@GetMapping(value = "/{dashboardId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getDashboardById(@RequestParam(required = false) String options, @PathVariable String dashboardId) {

		User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		DashboardData dashboardData ;
		
		try {
			
			
			Dashboard dashboard = dashboardService.getDashboard(UUID.fromString(dashboardId));

			if (dashboard == null) {
				return new ResponseEntity(new MessageResponseData(
						DashboardControllerResponseMessages.DASHBOARD_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
			}

			dashboard.getAccount();
			
			// A dashboard can only be read when its account passes the same account,
			// super-administrator and expiry checks used for the other endpoints.
			ResponseEntity checksResponse = checkUserAndAccount(dashboard.getAccount(), connectedUser);

			if (checksResponse != null) {
				return checksResponse;
			}
			
			dashboardData = new DashboardData(dashboard.getId().toString(), dashboard.getName(),
					dashboard.getDescription(), dashboard.getDashboardKey());
			
			if (options != null) {
	        	
	        	// This is a substring test, so an options value such as "users,gadgets" selects
	        	// both branches.
	        	if (options.contains("users")) {
	        		
	        		dashboard.getAssignedUsers();
	        		
	        		List<DashboardUserData> users = new ArrayList<DashboardUserData>();
	        		
	        		for (DashboardUser dU : dashboard.getAssignedUsers()) {
	        			
	        			// With an ON_PREMISE license every assigned user is listed. With any other
	        			// license, assigned super administrators are left out of the response.
	        			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()) || !dU.getUser().isSuperAdministrator()) { 				
		        			DashboardUserData dashboardUserData = new DashboardUserData(dU.getUser().getId().toString(),
		        					dU.getUser().getFullName(), getAvatarPath(dU.getUser()), dU.isOwner());

		        			users.add(dashboardUserData);
	        			}
	        	
	        		}
	        		
	        		// The users field is set only when requested; otherwise the response carries
	        		// just id, name, description and key.
	        		dashboardData.setUsers(users);
	        	}
	        	
				if (options.contains("gadgets")) {
					
					dashboard.getGadgets();
	        	}
	        	
			}
			
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(
					DashboardControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(dashboardData, HttpStatus.OK);
	}
	/********************************
	 ** Update assigned users
	 */
	@ApiOperation(value = "Update assigned users")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_DASHBOARD')")
	@PutMapping(value = "{id}/assigned-users", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity updateDashboardAssignedUsers(@PathVariable String id,
			@RequestBody String[] userIds) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		try {

			Dashboard dashboard = dashboardService.getDashboard(UUID.fromString(id));

			if (dashboard == null) {
				return new ResponseEntity(new MessageResponseData(
						DashboardControllerResponseMessages.DASHBOARD_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
			}
		
			ResponseEntity checksResponse = checkUserAndAccount(dashboard.getAccount(), connectedUser);
			
			if(checksResponse != null) {
				return checksResponse;
			}
			
			DashboardUser dashboardOwner = null;
			
			// The owner entry is taken as the first assigned user flagged as owner, and only when
			// the dashboard reports an owner.
			if(dashboard.getDashboardOwner() != null) {
				dashboardOwner = dashboard.getAssignedUsers().stream()
						.filter(usr -> usr.isOwner())
						.collect(Collectors.toList())
		                .get(0);
			}
			
			List<DashboardUser> dashboardUsers = new ArrayList<DashboardUser>();
			
			// A non-super-admin dashboard owner may only be unassigned by a super administrator
			if(dashboardOwner != null && !dashboardOwner.getUser().isSuperAdministrator()) { 
				
				// Check if dashboard owner still in new belonging list
				if(!ownerExist(dashboardOwner.getUser().getId().toString(), userIds)) {
					// A super administrator may drop a non-super-admin owner, and an owner who is
					// a super administrator may be dropped by any caller. For example, with owner
					// X and body [Y, Z], a caller who is not a super administrator gets
					// CANNOT_UNASSIGN_OWNER.
					if(!connectedUser.isSuperAdministrator()) {
						return new ResponseEntity(new MessageResponseData(
								DashboardControllerResponseMessages.CANNOT_UNASSIGN_OWNER.name()), HttpStatus.UNAUTHORIZED);
					}
				}
			}
		
			// Every id is validated before the dashboard is touched, so the first unknown,
			// foreign-account or unprivileged user returns an error and nothing is saved.
			for(String userId: userIds) {
				User user = userService.get(UUID.fromString(userId));
				
				ResponseEntity checkedUserResponse = checkDashboardUser(dashboard, user);
				
				if(checkedUserResponse != null) {
					return checkedUserResponse;
				}
				
				// The owner flag is kept only for the entry whose id string equals the existing
				// owner's id. Users listed in the body carry no flag of their own.
				dashboardUsers.add(new DashboardUser(user, dashboard, dashboardOwner != null ? dashboardOwner.getUser().getId().toString().equals(userId): false));
			}
			
			// The new list replaces the previous assignments entirely; an empty body leaves the
			// dashboard with no assigned users.
			dashboard.setAssignedUsers(dashboardUsers);
			
			dashboard = dashboardService.saveNewDashboard(dashboard);

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(
					DashboardControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(
				new MessageResponseData(DashboardControllerResponseMessages.DASHBOARD_ADDED.name()), HttpStatus.OK);
	}

	/**
	 * Returns null when the user may be assigned, otherwise the error response to send. Accounts
	 * are matched by comparing id strings, and the privilege must be among the user role's account
	 * privileges.
	 */
	private ResponseEntity checkDashboardUser(Dashboard dashboard, User user) {
		/*
		 *  Check if user exist and the user belong to same account of dashboard`s account and
		 *  the user has VIEW_DASHBOARD privilege.
		 */
		if (user == null || !user.getAccount().getId().toString().equals(dashboard.getAccount().getId().toString())) {

			return new ResponseEntity(new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()),
					HttpStatus.NOT_FOUND);
		} else {

			List<String> userPrivileges = user.getUserRole().getAccountPrivileges().stream()
					.map(UserAccountPrivilege::getName).collect(Collectors.toList());

			// Without VIEW_DASHBOARD the user could not open the dashboard, so assignment is
			// refused with CANNOT_ASSIGN_USER and 401.
			if (!userPrivileges.contains(UserAccountPrivileges.VIEW_DASHBOARD.name())) {

				return new ResponseEntity(new MessageResponseData(DashboardControllerResponseMessages.CANNOT_ASSIGN_USER.name()),
						HttpStatus.UNAUTHORIZED);
			}
		}
		return null;
	}
	/********************************
	 ** Get available users to assign to dashboard
	 */
	@ApiOperation(value = "Get available users to assign to dashboard ")
	@PreAuthorize("hasAnyAuthority('**','***', 'VIEW_DASHBOARD', 'MANAGE_DASHBOARD')")
	@GetMapping(value = "{id}/account/{accountName}/available-users", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getAvailableUsersForDashboardById(@PathVariable String id, @PathVariable String accountName) {

		User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		Dashboard dashboard;
		
		try {
			
			accountService.getByName(accountName);
			
			dashboard = dashboardService.getDashboard(UUID.fromString(id));

			if (dashboard == null) {
				return new ResponseEntity(new MessageResponseData(
						DashboardControllerResponseMessages.DASHBOARD_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
			}

			ResponseEntity checksResponse = checkUserAndAccount(dashboard.getAccount(),connectedUser);

			if (checksResponse != null) {
				return checksResponse;
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(
					DashboardControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}

		// Candidates are the users of the dashboard's own account, not of the account named in the
		// path, excluding the ids already assigned; the connected user is also passed to the
		// service.
		List<User> users = userService.getUsersByAccountNotIn(dashboard.getAssignedUsers().stream()
				.map(u -> u.getUser().getId()).collect(Collectors.toList()), dashboard.getAccount().getName(),
				connectedUser);
		
		List<DashboardUserData> returnedList = new ArrayList<DashboardUserData>();
		
		// The same license rule as in getDashboardById applies: super administrators are listed
		// only under an ON_PREMISE license.
		users.stream()
		     .filter(el -> licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()) || !el.isSuperAdministrator())
		     .forEach(user -> returnedList.add(new DashboardUserData(user.getId().toString(), user.getFullName(), getAvatarPath(user),
				// Owner not in available list so the parameter isOwner not used
				false )));

		return new ResponseEntity(returnedList, HttpStatus.OK);
	}
	
	/**
	 * Returns null when all checks pass; otherwise the first failing check's response. The order
	 * is a missing account (404), then an account other than the user's own (400), then an expired
	 * account (400).
	 */
	private ResponseEntity checkUserAndAccount(Account account, User connectedUser) {
	
		if (account == null) {
			return new ResponseEntity(new MessageResponseData(
					DashboardControllerResponseMessages.DASHBOARD_ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
		}
	
		// Account names are compared ignoring case, and super administrators skip both this check
		// and the expiry check.
		if (!connectedUser.isSuperAdministrator() && !account.getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
			return new ResponseEntity(new MessageResponseData(
					DashboardControllerResponseMessages.INVALID_DASHBOARD_ACCOUNT.name()), HttpStatus.BAD_REQUEST);
		}
		
		if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(account)) {
			return new ResponseEntity(new MessageResponseData(
					AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);
		}
		
		return null;
		
	}
	
	// Verify if dashboard owner present in the new belonging list
	private boolean ownerExist(String ownerId, String[] userIds) {
		// Every entry is compared exactly as given, so an id that differs only in letter case does
		// not count as the owner.
		boolean ownerExist = false;
		
		for(int i = 0; i < userIds.length; i++) {
			if(userIds[i].equals(ownerId)) {
				ownerExist = true;
			} 
		}
		return ownerExist;
	}

	private String getAvatarPath(User user) {
		// Both parameters are read on every call, so building a list of n users makes 2n parameter
		// lookups.
		String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
		String baseFolder = systemParameterService
				.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
		String workingDir = host + "/" + baseFolder + "/universal-avatars/USER/";
		
		// With an avatar set, the path is the shared universal-avatars folder plus its file name;
		// for example host "h", folder "f" and avatar file "a.png" give
		// "h/f/universal-avatars/USER/a.png". Otherwise, it is built from the account id, the user
		// id, and the photo's id followed by its extension.
		return user.getAvatar() != null
				? workingDir + user.getAvatar().getFileName()
				:host + "/" + baseFolder + "/attachments/" + user.getAccount().getId().toString() + "/user/" + user.getId().toString()+"/"
			    + user.getPhoto().getId()+user.getPhoto().getExtension();
	}

}

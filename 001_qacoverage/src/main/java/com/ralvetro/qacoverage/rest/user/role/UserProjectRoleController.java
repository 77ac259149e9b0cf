/*
 * Serves REST endpoints under /user-project-role that list, read, create, edit and delete project
 * roles, where each role is a named set of privileges tied to one account. Every handler first
 * loads the connected user through UserService, then passes it to
 * QacoverageUtils.checkUserAccountValidity; a non-null result is returned at once, and null lets
 * the request go on. Create and edit run the same body checks in the same order: required fields,
 * privilege names against the UserProjectPrivileges enum, account access, name uniqueness within
 * the account, then the folder-pairing rule. Only after all of these pass are the privileges
 * resolved to entities and the role saved. Every read path turns entities into UserRoleData
 * through buildUserProjectRoleData.
 */
package com.ralvetro.qacoverage.rest.user.role;

import com.ralvetro.qacoverage.persistence.enums.UserProjectPrivileges;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectPrivilege;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.rest.user.role.dto.PrivilegeData;
import com.ralvetro.qacoverage.rest.user.role.dto.UserProjectRoleControllerResponseMessages;
import com.ralvetro.qacoverage.rest.user.role.dto.UserRoleData;
import com.ralvetro.qacoverage.rest.user.role.dto.UserRoleDataList;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.user.role.UserProjectPrivilegeService;
import com.ralvetro.qacoverage.service.user.role.UserProjectRoleService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/user-project-role")
@CrossOrigin("*")
@Api(value = "/user-project-role", consumes = "application/json, application/xml")
public class UserProjectRoleController {

	@Autowired
	private UserProjectRoleService userProjectRoleService;

	@Autowired
	private AccountService accountService;

	/**
	 * Resolves each privilege name sent by the client to its stored privilege entity when a role
	 * is created or edited.
	 */
	@Autowired
	private UserProjectPrivilegeService privilegeService;

	@Autowired
	private UserService userService;

	/**
	 * @param accountName
	 * @return all project roles per page By Account name
	 */
	@ApiOperation(value = "Get All Project Roles By Account per page")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_ROLES','VIEW_ROLES'  )")
	@GetMapping(value = "/account/{accountName}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getAllProjectRolesByAccountPerPage(@PathVariable String accountName,
			@RequestParam(required = true) int page, @RequestParam(required = true) int limit,
			@RequestParam(required = false) String search) {
		// The account is looked up from the path name and checked against the connected user
		// before any role query runs, so no roles are read unless that check returns null.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ResponseEntity<?> userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				accountService.getByName(accountName));
		if (userAccountValidity != null)
			return userAccountValidity;
		// Turns the client's 1-based page into the index given to the service: page=1 becomes 0
		// and page=3 becomes 2; page=0 would be passed on as -1.
		int selectedPage = page - 1;
		List<UserProjectRole> roles;
		int total =0;
		// A non-empty search switches both the page query and the count to their keyword variants,
		// so total counts only the matching roles and the client's page count agrees with the
		// filtered rows.
		if (!QacoverageUtils.isNullOrEmpty(search)) {
			 roles = userProjectRoleService.getAllPerPageAndKeyword(selectedPage, limit, search, connectedUser,
					accountName);
			 total= userProjectRoleService.countAllByKeyword(search, connectedUser, accountName);
		} else {
			 roles = userProjectRoleService.getAllPerPage(selectedPage, limit, connectedUser, accountName);
			 total= userProjectRoleService.countAll(connectedUser, accountName);
		}
		List<UserRoleData> rolesData = new ArrayList<>();
		for (UserProjectRole userProjectRole : roles) {
			rolesData.add(buildUserProjectRoleData(userProjectRole, connectedUser));
		}
		// Sends the total alongside only the current page's rows, so the client can work out the
		// number of pages, for example total=25 with limit=10 gives three pages.
		return new ResponseEntity(new UserRoleDataList(total,rolesData), HttpStatus.OK);
	}
	
	/**
	 * @param accountName
	 * @return all project roles list By Account name
	 */
	@ApiOperation(value = "Get All Project Roles By Account ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_ROLES','VIEW_ROLES','MANAGE_PROJECT'  )")
	@GetMapping(value = "/account/{accountName}/all", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getAllProjectRolesByAccount(@PathVariable String accountName) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ResponseEntity<?> userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				accountService.getByName(accountName));
		if (userAccountValidity != null)
			return userAccountValidity;
		
			// Unlike the paged endpoint, this fetches every role of the account by account name
			// alone, with no search and no connected user, and the response is a bare JSON array
			// without a total.
			List<UserProjectRole> roles = userProjectRoleService.getAllByAccount( accountName);
		
		List<UserRoleData> rolesData = new ArrayList<>();
		for (UserProjectRole userProjectRole : roles) {
			rolesData.add(buildUserProjectRoleData(userProjectRole, connectedUser));
		}
		return new ResponseEntity(rolesData, HttpStatus.OK);
	}

	@ApiOperation(value = "Get User Project Role by Id")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_ROLES','VIEW_ROLES' )")
	@GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getUserProjectRoleById(@PathVariable String id) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		UserProjectRole userProjectRole;
		// A malformed id makes UUID.fromString throw IllegalArgumentException, which the catch
		// turns into 400 INVALID_DATA; a well-formed id with no stored role gives 404 before any
		// account check.
		try {
			userProjectRole = userProjectRoleService.getById(UUID.fromString(id));
			if (userProjectRole == null)
				return new ResponseEntity(
						new MessageResponseData(UserProjectRoleControllerResponseMessages.USER_PROJECT_ROLE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			// The access check here uses the role's own account, not any account named in the
			// request.
			ResponseEntity<?> userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					userProjectRole.getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(UserProjectRoleControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(buildUserProjectRoleData(userProjectRole, connectedUser), HttpStatus.OK);
	}

	@ApiOperation(value = "Add User Project Role  ")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_ROLES' )")
	@PostMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity addUserProjectRole(@RequestBody UserRoleData userProjectRoleData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		// Name, account name and a non-empty privilege list are all required; any one missing
		// gives 400 INVALID_DATA before anything is looked up.
		if (QacoverageUtils.isNullOrEmpty(userProjectRoleData.getName())
				|| QacoverageUtils.isNullOrEmpty(userProjectRoleData.getAccountName())
				|| userProjectRoleData.getPrivileges() == null || userProjectRoleData.getPrivileges().isEmpty()) {
			return new ResponseEntity(
					new MessageResponseData(UserProjectRoleControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// Keeps every privilege name that is not a constant of UserProjectPrivileges;
		// EnumUtils.isValidEnum returns false for null too, so even one misspelt or null name
		// rejects the whole request with INVALID_USER_PROJECT_ROLE_PRIVILEGES.
		if (!userProjectRoleData.getPrivileges().stream().map(PrivilegeData::getName)
				.filter(f -> !EnumUtils.isValidEnum(UserProjectPrivileges.class, f)).collect(Collectors.toList())
				.isEmpty()) {
			return new ResponseEntity(new MessageResponseData(
					UserProjectRoleControllerResponseMessages.INVALID_USER_PROJECT_ROLE_PRIVILEGES.name()),
					HttpStatus.BAD_REQUEST);
		}
		// The account is looked up from the name in the body, so the access check covers the
		// account the new role will belong to.
		ResponseEntity<?> userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				accountService.getByName(userProjectRoleData.getAccountName()));

		if (userAccountValidity != null)
			return userAccountValidity;

		// Role names are unique per account: any existing role with the same name in that account
		// makes creation fail with USER_PROJECT_ROLE_NAME_USED.
		if (userProjectRoleService.getUserProjectRoleByNameAndAccountName(userProjectRoleData.getName(),
				userProjectRoleData.getAccountName()) != null) {
			return new ResponseEntity(
					new MessageResponseData(UserProjectRoleControllerResponseMessages.USER_PROJECT_ROLE_NAME_USED.name()),
					HttpStatus.BAD_REQUEST);
		}

		List<String> privilegesNames = userProjectRoleData.getPrivileges().stream().map(PrivilegeData::getName)
				.collect(Collectors.toList());
		List<UserProjectPrivilege> privileges = new ArrayList<>();
		for (String privData : privilegesNames) {
			// A name containing MANAGE_FOLDER needs its matching MANAGE_ privilege in the same
			// request. For MANAGE_FOLDER_X the prefix is stripped to X, so MANAGE_X must also be
			// listed. Otherwise the request fails with 400, and nothing is saved, because save is
			// only reached after the loop.
			if (privData.contains("MANAGE_FOLDER")) {
				String topicCategory = privData.replace("MANAGE_FOLDER_", "");
				if (!privilegesNames.contains("MANAGE_" + topicCategory))
					return new ResponseEntity(new MessageResponseData(
							UserProjectRoleControllerResponseMessages.VIEW_TOPIC_SHOULD_BE_SELECTED_WITH_MANAGE_FOLDER
									.name()),
							HttpStatus.BAD_REQUEST);
			}

			// Names are resolved one at a time in request order, so a name sent twice is resolved
			// and added twice.
			privileges.add(privilegeService.getPrivilegeByName(privData));
		}
		// The account is fetched by name a second time here so that the new role can be attached
		// to it.
		userProjectRoleService.save(new UserProjectRole(userProjectRoleData.getName(),
				accountService.getByName(userProjectRoleData.getAccountName()), privileges));

		return new ResponseEntity(
				new MessageResponseData(UserProjectRoleControllerResponseMessages.USER_PROJECT_ROLE_ADDED.name()),
				HttpStatus.CREATED);
	}

	@ApiOperation(value = "Edit User Project Role  ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_ROLES'  )")
	@PatchMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity editUserProjectRole(@RequestBody UserRoleData userProjectRoleData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		UserProjectRole userProjectRole;
		try {
			// The role is loaded and checked against its current account before the body is
			// validated. An unknown or foreign role therefore gets 404 or the check's response,
			// even when the rest of the body is invalid.
			userProjectRole = userProjectRoleService.getById(UUID.fromString(userProjectRoleData.getId()));
			if (userProjectRole == null)
				return new ResponseEntity(
						new MessageResponseData(UserProjectRoleControllerResponseMessages.USER_PROJECT_ROLE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			ResponseEntity<?> roleAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					userProjectRole.getAccount());
			if (roleAccountValidity != null)
				return roleAccountValidity;
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(UserProjectRoleControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		if (QacoverageUtils.isNullOrEmpty(userProjectRoleData.getName())
				|| QacoverageUtils.isNullOrEmpty(userProjectRoleData.getAccountName())
				|| userProjectRoleData.getPrivileges() == null || userProjectRoleData.getPrivileges().isEmpty()) {
			return new ResponseEntity(
					new MessageResponseData(UserProjectRoleControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		if (!userProjectRoleData.getPrivileges().stream().map(PrivilegeData::getName)
				.filter(f -> !EnumUtils.isValidEnum(UserProjectPrivileges.class, f)).collect(Collectors.toList())
				.isEmpty()) {
			return new ResponseEntity(new MessageResponseData(
					UserProjectRoleControllerResponseMessages.INVALID_USER_PROJECT_ROLE_PRIVILEGES.name()),
					HttpStatus.BAD_REQUEST);
		}
		// The account named in the body is checked as well, but only the name and privileges are
		// copied onto the role below, so the role stays in the account it was loaded with.
		ResponseEntity<?> userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				accountService.getByName(userProjectRoleData.getAccountName()));

		if (userAccountValidity != null)
			return userAccountValidity;

		// A role found with the requested name is a clash only when its id differs from the id
		// being edited, so saving a role under its own unchanged name passes.
		if (userProjectRoleService.getUserProjectRoleByNameAndAccountName(userProjectRoleData.getName(),
				userProjectRoleData.getAccountName()) != null && !userProjectRoleService
						.getUserProjectRoleByNameAndAccountName(userProjectRoleData.getName(),
								userProjectRoleData.getAccountName())
						.getId().toString().equals(userProjectRoleData.getId())) {
			return new ResponseEntity(
					new MessageResponseData(UserProjectRoleControllerResponseMessages.USER_PROJECT_ROLE_NAME_USED.name()),
					HttpStatus.BAD_REQUEST);
		}

		List<String> privilegesNames = userProjectRoleData.getPrivileges().stream().map(PrivilegeData::getName)
				.collect(Collectors.toList());
		List<UserProjectPrivilege> privileges = new ArrayList<>();
		for (String privData : privilegesNames) {
			// This is the same folder-pairing rule as in creation. It is checked before the entity
			// is modified, so a rejected edit leaves the loaded role's name and privileges
			// untouched.
			if (privData.contains("MANAGE_FOLDER")) {
				String topicCategory = privData.replace("MANAGE_FOLDER_", "");
				if (!privilegesNames.contains("MANAGE_" + topicCategory))
					return new ResponseEntity(new MessageResponseData(
							UserProjectRoleControllerResponseMessages.VIEW_TOPIC_SHOULD_BE_SELECTED_WITH_MANAGE_FOLDER
									.name()),
							HttpStatus.BAD_REQUEST);
			}

			privileges.add(privilegeService.getPrivilegeByName(privData));
		}
		userProjectRole.setName(userProjectRoleData.getName());
		// Replaces the whole privilege collection with the requested one, so any privilege left
		// out of the request is dropped from the role.
		userProjectRole.setProjectPrivileges(privileges);
		userProjectRoleService.save(userProjectRole);

		return new ResponseEntity(
				new MessageResponseData(UserProjectRoleControllerResponseMessages.USER_PROJECT_ROLE_UPDATED.name()),
				HttpStatus.OK);
	}

	@ApiOperation(value = "Delete User project role by Ids", notes = "")
	@DeleteMapping("")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_ROLES' )")
	public ResponseEntity deleteUserProjectRoleById(
			@RequestParam(required = true) String ids) {
		// Ids are comma separated, so "a,b" yields two ids. Each id is checked and deleted in
		// turn, so an error on a later id returns after the earlier roles have already been passed
		// to delete.
		String[] idsArray = ids.split(",");
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		UserProjectRole userProjectRole;
		for (String id : idsArray) {

			try {
				userProjectRole = userProjectRoleService.getById(UUID.fromString(id));
				if (userProjectRole != null) {
					ResponseEntity<?> userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
							userProjectRole.getAccount());
					if (userAccountValidity != null)
						return userAccountValidity;
					// If delete throws DataIntegrityViolationException, the catch reports it as
					// USER_PROJECT_ROLE_USED with status 401 and stops processing the remaining
					// ids.
					userProjectRoleService.delete(userProjectRole);
				} else
					return new ResponseEntity(new MessageResponseData(
							UserProjectRoleControllerResponseMessages.USER_PROJECT_ROLE_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
			} catch (IllegalArgumentException exception) {
				return new ResponseEntity(new MessageResponseData(
						UserProjectRoleControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			} catch (DataIntegrityViolationException exception) {
				return new ResponseEntity(new MessageResponseData(
						UserProjectRoleControllerResponseMessages.USER_PROJECT_ROLE_USED.name()),
						HttpStatus.UNAUTHORIZED);
			}

		}
		return new ResponseEntity(new MessageResponseData(
				UserProjectRoleControllerResponseMessages.USER_PROJECT_ROLE_DELETED.name()), HttpStatus.OK);

	}

	/**
	 * Builds the response view of a role: each privilege's id and name, the account name, the
	 * creation time and the number of project users linked to the role.
	 */
	private UserRoleData buildUserProjectRoleData(UserProjectRole userProjectRole, User connectedUser) {
		Collection<UserProjectPrivilege> projectPrivileges = userProjectRole.getProjectPrivileges();
		List<PrivilegeData> privilegesData = new ArrayList<>();
		for (UserProjectPrivilege privilege : projectPrivileges) {
			privilegesData.add(new PrivilegeData(privilege.getId().toString(), privilege.getName()));
		}
		// A new SimpleDateFormat is created on each call, so no formatter instance is shared
		// between requests; SimpleDateFormat is not thread-safe.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The time is formatted in the connected user's account time zone, not the role's
		// account's; TimeZone.getTimeZone falls back to GMT for an unrecognised id.
		dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));

		return new UserRoleData(userProjectRole.getId().toString(), userProjectRole.getName(),
				userProjectRole.getAccount().getName(), dateFormatter.format(userProjectRole.getCreatedAt()),
				privilegesData, userProjectRole.getProjectUsers().size());

	}
}

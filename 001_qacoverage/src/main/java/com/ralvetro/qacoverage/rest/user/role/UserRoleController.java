/*
 * Exposes REST endpoints under /user-role to list, read, create, edit and delete the user roles of
 * an account. Every handler first loads the connected user through userService; before returning
 * or changing a role it passes that user and the relevant account to checkUserAccountValidity, and
 * returns that result unchanged when it is non-null. Read handlers turn entities into UserRoleData
 * through buildUserRoleData. Write handlers validate the payload, check privilege names against
 * UserAccountPrivileges and check that the role name is unique within the account, then persist
 * through userRoleService. Failures come back as MessageResponseData holding the name of a
 * UserRoleControllerResponseMessages constant.
 */
package com.ralvetro.qacoverage.rest.user.role;

import static com.ralvetro.qacoverage.rest.util.QacoverageUtils.checkUserAccountValidity;
import static com.ralvetro.qacoverage.rest.util.QacoverageUtils.isNullOrEmpty;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.Features;
import com.ralvetro.qacoverage.persistence.enums.UserAccountPrivileges;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserAccountPrivilege;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;
import com.ralvetro.qacoverage.rest.user.role.dto.PrivilegeData;
import com.ralvetro.qacoverage.rest.user.role.dto.UserRoleControllerResponseMessages;
import com.ralvetro.qacoverage.rest.user.role.dto.UserRoleData;
import com.ralvetro.qacoverage.rest.user.role.dto.UserRoleDataList;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.user.role.UserAccountPrivilegeService;
import com.ralvetro.qacoverage.service.user.role.UserRoleService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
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
@RequestMapping("/user-role")
@CrossOrigin("*")
@Api(value = "/user-role", consumes = "application/json, application/xml")
public class UserRoleController {

    /**
     * Loads, counts, saves and deletes roles; role queries are scoped by the connected user and
     * the account name.
     */
    @Autowired
    private UserRoleService userRoleService;

    /**
     * Resolves accounts by name, both for the access check and for the license feature lookup.
     */
    @Autowired
    private AccountService accountService;

    /**
     * Maps each requested privilege name to its persisted UserAccountPrivilege entity before a
     * role is saved.
     */
    @Autowired
    private UserAccountPrivilegeService privilegeService;

    /**
     * Turns the authenticated username from QacoverageUtils into the User entity that the access
     * checks and date formatting rely on.
     */
    @Autowired
    private UserService userService;
    
	/**
	 * Supplies the license type and machine id used when the on-premise feature list is built.
	 */
	@Autowired
	private ApplicationLicenseConfiguration licenseConfig;

    /**
     * Only callers holding one of the listed authorities reach this method; the same applies to
     * the other handlers.
     */
    @ApiOperation("Get All Roles By Account per page")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_ROLES','MANAGE_ROLES'  )")
    @GetMapping(value = "/account/{accountName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAllRolesByAccountPerPage(@PathVariable String accountName,
                                                      @RequestParam(required = true) int page, @RequestParam(required = true) int limit,
                                                      @RequestParam(required = false) String search) {
        User connectedUser =
                userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // The account comes from the path name, so the access check runs before any role query for
        // that account.
        ResponseEntity userAccountValidity = checkUserAccountValidity(connectedUser
                , accountService.getByName(accountName));
        if (userAccountValidity != null) {
            return userAccountValidity;
        }
        // The request page counts from 1 and the service receives one less, so page=1 becomes 0
        // and page=3 with limit=10 becomes 2.
        int selectedPage = page - 1;
        List<UserRole> roles;
        int total = 0;
        // A non-empty search switches both the page query and the total to their keyword variants,
        // so the total matches the filtered rows and not the whole account.
        if (!isNullOrEmpty(search)) {
            roles =userRoleService.getAllPerPageAndKeyword(selectedPage, limit, search, connectedUser,accountName);
            total = userRoleService.countAllByKeyword(search, connectedUser,accountName);

        } else {
            roles =userRoleService.getAllPerPage(selectedPage, limit, connectedUser,accountName);
            total = userRoleService.countAll(connectedUser,accountName);
        }
        List<UserRoleData> rolesData = new ArrayList<>();
        for (UserRole userRole : roles) {
        	rolesData.add(buildUserRoleData(userRole, connectedUser));
        }
        // The body pairs the total count for all pages with only the current page's rows, so a
        // client can work out the page count.
        return new ResponseEntity<>(new UserRoleDataList( total, rolesData), HttpStatus.OK);
    }

    /**
     * Unlike the paged endpoint, this one is also open to user-viewing and user-managing
     * authorities.
     */
    @ApiOperation("Get All Roles By Account ")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_ROLES','MANAGE_ROLES','VIEW_USERS', 'MANAGE_USERS'  )")
    @GetMapping(value = "/account/{accountName}/all", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAllRolesByAccount(@PathVariable String accountName) {
        User connectedUser =
                userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        ResponseEntity userAccountValidity = checkUserAccountValidity(connectedUser
                , accountService.getByName(accountName));
        if (userAccountValidity != null) {
            return userAccountValidity;
        }
        // Returns every role of the account without paging; unlike the paged query, the connected
        // user is not passed.
        List<UserRole> roles  =userRoleService.getAllByAccount(accountName);
        List<UserRoleData> rolesData = new ArrayList<>();
        for (UserRole userRole : roles) {
        	rolesData.add(buildUserRoleData(userRole, connectedUser));
        }
        // The body is a bare list with no total, unlike the paged endpoint's UserRoleDataList.
        return new ResponseEntity<>(rolesData, HttpStatus.OK);
    }

    @ApiOperation("Get User Role by Id")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_ROLES','MANAGE_ROLES' )")
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getUserRoleById(@PathVariable String id) {
        User connectedUser =
                userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        UserRole userRole;
        try {
            // UUID.fromString throws IllegalArgumentException for a malformed id, which the catch
            // below turns into 400 INVALID_DATA.
            userRole = userRoleService.getById(UUID.fromString(id));
            if (userRole == null) {
                return new ResponseEntity<>(new MessageResponseData(UserRoleControllerResponseMessages.USER_ROLE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // The check needs the role's own account, so it can only run after the role is found;
            // an unknown id therefore gives 404 before any access decision.
            ResponseEntity  userAccountValidity = checkUserAccountValidity(connectedUser
                    , userRole.getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
        }
        catch (IllegalArgumentException exception){
            return new ResponseEntity<>(new MessageResponseData(UserRoleControllerResponseMessages.INVALID_DATA.name()),HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(buildUserRoleData(userRole, connectedUser), HttpStatus.OK);
    }
    
    @ApiOperation("Add User Role  ")
    @PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_ROLES' )")
    @PostMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity addUserRole(@RequestBody UserRoleData userRoleData)
            throws  InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser =
                userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // A blank name, a blank account name, or a missing or empty privilege list is rejected
        // before any database lookup.
        if (isNullOrEmpty(userRoleData.getName()) || isNullOrEmpty(userRoleData.getAccountName())
                || userRoleData.getPrivileges() == null
                || userRoleData.getPrivileges().isEmpty()) {
            return new ResponseEntity<>(new MessageResponseData(UserRoleControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Gathers every privilege name that is not the exact, case-sensitive name of a
        // UserAccountPrivileges constant; null names also fail, and one bad name is enough to
        // reject the request.
        if (!userRoleData.getPrivileges().stream().map(PrivilegeData::getName)
                .filter(f -> !EnumUtils.isValidEnum(UserAccountPrivileges.class, f)).collect(Collectors.toList()).isEmpty())
            return new ResponseEntity<>(new MessageResponseData(UserRoleControllerResponseMessages.INVALID_USER_ROLE_PRIVILEGES.name()),
                    HttpStatus.BAD_REQUEST);
        ResponseEntity  userAccountValidity = checkUserAccountValidity(connectedUser
                , accountService.getByName(userRoleData.getAccountName()));
        if (userAccountValidity != null) {
            return userAccountValidity;
        }
        // A role name may appear only once per account, so a second role with the same name and
        // account gets 400 USER_ROLE_NAME_USED.
        if (userRoleService.getUserRoleByNameAndAccountName(userRoleData.getName(),userRoleData.getAccountName() ) != null) {
            return new ResponseEntity<>(new MessageResponseData(UserRoleControllerResponseMessages.USER_ROLE_NAME_USED.name()),
                    HttpStatus.BAD_REQUEST);
        }
        Account account = accountService.getByName(userRoleData.getAccountName());
        List<String> features = new ArrayList<>();
		// For an on-premise license, the account stores feature entries as hashes: each Features
		// constant is hashed with sha1Encode using the original machine id and kept when the
		// account's list contains that hash. Other license types use the stored strings as they
		// are.
		if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			for (Features feature : Features.values()) {
				if (account.getAccountFeaturesStr().contains(LicenseValuesCryptor.sha1Encode(feature.name(), licenseConfig.getOriginalMachineId()))) {
					features.add(feature.name());
				}
				
			}
		} else {
			features = account.getAccountFeaturesStr();
		}
		// Each validated name is resolved to its persisted privilege in request order; duplicate
		// names in the request map to the same entity more than once.
		List<UserAccountPrivilege> privileges = userRoleData.getPrivileges().stream()
	                .map(e -> privilegeService.getPrivilegeByName(e.getName())).collect(Collectors.toList());
		// The account is fetched by name again here, after the existence check above has already
		// passed.
		userRoleService.save(new UserRole(userRoleData.getName(), accountService.getByName(userRoleData.getAccountName()),privileges));
        // Creation answers 201 with a message only; the new role's id is not returned.
        return new ResponseEntity<>(new MessageResponseData(UserRoleControllerResponseMessages.USER_ROLE_ADDED.name()), HttpStatus.CREATED);
    }

    @ApiOperation("Edit User Role  ")
    @PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_ROLES' )")
    @PatchMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity editUserRole(@RequestBody UserRoleData userRoleData)
            throws  InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser =
                userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        UserRole userRole;
        try {
            // The role is loaded first, so an unknown or malformed id fails with 404 or 400 before
            // the payload is validated.
            userRole = userRoleService.getById(UUID.fromString(userRoleData.getId()));
            if (userRole == null) {
                return new ResponseEntity<>(new MessageResponseData(UserRoleControllerResponseMessages.USER_ROLE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
        }
        catch (IllegalArgumentException exception){
            return new ResponseEntity<>(new MessageResponseData(UserRoleControllerResponseMessages.INVALID_DATA.name()),HttpStatus.BAD_REQUEST);
        }
        if (isNullOrEmpty(userRoleData.getName()) || isNullOrEmpty(userRoleData.getAccountName())
                || userRoleData.getPrivileges() == null
                || userRoleData.getPrivileges().isEmpty()) {
            return new ResponseEntity<>(new MessageResponseData(UserRoleControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // This is the same privilege-name rule as in creation: every name must exactly match a
        // UserAccountPrivileges constant.
        if (!userRoleData.getPrivileges().stream().map(PrivilegeData::getName)
                .filter(f -> !EnumUtils.isValidEnum(UserAccountPrivileges.class, f)).collect(Collectors.toList()).isEmpty())
            return new ResponseEntity<>(new MessageResponseData(UserRoleControllerResponseMessages.INVALID_USER_ROLE_PRIVILEGES.name()),
                    HttpStatus.BAD_REQUEST);
        // The account named in the body drives this feature lookup, while the access check below
        // uses the stored role's account.
        Account account = accountService.getByName(userRoleData.getAccountName());
        List<String> features = new ArrayList<>();
		if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			for (Features feature : Features.values()) {
				if (account.getAccountFeaturesStr().contains(LicenseValuesCryptor.sha1Encode(feature.name(), licenseConfig.getOriginalMachineId()))) {
					features.add(feature.name());
				}
				
			}
		} else {
			features = account.getAccountFeaturesStr();
		}

        // Access is judged against the account the role already belongs to, not the account name
        // sent in the body.
        ResponseEntity userAccountValidity = checkUserAccountValidity(connectedUser
                , userRole.getAccount());
        if (userAccountValidity != null) {
            return userAccountValidity;
        }
        // A name clash is allowed only when the role found is the one being edited, compared as
        // UUID strings. Renaming role A to its current name passes, while taking role B's name in
        // the same account returns 400.
        if (userRoleService.getUserRoleByNameAndAccountName(userRoleData.getName(),userRoleData.getAccountName() ) != null &&
                !userRoleService.getUserRoleByNameAndAccountName(userRoleData.getName(),userRoleData.getAccountName() ).getId().
                        toString().equals(userRoleData.getId())) {
            return new ResponseEntity<>(new MessageResponseData(UserRoleControllerResponseMessages.USER_ROLE_NAME_USED.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Only the name and privileges change; the role keeps its account even if the body names
        // another one.
        patchUserRole(userRole,userRoleData);
        return new ResponseEntity<>(new MessageResponseData(UserRoleControllerResponseMessages.USER_ROLE_UPDATED.name()), HttpStatus.OK);
    }

    /**
     * Replaces the whole privilege list with the request's list instead of merging, then saves the
     * entity that was loaded.
     */
    private void patchUserRole(UserRole userRole, UserRoleData userRoleData) {
        List<UserAccountPrivilege> privileges = userRoleData.getPrivileges().stream()
                .map(e -> privilegeService.getPrivilegeByName(e.getName())).collect(Collectors.toList());
        userRole.setName(userRoleData.getName());
        userRole.setAccountPrivileges(privileges);
        userRoleService.save(userRole);
    }

    @ApiOperation(value = "Delete User role by Ids", notes = "")
    @DeleteMapping("")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_ROLES' )")
    public ResponseEntity deleteUserRoleById(@RequestParam(required = true) String ids) {
        User connectedUser =
                userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Takes a comma-separated list of UUIDs; each id is looked up, checked and deleted in
        // turn.
        String[] idsArray = ids.split(",");
        for (String id : idsArray) {
            UserRole userRole;
            try {
                userRole = userRoleService.getById(UUID.fromString(id));
            	// An id with no role stops the loop with 404, and the ids after it are not
            	// processed.
            	if (userRole != null) {
                ResponseEntity userAccountValidity = checkUserAccountValidity(connectedUser
                        , userRole.getAccount());
                // A failed access check on any id also ends the loop and returns that response,
                // leaving the later ids untouched.
                if (userAccountValidity != null) {
                    return userAccountValidity;
                }
                userRoleService.delete(userRole);
            	}
            	else {
                return new ResponseEntity<>(new MessageResponseData(UserRoleControllerResponseMessages.USER_ROLE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);

            	}
	        }
	        catch (IllegalArgumentException exception){
	            return new ResponseEntity<>(
	            		new MessageResponseData(UserRoleControllerResponseMessages.INVALID_DATA.name()),HttpStatus.BAD_REQUEST);
	        }
            catch (DataIntegrityViolationException exception){
                return new ResponseEntity<>(
                        new MessageResponseData(UserRoleControllerResponseMessages.USER_ROLE_USED.name()),HttpStatus.UNAUTHORIZED);
            }
        }
        // Success is returned only after every id has been handled without an early return.
        return new ResponseEntity<>(new MessageResponseData(UserRoleControllerResponseMessages.USER_ROLE_DELETED.name()),HttpStatus.OK);

    }

    /**
     * Builds the response view: privilege ids and names, the account name, the creation time as
     * text and the number of users holding the role.
     */
    private UserRoleData buildUserRoleData(UserRole userRole, User connectedUser) {
    	Collection<UserAccountPrivilege> accountPrivileges=userRole.getAccountPrivileges();
    	List<PrivilegeData> privilegesData = new ArrayList<>();
		for (UserAccountPrivilege privilege : accountPrivileges)
			privilegesData.add(new PrivilegeData(privilege.getId().toString(),privilege.getName()));
    	
    	// A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
    	// across requests.
    	final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The time zone comes from the connected user's account, not the role's account; an
		// unknown zone id falls back to GMT under TimeZone.getTimeZone.
		dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
		
        // The last argument is the size of the role's user collection, so it counts the users
        // currently assigned to the role.
        return new UserRoleData(userRole.getId().toString(), userRole.getName(),
        		userRole.getAccount().getName(), dateFormatter.format(userRole.getCreatedAt()), privilegesData, userRole.getUsers().size());
    }
}

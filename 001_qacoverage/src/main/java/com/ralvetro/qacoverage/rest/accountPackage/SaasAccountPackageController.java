/*
 * Serves the HTTP API for SaaS account packages. It creates, patches, lists, deletes and reorders
 * them, links projects, project menus, user roles and project roles to them, and manages price
 * ranges that each cover a band of user counts. Each handler parses ids with UUID.fromString and
 * loads entities through the injected services. On the first failed check it returns a
 * MessageResponseData holding an enum name and an HTTP status; otherwise it changes the entity and
 * saves it. Read endpoints build DTOs through the private helpers, and the reorder helpers keep
 * SAAS package order numbers in sequence.
 */
package com.ralvetro.qacoverage.rest.accountPackage;

import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackagePriceRange;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackageUserRole;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountPackageTypes;
import com.ralvetro.qacoverage.persistence.enums.UserAccountPrivileges;
import com.ralvetro.qacoverage.persistence.feature.entity.Feature;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectPrivilege;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserAccountPrivilege;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.account.dto.AccountFeatureData;
import com.ralvetro.qacoverage.rest.account.dto.AccountTopicCategoryData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageControllerResponseMessages;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageDataList;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackagePriceRangeData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackagePriceRangeDataList;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageProjectData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageProjectMenuData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageProjectRoleData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageSelectedProjectDataList;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageSelectedProjectMenuDataList;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageSelectedProjectRoleDataList;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageSelectedUserRoleData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageSelectedUserRoleDataList;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageUserRoleData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.MoveAccountPackage;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.project.dto.ProjectData;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaControllerResponseMessages;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaData;
import com.ralvetro.qacoverage.rest.user.role.dto.PrivilegeData;
import com.ralvetro.qacoverage.rest.user.role.dto.UserProjectRoleControllerResponseMessages;
import com.ralvetro.qacoverage.rest.user.role.dto.UserRoleControllerResponseMessages;
import com.ralvetro.qacoverage.rest.user.role.dto.UserRoleData;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.accountPackage.AccountPackageService;
import com.ralvetro.qacoverage.service.feature.FeatureService;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.project.menu.schema.ProjectMenuSchemaService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.user.role.UserProjectRoleService;
import com.ralvetro.qacoverage.service.user.role.UserRoleService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Range;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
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

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_XML_VALUE;

@RestController
@RequestMapping("/package")
@CrossOrigin(value = "*")
@Api(value = "/package", consumes = APPLICATION_JSON_VALUE + ", " + APPLICATION_XML_VALUE)
public class SaasAccountPackageController {

    /**
     * Resolves project roles by UUID and lists the ones a package does not yet hold; the
     * project-role endpoints use it.
     */
    @Autowired
    private UserProjectRoleService userProjectRoleService;

    /**
     * Looks up projects by UUID when they are linked to or unlinked from a package.
     */
    @Autowired
    private ProjectService projectService;

    /**
     * Looks up user roles by UUID and lists the roles not yet linked to a package.
     */
    @Autowired
    private UserRoleService userRoleService;

    /**
     * Handles packages, their user-role join rows and their price ranges; every write in this
     * controller goes through it.
     */
    @Autowired
    private AccountPackageService accountPackageService;

    /**
     * Resolves topic categories by name on create and edit, and lists the categories a package
     * lacks.
     */
    @Autowired
    private TopicCategoryService topicCategoryService;

    /**
     * Finds the User for the connected username. That user's account timezone sets how every date
     * is shown in the role, menu and project DTOs.
     */
    @Autowired
    private UserService userService;

    /**
     * Resolves ProjectMenuSchema entities by UUID and lists the ones not yet linked to a package.
     */
    @Autowired
    private ProjectMenuSchemaService projectMenuService;

    /**
     * Supplies the ftp_host_url and ftp_folder_path parameters that buildProjectListItemData joins
     * into avatar and icon URLs.
     */
    @Autowired
    private SystemParameterService systemParameterService;

    /**
     * Injected from the account.default property. It is used only as the account name when those
     * system parameters are read, so the URLs do not depend on the connected user's account or the
     * project's account.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    /**
     * Resolves features by name and lists the features a package does not yet include.
     */
    @Autowired
    private FeatureService featureService;

    /**
     * Creates a SAAS package after three stages of checks. First every required field must be
     * present. Then each topic category and feature name must resolve. Last, the name must be free
     * and the discount must lie within 0 to 100. The first failing check decides the response: a
     * request with both an unknown category and a taken name gets TOPIC_CATEGORY_NOT_FOUND. The
     * service only sees the new package once every check has passed, and it is placed last in the
     * ordering.
     */
    @ApiOperation(value = "Add new package")
    @PreAuthorize("hasAuthority('**')")
    @PostMapping(value = "", consumes = APPLICATION_JSON_VALUE)
    public ResponseEntity createPackage(
            @RequestBody AccountPackageData accountPackageData) {
        // Validate data
        if (QacoverageUtils.isNullOrEmpty(accountPackageData.getName()) ||
                QacoverageUtils.isNullOrEmpty(accountPackageData.getTrialDays()) ||
                accountPackageData.getTopicsNumber() == null ||
                accountPackageData.getAnnualDiscount() == null ||
                accountPackageData.getStatus() == null ||
                accountPackageData.getProjectsNumber() == null ||
                accountPackageData.getAttachmentLimitMb() == null ||
                accountPackageData.getTopicCategories() == null || accountPackageData.getTopicCategories().isEmpty() ||
                accountPackageData.getFeatures() == null || accountPackageData.getFeatures().isEmpty())
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        // Resolved entities are gathered in sets and copied into ArrayLists for the AccountPackage
        // constructor. Those lists are built only after every name has resolved.
        Set<TopicCategory> categories = new HashSet<>();
        Set<Feature> features = new HashSet<>();

        // Names are looked up one by one. The loop stops at the first unknown name with 404, so a
        // partly valid list creates nothing.
        for (String categoryName : accountPackageData.getTopicCategories()) {
            TopicCategory topicCategory = topicCategoryService.getTopicCategoryByName(categoryName);
            if (topicCategory == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountControllerResponseMessages.TOPIC_CATEGORY_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            categories.add(topicCategory);
        }

        // Features follow the same rule as categories: a single unknown name rejects the whole
        // request with FEATURE_NOT_FOUND.
        for (String featureName : accountPackageData.getFeatures()) {
            Feature feature = featureService.getByName(featureName);
            if (feature == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.FEATURE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            features.add(feature);
        }

        // Names must be unique only among SAAS packages, because the type is passed to getByName.
        // A clash answers PACKAGE_NAME_ALREADY_USED with 401 UNAUTHORIZED, not 409.
        if (accountPackageService.getByName(accountPackageData.getName(), AccountPackageTypes.SAAS.name()) != null) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.PACKAGE_NAME_ALREADY_USED.name()),
                    HttpStatus.UNAUTHORIZED);
        }

        // Both bounds are inclusive: 0 and 100 pass, while 101 or -1 return
        // INVALID_ANNUAL_DISCOUNT with 401.
        if (accountPackageData.getAnnualDiscount() > 100 || accountPackageData.getAnnualDiscount() < 0) {
            return new ResponseEntity(
                    new MessageResponseData(
                            AccountPackageControllerResponseMessages.INVALID_ANNUAL_DISCOUNT.name()),
                    HttpStatus.UNAUTHORIZED);
        }

        // The new order is the last SAAS order plus one, so with packages at orders 1 to 4 the new
        // one gets 5 and lands at the end. The Boolean status is stored as 1 for true and 0 for
        // false. Description is the only field passed through without a presence check, so it may
        // be null.
        accountPackageService.create(new AccountPackage(
                accountPackageData.getName(),
                AccountPackageTypes.SAAS.name(),
                accountPackageData.getDescription(),
                accountPackageData.getAnnualDiscount(),
                accountPackageData.getTrialDays(),
                accountPackageData.getProjectsNumber(),
                accountPackageData.getTopicsNumber(),
                accountPackageData.getAttachmentLimitMb(),
                new ArrayList<>(categories),
                new ArrayList<>(features),
                accountPackageData.getStatus() ? 1 : 0,
                (accountPackageService.getLastOrder(AccountPackageTypes.SAAS.name()) + 1)
        ));

        return new ResponseEntity(
                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_ADDED.name()),
                HttpStatus.CREATED);
    }

    /**
     * Applies a partial update where only the fields present in the body change. The package id
     * comes from the body, not the path: a malformed id gives INVALID_DATA with 400 and an unknown
     * one gives ACCOUNT_PACKAGE_NOT_FOUND with 404. Category and feature lists replace the stored
     * ones only when they are non-empty, so sending an empty list keeps what the package has.
     * patchAccountPackage copies the other fields and saves once all checks pass.
     */
    @ApiOperation(value = "Edit package")
    @PreAuthorize("hasAuthority('**')")
    @PatchMapping(value = "", consumes = APPLICATION_JSON_VALUE)
    public ResponseEntity editPackage(
            @RequestBody AccountPackageData accountPackageData) {
        AccountPackage accountPackage;
        try {
            accountPackage = accountPackageService.get(UUID.fromString(accountPackageData.getId()));
            if (accountPackage == null) {
                return new ResponseEntity(
                        new MessageResponseData(
                                AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(
                            AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // A non-empty category list replaces the package's categories outright rather than merging
        // with them. The replacement is set on the entity only after every name in it has
        // resolved.
        if (accountPackageData.getTopicCategories() != null && !accountPackageData.getTopicCategories().isEmpty()) {
            Set<TopicCategory> categories = new HashSet<>();
            for (String categoryName : accountPackageData.getTopicCategories()) {
                TopicCategory topicCategory = topicCategoryService.getTopicCategoryByName(categoryName);
                if (topicCategory == null)
                    return new ResponseEntity(
                            new MessageResponseData(AccountControllerResponseMessages.TOPIC_CATEGORY_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                categories.add(topicCategory);
            }
            accountPackage.setTopicCategories(new ArrayList<>(categories));
        }
        // Features use the same replace-only-when-non-empty rule, with FEATURE_NOT_FOUND for the
        // first unknown name.
        if (accountPackageData.getFeatures() != null && !accountPackageData.getFeatures().isEmpty()) {
            Set<Feature> features = new HashSet<>();
            for (String featureName : accountPackageData.getFeatures()) {
                Feature feature = featureService.getByName(featureName);
                if (feature == null)
                    return new ResponseEntity(
                            new MessageResponseData(AccountPackageControllerResponseMessages.FEATURE_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                features.add(feature);
            }
            accountPackage.setPackageFeatures(new ArrayList<>(features));
        }

        // A rename is refused only when another SAAS package already holds the name. isEqualTo
        // lets a package keep its own name, so sending the current name again passes.
        if (!QacoverageUtils.isNullOrEmpty(accountPackageData.getName())) {
            AccountPackage existingPackage = accountPackageService.getByName(accountPackageData.getName(), AccountPackageTypes.SAAS.name());
            if (existingPackage != null && !existingPackage.isEqualTo(accountPackage)) {
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.PACKAGE_NAME_ALREADY_USED.name()),
                        HttpStatus.UNAUTHORIZED);
            }

        }
        // Unlike on create, the discount is optional here. When it is present it must still lie
        // between 0 and 100 inclusive, or the answer is 401.
        if (accountPackageData.getAnnualDiscount() != null && (accountPackageData.getAnnualDiscount() > 100 || accountPackageData.getAnnualDiscount() < 0)) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_ANNUAL_DISCOUNT.name()),
                    HttpStatus.UNAUTHORIZED);
        }

        // patchAccountPackage copies the fields and calls the save, which also stores the category
        // and feature lists set on the entity above.
        patchAccountPackage(accountPackage, accountPackageData);
        return new ResponseEntity(
                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_UPDATED.name()),
                HttpStatus.OK);
    }

    /**
     * Returns the full package DTO, price ranges included. The try exists for UUID.fromString,
     * which throws IllegalArgumentException on a malformed id; that becomes INVALID_DATA with 400.
     */
    @ApiOperation(value = "Get package by id ")
    @PreAuthorize("hasAuthority('**')")
    @GetMapping(value = "/{id}")
    public ResponseEntity getPackageById(@PathVariable String id) {
        AccountPackage accountPackage;
        try {
            accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(
                buildAccountPackageDataItem(accountPackage),
                HttpStatus.OK);
    }

    @ApiOperation(value = "Get package by webTag ")
    @GetMapping(value = "/webTag/{webTag}")
    public ResponseEntity getPackageByWebTag(@PathVariable String webTag) {
        AccountPackage accountPackage;
        try {
            accountPackage = accountPackageService.getByWebTag(webTag);
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(
                buildAccountPackageDataItem(accountPackage),
                HttpStatus.OK);
    }


    /**
     * Reports only whether a package with this webTag exists, as ACCOUNT_PACKAGE_FOUND with 200 or
     * ACCOUNT_PACKAGE_NOT_FOUND with 404. The package itself is not returned.
     */
    @ApiOperation(value = "Check package by webTag ")
    @GetMapping(value = "/check/{webTag}")
    public ResponseEntity checkPackageByWebTag(@PathVariable String webTag) {
        try {
            AccountPackage accountPackage = accountPackageService.getByWebTag(webTag);
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(
                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_FOUND.name()),
                HttpStatus.OK);
    }

    /**
     * Deletes one or more packages given as a semicolon-separated list of UUIDs, such as "a;b".
     * Ids are handled in the given order, and each package closes its gap in the ordering before
     * it is deleted. The loop returns at the first unknown or malformed id, and packages already
     * deleted for earlier ids are not restored by this method. A DataIntegrityViolationException
     * from a delete becomes ACCOUNT_PACKAGE_CANNOT_BE_DELETED with 401.
     */
    @ApiOperation(value = "delete package by id ")
    @PreAuthorize("hasAuthority('**')")
    @DeleteMapping(value = "/{ids}")
    public ResponseEntity deletePackageById(@PathVariable String ids) {
        try {
            for (String id : ids.split(";")) {
                AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
                if (accountPackage == null)
                    return new ResponseEntity(
                            new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                // Reordering runs while the package still exists, so the service can still find
                // the packages that follow it before it is removed.
                reorderAccountPackageAfterDelete(accountPackage);
                accountPackageService.delete(accountPackage);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        } catch (DataIntegrityViolationException e) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_CANNOT_BE_DELETED.name()),
                    HttpStatus.UNAUTHORIZED);
        }
        return new ResponseEntity(
                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_DELETED.name()),
                HttpStatus.OK);
    }

    /**
     * Lists SAAS packages one page at a time. page is 1-based and becomes a 0-based index for the
     * service, so page=1 asks for index 0 and page=3 for index 2. With a search keyword, both the
     * total and the page come from the keyword queries, so total counts only the matching
     * packages.
     */
    @ApiOperation(value = "Get all packages ")
    @PreAuthorize("hasAuthority('**')")
    @GetMapping(value = "")
    public ResponseEntity getAllAccountPackagesPerPage(
            @RequestParam(required = true) int page,
            @RequestParam(required = true) int limit,
            @RequestParam(required = false) String search) {
        // total reaches the client next to the page, so the client can count pages without
        // fetching every package.
        int total = 0;
        List<AccountPackageData> accountPackagesData = new ArrayList<>();

        int selectedPage = page - 1;
        List<AccountPackage> accountPackages;
        if (!QacoverageUtils.isNullOrEmpty(search)) {
            total = accountPackageService.countAllByKeyword(AccountPackageTypes.SAAS.name(), search);
            accountPackages = accountPackageService.getAllPerPageAndKeyword(
                    AccountPackageTypes.SAAS.name(),
                    selectedPage,
                    limit,
                    search);
        } else {
            total = accountPackageService.countAll(AccountPackageTypes.SAAS.name());
            accountPackages = accountPackageService.getAllPerPage(
                    AccountPackageTypes.SAAS.name(), selectedPage, limit);
        }
        for (AccountPackage account : accountPackages) {
            accountPackagesData.add(buildAccountPackageDataItem(account));
        }
        return new ResponseEntity(
                new AccountPackageDataList(total, accountPackagesData),
                HttpStatus.OK);
    }

    @ApiOperation(value = "Get all packages ")
    @GetMapping(value = "/all")
    public ResponseEntity getAllAccountPackages() {
        List<AccountPackageData> accountPackagesData = new ArrayList<>();
        List<AccountPackage> accountPackages = accountPackageService.getAllActive(AccountPackageTypes.SAAS.name());
        for (AccountPackage account : accountPackages) {
            accountPackagesData.add(buildAccountPackageDataItem(account));
        }
        return new ResponseEntity(accountPackagesData, HttpStatus.OK);
    }

    /**
     * Pages through the user roles linked to a package. total is the size of the package's whole
     * user-role collection, while the page comes from a service query using the 0-based page
     * index. Each row holds the join row's id, its default flag and the role's DTO, with dates in
     * the connected user's timezone.
     */
    @ApiOperation(value = "Get all package UserRoles ")
    @PreAuthorize("hasAuthority('**')")
    @GetMapping(value = "/{id}/user-roles")
    public ResponseEntity getAllAccountPackageUserRolesPerPage(
            @PathVariable String id,
            @RequestParam(required = true) int page,
            @RequestParam(required = true) int limit) {
        int total = 0;
        List<AccountPackageSelectedUserRoleData> accountPackageSelectedUserRoleDatas = new ArrayList<>();
        // The connected user is loaded before the package check, because every role DTO built
        // below needs its account timezone.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            int selectedPage = page - 1;
            total = accountPackage.getUserRoles().size();
            List<AccountPackageUserRole> roles = accountPackageService.getUserRoleByAccountPackage(accountPackage, selectedPage, limit);
            for (AccountPackageUserRole accountPackageUserRole : roles) {
                accountPackageSelectedUserRoleDatas.add(
                        new AccountPackageSelectedUserRoleData(
                                accountPackageUserRole.getId().toString(),
                                accountPackageUserRole.isDefault(),
                                buildUserRoleData(accountPackageUserRole.getUserRole(), connectedUser)
                        )
                );
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity(
                new AccountPackageSelectedUserRoleDataList(total, accountPackageSelectedUserRoleDatas),
                HttpStatus.OK);
    }

    /**
     * Pages project roles in memory with offset = (page - 1) * limit, so page 3 with limit 10
     * skips 20 and keeps at most 10. page 0 gives offset -10, and a negative limit can also
     * arrive. Stream.skip and Stream.limit throw IllegalArgumentException on negative values,
     * which the catch turns into INVALID_DATA with 400.
     */
    @ApiOperation(value = "Get all package project Roles ")
    @PreAuthorize("hasAuthority('**')")
    @GetMapping(value = "/{id}/project-roles")
    public ResponseEntity getAllAccountPackageProjectRolesPerPage(
            @PathVariable String id,
            @RequestParam(required = true) int page,
            @RequestParam(required = true) int limit) {
        int total = 0;
        List<UserRoleData> projectRoles = new ArrayList<>();
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            int selectedPage = page - 1;
            int offset = selectedPage * limit;
            // total is the size of the full collection, taken before the slice, so it stays the
            // same across pages.
            total = accountPackage.getProjectRoles().size();
            List<UserProjectRole> roles = accountPackage.getProjectRoles().stream().skip(offset).limit(limit)
                    .collect(Collectors.toList());
            for (UserProjectRole projectRole : roles) {
                projectRoles.add(buildUserProjectRoleData(projectRole, connectedUser));
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity(
                new AccountPackageSelectedProjectRoleDataList(total, projectRoles),
                HttpStatus.OK);
    }

    /**
     * Pages the package's projects in memory, the same way as project roles. Each ProjectData gets
     * its icon and photo URLs from system parameters and its dates in the connected user's
     * timezone.
     */
    @ApiOperation(value = "Get all package projects ")
    @PreAuthorize("hasAuthority('**')")
    @GetMapping(value = "/{id}/projects")
    public ResponseEntity getAllAccountPackageProjectsPerPage(
            @PathVariable String id,
            @RequestParam(required = true) int page,
            @RequestParam(required = true) int limit,
            @RequestParam(required = false) String search) {
        int total = 0;
        List<ProjectData> projectDatas = new ArrayList<>();
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            int selectedPage = page - 1;
            int offset = selectedPage * limit;
            total = accountPackage.getProjects().size();
            List<Project> projects = accountPackage.getProjects().stream().skip(offset).limit(limit)
                    .collect(Collectors.toList());
            for (Project project : projects) {
                // buildProjectListItemData reads two system parameters for every project, so a
                // page of n projects makes 2n parameter lookups.
                projectDatas.add(buildProjectListItemData(project, connectedUser));
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity(
                new AccountPackageSelectedProjectDataList(total, projectDatas),
                HttpStatus.OK);
    }

    /**
     * Pages the package's project menus in memory with the same offset arithmetic and
     * negative-value handling as the project-role endpoint.
     */
    @ApiOperation(value = "Get all package project menus ")
    @PreAuthorize("hasAuthority('**')")
    @GetMapping(value = "/{id}/project-menus")
    public ResponseEntity getAllAccountPackageProjectMenusPerPage(
            @PathVariable String id,
            @RequestParam(required = true) int page,
            @RequestParam(required = true) int limit,
            @RequestParam(required = false) String search) {
        int total = 0;
        List<ProjectMenuSchemaData> projectMenuSchemaDatas = new ArrayList<>();
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            int selectedPage = page - 1;
            int offset = selectedPage * limit;
            total = accountPackage.getProjectMenus().size();
            List<ProjectMenuSchema> projectMenuSchemas = accountPackage.getProjectMenus().stream().skip(offset).limit(limit)
                    .collect(Collectors.toList());
            for (ProjectMenuSchema projectMenuSchema : projectMenuSchemas) {
                projectMenuSchemaDatas.add(buildProjectMenuSchemaData(projectMenuSchema, connectedUser));
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity(
                new AccountPackageSelectedProjectMenuDataList(total, projectMenuSchemaDatas),
                HttpStatus.OK);
    }

    /**
     * Applies a batch of project links. Each id in projectIdsToAdd is attached, then each id in
     * projectIdsToRemove is detached, and the package is saved once at the end. An unknown id, an
     * add for an already linked project or a removal of an unlinked one ends the request with 404
     * before that save. Adds run first, so an id in both lists is attached and then detached
     * again.
     */
    @ApiOperation(value = "Save package project by id ")
    @PreAuthorize("hasAuthority('**')")
    @PutMapping(value = "/{id}/projects")
    public ResponseEntity savePackageProjectById(
            @PathVariable String id,
            @RequestBody AccountPackageProjectData accountPackageProjectData) {
        try {
            AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);

            if (accountPackageProjectData.getProjectIdsToAdd() != null &&
                    !accountPackageProjectData.getProjectIdsToAdd().isEmpty()) {
                for (String projectId : accountPackageProjectData.getProjectIdsToAdd()) {
                    Project project = projectService.get(UUID.fromString(projectId));
                    if (project == null)
                        return new ResponseEntity(
                                new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    // Membership is tested with each project's isEqualTo, not with List.contains,
                    // so the check follows the entity's own comparison.
                    if (accountPackage.getProjects().stream().filter(p -> p.isEqualTo(project)).count() > 0)
                        return new ResponseEntity(
                                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PROJECT_ALREADY_ADDED.name()),
                                HttpStatus.NOT_FOUND);
                    accountPackage.addProject(project);
                }
            }

            if (accountPackageProjectData.getProjectIdsToRemove() != null &&
                    !accountPackageProjectData.getProjectIdsToRemove().isEmpty()) {
                for (String projectId : accountPackageProjectData.getProjectIdsToRemove()) {
                    Project project = projectService.get(UUID.fromString(projectId));
                    if (project == null)
                        return new ResponseEntity(
                                new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    // A removal must name a project that is linked at that moment, which includes
                    // one added earlier in this same request.
                    if (accountPackage.getProjects().stream().filter(p -> p.isEqualTo(project)).count() == 0)
                        return new ResponseEntity(
                                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PROJECT_NOT_ALREADY_ADDED.name()),
                                HttpStatus.NOT_FOUND);
                    accountPackage.deleteProject(project);
                }
            }
            // This is the only save, after both loops; any early return above skips it.
            accountPackageService.save(accountPackage);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(
                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PROJECT_UPDATED.name()),
                HttpStatus.OK);
    }

    /**
     * Runs the same add-then-remove batch as the project endpoint, applied to project menus, with
     * one save at the end. The success message is ACCOUNT_PACKAGE_PROJECT_UPDATED, the same one
     * the project endpoint returns.
     */
    @ApiOperation(value = "Save package project menus ")
    @PreAuthorize("hasAuthority('**')")
    @PutMapping(value = "/{id}/project-menus")
    public ResponseEntity savePackageProjectMenuById(
            @PathVariable String id,
            @RequestBody AccountPackageProjectMenuData accountPackageProjectMenuData) {
        try {
            AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);

            if (accountPackageProjectMenuData.getProjectMenuIdsToAdd() != null &&
                    !accountPackageProjectMenuData.getProjectMenuIdsToAdd().isEmpty()) {
                for (String projectMenuId : accountPackageProjectMenuData.getProjectMenuIdsToAdd()) {
                    ProjectMenuSchema projectMenu = projectMenuService.get(UUID.fromString(projectMenuId));
                    if (projectMenu == null)
                        return new ResponseEntity(
                                new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    // An already linked menu answers ACCOUNT_PACKAGE_PROJECT_MENU_ALREADY_ADDED
                    // with 404, stopping the batch before the save.
                    if (accountPackage.getProjectMenus().stream().filter(p -> p.isEqualTo(projectMenu)).count() > 0)
                        return new ResponseEntity(
                                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PROJECT_MENU_ALREADY_ADDED.name()),
                                HttpStatus.NOT_FOUND);
                    accountPackage.addProjectMenu(projectMenu);
                }
            }

            if (accountPackageProjectMenuData.getProjectMenuIdsToRemove() != null &&
                    !accountPackageProjectMenuData.getProjectMenuIdsToRemove().isEmpty()) {
                for (String projectMenuId : accountPackageProjectMenuData.getProjectMenuIdsToRemove()) {
                    ProjectMenuSchema projectMenu = projectMenuService.get(UUID.fromString(projectMenuId));
                    if (projectMenu == null)
                        return new ResponseEntity(
                                new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    if (accountPackage.getProjectMenus().stream().filter(p -> p.isEqualTo(projectMenu)).count() == 0)
                        return new ResponseEntity(
                                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PROJECT_MENU_NOT_ALREADY_ADDED.name()),
                                HttpStatus.NOT_FOUND);
                    accountPackage.deleteProjectMenu(projectMenu);
                }
            }
            accountPackageService.save(accountPackage);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(
                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PROJECT_UPDATED.name()),
                HttpStatus.OK);
    }

    /**
     * Adds and removes user-role links on a package and keeps the default flag in line. A role can
     * be added only when each of its account privileges maps to a feature the package has.
     * Removals go through the join row found by getByUserRoleAndPackageId. After saving, a package
     * left with exactly one role has that role marked default.
     */
    @ApiOperation(value = "Save package user roles by id ")
    @PreAuthorize("hasAuthority('**')")
    @PutMapping(value = "/{id}/user-roles")
    public ResponseEntity savePackageUserRoleById(
            @PathVariable String id,
            @RequestBody AccountPackageUserRoleData accountPackageUserRoleData) {
        AccountPackage accountPackage;
        try {
            accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);

            if (accountPackageUserRoleData.getUserRoleIdsToAdd() != null &&
                    !accountPackageUserRoleData.getUserRoleIdsToAdd().isEmpty()) {
                // The default flag is worked out once, before the loop. It is true only when the
                // package had no user roles at the start of the request, and that same value is
                // passed for every role added in this call.
                boolean isDefault = false;
                if (accountPackage.getUserRoles().isEmpty()) {
                    isDefault = true;
                }

                for (String userRoleId : accountPackageUserRoleData.getUserRoleIdsToAdd()) {
                    UserRole userRole = userRoleService.getById(UUID.fromString(userRoleId));
                    if (userRole == null)
                        return new ResponseEntity(
                                new MessageResponseData(UserRoleControllerResponseMessages.USER_ROLE_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    // Duplicates are compared on the linked UserRole, because the package holds
                    // AccountPackageUserRole join rows rather than the roles themselves. A
                    // duplicate answers 400 here, unlike the 404 the project endpoints use.
                    if (accountPackage.getUserRoles().stream()
                            .filter(p -> p.getUserRole().isEqualTo(userRole)).count() > 0)
                        return new ResponseEntity(
                                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_USER_ROLE_ALREADY_ADDED.name()),
                                HttpStatus.BAD_REQUEST);

                    // Each privilege name is mapped with UserAccountPrivileges.valueOf to its enum
                    // constant, and that constant's getAccountPackageFeature must be among the
                    // package's feature strings. A role with no privileges passes, because
                    // allMatch on an empty stream is true. An unknown privilege name makes valueOf
                    // throw IllegalArgumentException, which becomes INVALID_DATA with 400.
                    List<String> packageFeatures = accountPackage.getPackageFeaturesStr();
                    if (!userRole.getAccountPrivileges().stream().map(UserAccountPrivilege::getName).allMatch(priv -> packageFeatures.contains(UserAccountPrivileges.valueOf(priv).getAccountPackageFeature()))) {
                        return new ResponseEntity(
                                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_FEATURES_DOES_NOT_CONTAIN_ROLE_PRIVILEGES.name()),
                                HttpStatus.BAD_REQUEST);
                    }

                    accountPackage.addUserRole(userRole, isDefault);
                }
            }

            if (accountPackageUserRoleData.getUserRoleIdsToRemove() != null &&
                    !accountPackageUserRoleData.getUserRoleIdsToRemove().isEmpty()) {
                for (String userRoleId : accountPackageUserRoleData.getUserRoleIdsToRemove()) {
                    UserRole userRole = userRoleService.getById(UUID.fromString(userRoleId));
                    if (userRole == null)
                        return new ResponseEntity(
                                new MessageResponseData(UserRoleControllerResponseMessages.USER_ROLE_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    // Removal works on the join row, so a role that exists but is not linked to
                    // this package gets USER_ROLE_NOT_ALREADY_ADDED with 404.
                    AccountPackageUserRole roleToDelete = accountPackageService.getByUserRoleAndPackageId(userRole, accountPackage);
                    if (roleToDelete == null)
                        return new ResponseEntity(
                                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_USER_ROLE_NOT_ALREADY_ADDED.name()),
                                HttpStatus.NOT_FOUND);
                    accountPackage.deleteUserRole(roleToDelete);
                }
            }
            // The package is saved first. The one-role rule below then reads the updated list and
            // saves the remaining join row through saveRole on its own.
            accountPackageService.save(accountPackage);
            // When exactly one role is left, for example after removing one of two, that role
            // becomes the default whatever its flag was. With two or more left, the flags stay as
            // they are.
            if (accountPackage.getUserRoles().size() == 1) {
                AccountPackageUserRole role = accountPackage.getUserRoles().get(0);
                role.setDefault(true);
                accountPackageService.saveRole(role);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(
                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_USER_ROLE_UPDATED.name()),
                HttpStatus.OK);
    }

    /**
     * Makes one user role the package default by walking every join row. The matching row gets
     * true, every other row gets false, and each is saved through saveRole. The match is made on
     * the UserRole, so roleId is a user role id, not a join-row id. If the role exists but is not
     * linked to this package, every row ends up non-default.
     */
    @ApiOperation(value = "Save package user roles by id ")
    @PreAuthorize("hasAuthority('**')")
    @PatchMapping(value = "/{id}/user-role/{roleId}/default")
    public ResponseEntity editDefaultPackageUserRoleById(@PathVariable String id, @PathVariable String roleId) {
        try {
            AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);

            UserRole userRole = userRoleService.getById(UUID.fromString(roleId));
            if (userRole == null)
                return new ResponseEntity(
                        new MessageResponseData(UserRoleControllerResponseMessages.USER_ROLE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);

            accountPackage.getUserRoles().forEach(role -> {
                if (userRole.isEqualTo(role.getUserRole())) {
                    role.setDefault(true);
                } else {
                    role.setDefault(false);
                }
                accountPackageService.saveRole(role);
            });
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(
                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_USER_ROLE_UPDATED.name()),
                HttpStatus.OK);
    }

    /**
     * Runs the add-then-remove batch for project roles, with the same checks and single final save
     * as the project endpoint. Duplicates and removals of unlinked roles answer 404.
     */
    @ApiOperation(value = "Save package project roles by id ")
    @PreAuthorize("hasAuthority('**')")
    @PutMapping(value = "/{id}/project-roles")
    public ResponseEntity savePackageProjectRolesById(
            @PathVariable String id,
            @RequestBody AccountPackageProjectRoleData accountPackageProjectRoleData) {
        try {
            AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);

            if (accountPackageProjectRoleData.getProjectRoleIdsToAdd() != null &&
                    !accountPackageProjectRoleData.getProjectRoleIdsToAdd().isEmpty()) {
                for (String projectRoleId : accountPackageProjectRoleData.getProjectRoleIdsToAdd()) {
                    UserProjectRole projectRole = userProjectRoleService.getById(UUID.fromString(projectRoleId));
                    if (projectRole == null)
                        return new ResponseEntity(
                                new MessageResponseData(UserProjectRoleControllerResponseMessages.USER_PROJECT_ROLE_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    if (accountPackage.getProjectRoles().stream()
                            .filter(p -> p.isEqualTo(projectRole)).count() > 0)
                        return new ResponseEntity(
                                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PROJECT_ROLE_ALREADY_ADDED.name()),
                                HttpStatus.NOT_FOUND);
                    accountPackage.addUserProjectRole(projectRole);
                }
            }

            if (accountPackageProjectRoleData.getProjectRoleIdsToRemove() != null &&
                    !accountPackageProjectRoleData.getProjectRoleIdsToRemove().isEmpty()) {
                for (String projectRoleId : accountPackageProjectRoleData.getProjectRoleIdsToRemove()) {
                    UserProjectRole projectRole = userProjectRoleService.getById(UUID.fromString(projectRoleId));
                    if (projectRole == null)
                        return new ResponseEntity(
                                new MessageResponseData(UserProjectRoleControllerResponseMessages.USER_PROJECT_ROLE_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    if (accountPackage.getProjectRoles().stream().filter(p -> p.isEqualTo(projectRole)).count() == 0)
                        return new ResponseEntity(
                                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PROJECT_ROLE_NOT_ALREADY_ADDED.name()),
                                HttpStatus.NOT_FOUND);
                    accountPackage.deleteUserProjectRole(projectRole);
                }
            }
            accountPackageService.save(accountPackage);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(
                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PROJECT_ROLE_UPDATED.name()),
                HttpStatus.OK);
    }

    /**
     * Lists the topic categories the package does not have yet. The ids of its current categories
     * are passed to getTopicCategoriesNotIn, and each row returned holds just an id and a name.
     */
    @ApiOperation(value = "Get available topic categories to add to account package ")
    @PreAuthorize("hasAuthority('**')")
    @GetMapping(value = "/{id}/available-topic-categories", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity getAvailableTopicCategoriesForAccountPackageById(
            @PathVariable String id) {
        AccountPackage accountPackage;
        try {
            accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        List<TopicCategory> topicCategories = topicCategoryService.getTopicCategoriesNotIn(accountPackage.getTopicCategories()
                .stream().map(AbstractEntity::getId).collect(Collectors.toList()));
        List<AccountTopicCategoryData> returnedList = new ArrayList<>();
        topicCategories.stream().forEach(
                item -> returnedList.add(new AccountTopicCategoryData(item.getId().toString(), item.getName())));
        return new ResponseEntity(returnedList, HttpStatus.OK);
    }

    /**
     * Lists the features the package does not include yet, as id and name pairs. The ids of its
     * current features form the exclusion list.
     */
    @ApiOperation(value = "Get available features to add to account package ")
    @PreAuthorize("hasAuthority('**')")
    @GetMapping(value = "/{id}/available-features", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity getAvailableFeaturesForAccountPackageById(
            @PathVariable String id) {
        AccountPackage accountPackage;
        try {
            accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        List<Feature> features = featureService.getFeaturesNotIn(accountPackage.getPackageFeatures()
                .stream().map(AbstractEntity::getId).collect(Collectors.toList()));
        List<AccountFeatureData> returnedList = new ArrayList<>();
        features.stream().forEach(
                item -> returnedList.add(new AccountFeatureData(item.getId().toString(), item.getName())));
        return new ResponseEntity(returnedList, HttpStatus.OK);
    }

    /**
     * Lists user roles not linked to the package and keeps only those whose account privileges are
     * all covered by the package's features. savePackageUserRoleById enforces the same rule, so no
     * role offered here fails its feature check. Roles with no privileges are always kept.
     */
    @ApiOperation(value = "Get available user role to add to account package ")
    @PreAuthorize("hasAuthority('**')")
    @GetMapping(value = "/{id}/available-user-roles", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity getAvailableUserRolesForAccountPackageById(
            @PathVariable String id) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        AccountPackage accountPackage;
        try {
            accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // The feature strings are read once and reused by the filter for every candidate role.
        List<String> packageFeatures = accountPackage.getPackageFeaturesStr();
        List<UserRole> roles = userRoleService.getUserRolesByAccountNotIn(accountPackage.getUserRoles()
                .stream().map(AccountPackageUserRole::getUserRole).map(AbstractEntity::getId).collect(Collectors.toList()));
        List<UserRoleData> returnedList = new ArrayList<>();
        roles.stream().forEach(item -> {
            if (item.getAccountPrivileges().stream().map(UserAccountPrivilege::getName)
                    .allMatch(priv -> packageFeatures.contains(UserAccountPrivileges.valueOf(priv).getAccountPackageFeature()))) {
                returnedList.add(buildUserRoleData(item, connectedUser));
            }
        });
        return new ResponseEntity(returnedList, HttpStatus.OK);
    }

    /**
     * Lists project roles not yet linked to the package, built as UserRoleData with their project
     * privileges. Unlike user roles, no feature filter applies.
     */
    @ApiOperation(value = "Get available project role to add to account package ")
    @PreAuthorize("hasAuthority('**')")
    @GetMapping(value = "/{id}/available-project-roles", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity getAvailableUserProjectsForAccountPackageById(
            @PathVariable String id) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        AccountPackage accountPackage;
        try {
            accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        List<UserProjectRole> roles = userProjectRoleService
                .getProjectRolesByAccountNotIn(accountPackage.getProjectRoles()
                        .stream().map(AbstractEntity::getId).collect(Collectors.toList()));
        List<UserRoleData> returnedList = new ArrayList<>();
        roles.stream().forEach(item -> returnedList.add(buildUserProjectRoleData(item, connectedUser)));
        return new ResponseEntity(returnedList, HttpStatus.OK);
    }

    /**
     * Lists the project menus not yet linked to the package, each built with
     * buildProjectMenuSchemaData in the connected user's timezone.
     */
    @ApiOperation(value = "Get available project menus to add to account package ")
    @PreAuthorize("hasAuthority('**')")
    @GetMapping(value = "/{id}/available-project-menus", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity getAvailableProjectMenusForAccountPackageById(
            @PathVariable String id) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        AccountPackage accountPackage;
        try {
            accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        List<ProjectMenuSchema> roles = projectMenuService
                .getProjectMenusByAccountNotIn(accountPackage.getProjectMenus()
                        .stream().map(AbstractEntity::getId).collect(Collectors.toList()));
        List<ProjectMenuSchemaData> returnedList = new ArrayList<>();
        roles.stream().forEach(item -> returnedList.add(buildProjectMenuSchemaData(item, connectedUser)));
        return new ResponseEntity(returnedList, HttpStatus.OK);
    }

    /**
     * Moves a package within the SAAS ordering so it sits right after another one, or at the top
     * when after is "first". Otherwise after must be a package UUID. The current orders of the two
     * packages choose the helper: a package above its target moves down, and anything else moves
     * up.
     */
    @ApiOperation(value = "Move a package")
    @PreAuthorize("hasAuthority('**')")
    @PatchMapping(value = "/move/{id}", consumes = APPLICATION_JSON_VALUE)
    public ResponseEntity moveAccountPackage(
            @PathVariable String id,
            @RequestBody MoveAccountPackage moveAccountPackage) {
        try {
            AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);

            // equalsIgnoreCase lets "First" and "FIRST" work too. Any other value is parsed as a
            // UUID, and a malformed one ends as INVALID_DATA with 400.
            if (moveAccountPackage.getAfter().equalsIgnoreCase("first")) {
                reorderAccountPackageAfterMoveToFirst(accountPackage, AccountPackageTypes.SAAS.name());
            } else {
                AccountPackage afterAccountPackage = accountPackageService.get(UUID.fromString(moveAccountPackage.getAfter()));
                if (afterAccountPackage == null)
                    return new ResponseEntity(
                            new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                // Moving the package at order 2 after the one at order 5 takes the down branch.
                // Moving the package at 5 after the one at 2 takes the up branch. Equal orders, as
                // when a package is moved after itself, also go up.
                if (accountPackage.getOrder() < afterAccountPackage.getOrder()) {
                    reorderAccountPackageDownMove(accountPackage, afterAccountPackage, AccountPackageTypes.SAAS.name());
                } else {
                    reorderAccountPackageUpMove(accountPackage, afterAccountPackage, AccountPackageTypes.SAAS.name());
                }
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(
                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_MOVED.name()),
                HttpStatus.OK);
    }

    /**
     * Pages a package's price ranges. total is the size of the whole collection, the page comes
     * from the service using the 0-based index, and each row carries the monthly price and the
     * computed annual price.
     */
    @ApiOperation(value = "Get all package price ranges per page ")
    @PreAuthorize("hasAuthority('**')")
    @GetMapping(value = "/{id}/price-ranges")
    public ResponseEntity getAllAccountPackagePriceRangesPerPage(
            @PathVariable String id,
            @RequestParam(required = true) int page,
            @RequestParam(required = true) int limit) {
        int total = 0;
        try {
            AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            List<AccountPackagePriceRangeData> priceRangesData = new ArrayList<>();
            int selectedPage = page - 1;
            total = accountPackage.getPriceRanges().size();
            List<AccountPackagePriceRange> prices = accountPackageService.getPriceRangesByPackagePerPage(accountPackage, selectedPage, limit);
            for (AccountPackagePriceRange accountPackagePriceRange : prices) {
                priceRangesData.add(buildAccountPackagePriceRange(accountPackagePriceRange));
            }
            return new ResponseEntity(
                    new AccountPackagePriceRangeDataList(total, priceRangesData),
                    HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Adds a price range for a band of user counts to a package. The monthly price must be
     * present, both bounds must be non-null and non-zero, and max must be at least min. The new
     * band may not overlap any band the package already has.
     */
    @ApiOperation(value = "Add package price range by id ")
    @PreAuthorize("hasAuthority('**')")
    @PostMapping(value = "/{id}/price-range")
    public ResponseEntity addPackagePriceRangeById(@PathVariable String id, @RequestBody AccountPackagePriceRangeData accountPackagePriceRangeData) {
        try {
            AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);

            // Examples: min 5 with max 3 fails, and min 0 fails because zero counts as missing.
            // Min 1 with max 1 passes as a band for a single user.
            if (QacoverageUtils.isNullOrEmpty(accountPackagePriceRangeData.getMonthlyPrice()) ||
                    accountPackagePriceRangeData.getMinUsersNumber() == null || accountPackagePriceRangeData.getMinUsersNumber() == 0 ||
                    accountPackagePriceRangeData.getMaxUsersNumber() == null || accountPackagePriceRangeData.getMaxUsersNumber() == 0 ||
                    accountPackagePriceRangeData.getMaxUsersNumber() < accountPackagePriceRangeData.getMinUsersNumber())
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST);

            // Range.between is inclusive at both ends. A new band of 10 to 20 overlaps an existing
            // 1 to 10, since both contain 10, while 11 to 20 does not.
            Range<Integer> newRange = Range.between(accountPackagePriceRangeData.getMinUsersNumber(), accountPackagePriceRangeData.getMaxUsersNumber());
            if (accountPackage.getPriceRanges().stream().anyMatch(priceRange ->
                    newRange.isOverlappedBy(Range.between(priceRange.getMinUsersNb(), priceRange.getMaxUsersNb())))) {
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.OVERLAPPING_PRICE_RANGES.name()),
                        HttpStatus.BAD_REQUEST);
            }

            // Double.parseDouble runs only after the overlap check. A non-numeric price such as
            // "abc" throws NumberFormatException, a subclass of IllegalArgumentException, so it
            // also ends as INVALID_DATA with 400.
            accountPackage.addPriceRange(new AccountPackagePriceRange(
                    accountPackage,
                    Double.parseDouble(accountPackagePriceRangeData.getMonthlyPrice()),
                    accountPackagePriceRangeData.getMinUsersNumber(),
                    accountPackagePriceRangeData.getMaxUsersNumber()));
            // The range is added to the package's collection and the package is saved; the range
            // is not saved separately here.
            accountPackageService.save(accountPackage);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(
                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PRICE_RANGE_ADDED.name()),
                HttpStatus.CREATED);
    }

    /**
     * Replaces the bounds and monthly price of one range, found by the range's own UUID. It
     * applies the same field checks as adding a range, and the same overlap rule against the other
     * ranges of its package. It then saves the range directly through
     * saveAccountPackagePriceRange.
     */
    @ApiOperation(value = "Edit package price range by id ")
    @PreAuthorize("hasAuthority('**')")
    @PatchMapping(value = "/price-range/{id}")
    public ResponseEntity editPackagePriceRangeById(@PathVariable String id, @RequestBody AccountPackagePriceRangeData accountPackagePriceRangeData) {
        try {
            AccountPackagePriceRange accountPackagePriceRange = accountPackageService.getPriceRangeById(UUID.fromString(id));
            if (accountPackagePriceRange == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PRICE_RANGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);

            if (QacoverageUtils.isNullOrEmpty(accountPackagePriceRangeData.getMonthlyPrice()) ||
                    accountPackagePriceRangeData.getMinUsersNumber() == null || accountPackagePriceRangeData.getMinUsersNumber() == 0 ||
                    accountPackagePriceRangeData.getMaxUsersNumber() == null || accountPackagePriceRangeData.getMaxUsersNumber() == 0 ||
                    accountPackagePriceRangeData.getMaxUsersNumber() < accountPackagePriceRangeData.getMinUsersNumber())
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST);

            Range<Integer> newRange = Range.between(accountPackagePriceRangeData.getMinUsersNumber(), accountPackagePriceRangeData.getMaxUsersNumber());
            // The range being edited is skipped by comparing its id string with the path id, so
            // shrinking a band inside its own old bounds is not seen as an overlap. For example,
            // editing 1 to 10 into 1 to 5 passes when no other band touches 1 to 5.
            if (accountPackagePriceRange.getAccountPackage().getPriceRanges().stream().anyMatch(priceRange ->
                    !priceRange.getId().toString().equals(id) &&
                            newRange.isOverlappedBy(Range.between(priceRange.getMinUsersNb(), priceRange.getMaxUsersNb())))) {
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.OVERLAPPING_PRICE_RANGES.name()),
                        HttpStatus.BAD_REQUEST);
            }

            // All three fields come from the request; the check above required each of them, so
            // there is no partial edit.
            accountPackagePriceRange.setMinUsersNb(accountPackagePriceRangeData.getMinUsersNumber());
            accountPackagePriceRange.setMaxUsersNb(accountPackagePriceRangeData.getMaxUsersNumber());
            accountPackagePriceRange.setPrice(Double.parseDouble(accountPackagePriceRangeData.getMonthlyPrice()));

            accountPackageService.saveAccountPackagePriceRange(accountPackagePriceRange);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(
                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PRICE_RANGE_UPDATED.name()),
                HttpStatus.OK);
    }

    /**
     * Returns one price range as a DTO, with the monthly and annual prices formatted to two
     * decimals.
     */
    @ApiOperation(value = "Get package price range by id ")
    @PreAuthorize("hasAuthority('**')")
    @GetMapping(value = "/price-range/{id}")
    public ResponseEntity getPackagePriceRangeById(@PathVariable String id) {
        try {
            AccountPackagePriceRange accountPackagePriceRange = accountPackageService.getPriceRangeById(UUID.fromString(id));
            if (accountPackagePriceRange == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PRICE_RANGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            return new ResponseEntity(
                    buildAccountPackagePriceRange(accountPackagePriceRange),
                    HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Deletes price ranges of a package, given as a comma-separated ids query parameter such as
     * ?ids=a,b, not the semicolon list used for packages. All ids are resolved first, so an
     * unknown one returns 404 before anything is removed. An active package, with status 1, may
     * not lose every range at once. With two ranges and both ids sent, it answers
     * CANNOT_DELETE_ALL_PRICE_RANGES with 401, while an inactive package may be left with none.
     */
    @ApiOperation(value = "Delete package price range by id ")
    @PreAuthorize("hasAuthority('**')")
    @DeleteMapping(value = "/{id}/price-range")
    public ResponseEntity deletePackagePriceRangeById(
            @PathVariable String id,
            @RequestParam(required = true) String ids) {
        try {
            AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
            if (accountPackage == null)
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);

            List<AccountPackagePriceRange> rangesToDelete = new ArrayList<>();
            for (String priceRangesToDeleteId : ids.split(",")) {
                AccountPackagePriceRange priceRange = accountPackageService.getPriceRangeById(UUID.fromString(priceRangesToDeleteId));
                if (priceRange == null)
                    return new ResponseEntity(
                            new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PRICE_RANGE_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                rangesToDelete.add(priceRange);
            }
            if (accountPackage.getStatus() == 1 && accountPackage.getPriceRanges().size() == rangesToDelete.size()) {
                return new ResponseEntity(
                        new MessageResponseData(AccountPackageControllerResponseMessages.CANNOT_DELETE_ALL_PRICE_RANGES.name()),
                        HttpStatus.UNAUTHORIZED);
            }

            // The package is saved after each single removal rather than once after the loop.
            for (AccountPackagePriceRange accountPackagePriceRange : rangesToDelete) {
                accountPackage.deletePriceRange(accountPackagePriceRange);
                accountPackageService.save(accountPackage);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(
                new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PRICE_RANGE_DELETED.name()),
                HttpStatus.OK);
    }

    /**
     * Copies each field present in the request onto the entity, then saves it. Strings count as
     * absent when null or empty, so an empty description cannot clear the stored one. Number and
     * Boolean fields count as absent only when null, so a 0 is applied. Status true and false are
     * stored as 1 and 0.
     */
    private void patchAccountPackage(AccountPackage accountPackage, AccountPackageData accountPackageData) {
        if (!QacoverageUtils.isNullOrEmpty(accountPackageData.getName()))
            accountPackage.setName(accountPackageData.getName());

        if (!QacoverageUtils.isNullOrEmpty(accountPackageData.getDescription()))
            accountPackage.setDescription(accountPackageData.getDescription());

        if (!QacoverageUtils.isNullOrEmpty(accountPackageData.getTrialDays()))
            accountPackage.setTrialDays(accountPackageData.getTrialDays());

        if (accountPackageData.getProjectsNumber() != null)
            accountPackage.setProjectsNb(accountPackageData.getProjectsNumber());

        if (accountPackageData.getTopicsNumber() != null)
            accountPackage.setTopicsNb(accountPackageData.getTopicsNumber());

        if (accountPackageData.getAttachmentLimitMb() != null)
            accountPackage.setAttachmentLimitMb(accountPackageData.getAttachmentLimitMb());

        if (accountPackageData.getAnnualDiscount() != null)
            accountPackage.setAnnualDiscount(accountPackageData.getAnnualDiscount());

        if (accountPackageData.getStatus() != null)
            accountPackage.setStatus(accountPackageData.getStatus() ? 1 : 0);
        accountPackageService.save(accountPackage);
    }

    /**
     * Maps a package to the DTO used by the single, list and webTag endpoints. Categories and
     * features appear by name, and status 1 maps to true while any other value maps to false.
     * Every price range is included with its computed annual price.
     */
    private AccountPackageData buildAccountPackageDataItem(AccountPackage accountPackage) {
        return new AccountPackageData(
                accountPackage.getId().toString(),
                accountPackage.getName(),
                accountPackage.getAnnualDiscount(),
                accountPackage.getTrialDays(),
                accountPackage.getProjectsNb(),
                accountPackage.getTopicsNb(),
                accountPackage.getAttachmentLimitMb(),
                accountPackage.getWebTag(),
                accountPackage.getTopicCategories().stream().map(TopicCategory::getName).collect(Collectors.toList()),
                accountPackage.getPackageFeatures().stream().map(Feature::getName).collect(Collectors.toList()),
                accountPackage.getDescription(),
                accountPackage.getStatus() == 1,
                accountPackage.getOrder(),
                buildAccountPackagePriceRanges(accountPackage)
        );
    }

    /**
     * Builds a DTO for each price range of the package in collection order; an empty collection
     * gives an empty list.
     */
    private List<AccountPackagePriceRangeData> buildAccountPackagePriceRanges(AccountPackage accountPackage) {
        List<AccountPackagePriceRangeData> returnedData = new ArrayList<>();
        for (AccountPackagePriceRange accountPackagePriceRange : accountPackage.getPriceRanges()) {
            returnedData.add(buildAccountPackagePriceRange(accountPackagePriceRange));
        }
        return returnedData;
    }

    /**
     * Formats a range's monthly price and derives the annual price as 12 × monthly × (1 − discount
     * / 100), both rounded half-up to two decimals. For example, monthly 10 with a 20 percent
     * discount gives 12 × 10 × 0.8 = 96, returned as "10.00" and "96.00". Dividing by 100.0 makes
     * the division floating-point, so a whole-number discount is not cut down to zero.
     */
    private AccountPackagePriceRangeData buildAccountPackagePriceRange(AccountPackagePriceRange accountPackagePriceRange) {
        Double monthlyPrice = accountPackagePriceRange.getPrice();
        // new BigDecimal(double) keeps the exact binary value of the double. setScale with HALF_UP
        // then rounds it to cents, and toPlainString avoids exponent notation in the returned
        // string.
        BigDecimal priceBD = new BigDecimal(monthlyPrice);
        Double annualPrice = 12 * monthlyPrice * (1 - accountPackagePriceRange.getAccountPackage().getAnnualDiscount() / 100.0);
        BigDecimal annualPriceBD = new BigDecimal(annualPrice);

        return new AccountPackagePriceRangeData(
                accountPackagePriceRange.getId().toString(),
                priceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                accountPackagePriceRange.getMinUsersNb(),
                accountPackagePriceRange.getMaxUsersNb(),
                annualPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString()
        );
    }

    /**
     * Maps a project menu to its DTO. It includes the names of its related topic type screens and
     * topic categories, the number of projects using it, and its creation time in the connected
     * user's account timezone.
     */
    private ProjectMenuSchemaData buildProjectMenuSchemaData(ProjectMenuSchema projectMenuSchema, User connectedUser) {
        // A fresh SimpleDateFormat per call means no instance of that class, which is not
        // thread-safe, is ever shared between requests. TimeZone.getTimeZone falls back to GMT for
        // an id it does not know, so a bad account timezone shows GMT times instead of failing.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
        List<String> relatedTopicTypeScreenNames = projectMenuSchema.getProjectMenuTopicCategoryScreens().stream()
                .map(item -> item.getTopicTypeScreen().getName()).collect(Collectors.toList());
        List<String> relatedTopicCategories = projectMenuSchema.getProjectMenuTopicCategories().stream()
                .map(item -> item.getTopicCategory().getName()).collect(Collectors.toList());
        return new ProjectMenuSchemaData(
                projectMenuSchema.getId().toString(),
                projectMenuSchema.getName(),
                projectMenuSchema.getAccount().getName(),
                projectMenuSchema.isDefault(),
                projectMenuSchema.getDescription(),
                projectMenuSchema.getProjects().size(),
                relatedTopicTypeScreenNames,
                relatedTopicCategories,
                dateFormatter.format(projectMenuSchema.getCreatedAt()));
    }

    /**
     * Maps a user role to UserRoleData. It lists the role's account privileges as id and name
     * pairs, with the owning account's name, the creation time in the connected user's timezone
     * and the number of users holding the role.
     */
    private UserRoleData buildUserRoleData(UserRole userRole, User connectedUser) {
        Collection<UserAccountPrivilege> accountPrivileges = userRole.getAccountPrivileges();
        List<PrivilegeData> privilegesData = new ArrayList<>();
        for (UserAccountPrivilege privilege : accountPrivileges) {
            privilegesData.add(
                    new PrivilegeData(privilege.getId().toString(), privilege.getName())
            );
        }
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
        return new UserRoleData(
                userRole.getId().toString(),
                userRole.getName(),
                userRole.getAccount().getName(),
                dateFormatter.format(userRole.getCreatedAt()),
                privilegesData,
                userRole.getUsers().size()
        );
    }

    /**
     * Builds the same UserRoleData shape for a project role, using its project privileges and
     * counting project users instead of users.
     */
    private UserRoleData buildUserProjectRoleData(UserProjectRole userProjectRole, User connectedUser) {
        Collection<UserProjectPrivilege> projectPrivileges = userProjectRole.getProjectPrivileges();
        List<PrivilegeData> privilegesData = new ArrayList<>();
        for (UserProjectPrivilege privilege : projectPrivileges) {
            privilegesData.add(
                    new PrivilegeData(privilege.getId().toString(), privilege.getName())
            );
        }
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
        return new UserRoleData(
                userProjectRole.getId().toString(),
                userProjectRole.getName(),
                userProjectRole.getAccount().getName(),
                dateFormatter.format(userProjectRole.getCreatedAt()),
                privilegesData,
                userProjectRole.getProjectUsers().size()
        );
    }

    /**
     * Builds the project DTO with icon and creator photo URLs made from two system parameters of
     * the default account. With host h and folder f, a project whose avatar file is a.png gets
     * h/f/universal-avatars/PROJECT/a.png. Without an avatar, the URL points under
     * h/f/attachments/<account id>/project/<project id>/, followed by the icon id and its
     * extension.
     */
    private ProjectData buildProjectListItemData(Project project, User connectedUser) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
        // Both parameters are read again for every project built, always through the default
        // account's name.
        String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        String workingDir = host + "/" + baseFolder + "/universal-avatars/PROJECT/";
        // The icon id and its extension are joined with no separator between them.
        String projectIconPath = project.getAvatar() != null ? workingDir + project.getAvatar().getFileName() :
                host + "/" + baseFolder + "/attachments/" + project.getAccount().getId().toString() + "/project/"
                        + project.getId().toString() + "/" + project.getIcon().getId() + project.getIcon().getExtension();
        String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
        // The creator photo follows the same two-way choice. An avatar file sits under
        // universal-avatars/USER; otherwise the creator's uploaded photo is used, under
        // attachments/<account id>/user/<creator id>/.
        String createdByPhoto = project.getCreatedBy().getAvatar() != null ? workingDirUser + project.getCreatedBy().getAvatar().getFileName() :
                host + "/" + baseFolder + "/attachments/" + project.getAccount().getId().toString() + "/user/"
                        + project.getCreatedBy().getId().toString() + "/" + project.getCreatedBy().getPhoto().getId() + project.getCreatedBy().getPhoto().getExtension();
        // projectIconId is null when the project has no icon, and isUsed is always sent as false
        // from this builder.
        String projectIconId = project.getIcon() != null ? project.getIcon().getId().toString() : null;
        boolean isUsed = false;
        return new ProjectData(
                project.getId().toString(),
                project.getName(),
                project.getAccount().getName(),
                project.getProjectKey(),
                project.getDescription(),
                project.getProjectMenuSchema().getId().toString(),
                project.getProjectMenuSchema().getName(),
                projectIconPath,
                projectIconId,
                dateFormatter.format(project.getCreatedAt()),
                project.getCreatedBy().getFullName(),
                createdByPhoto,
                isUsed,
                project.isHasJiraProjectConnection(),
                project.isHasAzureProjectConnection()
        );
    }

    /**
     * Closes the gap a deleted package leaves: every package the service returns as coming after
     * it moves up by one. With orders 1 to 5, deleting the package at 3 turns 4 and 5 into 3 and
     * 4. Each package is saved on its own.
     */
    private void reorderAccountPackageAfterDelete(AccountPackage accountPackage) {
        List<AccountPackage> nextPackages = accountPackageService.getAccountPackageAfterSelected(accountPackage, accountPackage.getType());
        for (AccountPackage packages : nextPackages) {
            int oldOrder = packages.getOrder();
            packages.setOrder(oldOrder - 1);
            accountPackageService.save(packages);
        }
    }

    /**
     * Moves a package down to the target's position: it takes the target's order, and the packages
     * returned between the two each move up by one. Moving order 2 after order 5, if the service
     * returns the packages at 3, 4 and 5, they become 2, 3 and 4. The moved package becomes 5,
     * right after the target now at 4.
     */
    private void reorderAccountPackageDownMove(AccountPackage accountPackage, AccountPackage afterAccountPackage, String type) {
        List<AccountPackage> nextPackages = accountPackageService.getAccountPackageBetweenSelected(accountPackage, afterAccountPackage, type);
        // The list of packages between the two is fetched before the moved package's order is
        // changed and saved.
        accountPackage.setOrder(afterAccountPackage.getOrder());
        accountPackageService.save(accountPackage);
        for (AccountPackage packages : nextPackages) {
            int oldOrder = packages.getOrder();
            packages.setOrder(oldOrder - 1);
            accountPackageService.save(packages);
        }
    }

    /**
     * Moves a package up to just below the target: it takes the target's order plus one, and the
     * packages returned between the two each move down by one. Moving order 5 after order 2, if
     * the service returns the packages at 3 and 4, they become 4 and 5, and the moved package
     * becomes 3.
     */
    private void reorderAccountPackageUpMove(AccountPackage accountPackage, AccountPackage afterAccountPackage, String type) {
        List<AccountPackage> nextPackages = accountPackageService.getAccountPackageBetweenSelected(accountPackage, afterAccountPackage, type);
        accountPackage.setOrder(afterAccountPackage.getOrder() + 1);
        accountPackageService.save(accountPackage);
        for (AccountPackage packages : nextPackages) {
            int oldOrder = packages.getOrder();
            packages.setOrder(oldOrder + 1);
            accountPackageService.save(packages);
        }
    }

    /**
     * Puts a package at order 1. Every package the service returns as coming before it moves down
     * by one first, then the package itself is set to 1. Moving order 4 to the top turns 1, 2 and
     * 3 into 2, 3 and 4, the moved package becomes 1, and packages after it keep their orders.
     */
    private void reorderAccountPackageAfterMoveToFirst(AccountPackage accountPackage, String type) {
        List<AccountPackage> nextPackages = accountPackageService.getAccountPackageBeforeSelected(accountPackage, type);
        for (AccountPackage packages : nextPackages) {
            int oldOrder = packages.getOrder();
            packages.setOrder(oldOrder + 1);
            accountPackageService.save(packages);
        }
        accountPackage.setOrder(1);
        accountPackageService.save(accountPackage);
    }

}

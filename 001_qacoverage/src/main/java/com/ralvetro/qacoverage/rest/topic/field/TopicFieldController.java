/*
 * REST endpoints under /topic-field let users manage an account's topic fields. They create, edit,
 * delete and translate fields, and manage a field's ordered list values and attached status
 * values. They also read fields for account settings, dashboards, project search criteria and
 * sprint setup. Each handler first resolves the connected user, then parses ids (a malformed UUID
 * raises IllegalArgumentException and becomes 400 INVALID_DATA), loads entities through the
 * services, and checks the user against the owning account or project before reading or changing
 * anything. List values, status values and sprint column statuses keep an integer order starting
 * at 1, which the private reorder helpers shift by one around inserts, moves and deletes. Adding
 * or removing a status value also updates the sprint columns of every project menu that shows a
 * screen holding the field.
 */
package com.ralvetro.qacoverage.rest.topic.field;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.SprintColumnCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumn;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldTitle;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldTypeSearch;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatusTitle;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.field.dto.MoveTopicFieldValueData;
import com.ralvetro.qacoverage.rest.topic.field.dto.RelatedTopicScreenData;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldData;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldDataList;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldPatchData;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldSearchTypeData;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldStatusValueData;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldTitleData;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldValueData;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusData;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusTitleData;
import com.ralvetro.qacoverage.rest.topic.screen.dto.TopicScreenControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.language.LanguageService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.project.menu.schema.ProjectMenuSchemaService;
import com.ralvetro.qacoverage.service.sprint.column.SprintColumnService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.field.status.TopicFieldStatusService;
import com.ralvetro.qacoverage.service.topic.search.TopicFieldTypeSearchService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.ResourceBundleMessageSource;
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

/**
 * Every failure is returned as a MessageResponseData carrying the name of an enum constant, such
 * as INVALID_DATA or TOPIC_FIELD_NOT_FOUND, together with an HTTP status, so clients branch on the
 * message name. The class holds only injected collaborators and no per-request state; date
 * formatters and result lists are created inside each call, so concurrent requests share nothing
 * mutable here.
 */
@RestController
@RequestMapping(path = "/topic-field")
@CrossOrigin("*")
@Api(value = "/topic-field")
public class TopicFieldController {

    @Autowired
    private TopicFieldService topicFieldService;

    @Autowired
    private UserService userService;

    @Autowired
    private AccountService accountService;

    @Autowired
    private LanguageService languageService;

    @Autowired
    private TopicFieldStatusService topicFieldStatusService;

    @Autowired
    private SystemParameterService systemParameterService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private TopicTypeService topicTypeService;

    @Autowired
    private TopicFieldTypeSearchService topicFieldTypeSearchService;

    /**
     * Resolves the display labels of default search criteria, using each criterion's type name as
     * the message key and the connected user's language as the locale.
     */
    @Autowired
    private ResourceBundleMessageSource messageSource;

    /**
     * Supplies the license type and the original machine id. On ON_PREMISE licenses the topic
     * category name is run through LicenseValuesCryptor.sha1Encode with that id, and the result is
     * what gets compared with category names held by topic types, accounts and menu schemas.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    /**
     * Name of the account, taken from the account.default property, whose system parameters
     * ftp_folder_path and ftp_host_url are read when status icon paths are built, whatever account
     * the status itself belongs to.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    /**
     * Reads and writes the statuses attached to sprint board columns, which are kept in step when
     * status values are added to or removed from a field.
     */
    @Autowired
    private SprintColumnService sprintColumnService;

    /**
     * Loads sprint settings by id so that their columns can be walked when a status value is added
     * to or deleted from a field.
     */
    @Autowired
    private ProjectMenuSchemaService menuService;

    /**
     * Lists an account's topic fields one page at a time, optionally filtered by a keyword. It
     * returns them together with the total count, so the client can work out how many pages exist.
     * The account check runs before any query, so the paging queries only run for an account the
     * user passed the check for.
     */
    @ApiOperation(value = "Get All topic fields by account per page")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
    @GetMapping(value = "/account/{accountName}", produces = { "application/json" })
    public ResponseEntity getAllTopicFieldsByAccountPerPage(@PathVariable String accountName,
                                                            @RequestParam(required = true) int page,
                                                            @RequestParam(required = true) int limit,
                                                            @RequestParam(required = false) String search
    ) {
        // The connected user is loaded by the username taken from the security context; every
        // later check in this handler compares this entity's account with the account named in the
        // path.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // checkUserAccountValidity returns null when the user may act on the account and a
        // ready-made error response otherwise. Returning any non-null result unchanged is the
        // pattern used by every handler in this class.
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, accountService.getByName(accountName));

        if (Objects.nonNull(userAccountValidity))
            return userAccountValidity;

        // The API page is 1-based while the service takes a 0-based index: page=1 becomes 0 and
        // page=3 becomes 2. A page of 0 becomes -1 and is passed to the service as it is.
        int selectedPage = page - 1;
        int total = 0;

        List<TopicField> topicFields;

        // A null or empty search string selects the unfiltered queries. Each branch pairs a page
        // query with the count query of the same filter, so total describes the same set of fields
        // that is being paged.
        if (!QacoverageUtils.isNullOrEmpty(search)) {
            topicFields = topicFieldService.getAllPerPageAndKeyword(selectedPage, limit, search, connectedUser, accountName);
            total = topicFieldService.countAllByKeyword(search, connectedUser, accountName);
        } else {
            topicFields = topicFieldService.getAllPerPage(selectedPage, limit, connectedUser, accountName);
            total = topicFieldService.countAll(connectedUser, accountName);
        }

        List<TopicFieldData> topicFieldsData = new ArrayList<>();

        // Each field is converted with buildTopicFieldData, which makes one title query per field
        // and formats dates in the connected user's account time zone.
        for (TopicField topicField : topicFields) {
            topicFieldsData.add(buildTopicFieldData(topicField, connectedUser));
        }

        return new ResponseEntity<>(new TopicFieldDataList(total, topicFieldsData), HttpStatus.OK);
    }

    /**
     * Returns the list-type fields (except SPRINT_LIST) and CREATED_BY fields shown on the screens
     * of the given topic types, for dashboard configuration. topicTypeIds is a comma-separated
     * list of UUIDs; every id must name an existing type of topicCategory, or the whole request
     * fails with no partial result.
     */
    @ApiOperation(value = "Get All topic fields by topic category and topictype ids")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_DASHBOARD' )")
    @GetMapping(value = "{topicCategory}/topicTypes/{topicTypeIds}", produces = { "application/json" })
    public ResponseEntity getAllTopicFieldsByTopicCategory(
            @PathVariable String topicCategory,
            @PathVariable String topicTypeIds
    ) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // The account is taken from the connected user, so this endpoint only ever checks users
        // against their own account.
        String accountName = connectedUser.getAccount().getName();

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, accountService.getByName(accountName));

        if (Objects.nonNull(userAccountValidity))
            return userAccountValidity;

        List<TopicFieldData> topicFieldsData = new ArrayList<>();

        try {
            List<TopicType> projectTopicTypes = new ArrayList<>();
            // Splitting "id1,id2" gives two entries. Spaces are not trimmed, so "id1, id2" makes
            // UUID.fromString throw, and the request ends as 400 INVALID_DATA through the catch
            // below.
            String[] topicTypeIdsArr = topicTypeIds.split(",");

            for (int i = 0; i < topicTypeIdsArr.length; i++) {
                // An unknown id returns 404 TOPIC_TYPE_NOT_FOUND at once, and any types already
                // collected are discarded.
                TopicType topicType = topicTypeService.get(UUID.fromString(topicTypeIdsArr[i]));

                if (topicType == null) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND
                    );
                }

                // The path value is upper-cased, so the category is matched without regard to
                // case. On ON_PREMISE licenses the comparison is made against the sha1Encode
                // result instead of the plain upper-cased name.
                String topicCategoryName = topicCategory.toUpperCase();

                if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                    topicCategoryName = LicenseValuesCryptor.sha1Encode(topicCategoryName, licenseConfig.getOriginalMachineId());
                }

                // A type from another category fails the whole request with 404
                // INVALID_TOPIC_CATEGORY rather than being skipped.
                if (!topicType.getTopicCategory().getName().equals(topicCategoryName)) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_TOPIC_CATEGORY.name()),
                            HttpStatus.NOT_FOUND
                    );
                }
                projectTopicTypes.add(topicType);
            }

            // Only reached when every id resolved to a type of the requested category; fields
            // shared by several types are returned once.
            topicFieldsData = buildTopicFieldsData(projectTopicTypes, connectedUser);

        } catch (IllegalArgumentException exception) {
            // A malformed UUID, or any other IllegalArgumentException raised while the data is
            // built, ends here as 400 INVALID_DATA.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }
        return new ResponseEntity<>(topicFieldsData, HttpStatus.OK);
    }

    /**
     * Lists the search criteria a project can offer for one topic category. The default criteria
     * come first, then the project's visible fields of searchable types. SPRINT and names that are
     * not TopicCategories constants are refused with 400 WRONG_TOPIC_TYPE_CATEGORY_USED.
     */
    @ApiOperation(value = "Get All topic searchable fields criterias by project & topicCategory")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT','MANAGE_PROJECT' )")
    @GetMapping(value = "{topicCategory}/project/{projectId}/available-criterias", produces = { "application/json" })
    public ResponseEntity getAllSearchableFieldsByTopicCategoryAndProject(
            @PathVariable String topicCategory,
            @PathVariable String projectId
    ) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // The category must name a TopicCategories constant after upper-casing, so lower- and
        // upper-case path values behave alike. SPRINT is excluded explicitly and falls through to
        // the final 400 response.
        if (EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()) && !topicCategory.toUpperCase().equals(TopicCategories.SPRINT.name())) {
            try {
                Project project = projectService.get(UUID.fromString(projectId));

                if (Objects.isNull(project)) {
                    return new ResponseEntity<>(
                            new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND
                    );
                }

                // The permission names are derived from the category: for a category c the user
                // needs MANAGE_C or VIEW_C (upper-cased) on the project's account. The user's
                // project assignment is passed in for the check.
                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(
                        connectedUser,
                        project.getAccount(),
                        projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()),
                        Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase())
                );

                if (Objects.nonNull(userAccountValidity))
                    return userAccountValidity;

                // Super administrators skip the assignment test. Everyone else must appear among
                // the project's assigned users, compared by user id, or gets 401
                // USER_NOT_ASSIGNED.
                if (!connectedUser.isSuperAdministrator()
                        && !QacoverageUtils.checkItemInList(
                        connectedUser.getId(),
                        project.getAssignedUsers().stream().map(ProjectUser::getUser).map(AbstractEntity::getId).collect(Collectors.toList())
                )
                        ) {
                    return new ResponseEntity<>(
                            new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()),
                            HttpStatus.UNAUTHORIZED
                    );
                }

                String topicCategoryName = topicCategory.toUpperCase();

                // The name is encoded the same way as in the other category checks; the result is
                // then looked up among the categories of the project's account, which is reloaded
                // by name.
                if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                    topicCategoryName = LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
                }

                // The account must have this category enabled. Otherwise the request is refused
                // even though the path named a valid enum constant.
                if (!accountService.getByName(project.getAccount().getName()).topicCategoriesContains(topicCategoryName)) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                            HttpStatus.BAD_REQUEST
                    );
                }

                // All searchable field types are loaded once; buildTopicFieldListForSearch splits
                // them into default criteria and types that only count when a visible field uses
                // them.
                List<TopicFieldTypeSearch> searchableTopicFields = topicFieldTypeSearchService.getSearchableTypes();

                // The user's language code becomes the Locale for the message lookups; for
                // example, a code of "fr" gives new Locale("fr").
                Locale locale = new Locale(connectedUser.getLanguage().getCode());
                return new ResponseEntity<>(buildTopicFieldListForSearch(project, topicCategory, connectedUser, searchableTopicFields, locale), HttpStatus.OK);
            } catch (IllegalArgumentException exception) {
                return new ResponseEntity<>(
                        new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST
                );
            }
        }
        return new ResponseEntity<>(
                new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                HttpStatus.BAD_REQUEST
        );
    }

    /**
     * Builds the criteria list in two passes. The first pass adds the default search types,
     * labelled through messageSource. The second adds one entry per distinct visible field of a
     * non-default searchable type found on the project's menu screens for the category. Default
     * entries carry only a label and the type name, while field entries carry the field id, its
     * title in the user's language and its type name.
     */
    private List<TopicFieldSearchTypeData> buildTopicFieldListForSearch(
            Project project,
            String topicCategory,
            User connectedUser,
            List<TopicFieldTypeSearch> searchableTopicFields,
            Locale locale
    ) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

        List<TopicFieldSearchTypeData> returnedData = new ArrayList<>();
        // Tracks fields already emitted. Membership is tested with isEqualTo over the set rather
        // than with the set's own contains, so duplicates are recognised by that method's notion
        // of equality.
        Set<TopicField> topicFields = new HashSet<>();
        // isDefault partitions the searchable types: default ones are always offered, and
        // non-default ones only when a visible field of that type exists.
        List<String> nonDefaultsupportedFieldTypes = searchableTopicFields.stream().filter(t -> !t.isDefault()).map(TopicFieldTypeSearch::getName).collect(Collectors.toList());
        List<String> defaultsupportedFieldTypes = searchableTopicFields.stream().filter(t -> t.isDefault()).map(TopicFieldTypeSearch::getName).collect(Collectors.toList());

        for (String defaultTopicType : defaultsupportedFieldTypes) {
            // The type name doubles as the message key, so each default type needs an entry in the
            // message bundle for the user's locale.
            returnedData.add(
                    new TopicFieldSearchTypeData(
                            messageSource.getMessage(defaultTopicType, null, locale),
                            defaultTopicType
                    )
            );
        }

        // The category name is encoded the same way as in the caller, because
        // getProjectMenuTopicCategory receives the name in the same form the account check used.
        String topicCategoryName = topicCategory.toUpperCase();

        if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
            topicCategoryName = LicenseValuesCryptor.sha1Encode(topicCategoryName, licenseConfig.getOriginalMachineId());
        }

        // Only visible menu screens are scanned. Screens whose topic type category name contains
        // "SUB_" are skipped, so sub-type screens add no criteria.
        for (ProjectMenuTopicCategoryScreen menuScreen : project.getProjectMenuSchema().getProjectMenuTopicCategory(topicCategoryName)
                .getVisibleProjectMenuTopicCategoryScreens().stream()
                .filter(menuScreen -> !menuScreen.getTopicTypeScreen().getTopicType().getTopicTypeCategory().getName().contains("SUB_"))
                .collect(Collectors.toList())) {

            // Within a screen only visible fields count. A field shared by several screens is
            // added once, at its first occurrence in screen order.
            for (TopicField topicScreenField : menuScreen.getTopicTypeScreen().getTopicScreen().getVisibleTopicFields()) {
                if (topicFields.stream().noneMatch(field -> field.isEqualTo(topicScreenField))
                        && nonDefaultsupportedFieldTypes.contains(topicScreenField.getFieldType().getName())
                ) {
                    topicFields.add(topicScreenField);
                    // Field entries follow screen order and then field order on each screen,
                    // always after all default entries.
                    returnedData.add(
                            new TopicFieldSearchTypeData(topicScreenField.getId()
                                    .toString(),
                                    topicScreenField.getTopicFieldTitle(connectedUser.getLanguage().getCode()).getTitle(),
                                    topicScreenField.getFieldType()
                                            .getName()
                            )
                    );
                }
            }
        }
        return returnedData;
    }

    /**
     * Returns one field by id for the settings screens, after checking the user against the
     * field's account.
     */
    @ApiOperation(value = "Get topic field  by id")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @GetMapping(value = "/{id}", produces = { "application/json" })
    public ResponseEntity getTopicFieldById(
            @PathVariable String id
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        TopicField topicField;

        try {
            // UUID.fromString throws IllegalArgumentException for text that is not a UUID, which
            // the catch turns into 400 INVALID_DATA. A well-formed but unknown id gives 404
            // instead.
            topicField = topicFieldService.get(UUID.fromString(id));

            if (topicField == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicField.getAccount());

            if (Objects.nonNull(userAccountValidity))
                return userAccountValidity;

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        // The response is built outside the try, so an IllegalArgumentException raised while
        // building it is not mapped to INVALID_DATA.
        return new ResponseEntity<>(buildTopicFieldData(topicField, connectedUser), HttpStatus.OK);
    }

    /**
     * Returns the account's single SPRINT_LIST field, or 404 when the account has none.
     */
    @ApiOperation(value = "Get topic field  by id")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @GetMapping(value = "/account/{accountName}/sprint-field", produces = { "application/json" })
    public ResponseEntity getSprintTopicField(
            @PathVariable String accountName
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            Account account = accountService.getByName(accountName);

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, account);

            if (Objects.nonNull(userAccountValidity))
                return userAccountValidity;

            // getUniqueTopicFieldByType yields at most one field. addTopicField refuses a second
            // field of any type whose isUniquePerAccount is true.
            TopicField topicField = account.getUniqueTopicFieldByType(TopicFieldTypes.SPRINT_LIST.name());

            if (topicField == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

            // Unlike the by-id lookup, the response is built inside the try, so an
            // IllegalArgumentException from it becomes 400 INVALID_DATA.
            return new ResponseEntity<>(buildTopicFieldData(topicField, connectedUser), HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }
    }

    /**
     * Returns one field in the context of a project and a category. Access is granted through the
     * category's MANAGE_ or VIEW_ permission on the project rather than through settings rights,
     * and the field must belong to the project's account.
     */
    @ApiOperation(value = "Get topic field  by id and topic category by project")
    @GetMapping(value = "/{id}/{topicCategory}/project/{projectId}", produces = { "application/json" })
    public ResponseEntity getTopicFieldByIdAndTopicCategory(
            @PathVariable String id,
            @PathVariable String topicCategory,
            @PathVariable String projectId
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // This check runs before any lookup, so an unknown category gives 400 even when the ids
        // are also malformed.
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        TopicField topicField;

        try {
            topicField = topicFieldService.get(UUID.fromString(id));

            if (topicField == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

            // Both ids are parsed inside the same try, so a malformed project id also becomes 400
            // INVALID_DATA.
            Project project = projectService.get(UUID.fromString(projectId));

            if (project == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(
                    connectedUser,
                    project.getAccount(),
                    projectService.getAssignedUserByProjectAndUser(
                            project.getId(),
                            connectedUser.getId()
                    ),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase())
            );

            if (Objects.nonNull(userAccountValidity))
                return userAccountValidity;

            // Account names are compared ignoring case; a field from another account gives 400
            // INVALID_USER_ACCOUNT even though the user passed the project check.
            if (!topicField.getAccount().getName().equalsIgnoreCase(project.getAccount().getName())) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
                        HttpStatus.BAD_REQUEST
                );
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }
        return new ResponseEntity<>(buildTopicFieldData(topicField, connectedUser), HttpStatus.OK);
    }

    /**
     * Lists a field's status values in ascending order, each with the full status description
     * built by buildTopicFieldStatusData.
     */
    @ApiOperation(value = "Get status topic field  by id")
    @GetMapping(value = "/{id}/statuses", produces = { "application/json" })
    public ResponseEntity getTopicFieldStatusesById(
            @PathVariable String id
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        TopicField topicField;

        try {
            topicField = topicFieldService.get(UUID.fromString(id));

            if (topicField == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicField.getAccount());

            if (Objects.nonNull(userAccountValidity))
                return userAccountValidity;

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        // The list is sorted here rather than trusting the collection's order: orders 3, 1, 2 are
        // returned as 1, 2, 3.
        Comparator<TopicFieldStatusListValue> ascendingStatusComparator = Comparator.comparing(TopicFieldStatusListValue::getOrder);

        List<TopicFieldStatusValueData> returnedData = new ArrayList<>();
        // Each entry's id is the id of the link between field and status, not the status id. That
        // link id is what deleteTopicFieldStatusValue and moveTopicFieldStatusValue expect.
        topicField.getTopicFieldStatusListValue().stream().sorted(ascendingStatusComparator)
                .forEach(statusValue -> returnedData.add(new TopicFieldStatusValueData(
                                statusValue.getId().toString(),
                                buildTopicFieldStatusData(statusValue.getTopicFieldStatus(), connectedUser),
                                statusValue.getOrder()
                        )
                ));

        return new ResponseEntity<>(returnedData, HttpStatus.OK);
    }

    /**
     * Creates a topic field after a fixed chain of checks, each returning its own 400 message. The
     * checks are, in order: required data, known field type, account access, the per-account
     * uniqueness of the type, title uniqueness, and the type-specific rules for list values. Only
     * when all of them pass is the field saved and 201 TOPIC_FIELD_ADDED returned.
     */
    @ApiOperation(value = "Add topic field ")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PostMapping(value = "", consumes = { "application/json" })
    public ResponseEntity addTopicField(
            @RequestBody TopicFieldData topicFieldData
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if (!isValidFieldData(topicFieldData)) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        // The type name must match a TopicFieldTypes constant exactly, case included, because
        // isValidEnum does no upper-casing. The later valueOf calls rely on this check having
        // passed, since valueOf would otherwise throw.
        if (!EnumUtils.isValidEnum(TopicFieldTypes.class, topicFieldData.getTopicFieldTypeName())) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_FIELD_TYPE.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        // The account name comes from the request body, so this check ensures the user may act on
        // that account before anything is created in it.
        Account account = accountService.getByName(topicFieldData.getAccountName());
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, account);

        if (Objects.nonNull(userAccountValidity))
            return userAccountValidity;

        // Types flagged isUniquePerAccount may exist once per account, and a second attempt gets
        // UNIQUE_FIELD_ALREADY_ADDED.
        if (TopicFieldTypes.valueOf(topicFieldData.getTopicFieldTypeName()).isUniquePerAccount()
                && account.getUniqueTopicFieldByType(topicFieldData.getTopicFieldTypeName().toUpperCase()) != null) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.UNIQUE_FIELD_ALREADY_ADDED.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        // Runs before the list value checks below. Its own test for repeated value strings
        // therefore answers first, with FIELD_VALUE_ALREADY_EXISTS, when two values share the same
        // text.
        ResponseEntity isFieldTypeAndNameUnique = isFieldTypeAndNameUniqueForCreation(topicFieldData, account.getName());
        if (isFieldTypeAndNameUnique != null) {
            return isFieldTypeAndNameUnique;
        }

        // List types not backed by an application datasource need their own values: non-empty,
        // without duplicates, and each passing the title rule. Among datasource-backed list types,
        // STATUS_LIST needs a non-empty list whose entries are all ids of existing statuses. Other
        // datasource lists and non-list types need no values here.
        if (TopicFieldTypes.valueOf(topicFieldData.getTopicFieldTypeName()).isList()) {
            if (!TopicFieldTypes.valueOf(topicFieldData.getTopicFieldTypeName()).isApplicationDatasource()) {
                if (topicFieldData.getTopicFieldListValues() == null || topicFieldData.getTopicFieldListValues().isEmpty()) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_FIELD_LIST_VALUES.name()),
                            HttpStatus.BAD_REQUEST
                    );
                }

                // Frequency is counted with the DTO's equals over the whole list. Any element that
                // occurs more than once ends up in the collected set, which makes it non-empty and
                // rejects the request with DUPLICATED_FIELD_LIST_VALUES.
                if (!topicFieldData.getTopicFieldListValues().stream()
                        .filter(i -> Collections.frequency(topicFieldData.getTopicFieldListValues(), i) > 1).collect(Collectors.toSet()).isEmpty()
                ) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicFieldControllerResponseMessages.DUPLICATED_FIELD_LIST_VALUES.name()),
                            HttpStatus.BAD_REQUEST
                    );
                }

                // Each value must pass the same checkTopicFieldTitle rule that is applied to field
                // titles.
                if ((topicFieldData.getTopicFieldListValues().stream().anyMatch(value -> !QacoverageUtils.checkTopicFieldTitle(value.getValue())))) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_FIELD_VALUE.name()),
                            HttpStatus.BAD_REQUEST
                    );
                }
            } else if (
                    TopicFieldTypes.STATUS_LIST.name().equals(topicFieldData.getTopicFieldTypeName())
                    && (
                                topicFieldData.getTopicFieldListValues() == null
                                || topicFieldData.getTopicFieldListValues().isEmpty()
                                || !isValidStatusList(topicFieldData.getTopicFieldListValues())
                    )
            ) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_FIELD_STATUS_LIST_VALUES.name()),
                        HttpStatus.BAD_REQUEST
                );
            }
        }

        // saveTopicField rebuilds the entity from the request data, looking the account up again
        // by name and the type entity by type name.
        saveTopicField(topicFieldData);

        return new ResponseEntity<>(
                new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_ADDED.name()),
                HttpStatus.CREATED
        );
    }

    /**
     * Checks a new field's first title against existing fields of the same type, title and
     * language in the account. It then validates the title text and, for list types, checks that
     * no value string repeats. It returns null when everything passes and otherwise the error
     * response to send; titles after the first are not compared.
     */
    private ResponseEntity isFieldTypeAndNameUniqueForCreation(TopicFieldData topicFieldData, String accountName) {
        TopicFieldTitleData fieldTitleData = topicFieldData.getTitles().get(0);

        List<TopicField> existingTopicFieldsWithTheSameName = topicFieldService.getTopicFieldsByTypeAndNameAndLanguageAndAccountName(
                topicFieldData.getTopicFieldTypeName(),
                fieldTitleData.getTitle(),
                fieldTitleData.getLanguage(),
                accountName
        );
        // Any existing match blocks creation, while two fields of different types may still share
        // a title in the same language.
        if (existingTopicFieldsWithTheSameName.size() > 0) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.FIELD_ALREADY_EXISTS.name()),
                    HttpStatus.BAD_REQUEST
            );
        }
        if (!QacoverageUtils.checkTopicFieldTitle(fieldTitleData.getTitle())) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_TITLE.name()),
                    HttpStatus.BAD_REQUEST
            );
        }
        // Value strings are compared through a HashSet: values "A", "B", "A" give a set of 2
        // against a list of 3, so FIELD_VALUE_ALREADY_EXISTS is returned. The comparison is exact,
        // so "A" and "a" both pass.
        if (TopicFieldTypes.valueOf(topicFieldData.getTopicFieldTypeName()).isList() && topicFieldData.getTopicFieldListValues() != null) {
            List<String> values = topicFieldData.getTopicFieldListValues().stream().map(TopicFieldValueData::getValue).collect(Collectors.toList());
            if (values != null) {
                Set<String> set = new HashSet<>(values);
                if (set.size() < values.size()) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicFieldControllerResponseMessages.FIELD_VALUE_ALREADY_EXISTS.name()),
                            HttpStatus.BAD_REQUEST
                    );
                }
            }
        }
        return null;
    }

    /**
     * Validates a translation of an existing field: the title in that language may not belong to
     * another field of the same type in the account. A single match that is the field itself is
     * allowed, so saving a field's current title again in a language succeeds.
     */
    private ResponseEntity isFieldTypeAndNameUniqueForTranslation(
            TopicFieldTitleData fieldTitleData,
            String accountName,
            UUID fieldId,
            String fieldType
    ) {
        List<TopicField> existingTopicFieldsWithTheSameName = topicFieldService.getTopicFieldsByTypeAndNameAndLanguageAndAccountName(
                fieldType,
                fieldTitleData.getTitle(),
                fieldTitleData.getLanguage(),
                accountName
        );
        // A conflict is reported when more than one field matches, or when exactly one matches and
        // it is not fieldId. No match at all, or a match on the field itself, passes.
        if (existingTopicFieldsWithTheSameName.size() > 1 || (existingTopicFieldsWithTheSameName.size() == 1 && !existingTopicFieldsWithTheSameName.get(0).getId().equals(fieldId))) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.FIELD_ALREADY_EXISTS.name()),
                    HttpStatus.BAD_REQUEST
            );
        }
        if (!QacoverageUtils.checkTopicFieldTitle(fieldTitleData.getTitle())) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_TITLE.name()),
                    HttpStatus.BAD_REQUEST
            );
        }
        return null;
    }

    /**
     * Applies the translation rule to the first title of a patch. Further titles in the same patch
     * are saved by patchTopicField without this uniqueness test.
     */
    private ResponseEntity isFieldTypeAndNameUniqueForUpdate(
            TopicFieldPatchData topicFieldData,
            String accountName,
            UUID fieldId,
            String fieldType
    ) {
        // A patch without titles leaves the name unchanged
        if (topicFieldData.getTitles() == null || topicFieldData.getTitles().isEmpty()) {
            return null;
        }

        TopicFieldTitleData fieldTitleData = topicFieldData.getTitles().get(0);

        List<TopicField> existingTopicFieldsWithTheSameName = topicFieldService.getTopicFieldsByTypeAndNameAndLanguageAndAccountName(
                fieldType,
                fieldTitleData.getTitle(),
                fieldTitleData.getLanguage(),
                accountName
        );
        if (existingTopicFieldsWithTheSameName.size() > 1 || (existingTopicFieldsWithTheSameName.size() == 1 && !existingTopicFieldsWithTheSameName.get(0).getId().equals(fieldId))) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.FIELD_ALREADY_EXISTS.name()),
                    HttpStatus.BAD_REQUEST
            );
        }
        if (!QacoverageUtils.checkTopicFieldTitle(fieldTitleData.getTitle())) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_TITLE.name()),
                    HttpStatus.BAD_REQUEST
            );
        }
        return null;
    }

    /**
     * Updates a field's required flag and/or its titles; the field id comes from the body. Titles
     * are validated for text and a known language before the uniqueness check, and patchTopicField
     * then applies the change.
     */
    @ApiOperation(value = "Edit topic field ")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PatchMapping(value = "", consumes = { "application/json" })
    public ResponseEntity editTopicField(
            @RequestBody TopicFieldPatchData topicFieldData
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        TopicField topicField;

        try {
            // A null id in the body fails inside UUID.fromString; the catch below maps it to 400
            // only if the failure is an IllegalArgumentException.
            topicField = topicFieldService.get(UUID.fromString(topicFieldData.getId()));

            if (topicField == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicField.getAccount());

        if (Objects.nonNull(userAccountValidity))
            return userAccountValidity;

        // A non-empty titles list fails as a whole when any entry has an empty title or an unknown
        // language code. A null or empty list skips this check and leaves the titles untouched.
        if (topicFieldData.getTitles() != null
                && !topicFieldData.getTitles().isEmpty()
                && (topicFieldData.getTitles().stream().filter(p -> QacoverageUtils.isNullOrEmpty(p.getTitle())
                || languageService.getByCode(p.getLanguage()) == null).count() > 0)) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        // The field's own type, account and id are used rather than values from the request, and
        // patchTopicField changes neither type nor account.
        ResponseEntity isFieldTypeAndNameUnique = isFieldTypeAndNameUniqueForUpdate(
                topicFieldData, topicField.getAccount().getName(),
                topicField.getId(),
                topicField.getFieldType().getName()
        );

        if (isFieldTypeAndNameUnique != null) {
            return isFieldTypeAndNameUnique;
        }

        patchTopicField(topicField, topicFieldData);

        return new ResponseEntity<>(
                new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_UPDATED.name()),
                HttpStatus.OK
        );
    }

    /**
     * Renames one value of a list field. The path id names the field and the body id names the
     * value, which must belong to that field.
     */
    @ApiOperation(value = "Edit topic field value")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PatchMapping(value = "/{id}/value", consumes = { "application/json" })
    public ResponseEntity editTopicFieldValue(
            @PathVariable String id,
            @RequestBody TopicFieldValueData topicFieldValueData
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // Both the value id and the new text are required before any lookup is made.
        if (QacoverageUtils.isNullOrEmpty(topicFieldValueData.getId())
                || QacoverageUtils.isNullOrEmpty(topicFieldValueData.getValue())) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        TopicField topicField;
        TopicFieldListValue topicFieldValue;

        try {
            topicField = topicFieldService.get(UUID.fromString(id));
            // Both lookups run before either null check, and a missing field is reported before a
            // missing value.
            topicFieldValue = topicFieldService.getValueById(UUID.fromString(topicFieldValueData.getId()));

            if (topicField == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

            if (topicFieldValue == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_VALUE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicField.getAccount());

        if (Objects.nonNull(userAccountValidity))
            return userAccountValidity;

        // Field ids are compared, so a value cannot be renamed through another field's path, even
        // one in the same account.
        if (!topicFieldValue.getTopicField().getId().equals(topicField.getId())) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        // The current values include the one being edited, so submitting its present text is
        // answered with FIELD_VALUE_ALREADY_EXISTS. The new text must also pass
        // checkTopicFieldTitle.
        ResponseEntity isFieldTypeAndNameUnique = isFieldValueUnique(
                topicField.getTopicFieldListValue(),
                topicFieldValueData.getValue()
        );
        if (isFieldTypeAndNameUnique != null) {
            return isFieldTypeAndNameUnique;
        }

        patchTopicFieldValue(topicFieldValue, topicFieldValueData);

        return new ResponseEntity<>(
                new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_VALUE_UPDATED.name()),
                HttpStatus.OK
        );
    }

    /**
     * Appends a new value at the end of a list field's order and returns it with its generated id
     * and order, with status 201.
     */
    @ApiOperation(value = "Add topic field value")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PostMapping(value = "/{id}/value", consumes = { "application/json" })
    public ResponseEntity addTopicFieldValue(
            @PathVariable String id,
            @RequestBody TopicFieldValueData topicFieldValueData
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // Only the text is required here; any id in the body is ignored, because the saved entity
        // gets its own.
        if (QacoverageUtils.isNullOrEmpty(topicFieldValueData.getValue())) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        TopicField topicField;

        try {
            topicField = topicFieldService.get(UUID.fromString(id));

            if (topicField == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicField.getAccount());

        if (Objects.nonNull(userAccountValidity))
            return userAccountValidity;

        // Exact duplicate text is refused through a service lookup by value and field id.
        // isFieldValueUnique then also checks the loaded list and validates the text.
        if (topicFieldService.getValueByValueAndTopicFieldId(topicFieldValueData.getValue(), topicField.getId()) != null) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.DUPLICATED_FIELD_LIST_VALUES.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        ResponseEntity isFieldTypeAndNameUnique = isFieldValueUnique(topicField.getTopicFieldListValue(), topicFieldValueData.getValue());
        if (isFieldTypeAndNameUnique != null) {
            return isFieldTypeAndNameUnique;
        }

        // The order is one past the value reported by getLastValueOrderByField: if it reports 4,
        // the new value gets 5. The saved entity is read back so the response carries the
        // generated id.
        TopicFieldListValue topicFieldListValue = topicFieldService.saveTopicFieldValue(
                new TopicFieldListValue(
                        topicFieldValueData.getValue(),
                        topicFieldService.getLastValueOrderByField(topicField) + 1,
                        topicField
                )
        );

        return new ResponseEntity<>(
                new TopicFieldValueData(
                        topicFieldListValue.getId().toString(),
                        topicFieldListValue.getValue(),
                        topicFieldListValue.getOrder()
                ),
                HttpStatus.CREATED
        );
    }

    /**
     * Returns an error response when value already appears in the list, using exact case-sensitive
     * equals, or when it fails checkTopicFieldTitle; otherwise it returns null. The loop stops at
     * the first match and leaves its index in occurence, where -1 means not found.
     */
    private ResponseEntity isFieldValueUnique(List<TopicFieldListValue> topicFieldListValue, String value) {
        int occurence = -1;

        for (int i = 0; topicFieldListValue.size() > i && occurence == -1; i++) {
            if (topicFieldListValue.get(i).getValue().equals(value))
                occurence = i;
        }

        if (occurence != -1) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.FIELD_VALUE_ALREADY_EXISTS.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        if (!QacoverageUtils.checkTopicFieldTitle(value)) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_FIELD_VALUE.name()),
                    HttpStatus.BAD_REQUEST
            );
        }
        return null;
    }

    /**
     * Attaches an existing status to a field's status list. The body's value field carries the
     * status UUID, not a label. The new link is appended after the last status order and the
     * status is also added to the first to-do column of the related sprint boards.
     */
    @ApiOperation(value = "Add topic field status")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PostMapping(value = "/{id}/status", consumes = { "application/json" })
    public ResponseEntity addTopicFieldStatusValue(
            @PathVariable String id,
            @RequestBody TopicFieldValueData topicFieldValueData
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if (QacoverageUtils.isNullOrEmpty(topicFieldValueData.getValue())) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        TopicField topicField;
        TopicFieldStatus topicFieldStatus;

        try {
            topicField = topicFieldService.get(UUID.fromString(id));

            if (topicField == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

            // A value that is not a UUID reaches the shared catch and gives 400 INVALID_DATA,
            // while an unknown status gives 404 TOPIC_FIELD_STATUS_VALUE_NOT_FOUND.
            topicFieldStatus = topicFieldStatusService.get(UUID.fromString(topicFieldValueData.getValue()));

            if (topicFieldStatus == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_STATUS_VALUE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicField.getAccount());

        if (Objects.nonNull(userAccountValidity))
            return userAccountValidity;

        // A given status can be attached to a given field only once; a repeat is answered with
        // DUPLICATED_FIELD_LIST_VALUES.
        if (topicFieldService.getStatusValueByTopicFieldIdAndStatusId(topicField, topicFieldStatus) != null) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.DUPLICATED_FIELD_LIST_VALUES.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        // The order is one past the value reported by getLastStatusOrderByField, following the
        // same rule as plain list values.
        TopicFieldStatusListValue topicFieldStatusListValue = topicFieldService.saveTopicFieldStatusValue(
                new TopicFieldStatusListValue(
                        topicFieldService.getLastStatusOrderByField(topicField) + 1,
                        topicField,
                        topicFieldStatus
                )
        );
        // The new status is also added to the first "to do" column of every sprint setting using this field
        topicField.getTopicScreens().forEach(sc -> {
            sc.getTopicTypeScreens().forEach(i -> i.getProjectMenuTopicCategoryScreens());
            // The walk goes from the field to its screens, then the topic type screens, the
            // project menu category screens, and finally the sprint settings of each menu schema.
            // Setting ids go into a set, so a schema listing one setting twice is handled once per
            // menu screen. The same setting can still be reached from several screens, and
            // saveNewSprintColumnStatus tolerates that by checking for the status first.
            sc.getTopicTypeScreens().forEach(item -> item.getProjectMenuTopicCategoryScreens().forEach(menuSc -> {
                Set<UUID> sprintSettings = menuSc.getProjectMenuTopicCategory()
                        .getProjectMenuSchema()
                        .getProjectMenuSprintSetting()
                        .stream()
                        .map(AbstractEntity::getId).distinct().collect(Collectors.toSet());
                for (UUID projectMenuSprintSetting : sprintSettings) {
                    menuService.getSprintSetting(projectMenuSprintSetting).getProjectMenuSprintColumns().stream().forEach(column -> {
                        // Only a column of category TO_DO whose order is 1 receives the status;
                        // all other columns are left unchanged.
                        if (column.getSprintColumnCategory().getName().equals(SprintColumnCategories.TO_DO.name()) && column.getOrder() == 1) {
                            saveNewSprintColumnStatus(column, topicFieldStatus);
                        }
                    });
                }
            }));
        });

        // The response uses buildTopicFieldStatusData, so it has the same shape as the entries
        // returned by the statuses listing.
        return new ResponseEntity<>(
                new TopicFieldStatusValueData(
                        topicFieldStatusListValue.getId().toString(),
                        buildTopicFieldStatusData(topicFieldStatus, connectedUser),
                        topicFieldStatusListValue.getOrder()
                ),
                HttpStatus.CREATED
        );
    }

    /**
     * Adds a status to a sprint column unless a status equal by isEqualTo is already there. The
     * new entry goes after the last column status order, so a last order of 3 gives 4.
     */
    private void saveNewSprintColumnStatus(ProjectMenuSprintColumn projectMenuSprintColumn, TopicFieldStatus topicFieldStatus) {
        List<ProjectMenuSprintColumnStatus> statuses = sprintColumnService.getColumnStatuses(projectMenuSprintColumn);
        if (statuses.stream().map(ProjectMenuSprintColumnStatus::getTopicFieldStatus).noneMatch(st -> st.isEqualTo(topicFieldStatus))) {
            ProjectMenuSprintColumnStatus status = new ProjectMenuSprintColumnStatus(sprintColumnService.getLastColumnStatusOrder(projectMenuSprintColumn) + 1, projectMenuSprintColumn, topicFieldStatus);
            sprintColumnService.saveColumnStatus(status);
        }
    }

    /**
     * Deletes fields given as comma-separated UUIDs, one at a time in the order given. The first
     * id that is malformed, unknown, outside the user's account or rejected by the database ends
     * the loop with its error. Fields handled before that id have already been passed to delete.
     */
    @ApiOperation(value = "delete topic field(s) ")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @DeleteMapping(value = "", produces = { "application/json" })
    public ResponseEntity deleteTopicField(
            @RequestParam(required = true) String ids
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        String[] idsArray = ids.split(",");

        for (String id : idsArray) {
            try {
                TopicField topicField = topicFieldService.get(UUID.fromString(id));

                if (topicField == null) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND
                    );
                }

                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicField.getAccount());

                if (Objects.nonNull(userAccountValidity))
                    return userAccountValidity;

                topicFieldService.delete(topicField);

            } catch (IllegalArgumentException e) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST
                );
            } catch (DataIntegrityViolationException e) {
                // A data integrity failure during delete is reported as TOPIC_FIELD_USED with
                // status 401.
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_USED.name()),
                        HttpStatus.UNAUTHORIZED
                );
            }
        }
        // Success is returned only after every listed id has been processed.
        return new ResponseEntity<>(
                new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_DELETED.name()),
                HttpStatus.OK
        );
    }

    /**
     * Removes one value from a list field and closes the gap in the order of the values after it.
     */
    @ApiOperation(value = "Delete a value from a topic value")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @DeleteMapping("/value/{fieldValueId}")
    public ResponseEntity deleteTopicFieldValue(
            @PathVariable String fieldValueId
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        TopicFieldListValue topicFieldValue;

        try {
            topicFieldValue = topicFieldService.getValueById(UUID.fromString(fieldValueId));

            if (topicFieldValue == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_VALUE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicFieldValue.getTopicField().getAccount());

        if (Objects.nonNull(userAccountValidity))
            return userAccountValidity;

        // The following values are shifted down before the delete is attempted. A data integrity
        // failure on delete is reported as TOPIC_FIELD_VALUE_USED.
        try {
            reorderTopicFieldValuesAfterDelete(topicFieldValue);
            topicFieldService.deleteTopicFieldValue(topicFieldValue);
        } catch (DataIntegrityViolationException e) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_VALUE_USED.name()),
                    HttpStatus.UNAUTHORIZED
            );
        }

        return new ResponseEntity<>(
                new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_VALUE_DELETED.name()),
                HttpStatus.OK
        );
    }

    /**
     * Detaches a status from a field and closes the gap in the field's status order. It also
     * removes the status from every sprint column of the menus that display the field, closing the
     * gap in each affected column's order.
     */
    @ApiOperation(value = "Delete a status from a topic value")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @DeleteMapping("/status/{fieldValueId}")
    public ResponseEntity deleteTopicFieldStatusValue(
            @PathVariable String fieldValueId
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        TopicFieldStatusListValue topicFieldStatusListValue;

        try {
            topicFieldStatusListValue = topicFieldService.getStatusValueById(UUID.fromString(fieldValueId));

            if (topicFieldStatusListValue == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_STATUS_VALUE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicFieldStatusListValue.getTopicField().getAccount());

            if (Objects.nonNull(userAccountValidity))
                return userAccountValidity;

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        } catch (DataIntegrityViolationException e) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_STATUS_USED.name()),
                    HttpStatus.UNAUTHORIZED
            );
        }

        try {
            // Uses the same walk as addTopicFieldStatusValue, but here every column of each sprint
            // setting is checked, not only the first TO_DO column.
            reorderTopicFieldStatusValuesAfterDelete(topicFieldStatusListValue);
            topicFieldService.deleteTopicFieldStatusValue(topicFieldStatusListValue);
            topicFieldStatusListValue.getTopicField().getTopicScreens().forEach(
                    sc -> sc.getTopicTypeScreens().forEach(
                            item -> item.getProjectMenuTopicCategoryScreens().forEach(
                                    menuSc -> {
                                        Set<UUID> sprintSettings = menuSc.getProjectMenuTopicCategory()
                                                .getProjectMenuSchema()
                                                .getProjectMenuSprintSetting()
                                                .stream()
                                                .map(AbstractEntity::getId).distinct().collect(Collectors.toSet());
                                        for (UUID projectMenuSprintSetting : sprintSettings) {
                                            menuService.getSprintSetting(projectMenuSprintSetting).getProjectMenuSprintColumns().stream().forEach(column -> {
                                                // A column without this status yields null and is
                                                // skipped. Otherwise the later column statuses move
                                                // down one place before this entry is deleted.
                                                ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus = sprintColumnService.getByProjectMenuSprintColumnAndTopicFieldStatusValue(
                                                        column,
                                                        topicFieldStatusListValue.getTopicFieldStatus()
                                                );
                                                if (projectMenuSprintColumnStatus != null && projectMenuSprintColumnStatus.getProjectMenuSprintColumn() != null) {
                                                    reorderColumnStatusesAfterDelete(projectMenuSprintColumnStatus);
                                                    sprintColumnService.deleteStatus(projectMenuSprintColumnStatus);
                                                }
                                            });
                                        }
                                    }
                            )
                    )
            );
        } catch (DataIntegrityViolationException e) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_VALUE_USED.name()),
                    HttpStatus.UNAUTHORIZED
            );
        }
        return new ResponseEntity<>(
                new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_VALUE_DELETED.name()),
                HttpStatus.OK
        );
    }

    /**
     * Moves a list value to just after another value, or to the top when after is "first". A move
     * towards higher orders uses reorderTopicFieldValuesDownMove and a move towards lower orders
     * uses reorderTopicFieldValuesUpMove; both ask the service which values lie in between.
     */
    @ApiOperation(value = "Move a Topic Field Value")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PatchMapping(value = "/move/{fieldValueId}", consumes = { "application/json" })
    public ResponseEntity moveTopicFieldValue(
            @PathVariable String fieldValueId,
            @RequestBody MoveTopicFieldValueData moveTopicFieldValueData
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        TopicFieldListValue topicFieldValue;

        try {
            topicFieldValue = topicFieldService.getValueById(UUID.fromString(fieldValueId));

            if (topicFieldValue == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_VALUE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicFieldValue.getTopicField().getAccount());

            if (Objects.nonNull(userAccountValidity))
                return userAccountValidity;

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        // In addition to checkUserAccountValidity, a user who is not a super administrator must
        // belong to the value's account by name, compared ignoring case.
        if (!connectedUser.isSuperAdministrator()
                && !connectedUser.getAccount().getName().equalsIgnoreCase(topicFieldValue.getTopicField().getAccount().getName())) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        // "first" is compared ignoring case, so "First" also moves the value to the top. Any other
        // text must be the id of the value to follow, and a malformed id gives 400 INVALID_DATA.
        if (!moveTopicFieldValueData.getAfter().equalsIgnoreCase("first")) {
            try {
                TopicFieldListValue afterTopicFieldValue = topicFieldService.getValueById(UUID.fromString(moveTopicFieldValueData.getAfter()));
                if (afterTopicFieldValue == null) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_VALUE_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND
                    );
                }

                // The anchor value must belong to an account with the same name as the moved
                // value's account.
                if (!afterTopicFieldValue.getTopicField().getAccount().getName().equalsIgnoreCase(topicFieldValue.getTopicField().getAccount().getName())) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
                            HttpStatus.BAD_REQUEST
                    );
                }

                // A value whose order is one past the anchor's already sits right after it. For
                // example, an anchor at 2 and a value at 3 is refused with INVALID_FIELD_POSITION
                // and nothing is saved.
                if ((afterTopicFieldValue.getOrder() + 1) == topicFieldValue.getOrder()) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_FIELD_POSITION.name()),
                            HttpStatus.BAD_REQUEST
                    );
                }

                // For instance, moving the value at 2 to after the value at 4 is a down move, and
                // moving the value at 5 to after the value at 2 is an up move.
                if (topicFieldValue.getOrder() < afterTopicFieldValue.getOrder()) {
                    reorderTopicFieldValuesDownMove(topicFieldValue, afterTopicFieldValue);
                } else {
                    reorderTopicFieldValuesUpMove(topicFieldValue, afterTopicFieldValue);
                }
            } catch (IllegalArgumentException exception) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST
                );
            }
        } else {
            // Moving to the top needs no anchor, so no second lookup or position test is made.
            reorderTopicFieldValuesAfterMoveToFirst(topicFieldValue);
        }

        return new ResponseEntity<>(
                new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_MOVED.name()),
                HttpStatus.OK
        );
    }

    /**
     * Applies the same move protocol as moveTopicFieldValue to the status links of a field and
     * their order, with "first" again meaning the top.
     */
    @ApiOperation(value = "Move a Topic Field Value")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PatchMapping(value = "/move/status/{fieldValueId}", consumes = { "application/json" })
    public ResponseEntity moveTopicFieldStatusValue(
            @PathVariable String fieldValueId,
            @RequestBody MoveTopicFieldValueData moveTopicFieldValueData
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        TopicFieldStatusListValue topicFieldStatusListValue;

        try {
            topicFieldStatusListValue = topicFieldService.getStatusValueById(UUID.fromString(fieldValueId));

            if (topicFieldStatusListValue == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_STATUS_VALUE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicFieldStatusListValue.getTopicField().getAccount());

            if (Objects.nonNull(userAccountValidity))
                return userAccountValidity;

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }
        if (!moveTopicFieldValueData.getAfter().equalsIgnoreCase("first")) {
            try {

                TopicFieldStatusListValue afterTopicFieldStatusListValue = topicFieldService.getStatusValueById(UUID.fromString(moveTopicFieldValueData.getAfter()));
                if (afterTopicFieldStatusListValue == null) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_STATUS_VALUE_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND
                    );
                }

                if (!afterTopicFieldStatusListValue.getTopicField().getAccount().getName().equalsIgnoreCase(topicFieldStatusListValue.getTopicField().getAccount().getName())) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
                            HttpStatus.BAD_REQUEST
                    );
                }

                // Same adjacency rule: a link whose order is one past the anchor's is refused with
                // INVALID_FIELD_POSITION.
                if ((afterTopicFieldStatusListValue.getOrder() + 1) == topicFieldStatusListValue.getOrder()) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_FIELD_POSITION.name()),
                            HttpStatus.BAD_REQUEST
                    );
                }

                // The direction is chosen by comparing orders, exactly as for plain values.
                if (topicFieldStatusListValue.getOrder() < afterTopicFieldStatusListValue.getOrder()) {
                    reorderTopicFieldStatusValuesDownMove(topicFieldStatusListValue, afterTopicFieldStatusListValue);
                } else {
                    reorderTopicFieldStatusValuesUpMove(topicFieldStatusListValue, afterTopicFieldStatusListValue);
                }
            } catch (IllegalArgumentException exception) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST
                );
            }
        } else {
            reorderTopicFieldStatusValuesAfterMoveToFirst(topicFieldStatusListValue);
        }

        return new ResponseEntity<>(
                new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_MOVED.name()),
                HttpStatus.OK
        );
    }

    /**
     * Creates or replaces the title of a field in one language. It first checks the text, the
     * language code, and that no other field of the same type in the account uses that title in
     * that language.
     */
    @ApiOperation(value = "Save title traduction by topic field id")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PutMapping(value = "/{id}/translate-title", consumes = { "application/json" })
    public ResponseEntity updateTitleByLanguage(
            @PathVariable String id,
            @RequestBody TopicFieldTitleData topicFieldTitleData
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        TopicField topicField;

        try {
            topicField = topicFieldService.get(UUID.fromString(id));

            if (topicField == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicField.getAccount());

        if (Objects.nonNull(userAccountValidity))
            return userAccountValidity;

        if (QacoverageUtils.isNullOrEmpty(topicFieldTitleData.getTitle())
                || languageService.getByCode(topicFieldTitleData.getLanguage()) == null) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        ResponseEntity isFieldTypeAndNameUnique = isFieldTypeAndNameUniqueForTranslation(
                topicFieldTitleData,
                topicField.getAccount().getName(),
                topicField.getId(),
                topicField.getFieldType().getName()
        );

        if (isFieldTypeAndNameUnique != null) {
            return isFieldTypeAndNameUnique;
        }

        // saveTopicFieldTitle updates the existing title for that language or creates a new one.
        saveTopicFieldTitle(topicFieldTitleData, topicField);

        return new ResponseEntity<>(
                new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_TITLE_SAVED.name()),
                HttpStatus.OK
        );
    }

    /**
     * Returns a field's title and description in one language. A language without a title yields
     * 200 with TITLE_NOT_DEFINED rather than an error status.
     */
    @ApiOperation(value = "Get title traduction by topic field id")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @GetMapping(value = "/{id}/translate-title/{lang}", produces = { "application/json" })
    public ResponseEntity getTitleByLanguage(
            @PathVariable String id,
            @PathVariable String lang
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            TopicField topicField = topicFieldService.get(UUID.fromString(id));

            if (topicField == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicField.getAccount());

            if (Objects.nonNull(userAccountValidity))
                return userAccountValidity;

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        // An unknown language code gives 404 LANGUAGE_NOT_SUPPORTED.
        if (languageService.getByCode(lang) == null) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.LANGUAGE_NOT_SUPPORTED.name()),
                    HttpStatus.NOT_FOUND
            );
        }

        // The id was already parsed successfully above, so this UUID.fromString call cannot fail
        // here.
        TopicFieldTitle title = topicFieldService.getTitleByFieldIdAndLanguage(UUID.fromString(id), languageService.getByCode(lang));
        if (title != null) {
            return new ResponseEntity<>(
                    new TopicFieldTitleData(
                            title.getTitle(),
                            title.getLanguage().getCode(),
                            title.getDescription()
                    ),
                    HttpStatus.OK
            );
        }

        return new ResponseEntity<>(
                new MessageResponseData(TopicFieldControllerResponseMessages.TITLE_NOT_DEFINED.name()),
                HttpStatus.OK
        );
    }

    /**
     * Lists the account's statuses that are not yet attached to the field, which are the choices
     * available to addTopicFieldStatusValue.
     */
    @ApiOperation(value = "Get available topic field statuses  ")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
    @GetMapping(value = "/{id}/available-statuses", produces = { "application/json" })
    public ResponseEntity getAvailableTopicFieldStatusesByAccount(@PathVariable String id) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        TopicField topicField;

        try {
            topicField = topicFieldService.get(UUID.fromString(id));

            if (topicField == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND
                );
            }
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicField.getAccount());

            if (Objects.nonNull(userAccountValidity))
                return userAccountValidity;

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST
            );
        }

        // Ids of the statuses already linked to the field; the service query leaves them out among
        // the statuses of the field's account.
        List<UUID> usedTopicFieldStatuses = topicField.getTopicFieldStatusListValue().stream().map(item -> item.getTopicFieldStatus().getId()).collect(Collectors.toList());
        List<TopicFieldStatus> availableFieldStatuses = topicFieldStatusService.getByAccountAndIdNotIn(topicField.getAccount().getName(), usedTopicFieldStatuses);

        List<TopicFieldStatusData> topicFieldStatusData = new ArrayList<>();
        for (TopicFieldStatus topicFieldStatus : availableFieldStatuses) {
            topicFieldStatusData.add(
                    buildTopicFieldStatusData(topicFieldStatus, connectedUser)
            );
        }

        return new ResponseEntity<>(
                topicFieldStatusData.stream().collect(Collectors.toList()),
                HttpStatus.OK
        );
    }

    /**
     * Moves every column status after the removed one up by one place: with orders 1 to 4 and 2
     * removed, 3 and 4 become 2 and 3. The caller runs it before deleting the entry.
     */
    private void reorderColumnStatusesAfterDelete(ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus) {
        List<ProjectMenuSprintColumnStatus> nextColStatuses = sprintColumnService.getColumnStatusesAfterSelected(projectMenuSprintColumnStatus);
        for (ProjectMenuSprintColumnStatus st : nextColStatuses) {
            int oldOrder = st.getOrder();
            st.setOrder(oldOrder - 1);
            sprintColumnService.saveColumnStatus(st);
        }
    }

    /**
     * Returns true only when every value parses as a UUID and names an existing status, and
     * returns false at the first failure. An empty list returns true, which is why the caller
     * tests for emptiness separately.
     */
    private boolean isValidStatusList(List<TopicFieldValueData> topicFieldListValues) {
        for (TopicFieldValueData topicFieldValueData : topicFieldListValues) {
            try {
                TopicFieldStatus topicFieldStatus = topicFieldStatusService.get(UUID.fromString(topicFieldValueData.getValue()));
                if (topicFieldStatus == null) {
                    return false;
                }
            } catch (IllegalArgumentException exception) {
                return false;
            }
        }
        return true;
    }

    /**
     * Minimum data for creation is at least one title, an account name, an explicit required flag
     * and a type name. Every title also needs non-empty text and a known language code.
     */
    private boolean isValidFieldData(TopicFieldData topicFieldData) {
        if (
                topicFieldData.getTitles() == null
                || topicFieldData.getTitles().isEmpty()
                || QacoverageUtils.isNullOrEmpty(topicFieldData.getAccountName())
                || topicFieldData.getIsRequired() == null
                || QacoverageUtils.isNullOrEmpty(topicFieldData.getTopicFieldTypeName())
        ) {
            return false;
        }

        if (topicFieldData.getTitles().stream().filter(p -> QacoverageUtils.isNullOrEmpty(p.getTitle()) || languageService.getByCode(p.getLanguage()) == null).count() > 0)
            return false;

        return true;
    }

    /**
     * Applies a patch: the required flag changes only when it is sent, the field is saved, and
     * then each title sent is upserted per language. Type, account and list values are not
     * touched.
     */
    private void patchTopicField(TopicField topicField, TopicFieldPatchData topicFieldData) {
        if (topicFieldData.getIsRequired() != null)
            topicField.setRequired(topicFieldData.getIsRequired());

        topicFieldService.save(topicField);

        if (topicFieldData.getTitles() != null && !topicFieldData.getTitles().isEmpty()) {
            topicFieldData.getTitles().stream().forEach(e -> {
                saveTopicFieldTitle(e, topicField);
            });
        }
    }

    /**
     * Upserts a title keyed by field and language. An existing title receives the new text and
     * description; otherwise a new title is created for the field in that language.
     */
    private void saveTopicFieldTitle(TopicFieldTitleData titleData, TopicField topicField) {
        TopicFieldTitle title = topicFieldService.getTitleByFieldIdAndLanguage(topicField.getId(), languageService.getByCode(titleData.getLanguage()));
        if (title != null) {
            title.setTitle(titleData.getTitle());
            title.setDescription(titleData.getDescription());
        } else {
            title = new TopicFieldTitle(
                    titleData.getTitle(),
                    titleData.getDescription(),
                    languageService.getByCode(titleData.getLanguage()),
                    topicField
            );
        }
        topicFieldService.saveTitle(title);
    }

    private void patchTopicFieldValue(TopicFieldListValue topicFieldValue, TopicFieldValueData topicFieldValueData) {
        topicFieldValue.setValue(topicFieldValueData.getValue());
        topicFieldService.saveTopicFieldValue(topicFieldValue);
    }

    /**
     * Builds a new TopicField from a creation request. Titles, list values and status links are
     * created without a field reference and handed to the TopicField constructor. Their orders
     * start at 1 and follow the request's order.
     */
    private void saveTopicField(TopicFieldData topicFieldData) {
        List<TopicFieldTitle> titles = new ArrayList<>();

        topicFieldData.getTitles().stream().forEach(e -> {
            titles.add(
                    new TopicFieldTitle(
                            e.getTitle(),
                            e.getDescription(),
                            languageService.getByCode(e.getLanguage())
                    )
            );
        });

        List<TopicFieldListValue> values = new ArrayList<>();
        List<TopicFieldStatusListValue> statuses = new ArrayList<>();
        boolean isRequired = false;
        // An AtomicInteger is used because the counter is advanced inside lambdas, where a local
        // int could not be reassigned. Values "A", "B", "C" get orders 1, 2 and 3.
        AtomicInteger counter = new AtomicInteger(1);

        // Only one branch runs, so a new field gets either plain values or status links, never
        // both.
        if (TopicFieldTypes.valueOf(topicFieldData.getTopicFieldTypeName()).isList() && !TopicFieldTypes.valueOf(topicFieldData.getTopicFieldTypeName()).isApplicationDatasource()) {
            topicFieldData.getTopicFieldListValues().stream().forEach(e -> {
                values.add(
                        new TopicFieldListValue(
                                e.getValue(),
                                counter.getAndIncrement()
                        )
                );
            });
        } else if (TopicFieldTypes.STATUS_LIST.name().equals(topicFieldData.getTopicFieldTypeName())) {
            // Each value is read as a status UUID and resolved through the status service, keeping
            // the request's order.
            topicFieldData.getTopicFieldListValues().stream().forEach(e -> {
                statuses.add(
                        new TopicFieldStatusListValue(
                                topicFieldStatusService.get(UUID.fromString(e.getValue())),
                                counter.getAndIncrement()
                        )
                );
            });
        }
        // STATUS_LIST and TITLE_FIELD are always required. CREATION_DATE, UPDATE_DATE, CREATED_BY
        // and FOLDER_FIELD are never required, keeping the initial false. Every other type takes
        // the request's isRequired, which isValidFieldData has ensured is not null.
        if (TopicFieldTypes.STATUS_LIST.name().equals(topicFieldData.getTopicFieldTypeName())
                || TopicFieldTypes.TITLE_FIELD.name().equals(topicFieldData.getTopicFieldTypeName())) {
            isRequired = true;
        } else if (!TopicFieldTypes.CREATION_DATE.name().equals(topicFieldData.getTopicFieldTypeName())
                && !TopicFieldTypes.UPDATE_DATE.name().equals(topicFieldData.getTopicFieldTypeName())
                && !TopicFieldTypes.CREATED_BY.name().equals(topicFieldData.getTopicFieldTypeName())
                && !TopicFieldTypes.FOLDER_FIELD.name().equals(topicFieldData.getTopicFieldTypeName())) {
            isRequired = topicFieldData.getIsRequired();
        }

        // The account is looked up again by name, and the type entity is fetched by its type name.
        topicFieldService.save(new TopicField(
                isRequired,
                accountService.getByName(topicFieldData.getAccountName()),
                topicFieldService.getByTopicFieldTypeName(topicFieldData.getTopicFieldTypeName()),
                values,
                statuses,
                titles
        ));
    }

    /**
     * Converts a field to its API form: titles in all languages, list values in ascending order,
     * the screens that use it (as a count and id/name pairs), its type name and its creation date.
     */
    private TopicFieldData buildTopicFieldData(
            TopicField topicField,
            User connectedUser
    ) {
        // A new SimpleDateFormat per call keeps this non-thread-safe class out of shared state.
        // The zone is the connected user's account time zone, so the same creation instant can
        // print differently for users of different accounts.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));

        List<TopicFieldTitleData> titles = new ArrayList<>();

        // Titles come from a service query by field id rather than from the entity.
        List<TopicFieldTitle> topicFieldTitles = topicFieldService.getTitlesByFieldId(topicField.getId());
        List<TopicFieldValueData> values = new ArrayList<>();

        Comparator<TopicFieldListValue> ascendingComparator = Comparator.comparing(TopicFieldListValue::getOrder);

        // Values are sorted by order, so orders 2, 1, 3 are returned as 1, 2, 3 along with their
        // ids.
        topicField.getTopicFieldListValue().stream().sorted(ascendingComparator).forEach(e -> {
            values.add(
                    new TopicFieldValueData(
                            e.getId().toString(),
                            e.getValue(),
                            e.getOrder()
                    )
            );
        });

        topicFieldTitles.stream().forEach(e -> {
            titles.add(
                    new TopicFieldTitleData(
                            e.getTitle(),
                            e.getLanguage().getCode(),
                            e.getDescription()
                    )
            );
        });

        // The screen count and the screen list come from the same collection, so they always
        // agree.
        List<TopicScreen> topicScreens = topicField.getTopicScreens();

        return new TopicFieldData(
                topicField.getId().toString(),
                titles,
                topicField.getAccount().getName(),
                dateFormatter.format(topicField.getCreatedAt()),
                topicField.isRequired(),
                topicScreens.size(),
                topicScreens.stream()
                        .map(sc -> new RelatedTopicScreenData(sc.getId().toString(), sc.getName())).collect(Collectors.toList()),
                topicField.getFieldType().getName(),
                values
        );
    }

    /**
     * Closes the gap left by a deleted value: each value the service reports as coming after it
     * drops one place. Deleting order 2 out of 1 to 4 turns 3 and 4 into 2 and 3.
     */
    private void reorderTopicFieldValuesAfterDelete(TopicFieldListValue topicFieldValue) {
        List<TopicFieldListValue> nextFields = topicFieldService.getTopicFieldValuesAfterSelected(topicFieldValue);
        for (TopicFieldListValue field : nextFields) {
            int oldOrder = field.getOrder();
            field.setOrder(oldOrder - 1);
            topicFieldService.saveTopicFieldValue(field);
        }
    }

    /**
     * Moves a value down: it takes the anchor's order, and each value the service reports as lying
     * between them drops one place. With orders 1 to 5, moving 2 after 4 puts it at 4. The order
     * stays contiguous when the values reported are those at 3 and 4, which become 2 and 3.
     */
    private void reorderTopicFieldValuesDownMove(
            TopicFieldListValue topicFieldValue,
            TopicFieldListValue afterTopicFieldValue
    ) {
        List<TopicFieldListValue> fieldsToMove = topicFieldService.getTopicFieldValuesBetweenSelected(topicFieldValue, afterTopicFieldValue);
        topicFieldValue.setOrder(afterTopicFieldValue.getOrder());
        topicFieldService.saveTopicFieldValue(topicFieldValue);
        for (TopicFieldListValue field : fieldsToMove) {
            int oldOrder = field.getOrder();
            field.setOrder(oldOrder - 1);
            topicFieldService.saveTopicFieldValue(field);
        }
    }

    /**
     * Moves a value up: it takes the anchor's order plus one, and each value reported as lying
     * between them rises one place. With orders 1 to 5, moving 5 after 2 puts it at 3, and the
     * values at 3 and 4 become 4 and 5.
     */
    private void reorderTopicFieldValuesUpMove(
            TopicFieldListValue topicFieldValue,
            TopicFieldListValue afterTopicFieldValue
    ) {
        List<TopicFieldListValue> fieldsToMove = topicFieldService.getTopicFieldValuesBetweenSelected(topicFieldValue, afterTopicFieldValue);
        topicFieldValue.setOrder(afterTopicFieldValue.getOrder() + 1);
        topicFieldService.saveTopicFieldValue(topicFieldValue);
        for (TopicFieldListValue field : fieldsToMove) {
            int oldOrder = field.getOrder();
            field.setOrder(oldOrder + 1);
            topicFieldService.saveTopicFieldValue(field);
        }
    }

    /**
     * Moves a value to the top: every value before it rises one place and it then takes order 1.
     * Moving the value at 3 within 1 to 4 turns 1 and 2 into 2 and 3, sets the moved value to 1,
     * and leaves 4 unchanged.
     */
    private void reorderTopicFieldValuesAfterMoveToFirst(TopicFieldListValue topicFieldValue) {
        List<TopicFieldListValue> nextFields = topicFieldService.getTopicFieldValuesBeforeSelected(topicFieldValue);
        for (TopicFieldListValue field : nextFields) {
            int oldOrder = field.getOrder();
            field.setOrder(oldOrder + 1);
            topicFieldService.saveTopicFieldValue(field);
        }
        topicFieldValue.setOrder(1);
        topicFieldService.saveTopicFieldValue(topicFieldValue);
    }

    /**
     * Applies the value deletion rule to status links: every link after the removed one drops one
     * place.
     */
    private void reorderTopicFieldStatusValuesAfterDelete(TopicFieldStatusListValue topicFieldStatusListValue) {
        List<TopicFieldStatusListValue> nextFields = topicFieldService.getTopicFieldStatusValuesAfterSelected(topicFieldStatusListValue);
        for (TopicFieldStatusListValue field : nextFields) {
            int oldOrder = field.getOrder();
            field.setOrder(oldOrder - 1);
            topicFieldService.saveTopicFieldStatusValue(field);
        }
    }

    /**
     * Applies the down-move rule to status links: the moved link takes the anchor's order and the
     * reported links in between drop one place.
     */
    private void reorderTopicFieldStatusValuesDownMove(
            TopicFieldStatusListValue topicFieldStatusListValue,
            TopicFieldStatusListValue afterTopicFieldStatusListValue
    ) {
        List<TopicFieldStatusListValue> fieldsToMove = topicFieldService.getTopicFieldStatusValuesBetweenSelected(topicFieldStatusListValue, afterTopicFieldStatusListValue);
        topicFieldStatusListValue.setOrder(afterTopicFieldStatusListValue.getOrder());
        topicFieldService.saveTopicFieldStatusValue(topicFieldStatusListValue);
        for (TopicFieldStatusListValue field : fieldsToMove) {
            int oldOrder = field.getOrder();
            field.setOrder(oldOrder - 1);
            topicFieldService.saveTopicFieldStatusValue(field);
        }
    }

    /**
     * Applies the up-move rule to status links: the moved link takes the anchor's order plus one
     * and the reported links in between rise one place.
     */
    private void reorderTopicFieldStatusValuesUpMove(
            TopicFieldStatusListValue topicFieldStatusListValue,
            TopicFieldStatusListValue afterTopicFieldStatusListValue
    ) {
        List<TopicFieldStatusListValue> fieldsToMove = topicFieldService.getTopicFieldStatusValuesBetweenSelected(topicFieldStatusListValue, afterTopicFieldStatusListValue);
        topicFieldStatusListValue.setOrder(afterTopicFieldStatusListValue.getOrder() + 1);
        topicFieldService.saveTopicFieldStatusValue(topicFieldStatusListValue);
        for (TopicFieldStatusListValue field : fieldsToMove) {
            int oldOrder = field.getOrder();
            field.setOrder(oldOrder + 1);
            topicFieldService.saveTopicFieldStatusValue(field);
        }
    }

    /**
     * Applies the move-to-top rule to status links: the earlier links rise one place and the moved
     * link takes order 1.
     */
    private void reorderTopicFieldStatusValuesAfterMoveToFirst(TopicFieldStatusListValue topicFieldStatusListValue) {
        List<TopicFieldStatusListValue> nextFields = topicFieldService.getTopicFieldStatusValuesBeforeSelected(topicFieldStatusListValue);
        for (TopicFieldStatusListValue field : nextFields) {
            int oldOrder = field.getOrder();
            field.setOrder(oldOrder + 1);
            topicFieldService.saveTopicFieldStatusValue(field);
        }
        topicFieldStatusListValue.setOrder(1);
        topicFieldService.saveTopicFieldStatusValue(topicFieldStatusListValue);
    }

    /**
     * Converts a status to its API form, with titles sorted by title text, the creation date in
     * the connected user's account zone, its color and an icon path. A status with an avatar gets
     * the avatar key and a path under universal-avatars. Otherwise the status is expected to have
     * an icon, whose id becomes mediaId and whose path is built under the status's own account
     * folder.
     */
    private TopicFieldStatusData buildTopicFieldStatusData(TopicFieldStatus topicFieldStatus, User connectedUser) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));

        List<TopicFieldStatusTitleData> titles = new ArrayList<>();
        Comparator<TopicFieldStatusTitle> ascendingComparator = Comparator.comparing(TopicFieldStatusTitle::getTitle);
        List<TopicFieldStatusTitle> topicFieldStatusTitles = topicFieldStatusService.getTitlesByFieldStatusId(topicFieldStatus.getId())
                .stream()
                .sorted(ascendingComparator)
                .collect(Collectors.toList());

        Avatar avatar = topicFieldStatus.getAvatar();
        // The FTP folder and host are system parameters of the default account, not of the
        // status's account, and both lookups must find a parameter for getValue to succeed.
        String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();

        // The avatar path has no host prefix, while the icon path is
        // host/folder/attachments/<account id>/status-field/<status id>/<icon id><extension>, with
        // the extension appended directly after the icon id.
        String iconPath = avatar != null
                ? baseFolder + "/universal-avatars/STATUS_FIELD/" + topicFieldStatus.getAvatar().getFileName()
                : host + "/" + baseFolder + "/attachments/" + topicFieldStatus.getAccount().getId().toString() + "/status-field/" + topicFieldStatus.getId().toString() + "/" + topicFieldStatus.getIcon().getId() + topicFieldStatus.getIcon().getExtension();

        String mediaId = null;
        String avatarKey = null;

        // Exactly one of avatarKey and mediaId is set, and the other stays null in the response.
        if (avatar != null) {
            avatarKey = topicFieldStatus.getAvatar().getKey();
        } else {
            mediaId = topicFieldStatus.getIcon().getId().toString();
        }

        topicFieldStatusTitles.stream().forEach(e -> {
            titles.add(new TopicFieldStatusTitleData(e.getTitle(), e.getLanguage().getCode(), e.getDescription()));
        });
        return new TopicFieldStatusData(
                topicFieldStatus.getId().toString(),
                titles,
                topicFieldStatus.getAccount().getName(),
                dateFormatter.format(topicFieldStatus.getCreatedAt()),
                iconPath,
                avatarKey,
                mediaId,
                topicFieldStatus.getColor()
        );
    }

    /**
     * Collects the dashboard-relevant fields of several topic types by walking each type, each of
     * its screens, and each filtered field. A field already in the result, matched by id, is
     * skipped, so a field shared by screens or types appears once, in first-seen order.
     */
    private List<TopicFieldData> buildTopicFieldsData(List<TopicType> projectTopicTypes, User connectedUser) {
        List<TopicFieldData> topicFieldsData = new ArrayList<>();

        for (TopicType topicType : projectTopicTypes) {
            List<TopicScreen> topicScreens = topicType.getTopicTypeScreens().stream().map(TopicTypeScreen::getTopicScreen).collect(Collectors.toList());

            for (TopicScreen topicScreen : topicScreens) {
                List<TopicField> topicFields = filterTopicScreenTopicFields(topicScreen);

                for (TopicField topicField : topicFields) {
                    int topicFieldIndexInData = getTopicFieldIndex(topicField, topicFieldsData);

                    if (topicFieldIndexInData == -1) {
                        TopicFieldData topicFieldData = buildTopicFieldData(topicField, connectedUser);
                        topicFieldsData.add(topicFieldData);
                    }
                }
            }
        }
        return topicFieldsData;
    }

    /**
     * Keeps visible fields that are list types other than SPRINT_LIST, plus CREATED_BY fields.
     * Because && binds tighter than ||, a CREATED_BY field is kept whether or not its type is a
     * list.
     */
    private List<TopicField> filterTopicScreenTopicFields(TopicScreen topicScreen) {
        return topicScreen.getVisibleTopicFields().stream()
                .filter(
                        el -> el.getFieldType().isList()
                        && !el.getFieldType().getName().equals(TopicFieldTypes.SPRINT_LIST.name())
                        || el.getFieldType().getName().equals(TopicFieldTypes.CREATED_BY.name())
                )
                .collect(Collectors.toList());
    }

    /**
     * Scans linearly, comparing string ids, and returns the last matching index or -1; the caller
     * only tests for -1.
     */
    private int getTopicFieldIndex(TopicField topicField, List<TopicFieldData> topicFieldsData) {
        int idx = -1;
        for (int i = 0; i < topicFieldsData.size(); i++) {
            if (topicFieldsData.get(i).getId().equals(topicField.getId().toString())) {
                idx = i;
            }
        }
        return idx;
    }
}

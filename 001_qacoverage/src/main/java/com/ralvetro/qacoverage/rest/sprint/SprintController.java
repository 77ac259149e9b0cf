/*
 * Serves the /sprint REST endpoints that list, read, create, start, edit, complete and delete a
 * project's sprints, and that report their historization, summary and progress. Each endpoint
 * resolves the connected user and loads the project or sprint by UUID. It then runs guards drawn
 * from a permission check, project assignment (bypassed by super administrators), the account's
 * sprint topic category and, for several endpoints, a sprint setting on the project menu. The
 * first guard that fails returns its error response. Once the guards pass, private helpers call
 * the injected services and build the DTOs. Completing a sprint saves its status, moves unfinished
 * topics and writes one historization row per topic.
 */
package com.ralvetro.qacoverage.rest.sprint;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.SprintDefaultLengths;
import com.ralvetro.qacoverage.persistence.enums.SprintStatuses;
import com.ralvetro.qacoverage.persistence.enums.SprintTopicHistorizationActions;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumn;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopicHistorization;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldScript;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatusTitle;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.sprint.dto.CompleteSprintData;
import com.ralvetro.qacoverage.rest.sprint.dto.SprintControllerResponseMessages;
import com.ralvetro.qacoverage.rest.sprint.dto.SprintData;
import com.ralvetro.qacoverage.rest.sprint.dto.SprintHistorizationData;
import com.ralvetro.qacoverage.rest.sprint.dto.SprintHistorizationTopicData;
import com.ralvetro.qacoverage.rest.sprint.dto.SprintSummaryData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicFieldAssigneeData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicFieldScriptData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicItemFieldValueData;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldStatusValueData;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusData;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusTitleData;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.project.menu.schema.ProjectMenuSchemaService;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.field.status.TopicFieldStatusService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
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
@RequestMapping(value = "/sprint")
@CrossOrigin(value = "*")
@Api(value = "/sprint")
public class SprintController {
    /**
     * The license type and original machine id held here decide whether the category name is
     * passed through LicenseValuesCryptor.sha1Encode before it is looked up on the account.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    @Autowired
    private UserService userService;

    @Autowired
    private SprintService sprintService;

    /**
     * Supplies the sprint setting of a project menu. A null result means the menu has no sprint
     * configuration, and several endpoints reject that with
     * SPRINT_SETTING_NOT_CONFIGURED_TO_THIS_MENU.
     */
    @Autowired
    private ProjectMenuSchemaService projectMenuService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private TopicService topicService;

    /**
     * Queried for the ftp_host_url and ftp_folder_path parameters each time an avatar, photo or
     * icon path is built. Results are not cached between calls.
     */
    @Autowired
    private SystemParameterService systemParameterService;

    @Autowired
    private TopicFieldService topicFieldService;

    @Autowired
    private TopicTypeService topicTypeService;

    @Autowired
    private TopicFieldStatusService topicFieldStatusService;

    /**
     * Account name used for those parameter lookups, read from the account.default property. The
     * paths it yields do not depend on the connected user's own account.
     */
    @Value(value = "${account.default}")
    private String defaultAccountName;

    /**
     * Returns the project's sprints as SprintData, all of them or only those matching the optional
     * search keyword. The caller needs MANAGE_SPRINT or VIEW_SPRINT and must be assigned to the
     * project. The account must hold the sprint category, and the project menu must have a sprint
     * setting.
     */
    @ApiOperation(value = "Get All sprints under project")
    @GetMapping("/project/{projectId}")
    public ResponseEntity getAllSprintsUnderProject(@PathVariable String projectId, @RequestParam(required = false) String search) {
        //CHECKING CONNECTED USER
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        //CHECKING THE PROJECT TO RETRIEVE
        Project project;
        try {
            // UUID.fromString throws IllegalArgumentException for a malformed id. The catch at the
            // end of the block turns that into INVALID_DATA with 400 instead of a server error.
            project = projectService.get(UUID.fromString(projectId));
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            // A non-null result is a ready error response and is returned unchanged. Null means
            // the account, the project membership and one of the listed permissions passed the
            // check.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(), projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()), Arrays.asList("MANAGE_SPRINT","VIEW_SPRINT"));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // Compares the user id with the ids of the users on each ProjectUser of the project.
            // It runs after checkUserAuthorization, so a rejection from that call takes precedence
            // over USER_NOT_ASSIGNED.
            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkItemInList(connectedUser.getId(), project.getAssignedUsers().stream()
                    .map(ProjectUser::getUser)
                    .map(User::getId)
                    .collect(Collectors.toList()))) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.UNAUTHORIZED);
            }

            //CHECKING LICENSE TYPE
            String topicCategory = TopicCategories.SPRINT.name();

            // For an ON_PREMISE license the name is encoded with the original machine id before
            // topicCategoriesContains is called. Other license types compare the plain enum name.
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                try {
                    topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory, licenseConfig.getOriginalMachineId());
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                    // A failed encoding is only printed. topicCategory then keeps the plain name,
                    // and the containment check below runs against that unencoded value.
                    e.printStackTrace();
                }
            }

            // An account without the sprint category is rejected with
            // WRONG_TOPIC_TYPE_CATEGORY_USED before any sprint data is read.
            if(!project.getAccount().topicCategoriesContains(topicCategory)) {
                return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            ProjectMenuSchema projectMenu = project.getProjectMenuSchema();

            // buildSprintItem later reads getProjectMenuSprintSetting().get(0) on the same menu,
            // which needs at least one entry in that list to return a result.
            if(projectMenuService.getSprintSetting(projectMenu) == null) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_SETTING_NOT_CONFIGURED_TO_THIS_MENU.name()), HttpStatus.UNAUTHORIZED);
            }
        } catch (IllegalArgumentException exception) {
            // Catches IllegalArgumentException from anywhere in the try block, including service
            // calls, and maps it to INVALID_DATA.
            return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // The list is built outside the try, so an IllegalArgumentException raised while building
        // it is not turned into INVALID_DATA.
        return new ResponseEntity<>(getAllSprints(project, search, connectedUser), HttpStatus.OK);
    }

    /**
     * Lists only the active sprints, through the service's active queries. Unlike the full
     * listing, this variant does not call checkUserAuthorization and does not require a sprint
     * setting. It rejects an expired account with ACCOUNT_EXPIRED unless the user is a super
     * administrator.
     */
    @ApiOperation(value = "Get All active sprints under project")
    @GetMapping("/project/{projectId}/active")
    public ResponseEntity getAllActiveSprintsUnderProject(@PathVariable String projectId, @RequestParam(required = false) String search) {
        //CHECKING CONNECTED USER
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        //CHECKING THE PROJECT TO RETRIEVE
        Project project;
        try {
            project = projectService.get(UUID.fromString(projectId));
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkItemInList(connectedUser.getId(), project.getAssignedUsers().stream()
                    .map(ProjectUser::getUser)
                    .map(User::getId)
                    .collect(Collectors.toList()))) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.UNAUTHORIZED);
            }

            // Expiry is checked after assignment, so an unassigned user on an expired account gets
            // USER_NOT_ASSIGNED.
            if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(project.getAccount())) {
                return new ResponseEntity<>(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);
            }

            //CHECKING LICENSE TYPE
            String topicCategory = TopicCategories.SPRINT.name();

            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                try {
                    topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory, licenseConfig.getOriginalMachineId());
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                    e.printStackTrace();
                }
            }

            if(!project.getAccount().topicCategoriesContains(topicCategory)) {
                return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(getAllActiveSprints(project, search, connectedUser), HttpStatus.OK);
    }

    /**
     * Takes the topic category from the path, but getAllActiveSprints gets no category argument.
     * The category therefore only decides whether the request passes; it does not filter the
     * returned sprints.
     */
    @ApiOperation(value = "Get All active sprints under project")
    @GetMapping("/project/{projectId}/active/{topicCategory}")
    public ResponseEntity getAllActiveSprintsUnderProject(@PathVariable String projectId, @PathVariable String topicCategory, @RequestParam(required = false) String search) throws Exception {
        //CHECKING CONNECTED USER
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        //CHECKING THE PROJECT TO RETRIEVE
        Project project;
        try {
            project = projectService.get(UUID.fromString(projectId));
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkItemInList(connectedUser.getId(), project.getAssignedUsers().stream()
                    .map(ProjectUser::getUser)
                    .map(User::getId)
                    .collect(Collectors.toList()))) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.UNAUTHORIZED);
            }

            if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(project.getAccount())) {
                return new ResponseEntity<>(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);
            }

            //CHECKING LICENSE TYPE
            String checkedTopicCategory = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory : LicenseValuesCryptor.sha1Encode(topicCategory, licenseConfig.getOriginalMachineId());

            if(!project.getAccount().topicCategoriesContains(checkedTopicCategory)) {
                return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            ProjectMenuSchema projectMenu = project.getProjectMenuSchema();

            // getSprintSetting is evaluated up to twice. The request passes only if at least one
            // sprint source of the setting has a topic category name equal to the checked value,
            // ignoring case. A setting with no sources counts zero and gets
            // SPRINT_SETTING_NOT_CONFIGURED_TO_THIS_TOPIC_CATEGORY.
            if(projectMenuService.getSprintSetting(projectMenu) == null || projectMenuService.getSprintSetting(projectMenu).getProjectMenuSprintSources().stream().filter(item -> item.getSprintSource().getTopicCategory().getName().equalsIgnoreCase(checkedTopicCategory)).count() == 0) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_SETTING_NOT_CONFIGURED_TO_THIS_TOPIC_CATEGORY.name()), HttpStatus.UNAUTHORIZED);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(getAllActiveSprints(project, search, connectedUser), HttpStatus.OK);
    }

    /**
     * Applies the same guards as the project listing, but starts from the sprint and uses its
     * project for authorization, assignment and category checks. The answer is a single
     * SprintData.
     */
    @ApiOperation(value = "Get  sprint by id")
    @GetMapping("/{id}")
    public ResponseEntity getSprintById(@PathVariable String id) {
        //CHECKING CONNECTED USER
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        //CHECKING THE SPRINT TO RETRIEVE
        Sprint sprint;
        try {
            sprint = sprintService.get(UUID.fromString(id));
            if (sprint == null) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            // Reading accepts either MANAGE_SPRINT or VIEW_SPRINT. The endpoints that change a
            // sprint pass MANAGE_SPRINT only.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, sprint.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_SPRINT", "VIEW_SPRINT"));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkItemInList(connectedUser.getId(), sprint.getProject().getAssignedUsers().stream()
                    .map(ProjectUser::getUser)
                    .map(User::getId)
                    .collect(Collectors.toList()))) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.UNAUTHORIZED);
            }

            //CHECKING LICENSE TYPE
            String topicCategory = TopicCategories.SPRINT.name();

            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                try {
                    topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory, licenseConfig.getOriginalMachineId());
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                    e.printStackTrace();
                }
            }

            if(!sprint.getProject().getAccount().topicCategoriesContains(topicCategory)) {
                return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            ProjectMenuSchema projectMenu = sprint.getProject().getProjectMenuSchema();

            if(projectMenuService.getSprintSetting(projectMenu) == null) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_SETTING_NOT_CONFIGURED_TO_THIS_MENU.name()), HttpStatus.UNAUTHORIZED);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // BUILD SPRINT DATA
        return new ResponseEntity<>(buildSprintItem(sprint, connectedUser), HttpStatus.OK);
    }

    /**
     * Creates one sprint with a generated name and key and the next order number. Only
     * MANAGE_SPRINT is accepted. On success the body is the bare SPRINT_CREATED name, while the
     * error paths wrap their name in MessageResponseData.
     */
    @ApiOperation(value = "Add new sprint under project")
    @PostMapping("/project/{projectId}")
    public ResponseEntity addSprintUnderProject(@PathVariable String projectId) {
        //CHECKING CONNECTED USER
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            //CHECKING THE PROJECT TO RETRIEVE
            Project project = projectService.get(UUID.fromString(projectId));
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(), projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()), Arrays.asList("MANAGE_SPRINT"));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkItemInList(connectedUser.getId(), project.getAssignedUsers().stream()
                    .map(ProjectUser::getUser)
                    .map(User::getId)
                    .collect(Collectors.toList()))) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.UNAUTHORIZED);
            }

            //CHECKING LICENSE TYPE
            String topicCategory = TopicCategories.SPRINT.name();

            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                try {
                    topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory, licenseConfig.getOriginalMachineId());
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                    e.printStackTrace();
                }
            }

            if(!project.getAccount().topicCategoriesContains(topicCategory)) {
                return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            ProjectMenuSchema projectMenu = project.getProjectMenuSchema();

            // The setting is fetched once more for createNewSprint. That call runs inside the try,
            // so an unknown defaultSprintLength, which makes SprintDefaultLengths.valueOf throw
            // IllegalArgumentException, is answered with INVALID_DATA.
            if(projectMenuService.getSprintSetting(projectMenu) == null) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_SETTING_NOT_CONFIGURED_TO_THIS_MENU.name()), HttpStatus.UNAUTHORIZED);
            }

            //CREATE NEW SPRINT
            createNewSprint(project,connectedUser, projectMenuService.getSprintSetting(projectMenu));
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(SprintControllerResponseMessages.SPRINT_CREATED.name(), HttpStatus.CREATED);
    }

    /**
     * Checks the optional new name and dates, then applies them, sets the status to STARTED and
     * saves. Dates use the pattern yyyy-MM-dd HH:mm. A ParseException is not caught here and
     * leaves the method as declared.
     */
    @ApiOperation(value = "Start a sprint ")
    @PatchMapping("/{id}/start")
    public ResponseEntity startSprint(@PathVariable String id, @RequestBody SprintData sprintData) throws ParseException {
        //CHECKING CONNECTED USER
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            //CHECKING THE SPRINT TO EDIT
            Sprint sprint = sprintService.get(UUID.fromString(id));
            if (sprint == null) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, sprint.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_SPRINT"));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkItemInList(connectedUser.getId(), sprint.getProject().getAssignedUsers().stream()
                    .map(ProjectUser::getUser)
                    .map(User::getId)
                    .collect(Collectors.toList()))) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.UNAUTHORIZED);
            }

            //CHECKING LICENSE TYPE
            String topicCategory = TopicCategories.SPRINT.name();

            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                try {
                    topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory, licenseConfig.getOriginalMachineId());
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                    e.printStackTrace();
                }
            }

            if(!sprint.getProject().getAccount().topicCategoriesContains(topicCategory)) {
                return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            ProjectMenuSchema projectMenu = sprint.getProject().getProjectMenuSchema();

            if(projectMenuService.getSprintSetting(projectMenu) == null) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_SETTING_NOT_CONFIGURED_TO_THIS_MENU.name()), HttpStatus.UNAUTHORIZED);
            }

            // A name is rejected only when another sprint of the same project already uses it. If
            // the lookup finds this sprint itself (isEqualTo), resending the current name is
            // allowed. A null or empty name skips the check, and the current name is kept.
            if(!QacoverageUtils.isNullOrEmpty(sprintData.getName()) && sprintService.getByNameAndProject(sprintData.getName(), sprint.getProject()) != null  && !sprintService.getByNameAndProject(sprintData.getName(), sprint.getProject()).isEqualTo(sprint)) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_NAME_USED.name()), HttpStatus.UNAUTHORIZED);
            }

            // This formatter sets no time zone, so the strings are read in the server's default
            // zone.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Three cases depend on which dates arrive. With both, they are compared with each
            // other. With start only, it is compared with the stored end. With end only, the
            // stored start is compared with it. after() is strict, so a start equal to the end
            // passes. Example: a new start at 10:30 against an end at 10:00 on the same day gives
            // SPRINT_INVALID_START_DATE.
            if(sprintData.getStartDate()!= null && sprintData.getEndDate()!= null && dateFormatter.parse(sprintData.getStartDate()).after(dateFormatter.parse(sprintData.getEndDate()))) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_INVALID_START_DATE.name()), HttpStatus.BAD_REQUEST);
            }

            // Compares the new start with the stored end date. This case fires only when no end
            // date is supplied.
            if(sprintData.getStartDate()!= null && sprintData.getEndDate()== null && dateFormatter.parse(sprintData.getStartDate()).after(sprint.getEndDate())) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_INVALID_START_DATE.name()), HttpStatus.BAD_REQUEST);
            }

            // The new end is rejected when the stored start lies after it, and the error is then
            // SPRINT_INVALID_END_DATE.
            if(sprintData.getEndDate()!= null && sprintData.getStartDate()== null && sprint.getStartDate().after(dateFormatter.parse(sprintData.getEndDate()))) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_INVALID_END_DATE.name()), HttpStatus.BAD_REQUEST);
            }

            //START SPRINT
            startSprint(sprint, sprintData);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // Success returns the bare SPRINT_STARTED name with 200.
        return new ResponseEntity<>(SprintControllerResponseMessages.SPRINT_STARTED.name(), HttpStatus.OK);
    }


    /**
     * Previews completion. For the sprint's topics it counts columns of the project's sprint
     * setting in the DONE category against other columns, and returns the result as
     * CompleteSprintData. Needs MANAGE_SPRINT.
     */
    @ApiOperation(value = "Get sprint details before completing")
    @GetMapping("/{id}/complete/verify")
    public ResponseEntity getSprintDetailsBeforCompleting(@PathVariable String id) {
        //CHECKING CONNECTED USER
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        //CHECKING THE SPRINT TO RETRIEVE
        Sprint sprint;
        try {
            sprint = sprintService.get(UUID.fromString(id));
            if (sprint == null) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, sprint.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_SPRINT"));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkItemInList(connectedUser.getId(), sprint.getProject().getAssignedUsers().stream()
                    .map(ProjectUser::getUser)
                    .map(User::getId)
                    .collect(Collectors.toList()))) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.UNAUTHORIZED);
            }

            //CHECKING LICENSE TYPE
            String topicCategory = TopicCategories.SPRINT.name();

            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                try {
                    topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory, licenseConfig.getOriginalMachineId());
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                    e.printStackTrace();
                }
            }

            if(!sprint.getProject().getAccount().topicCategoriesContains(topicCategory)) {
                return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // Looked up after the try block, once the guards have passed. A null setting still stops
        // the request here with 401.
        ProjectMenuSprintSetting sprintSetting = projectMenuService.getSprintSetting(sprint.getProject().getProjectMenuSchema());

        if(sprintSetting == null) {
            return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_SETTING_NOT_CONFIGURED_TO_THIS_MENU.name()), HttpStatus.UNAUTHORIZED);
        }

        //RETURN SPRINT DETAILS
        return new ResponseEntity<>(buildSprintStatus(sprint, sprintSetting), HttpStatus.OK);
    }

    /**
     * Completes the sprint through completeSprint, which saves the COMPLETED status, moves
     * unfinished topics and records a historization row per topic. Needs MANAGE_SPRINT.
     */
    @ApiOperation(value = "Complete a sprint ")
    @PatchMapping("/{id}/complete")
    public ResponseEntity completeSprint(@PathVariable String id, @RequestBody CompleteSprintData completeSprintData) {
        //CHECKING CONNECTED USER
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        //CHECKING THE SPRINT TO EDIT
        Sprint sprint;
        try {
            sprint = sprintService.get(UUID.fromString(id));
            if (sprint == null) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, sprint.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_SPRINT"));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // The destination is checked before the assignment and category guards. A value other
            // than empty or BACKLOG (in any case) must parse as a UUID, or the answer is
            // INVALID_DATA. It must also name an existing sprint of the same project, or the
            // answer is DESTINATION_SPRINT_NOT_FOUND with 404.
            if(!QacoverageUtils.isNullOrEmpty(completeSprintData.getNextSprintId()) && !completeSprintData.getNextSprintId().equalsIgnoreCase("BACKLOG")) {
                Sprint destinationSprint = sprintService.get(UUID.fromString(completeSprintData.getNextSprintId()));
                // Project ids are compared with equals, so the destination must belong to the same
                // project as the sprint being completed.
                if (destinationSprint == null || destinationSprint.getProject() == null || !destinationSprint.getProject().getId().equals(sprint.getProject().getId())) {
                    return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.DESTINATION_SPRINT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
            }

            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkItemInList(connectedUser.getId(), sprint.getProject().getAssignedUsers().stream()
                    .map(ProjectUser::getUser)
                    .map(User::getId)
                    .collect(Collectors.toList()))) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.UNAUTHORIZED);
            }

            //CHECKING LICENSE TYPE
            String topicCategory = TopicCategories.SPRINT.name();

            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                try {
                    topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory, licenseConfig.getOriginalMachineId());
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                    e.printStackTrace();
                }
            }

            if(!sprint.getProject().getAccount().topicCategoriesContains(topicCategory)) {
                return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            // Handed to completeSprint, where only columns belonging to this setting decide
            // whether a topic counts as done.
            ProjectMenuSprintSetting sprintSetting = projectMenuService.getSprintSetting(sprint.getProject().getProjectMenuSchema());

            if(sprintSetting == null) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_SETTING_NOT_CONFIGURED_TO_THIS_MENU.name()), HttpStatus.UNAUTHORIZED);
            }

            //COMPLETE SPRINT
            completeSprint(sprint, sprintSetting, completeSprintData.getNextSprintId(), connectedUser);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(SprintControllerResponseMessages.SPRINT_COMPLETED.name(), HttpStatus.OK);
    }

    /**
     * Deletes the sprint and closes the gap in the project's sprint order. No sprint setting is
     * required on this path.
     */
    @ApiOperation(value = "Delete a sprint ")
    @DeleteMapping("/{id}")
    public ResponseEntity deleteSprint(@PathVariable String id) {
        //CHECKING CONNECTED USER
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        //CHECKING THE SPRINT TO DELETE
        Sprint sprint;
        try {
            sprint = sprintService.get(UUID.fromString(id));
            if (sprint == null) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, sprint.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_SPRINT"));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkItemInList(connectedUser.getId(), sprint.getProject().getAssignedUsers().stream()
                    .map(ProjectUser::getUser)
                    .map(User::getId)
                    .collect(Collectors.toList()))) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.UNAUTHORIZED);
            }

            //CHECKING LICENSE TYPE
            String topicCategory = TopicCategories.SPRINT.name();

            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                try {
                    topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory, licenseConfig.getOriginalMachineId());
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                    e.printStackTrace();
                }
            }

            if(!sprint.getProject().getAccount().topicCategoriesContains(topicCategory)) {
                return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            // If the delete raises DataIntegrityViolationException, the request answers
            // SPRINT_USED with 401 and reorderSprintsAfterDelete is not reached.
            sprintService.delete(sprint);
            //REORDER SPRINTS
            // Reordering runs after the delete itself.
            reorderSprintsAfterDelete(sprint);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }catch (DataIntegrityViolationException e){
            return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_USED.name()), HttpStatus.UNAUTHORIZED);
        }
        return new ResponseEntity<>(SprintControllerResponseMessages.SPRINT_DELETED.name(), HttpStatus.OK);
    }

    /**
     * Lists the sprint's historization rows as SprintHistorizationData, optionally limited to some
     * action names. Either VIEW_SPRINT or MANAGE_SPRINT is accepted.
     */
    @ApiOperation(value = "Get sprint historization topics list")
    @GetMapping("/{id}/historization")
    public ResponseEntity getSprintHistorization(@PathVariable String id, @RequestParam(required = false) String filter) {
        //CHECKING CONNECTED USER
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        //CHECKING THE SPRINT TO RETRIEVE
        Sprint sprint;
        try {
            sprint = sprintService.get(UUID.fromString(id));
            if (sprint == null) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, sprint.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()), Arrays.asList("VIEW_SPRINT", "MANAGE_SPRINT"));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkItemInList(connectedUser.getId(), sprint.getProject().getAssignedUsers().stream()
                    .map(ProjectUser::getUser)
                    .map(User::getId)
                    .collect(Collectors.toList()))) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.UNAUTHORIZED);
            }

            //CHECKING LICENSE TYPE
            String topicCategory = TopicCategories.SPRINT.name();

            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                try {
                    topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory, licenseConfig.getOriginalMachineId());
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                    e.printStackTrace();
                }
            }

            if(!sprint.getProject().getAccount().topicCategoriesContains(topicCategory)) {
                return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // BUILD SPRINT TOPICS HISTORIZATION DATA
        List<SprintTopicHistorization> sprintTopicHistorizations = new ArrayList<>();

        // A null or empty filter loads every row. Otherwise the filter is split on semicolons and
        // passed to the service as an array; for example, COMPLETED;NOT_COMPLETED becomes a
        // two-element array.
        if(QacoverageUtils.isNullOrEmpty(filter)) {
            sprintTopicHistorizations = sprintService.getAllSprintTopicsHistorization(sprint);
        } else {
            String[] filters = filter.split(";");
            sprintTopicHistorizations = sprintService.getAllSprintTopicsHistorizationByFilter(sprint, filters);
        }

        List<SprintHistorizationData> returnedList = new ArrayList<>();
        // Each row triggers parameter lookups, a screen search and field title queries in the
        // builders below, so the cost grows with the number of rows times their mandatory fields.
        sprintTopicHistorizations.forEach(item -> returnedList.add(buildSprintTopicHistorizationItem(item, connectedUser)));

        return new ResponseEntity<>(returnedList, HttpStatus.OK);
    }


    /**
     * Returns three counts: historization rows with COMPLETED, rows with NOT_COMPLETED, and the
     * current number of topics in the sprint.
     */
    @ApiOperation(value = "Get sprint summary")
    @GetMapping("/{id}/summary")
    public ResponseEntity getSprintReport(@PathVariable String id) {
        //CHECKING CONNECTED USER
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        //CHECKING THE SPRINT TO RETRIEVE
        Sprint sprint;
        try {
            sprint = sprintService.get(UUID.fromString(id));
            if (sprint == null) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, sprint.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()), Arrays.asList("VIEW_SPRINT", "MANAGE_SPRINT"));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkItemInList(connectedUser.getId(), sprint.getProject().getAssignedUsers().stream()
                    .map(ProjectUser::getUser)
                    .map(User::getId)
                    .collect(Collectors.toList()))) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.UNAUTHORIZED);
            }

            //CHECKING LICENSE TYPE
            String topicCategory = TopicCategories.SPRINT.name();

            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                try {
                    topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory, licenseConfig.getOriginalMachineId());
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                    e.printStackTrace();
                }
            }

            if(!sprint.getProject().getAccount().topicCategoriesContains(topicCategory)) {
                return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        String[] completedFilter = new String[] { SprintTopicHistorizationActions.COMPLETED.name()};
        String[] notCompletedFilter = new String[] { SprintTopicHistorizationActions.NOT_COMPLETED.name()};

        // Each filter holds a single action name, so each list holds rows of that action only.
        // Example: two topics completed and one left over give 2 and 1. The third number is
        // whatever sprint.getTopics() holds at request time.
        List<SprintTopicHistorization> completedTopics = sprintService.getAllSprintTopicsHistorizationByFilter(sprint, completedFilter);
        List<SprintTopicHistorization> notCompletedTopics = sprintService.getAllSprintTopicsHistorizationByFilter(sprint, notCompletedFilter);

        // The first two values come from historization list sizes. The third is the live topic
        // count of the sprint and is not a historization figure.
        SprintSummaryData returnedData = new SprintSummaryData(completedTopics.size(), notCompletedTopics.size(), sprint.getTopics().size());

        return new ResponseEntity<>(returnedData, HttpStatus.OK);
    }


    /**
     * Returns a map with completedTopicsNb and totalTopicsNb for the sprint. The guards match the
     * other read endpoints, plus a required sprint setting.
     */
    @ApiOperation(value = "Get sprint progress")
    @GetMapping("/{id}/progress")
    public ResponseEntity getSprintProgress(@PathVariable String id) {
        //CHECKING CONNECTED USER
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        //CHECKING THE SPRINT TO RETRIEVE
        try {
            Sprint sprint = sprintService.get(UUID.fromString(id));
            if (sprint == null) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, sprint.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()), Arrays.asList("VIEW_SPRINT", "MANAGE_SPRINT"));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkItemInList(connectedUser.getId(), sprint.getProject().getAssignedUsers().stream()
                    .map(ProjectUser::getUser)
                    .map(User::getId)
                    .collect(Collectors.toList()))) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.UNAUTHORIZED);
            }

            //CHECKING LICENSE TYPE
            String topicCategory = TopicCategories.SPRINT.name();

            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                try {
                    topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory, licenseConfig.getOriginalMachineId());
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                    e.printStackTrace();
                }
            }

            if(!sprint.getProject().getAccount().topicCategoriesContains(topicCategory)) {
                return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }
            ProjectMenuSprintSetting sprintSetting = projectMenuService.getSprintSetting(sprint.getProject().getProjectMenuSchema());

            if(sprintSetting == null) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_SETTING_NOT_CONFIGURED_TO_THIS_MENU.name()), HttpStatus.UNAUTHORIZED);
            }

            // The map keys become the property names of the JSON object the client receives.
            HashMap<String, Integer> returnedData = new HashMap<>();

            int completedTopics = 0;

            // The supported categories come from the first entry of the menu's sprint setting
            // list, and get(0) needs at least one entry. The ids collected are those of each
            // sprint source's topic category.
            List<UUID> supportedTopicCategories = sprint.getProject().getProjectMenuSchema().getProjectMenuSprintSetting().get(0).getProjectMenuSprintSources().stream()
                    .map(item -> item.getSprintSource().getTopicCategory().getId()).collect(Collectors.toList());

            // The total is the service's count of sprint topics limited to those categories. The
            // completed count below walks sprint.getTopics() instead.
            int totalTopics = sprintService.countAll(sprint, supportedTopicCategories);

            for(SprintTopic sprintTopic : sprint.getTopics()) {
                // Sprint topics without a topic are skipped. The first STATUS_LIST value of a
                // topic gives its status, and a topic without one adds nothing.
                if(sprintTopic.getTopic() != null) {
                    TopicFieldStatus sprintTopicStatus = sprintTopic.getTopic().getTopicValues().stream().filter(v -> v.getTopicField().getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
                            .map(TopicFieldValue::getTopicFieldStatusListValue)
                            .map(TopicFieldStatusListValue::getTopicFieldStatus).findFirst().orElse(null);
                    if (sprintTopicStatus != null) {
                        // A status can map to several columns. Each column of this setting in the
                        // DONE category (ignoring case) adds one, so a status mapped to two DONE
                        // columns counts twice.
                        List<ProjectMenuSprintColumn> columns = sprintTopicStatus.getProjectMenuSprintColumnStatuses().stream().filter(item -> item.getProjectMenuSprintColumn().getProjectMenuSprintSetting().equals(sprintSetting)).map(ProjectMenuSprintColumnStatus::getProjectMenuSprintColumn).collect(Collectors.toList());
                        for (ProjectMenuSprintColumn projectMenuSprintColumn : columns) {
                            if (projectMenuSprintColumn.getSprintColumnCategory().getName().equalsIgnoreCase("DONE")) {
                                completedTopics++;
                            }
                        }
                    }
                }
            }

            returnedData.put("completedTopicsNb", completedTopics);
            returnedData.put("totalTopicsNb", totalTopics);

            // BUILD SPRINT PROGRESS DATA
            return new ResponseEntity<>(returnedData, HttpStatus.OK);

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Applies name and goal changes after the same name and date checks as the start endpoint. The
     * sprint status is not changed. Needs MANAGE_SPRINT.
     */
    @ApiOperation(value = "Edit a sprint ")
    @PatchMapping(value = "/{id}", consumes = "application/json")
    public ResponseEntity editSprint(@PathVariable String id, @RequestBody SprintData sprintData) throws ParseException {
        //CHECKING CONNECTED USER
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            //CHECKING THE SPRINT TO EDIT
            Sprint sprint = sprintService.get(UUID.fromString(id));
            if (sprint == null) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, sprint.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_SPRINT"));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkItemInList(connectedUser.getId(), sprint.getProject().getAssignedUsers().stream()
                    .map(ProjectUser::getUser)
                    .map(User::getId)
                    .collect(Collectors.toList()))) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.UNAUTHORIZED);
            }

            //CHECKING LICENSE TYPE
            String topicCategory = TopicCategories.SPRINT.name();

            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                try {
                    topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory, licenseConfig.getOriginalMachineId());
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                    e.printStackTrace();
                }
            }

            if(!sprint.getProject().getAccount().topicCategoriesContains(topicCategory)) {
                return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            // Same uniqueness rule as on start: another sprint of the project with this name
            // blocks the edit with SPRINT_NAME_USED.
            if(!QacoverageUtils.isNullOrEmpty(sprintData.getName()) && sprintService.getByNameAndProject(sprintData.getName(), sprint.getProject()) != null  && !sprintService.getByNameAndProject(sprintData.getName(), sprint.getProject()).isEqualTo(sprint)) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_NAME_USED.name()), HttpStatus.UNAUTHORIZED);
            }

            // The dates are checked here even though patchSprint does not write them. An invalid
            // combination still rejects the whole edit, including its name and goal.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            if(sprintData.getStartDate()!= null && sprintData.getEndDate()!= null && dateFormatter.parse(sprintData.getStartDate()).after(dateFormatter.parse(sprintData.getEndDate()))) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_INVALID_START_DATE.name()), HttpStatus.BAD_REQUEST);
            }

            if(sprintData.getStartDate()!= null && sprintData.getEndDate()== null && dateFormatter.parse(sprintData.getStartDate()).after(sprint.getEndDate())) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_INVALID_START_DATE.name()), HttpStatus.BAD_REQUEST);
            }

            if(sprintData.getEndDate()!= null && sprintData.getStartDate()== null && sprint.getStartDate().after(dateFormatter.parse(sprintData.getEndDate()))) {
                return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.SPRINT_INVALID_END_DATE.name()), HttpStatus.BAD_REQUEST);
            }

            //EDIT SPRINT
            patchSprint(sprint,sprintData);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(SprintControllerResponseMessages.SPRINT_UPDATED.name(), HttpStatus.OK);
    }

    /**
     * Turns one historization row into its DTO. It carries the action, a topic summary with
     * mandatory field values, and the acting user's full name and avatar URL.
     */
    private SprintHistorizationData buildSprintTopicHistorizationItem(SprintTopicHistorization item, User user) {
        // Both parameters are read for the default account on every call.
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";

        // With an avatar the URL is host/folder/universal-avatars/USER/ followed by the avatar
        // file name. Without one it points at the user's photo under attachments/<account
        // id>/user/<user id>/, with the photo id and extension joined without a separator.
        // Example: host h, folder f and avatar a.png give h/f/universal-avatars/USER/a.png.
        String createdByAvatarPath = item.getUser().getAvatar() != null ?
                workingDirUser + item.getUser().getAvatar().getFileName() :
                host + "/" + baseFolder + "/attachments/" + item.getUser().getAccount().getId().toString() + "/user/" + item.getUser().getId().toString() + "/" + item.getUser().getPhoto().getId() +  item.getUser().getPhoto().getExtension();

        return new SprintHistorizationData(item.getAction(), buildTopicDataItem(item.getTopic(), user), item.getUser().getFullName(), createdByAvatarPath);
    }

    /**
     * Summarises a topic with its id, version, key, type id, type name, type avatar URL and
     * mandatory field values. A null topic yields an empty SprintHistorizationTopicData.
     */
    private SprintHistorizationTopicData buildTopicDataItem(Topic topic, User user) {
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        String workingDir = host + "/" + baseFolder + "/universal-avatars/TOPIC_TYPE/";

        // Called before the null check. getMandatoryFieldsValues returns an empty list for a null
        // topic, so this call does not depend on the check below.
        List<TopicItemFieldValueData> topicItemFieldValueDataList = getMandatoryFieldsValues(topic, user);

        if (topic != null) {
            // A topic type without an avatar gets an empty avatar path, not a null.
            return new SprintHistorizationTopicData(topic.getId().toString(), topic.getVersion(), topic.getKey(), topic.getTopicType().getId().toString(), topic.getTopicType().getName(), topic.getTopicType().getAvatar() != null ? workingDir + topic.getTopicType().getAvatar().getFileName() : "", topicItemFieldValueDataList);
        }

        return new SprintHistorizationTopicData();
    }

    /**
     * Selects the fields shown for a topic: those visible on its type's screen whose field type is
     * mandatory for the topic type's category, plus any PROJECT_USER_LIST_SINGLE_CHOICE field.
     */
    private List<TopicItemFieldValueData> getMandatoryFieldsValues(Topic topic, User connectedUser) {
        List<TopicField> topicFields = new ArrayList<>();

        if (topic != null) {
            // The screen comes from the first menu entry whose screen topic type equals the
            // topic's type. If no entry matches, the list of fields stays empty.
            TopicScreen topicTypeScreenSelected = topic.getProject().getProjectMenuSchema().getProjectMenuTopicCategoryScreens().stream()
                    .filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType()))
                    .map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen)
                    .map(TopicTypeScreen::getTopicScreen)
                    .findFirst()
                    .orElse(null);

            if (topicTypeScreenSelected != null) {
                // Mandatory field types are matched by id against the list the type service
                // returns for the topic type's category.
                List<UUID> mandatoryFieldTypes = topicTypeService.getMandatoryTopicFieldTypesByCategory(topic.getTopicType().getTopicTypeCategory()).stream()
                        .map(AbstractEntity::getId)
                        .collect(Collectors.toList());

                topicFields = topicTypeScreenSelected.getVisibleTopicFields().stream()
                        .filter(field -> QacoverageUtils.checkItemInList(field.getFieldType().getId(),
                                mandatoryFieldTypes) || field.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()))
                        .collect(Collectors.toList());
            }
        }


        List<TopicItemFieldValueData> topicItemFieldValueDataList = new ArrayList<>();

        // Fields keep the order of getVisibleTopicFields, and each one is converted for the same
        // topic and user.
        for (TopicField topicField : topicFields) {
            topicItemFieldValueDataList.add(buildFieldValueItemData(topicField, connectedUser, topic));
        }

        return topicItemFieldValueDataList;
    }

    /**
     * Reads the topic's stored value for one field and shapes it by field type name. The branches
     * are tested in order, so the three named types are handled before the generic isList test.
     */
    private TopicItemFieldValueData buildFieldValueItemData(TopicField mandatoryField, User connectedUser, Topic topic) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));

        String fieldTypeName = mandatoryField.getFieldType().getName();
        // The title in the user's language is preferred. Otherwise the first of all titles for the
        // field is used, which needs at least one title, because get(0) on an empty list throws
        // IndexOutOfBoundsException.
        String fieldTitle = topicFieldService.getTitleByFieldIdAndLanguage(mandatoryField.getId(), connectedUser.getLanguage()) != null ? topicFieldService.getTitleByFieldIdAndLanguage(mandatoryField.getId(), connectedUser.getLanguage()).getTitle() : topicFieldService.getTitlesByFieldId(mandatoryField.getId()).get(0).getTitle();

        // Only the first stored status value is used. A field with no value yields an empty
        // TopicItemFieldValueData and no error.
        if (mandatoryField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())) {
            List<TopicFieldValue> values = topicService.getFieldValues(topic, mandatoryField);

            if (values.isEmpty()) return new TopicItemFieldValueData();

            return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle, null, new TopicFieldStatusValueData(values.get(0).getTopicFieldStatusListValue().getId().toString(),buildTopicFieldStatusData(values.get(0).getTopicFieldStatusListValue().getTopicFieldStatus(), connectedUser), values.get(0).getTopicFieldStatusListValue().getOrder()));
        } else if(mandatoryField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SCRIPT_FIELD.name())) {
            // The script result is used directly, so a script must exist for this topic and field.
            // Its height is sent as an int.
            TopicFieldScript topicFieldScript = topicService.getTopicFieldScript(topic, mandatoryField);

            return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle, new TopicFieldScriptData(topicFieldScript.getId().toString(), topicFieldScript.getScriptLanguage(), topicFieldScript.getScript(), topicFieldScript.getHeight().intValue()));
        } else if (mandatoryField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name())) {
            List<TopicFieldUser> users = topicService.getTopicFieldSelectedUsers(topic, mandatoryField);

            // Assignee details are filled only when a first selected user exists and is enabled.
            // Otherwise an empty TopicFieldAssigneeData is sent, but the ids of all selected users
            // are still listed.
            if (!users.isEmpty() && users.get(0).getSelectedUser().isEnabled()) {
                String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
                String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
                String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";

                TopicFieldUser assignedUser = users.get(0);

                // Uses the same avatar-or-photo URL rule as the historization author, here for the
                // selected user.
                String assignedUserPhoto = assignedUser.getSelectedUser().getAvatar() != null ?
                        workingDirUser + assignedUser.getSelectedUser().getAvatar().getFileName() :
                        host + "/" + baseFolder + "/attachments/" + assignedUser.getSelectedUser().getAccount().getId().toString() + "/user/" + assignedUser.getSelectedUser().getId().toString() + "/" + assignedUser.getSelectedUser().getPhoto().getId() + assignedUser.getSelectedUser().getPhoto().getExtension();


                TopicFieldAssigneeData assigneeData = new TopicFieldAssigneeData(assignedUser.getId().toString(), assignedUser.getSelectedUser().getId().toString(), assignedUser.getSelectedUser().getFullName(), assignedUserPhoto);

                return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle, users.stream().map(i -> i.getSelectedUser().getId().toString()).collect(Collectors.toList()), assigneeData, false);
            } else {
                return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle, users.stream().map(i -> i.getSelectedUser().getId().toString()).collect(Collectors.toList()), new TopicFieldAssigneeData(), false);
            }
        } else if (mandatoryField.getFieldType().isList()) {
            // Generic list fields return the ids of their list values.
            List<TopicFieldValue> values = topicService.getFieldValues(topic, mandatoryField);

            return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle, values.stream().map(i -> i.getTopicFieldListValue().getId().toString()).collect(Collectors.toList()));
        } else {
            // Any other field type returns its raw stored values.
            List<TopicFieldValue> values = topicService.getFieldValues(topic, mandatoryField);

            return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle, values.stream().map(TopicFieldValue::getFieldValue).collect(Collectors.toList()));
        }
    }

    /**
     * Builds a status DTO with its titles, the status account name, the creation time formatted in
     * the connected user's account time zone, the icon path, the avatar key or media id, and the
     * color.
     */
    private TopicFieldStatusData buildTopicFieldStatusData(TopicFieldStatus topicFieldStatus, User connectedUser) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));

        List<TopicFieldStatusTitleData> titles = new ArrayList<>();

        // Titles use natural String order, which is case-sensitive, so titles starting with
        // upper-case letters come before lower-case ones.
        Comparator<TopicFieldStatusTitle> ascendingComparator = Comparator.comparing(TopicFieldStatusTitle::getTitle);

        List<TopicFieldStatusTitle> topicFieldStatusTitles = topicFieldStatusService.getTitlesByFieldStatusId(topicFieldStatus.getId()).stream()
                .sorted(ascendingComparator)
                .collect(Collectors.toList());

        Avatar avatar = topicFieldStatus.getAvatar();

        String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();

        // With an avatar, the path starts at the base folder with no host prefix and avatarKey is
        // set. Otherwise the path is a host-prefixed attachments URL built from the account id,
        // the status id and the icon id plus extension, and mediaId is set. Exactly one of the two
        // is non-null.
        String iconPath = avatar != null ?
                baseFolder + "/universal-avatars/STATUS_FIELD/" + topicFieldStatus.getAvatar().getFileName() :
                host + "/" + baseFolder + "/attachments/" + topicFieldStatus.getAccount().getId().toString() + "/status-field/" + topicFieldStatus.getId().toString() + "/" + topicFieldStatus.getIcon().getId() +  topicFieldStatus.getIcon().getExtension();
        String mediaId = null;
        String avatarKey = null;

        if (avatar != null) {
            avatarKey = topicFieldStatus.getAvatar().getKey();
        } else {
            mediaId = topicFieldStatus.getIcon().getId().toString();
        }

        // Each title keeps its language code and description beside its text.
        topicFieldStatusTitles.stream().forEach(e -> titles.add(new TopicFieldStatusTitleData(e.getTitle(), e.getLanguage().getCode(), e.getDescription())));

        return new TopicFieldStatusData(topicFieldStatus.getId().toString(), titles, topicFieldStatus.getAccount().getName(), dateFormatter.format(topicFieldStatus.getCreatedAt()),
                iconPath, avatarKey, mediaId, topicFieldStatus.getColor());
    }

    /**
     * For each sprint topic, counts the columns of the given setting that its status maps to: DONE
     * columns add to completed and others to incomplete. Example: one topic in a DONE column, one
     * in another column and one without a status give completed 1 and incomplete 1.
     */
    private CompleteSprintData buildSprintStatus(Sprint sprint, ProjectMenuSprintSetting sprintSetting) {
        int incompletedTopics = 0;
        int completedTopics = 0;

        for(SprintTopic sprintTopic : sprint.getTopics()) {
            // The status is the first STATUS_LIST value of the topic. A status mapped to no column
            // of this setting adds to neither count.
            TopicFieldStatus sprintTopicStatus = sprintTopic.getTopic().getTopicValues().stream().filter(v -> v.getTopicField().getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
                    .map(TopicFieldValue::getTopicFieldStatusListValue)
                    .map(TopicFieldStatusListValue::getTopicFieldStatus).findFirst().orElse(null);
            if(sprintTopicStatus != null) {
                List<ProjectMenuSprintColumn> columns = sprintTopicStatus.getProjectMenuSprintColumnStatuses().stream().filter(item -> item.getProjectMenuSprintColumn().getProjectMenuSprintSetting().equals(sprintSetting)).map(ProjectMenuSprintColumnStatus::getProjectMenuSprintColumn).collect(Collectors.toList());
                for(ProjectMenuSprintColumn projectMenuSprintColumn: columns) {
                    if(!projectMenuSprintColumn.getSprintColumnCategory().getName().equalsIgnoreCase("DONE")) {
                        incompletedTopics++;
                    } else {
                        completedTopics++;
                    }
                }
            }

        }

        // The completed count is the first constructor argument and the incomplete count the
        // second.
        return new CompleteSprintData(completedTopics, incompletedTopics);
    }

    /**
     * The COMPLETED status is saved first. The topics are then moved and historized against the
     * same setting and user.
     */
    private void completeSprint(Sprint sprint, ProjectMenuSprintSetting sprintSetting, String destinationSprintId, User user) {
        sprint.setStatus(SprintStatuses.COMPLETED.name());

        sprintService.save(sprint);

        moveSprintTopicsToNextSprint(sprint, destinationSprintId, sprintSetting, user);
    }

    /**
     * Only topics whose status maps to a column of this sprint setting outside the DONE category
     * are moved. A null or empty destination leaves them in this sprint, "BACKLOG" (any case) removes them
     * from it, and any other value is read as a sprint id. Every topic gets a historization row,
     * moved or not.
     */
    private void moveSprintTopicsToNextSprint(Sprint sprint, String destinationSprintId, ProjectMenuSprintSetting sprintSetting, User user) {
        // Goes through the completed sprint's topics. For each one, the first STATUS_LIST value
        // gives its current status.
        for(SprintTopic sprintTopic : sprint.getTopics()) {
            Topic topic = sprintTopic.getTopic();
            TopicFieldStatus sprintTopicStatus = sprintTopic.getTopic().getTopicValues().stream().filter(item -> item.getTopicField().getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
                    .map(TopicFieldValue::getTopicFieldStatusListValue)
                    .map(TopicFieldStatusListValue::getTopicFieldStatus).findFirst().orElse(null);

            if(sprintTopicStatus != null) {
                // Among the status's columns, only the first one that belongs to this setting
                // decides whether the topic counts as done.
                ProjectMenuSprintColumn projectMenuSprintColumn = sprintTopicStatus.getProjectMenuSprintColumnStatuses().stream().filter(item -> item.getProjectMenuSprintColumn().getProjectMenuSprintSetting().equals(sprintSetting)).map(ProjectMenuSprintColumnStatus::getProjectMenuSprintColumn).findFirst().orElse(null);

                if(projectMenuSprintColumn != null && !projectMenuSprintColumn.getSprintColumnCategory().getName().equalsIgnoreCase("DONE")) {
                    if(!QacoverageUtils.isNullOrEmpty(destinationSprintId)) {
                        if(destinationSprintId.equalsIgnoreCase("BACKLOG")) {
                            topic.removeTopicFieldSprint(sprintTopic);
                        } else {
                            // The destination sprint is loaded again by id. The endpoint already
                            // checked that it exists and belongs to the same project.
                            Sprint destinationSprint = sprintService.get(UUID.fromString(destinationSprintId));
                            topic.removeTopicFieldSprint(sprintTopic);

                            // The topic is appended after the destination's current last topic
                            // order. For example, with a last order of 4 the new SprintTopic gets
                            // 5.
                            topic.addTopicFieldSprint(new SprintTopic(sprintService.getLastTopicOrderBySprint(destinationSprint) + 1,
                                    topic, destinationSprint));
                        }

                        // Saving the topic stores the removed and added SprintTopic links. With an
                        // empty destination this save is skipped and the topic stays in the
                        // completed sprint.
                        topicService.save(topic);
                    }
                }
                // Historization is written whether or not the topic moved, using the column found.
                // A status with no column in this setting passes null.
                saveSprintTopicHistorization(sprint, topic, projectMenuSprintColumn, user);
            } else {
                saveSprintTopicHistorization(sprint, topic, null, user);
            }
        }
    }

    /**
     * Records COMPLETED when the column is in the DONE category, and NOT_COMPLETED otherwise,
     * including for a null column. The row also stores the topic's status taken from its first
     * STATUS_LIST value.
     */
    private void saveSprintTopicHistorization(Sprint sprint, Topic topic, ProjectMenuSprintColumn projectMenuSprintColumn, User user) {
        if(projectMenuSprintColumn != null && projectMenuSprintColumn.getSprintColumnCategory().getName().equalsIgnoreCase("DONE")) {
            sprintService.saveSprintTopicHistorization(new SprintTopicHistorization(topic, sprint, SprintTopicHistorizationActions.COMPLETED.name(), user, topic.getTopicValues().stream().filter(item -> item.getTopicField().getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())).map(TopicFieldValue::getTopicFieldStatusListValue).map(TopicFieldStatusListValue::getTopicFieldStatus).findFirst().orElse(null)));
        } else {
            sprintService.saveSprintTopicHistorization(new SprintTopicHistorization(topic, sprint, SprintTopicHistorizationActions.NOT_COMPLETED.name(), user, topic.getTopicValues().stream().filter(item -> item.getTopicField().getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())).map(TopicFieldValue::getTopicFieldStatusListValue).map(TopicFieldStatusListValue::getTopicFieldStatus).findFirst().orElse(null)));
        }
    }

    /**
     * Copies the name and goal only when they are non-empty, then saves. Dates and status are left
     * as they were.
     */
    private void patchSprint(Sprint sprint, SprintData sprintData) {
        if(!QacoverageUtils.isNullOrEmpty(sprintData.getName())) {
            sprint.setName(sprintData.getName());
        }

        if(!QacoverageUtils.isNullOrEmpty(sprintData.getGoal())) {
            sprint.setGoal(sprintData.getGoal());
        }

        sprintService.save(sprint);
    }

    /**
     * Name and goal use isNullOrEmpty, while date strings are skipped when blank via isBlank. The
     * status becomes STARTED whatever it was before.
     */
    private void startSprint(Sprint sprint, SprintData sprintData) throws ParseException {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        if(!QacoverageUtils.isNullOrEmpty(sprintData.getName())) {
            sprint.setName(sprintData.getName());
        }

        if(!QacoverageUtils.isNullOrEmpty(sprintData.getGoal())) {
            sprint.setGoal(sprintData.getGoal());
        }

        if(sprintData.getStartDate() != null && !sprintData.getStartDate().isBlank()) {
            // Parsed in the server's default time zone, because this formatter sets none. The
            // display formatters elsewhere use the account's zone instead.
            sprint.setStartDate(dateFormatter.parse(sprintData.getStartDate()));
        }

        if(sprintData.getEndDate() != null && !sprintData.getEndDate().isBlank()) {
            sprint.setEndDate(dateFormatter.parse(sprintData.getEndDate()));
        }

        sprint.setStatus(SprintStatuses.STARTED.name());

        sprintService.save(sprint);
    }

    /**
     * A new sprint starts now and ends after the default length. It gets an empty goal, the
     * CREATED status and the order after the project's last one; for example, a last order of 3
     * gives 4.
     */
    private void createNewSprint(Project project, User connectedUser, ProjectMenuSprintSetting projectMenuSprintSetting) {
        Date endDate = getSprintEndDate(projectMenuSprintSetting);

        sprintService.save(new Sprint(sprintService.generateName(project),
                sprintService.getLastOrderByProject(project) + 1,
                sprintService.generateSprintKey(project),
                new Date(), endDate, "",
                SprintStatuses.CREATED.name(),
                project,
                connectedUser));
    }

    /**
     * Adds 7, 14, 21 or 28 days to the current time, chosen by the setting's default length name.
     * valueOf throws IllegalArgumentException for an unknown name. A constant with no case here
     * leaves the end equal to now.
     */
    private Date getSprintEndDate(ProjectMenuSprintSetting projectMenuSprintSetting) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        switch (SprintDefaultLengths.valueOf(projectMenuSprintSetting.getDefaultSprintLength())) {
            case ONE_WEEK:
                // DAY_OF_YEAR addition rolls over into the next year when needed and keeps the
                // time of day.
                calendar.add(Calendar.DAY_OF_YEAR, 7);
                break;
            case TWO_WEEKS:
                calendar.add(Calendar.DAY_OF_YEAR, 14);
                break;
            case THREE_WEEKS:
                calendar.add(Calendar.DAY_OF_YEAR, 21);
                break;
            case FOUR_WEEKS:
                calendar.add(Calendar.DAY_OF_YEAR, 28);
                break;
        }

        return calendar.getTime();
    }

    /**
     * A non-empty search runs the keyword query, otherwise all sprints of the project are loaded.
     * Each sprint is built by buildSprintItem in the order the service returns.
     */
    private List<SprintData> getAllSprints(Project project, String search, User connectedUser) {
        List<SprintData> sprintsList = new ArrayList<>();

        List<Sprint> sprints = !QacoverageUtils.isNullOrEmpty(search) ? sprintService.getAllByProjectAndKeyword(project, search) : sprintService.getAllByProject(project);

        sprints.forEach(sp -> sprintsList.add(buildSprintItem(sp, connectedUser)));

        return sprintsList;
    }

    /**
     * Same as getAllSprints, but over the service's active-sprint queries.
     */
    private List<SprintData> getAllActiveSprints(Project project, String search, User connectedUser) {
        List<SprintData> sprintsList = new ArrayList<>();

        List<Sprint> sprints = !QacoverageUtils.isNullOrEmpty(search) ? sprintService.getAllActiveByProjectAndKeyword(project, search) : sprintService.getAllActiveByProject(project);

        sprints.forEach(sp -> sprintsList.add(buildSprintItem(sp, connectedUser)));

        return sprintsList;
    }

    /**
     * Formats the start, end and creation times with seconds in the connected user's account time
     * zone, and adds the topic count limited to the supported categories.
     */
    private SprintData buildSprintItem(Sprint sp, User connectedUser) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));

        // get(0) needs at least one sprint setting on the project menu. The ids collected are
        // those of each sprint source's topic category.
        List<UUID> supportedTopicCategories = sp.getProject().getProjectMenuSchema().getProjectMenuSprintSetting().get(0).getProjectMenuSprintSources().stream()
                .map(item -> item.getSprintSource().getTopicCategory().getId()).collect(Collectors.toList());

        return new SprintData(sp.getId().toString(), sp.getName(), sp.getKey(),
                sp.getOrder(), dateFormatter.format(sp.getStartDate()),
                dateFormatter.format(sp.getEndDate()),
                sp.getGoal(), dateFormatter.format(sp.getCreatedAt()),
                sp.getUser().getFullName(), sp.getStatus(), sprintService.countAll(sp, supportedTopicCategories));
    }

    /**
     * Moves each sprint that the service returns as following the deleted one down by one order
     * and saves it. Example: with orders 1 to 5 and sprint 3 deleted, sprints 4 and 5 become 3 and
     * 4.
     */
    private void reorderSprintsAfterDelete(Sprint sprint) {
        // The deleted sprint entity, still held in memory after the delete, is the reference point
        // for finding the later sprints.
        List<Sprint> nextSprints = sprintService.getSprintsAfterSelected(sprint);
        for(Sprint nextSprint : nextSprints) {
            int oldOrder = nextSprint.getOrder();

            nextSprint.setOrder(oldOrder - 1);

            sprintService.save(nextSprint);
        }
    }
}

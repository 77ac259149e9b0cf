/*
 * Serves the /project REST endpoints: it lists, reads, creates, edits and deletes projects within
 * an account, assigns and unassigns users under project roles, and reports roles, avatars and
 * generated keys. Most handlers first load the connected user from the security context and check
 * it against the target account with QacoverageUtils.checkUserAccountValidity, returning that
 * check's response unchanged when it is not null. Reads and edits of one project then refresh the
 * caller's RecentUsedProject row through checkRecentUsedProject. Private build helpers assemble
 * the payloads, format dates in the connected user's account timezone, and compose icon and photo
 * URLs from the default account's ftp_host_url and ftp_folder_path parameters. Under an ON_PREMISE
 * license, stored category names are matched against LicenseValuesCryptor.sha1Encode of each
 * TopicCategories name with the original machine id and mapped back to the plain names.
 */
package com.ralvetro.qacoverage.rest.project;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;
import com.ralvetro.qacoverage.persistence.project.entity.RecentSelectedProjectUser;
import com.ralvetro.qacoverage.persistence.project.entity.RecentUsedProject;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategory;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumn;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSource;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintSource;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectPrivilege;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.avatar.dto.AvatarControllerResponseMessages;
import com.ralvetro.qacoverage.rest.project.dto.AssignProjectUserData;
import com.ralvetro.qacoverage.rest.project.dto.LastUsedProjectData;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.project.dto.ProjectData;
import com.ralvetro.qacoverage.rest.project.dto.ProjectDataList;
import com.ralvetro.qacoverage.rest.project.dto.ProjectRelatedTopicCategory;
import com.ralvetro.qacoverage.rest.project.dto.ProjectUserData;
import com.ralvetro.qacoverage.rest.project.dto.ProjectUserRoleData;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.type.screen.dto.TopicTypeScreenControllerResponseMessages;
import com.ralvetro.qacoverage.rest.user.dto.UserControllerResponseMessages;
import com.ralvetro.qacoverage.rest.user.role.dto.PrivilegeData;
import com.ralvetro.qacoverage.rest.user.role.dto.UserProjectRoleControllerResponseMessages;
import com.ralvetro.qacoverage.rest.user.role.dto.UserRoleData;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.project.menu.schema.ProjectMenuSchemaService;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.field.status.TopicFieldStatusService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
import com.ralvetro.qacoverage.service.topic.list.view.TopicListViewService;
import com.ralvetro.qacoverage.service.topic.type.screen.TopicTypeScreenService;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.user.role.UserProjectRoleService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/project")
@CrossOrigin("*")
@Api("/project")
public class ProjectController {

    /**
     * Resolves accounts by name for the validity checks, the project limit, the
     * timezone-independent display count of recent projects, and the existence check in key
     * generation.
     */
    @Autowired
    private AccountService accountService;
    @Autowired
    private UserService userService;
    /**
     * Holds all project persistence used here: lookups by id, key and name, paging, assignments,
     * recent-used rows, recent-selected users and key generation.
     */
    @Autowired
    private ProjectService projectService;
    @Autowired
    private SystemParameterService systemParameterService;
    /**
     * Looks up avatars by key with AvatarTypes.PROJECT, both to validate a requested avatar and to
     * apply it.
     */
    @Autowired
    private AvatarService avatarService;
    @Autowired
    private ProjectMenuSchemaService projectMenuSchemaService;
    /**
     * Supplies uploaded media used as project icons and deletes a project's attachment folder on
     * the FTP server when the project is removed.
     */
    @Autowired
    private MediaService mediaService;
    @Autowired
    private TopicFieldStatusService topicFieldStatusService;
    @Autowired
    private UserProjectRoleService userProjectRoleService;
    /**
     * Its getAllByProject result is one half of the isUsed flag: a project with any sprint counts
     * as used even if none of its folders holds topics.
     */
    @Autowired
    private SprintService sprintService;
    /**
     * Every FTP path parameter (ftp_folder_path, ftp_host_url) is read with this account name,
     * never with the project's own account, so all URLs share one host and base folder.
     */
    @Value("${account.default}")
    private String defaultAccountName;
    @Value("${deploy.server.timezone}")
    private String serverTimezone;
    /**
     * Creates a default topic list view per menu category when a user joins a project, and deletes
     * those views when the user is unassigned.
     */
    @Autowired
    private TopicListViewService topicListViewService;
    /**
     * Supplies the license type, which selects hashed or plain category names, and the original
     * machine id used as the hashing input.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;
    @Autowired
    private TopicFolderService topicFolderService;
    /**
     * Used only to load a topic type screen before filtering projects whose menu contains it.
     */
    @Autowired
    private TopicTypeScreenService topicTypeScreenService;

    /**
     * Pages through the projects of an account that the caller may see. The client sends a 1-based
     * page, converted to a 0-based index before the service call, so page=1&limit=20 asks the
     * service for index 0 of size 20. With a non-empty search the keyword filters both the page
     * and the total; otherwise the unfiltered count is used. The response holds the total across
     * all pages plus the current page's items.
     */
    @ApiOperation("Get All Projects By Account per page")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT','MANAGE_PROJECT')")
    @GetMapping(value = "/account/{accountName}", produces = MediaType.APPLICATION_JSON_VALUE)
    @SuppressWarnings("unchecked")
    public ResponseEntity getAllProjectsByAccountPerPage(@PathVariable String accountName, @RequestParam(required = true) int page,
            @RequestParam(required = true) int limit, @RequestParam(required = false) String search) throws UnsupportedEncodingException {

        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // checkUserAccountValidity returns null when the user may act on this account, otherwise a
        // ready error response; that response is returned as is, so the service queries below run
        // only for a valid pairing.
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, this.accountService.getByName(accountName));
        if (userAccountValidity != null) {
            return userAccountValidity;
        }

        // get all projects
        int selectedPage = page - 1;
        List<Project> projects;
        int total = 0;
        if (!QacoverageUtils.isNullOrEmpty(search)) {
            // The search text arrives URL-encoded and is decoded as UTF-8 for both the page query
            // and the count query, so the total counts exactly the keyword's matches.
            // URLDecoder.decode with a charset name is why the method declares
            // UnsupportedEncodingException.
            projects = this.projectService.getAllPerPageAndKeyword(selectedPage, limit, URLDecoder.decode(search, StandardCharsets.UTF_8.name()), connectedUser,
                    accountName);
            total = this.projectService.countAllByKeyword(URLDecoder.decode(search, StandardCharsets.UTF_8.name()), connectedUser, accountName);
        } else {
            projects = this.projectService.getAllPerPage(selectedPage, limit, connectedUser, accountName);
            total = this.projectService.countAll(connectedUser, accountName);
        }
        // Each project becomes a list item through buildProjectListItemData, which reads two
        // system parameters and queries sprints per project, so the work grows with the page size.
        List<ProjectData> projectsData = new ArrayList<>();
        for (Project project : projects) {
            projectsData.add(this.buildProjectListItemData(project, connectedUser));
        }

        // return response
        return new ResponseEntity(new ProjectDataList(total, projectsData), HttpStatus.OK);
    }

    /**
     * Returns only the number of projects countAll reports for the caller in this account, the
     * same figure the paging endpoint gives as total when no search is sent.
     */
    @ApiOperation("Get projects nb By Account")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT','MANAGE_PROJECT')")
    @GetMapping(value = "/account/{accountName}/number", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getProjectsNbByAccountPerPage(@PathVariable String accountName) {

        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, this.accountService.getByName(accountName));
        if (userAccountValidity != null) {
            return userAccountValidity;
        }

        int total = this.projectService.countAll(connectedUser, accountName);
        // A single-key LinkedHashMap serializes as a small JSON object such as {"projectsNb": 7}.
        LinkedHashMap<String, Integer> returnedData = new LinkedHashMap<>();
        returnedData.put("projectsNb", total);

        // return response
        return new ResponseEntity(returnedData, HttpStatus.OK);
    }

    /**
     * Returns every project of the account the service gives for the caller, without paging;
     * unlike the other list endpoints it also admits callers holding only MANAGE_DASHBOARD.
     */
    @ApiOperation("Get All Assigned Projects")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT','MANAGE_PROJECT','MANAGE_DASHBOARD')")
    @GetMapping(value = "/account/{accountName}/all", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAllProjectsByAccount(@PathVariable String accountName) {

        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, this.accountService.getByName(accountName));
        if (userAccountValidity != null) {
            return userAccountValidity;
        }

        List<Project> projects = this.projectService.getAllByAccountAndUser(connectedUser, accountName);
        List<ProjectData> projectsData = new ArrayList<>();
        for (Project project : projects) {
            projectsData.add(this.buildProjectListItemData(project, connectedUser));
        }
        // return response
        return new ResponseEntity(projectsData, HttpStatus.OK);

    }

    /**
     * Lists the caller's projects in the account whose menu includes the given topic type screen,
     * after confirming the screen exists; an unknown screen id gives 404
     * TOPIC_TYPE_SCREEN_NOT_FOUND.
     */
    @ApiOperation("Get All Assigned Projects containing topic type screen in menu")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT','MANAGE_PROJECT')")
    @GetMapping(value = "/account/{accountName}/topic-type-screen/{topicTypeScreenId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAllProjectsByAccountContaingTopicTypeScreen(@PathVariable String accountName, @PathVariable String topicTypeScreenId) {

        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, this.accountService.getByName(accountName));
        if (userAccountValidity != null) {
            return userAccountValidity;
        }

        // get topic type screen by id
        TopicTypeScreen topicTypeScreen = this.topicTypeScreenService.get(UUID.fromString(topicTypeScreenId));
        if (topicTypeScreen == null) {
            return new ResponseEntity<>(new MessageResponseData(TopicTypeScreenControllerResponseMessages.TOPIC_TYPE_SCREEN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        }

        // Filtering by screen is done in the service; each match is mapped with the same list item
        // builder as the other list endpoints.
        List<Project> projects = this.projectService.getAllByAccountAndUserAndTopicTypeScreen(connectedUser, accountName, topicTypeScreen);
        List<ProjectData> projectsData = new ArrayList<>();
        for (Project project : projects) {
            projectsData.add(this.buildProjectListItemData(project, connectedUser));
        }
        // return response
        return new ResponseEntity(projectsData, HttpStatus.OK);

    }

    /**
     * Loads one project by UUID. Checks run in order: existence (404), account validity, then
     * assignment for callers who are not super administrators (403 USER_NOT_ASSIGNED). On success
     * the caller's recent-used entry is refreshed before the full project payload is built. A
     * malformed id makes UUID.fromString throw IllegalArgumentException, which the catch turns
     * into 400 INVALID_DATA.
     */
    @ApiOperation("Get   Project  By Id  ")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT','MANAGE_PROJECT')")
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getProjectById(@PathVariable String id) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // get Project
        Project project;
        try {
            project = this.projectService.get(UUID.fromString(id));

            // check if the Project exist or not
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // check user account validity
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, project.getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // check if the connected is not assigned to the filter project
            if (!connectedUser.isSuperAdministrator()) {
                // A ProjectUser row for this project and caller is what grants access; super
                // administrators skip the lookup and can open projects they are not assigned to.
                if (this.projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()) == null) {
                    return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.FORBIDDEN);
                }
            }

            // add new entry in recentUsedProject
            this.checkRecentUsedProject(connectedUser, project);

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // The assignment is fetched again for the payload. For a super administrator it can be
        // null, and buildProjectData then gives the full "**" and "***" privileges and every menu
        // category.
        return new ResponseEntity(this.buildProjectData(project, connectedUser,
                this.projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId())), HttpStatus.OK);
    }

    /**
     * Same flow as the lookup by id, but the account is validated first from the path name and the
     * project is found by its key within that account, so equal keys in different accounts do not
     * collide.
     */
    @ApiOperation("Get   Project  By Key  ")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT','MANAGE_PROJECT')")
    @GetMapping(value = "/{key}/account/{accountName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getProjectByKey(@PathVariable String key, @PathVariable String accountName) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, this.accountService.getByName(accountName));
        if (userAccountValidity != null) {
            return userAccountValidity;
        }

        // get Project
        Project project;
        try {
            // No UUID is parsed here; the catch still maps any IllegalArgumentException thrown
            // during the lookups or the recent-used update to 400 INVALID_DATA.
            project = this.projectService.getProjectByKeyAndAccountName(key, accountName);

            // check if the Project exist or not
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // check if the connected is not assigned to the filter project
            if (!connectedUser.isSuperAdministrator()) {
                if (this.projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()) == null) {
                    return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.FORBIDDEN);
                }
            }
            // add new entry in recentUsedProject
            this.checkRecentUsedProject(connectedUser, project);

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(this.buildProjectData(project, connectedUser,
                this.projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId())), HttpStatus.OK);
    }

    /**
     * Returns the caller's most recently used projects in the account, newest entries as the
     * service orders them, capped by the account's display setting.
     */
    @ApiOperation("Get Last Used Projects By connected User")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT','MANAGE_PROJECT')")
    @GetMapping(value = "/recent/account/{accountName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getLastUsedProjectByUser(@PathVariable String accountName) {

        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, this.accountService.getByName(accountName));
        if (userAccountValidity != null) {
            return userAccountValidity;
        }

        // buildLastUsedProjectData reads the account's displayLastUsedProject value to decide how
        // many entries to return.
        return new ResponseEntity(this.buildLastUsedProjectData(connectedUser, accountName), HttpStatus.OK);
    }

    /**
     * Tells the client whether the account can take one more project. The stored maximum is read
     * from the account, adjusted under an ON_PREMISE license, and compared with the current number
     * of projects. A limit of 0 skips the comparison and always reports NOT_REACHED.
     */
    @ApiOperation("Check Max Projects Number")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT','MANAGE_PROJECT')")
    @GetMapping(value = "/check-max/account/{accountName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity checkMaxProjectsNumberByAccount(@PathVariable String accountName) {
        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Account account = this.accountService.getByName(accountName);

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, account);
        if (userAccountValidity != null) {
            return userAccountValidity;
        }
        // get account project max number
        int maxProjectNb = account.getMaxProjectsNumber();
        // Under ON_PREMISE the stored value is transformed with integer arithmetic: 11 gives (11 -
        // 2) / 3 = 3, 12 gives 10 / 3 = 3, and 0 gives -2 / 3 = 0, since Java division truncates
        // toward zero, which then disables the check.
        if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
            maxProjectNb = (maxProjectNb - 2) / 3;
        }
        // check if account project max number is reached
        if (maxProjectNb != 0) {
            // The limit counts as reached only when the project count equals it exactly; the
            // result is 401 MAX_PROJECTS_NUMBER_REACHED, otherwise 200
            // MAX_PROJECTS_NUMBER_NOT_REACHED.
            int maxProjectCount = account.getProjects().size();
            if (maxProjectCount == maxProjectNb) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.MAX_PROJECTS_NUMBER_REACHED.name()), HttpStatus.UNAUTHORIZED);
            }
        }
        return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.MAX_PROJECTS_NUMBER_NOT_REACHED.name()), HttpStatus.OK);

    }

    /**
     * Creates a project. Checks run in this order and the first failure returns: required account
     * name, name, key and menu schema id (400), account validity, the project limit, name
     * uniqueness in the account, key uniqueness in the account, menu schema existence (404), and
     * sprint status coverage. Only then does saveNewProject persist the project, its owner
     * assignment, list views and optional default folders; withDefaultFolder decides whether those
     * folders are made.
     */
    @ApiOperation("Add Project")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_PROJECT')")
    @PostMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity addProject(@RequestBody ProjectData projectData, @RequestParam(required = true) Boolean withDefaultFolder) {
        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // check Project data validity
        if (QacoverageUtils.isNullOrEmpty(projectData.getAccountName()) || QacoverageUtils.isNullOrEmpty(projectData.getName())
                || QacoverageUtils.isNullOrEmpty(projectData.getKey()) || QacoverageUtils.isNullOrEmpty(projectData.getProjectMenuSchemaId())) {
            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // check account
        Account account = this.accountService.getByName(projectData.getAccountName());
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, account);
        if (userAccountValidity != null) {
            return userAccountValidity;
        }
        // The limit rule duplicates checkMaxProjectsNumberByAccount, including the ON_PREMISE
        // transform, so a change to one must be mirrored in the other or the pre-check and the
        // create will disagree.
        int maxProjectNb = account.getMaxProjectsNumber();
        if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
            maxProjectNb = (maxProjectNb - 2) / 3;
        }
        // check if account project max number is reached
        if (maxProjectNb != 0) {
            int maxProjectCount = account.getProjects().size();
            if (maxProjectCount == maxProjectNb) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.MAX_PROJECTS_NUMBER_REACHED.name()), HttpStatus.UNAUTHORIZED);
            }
        }

        // check Project name uniqueness
        if (this.projectService.getProjectByNameAndAccountName(projectData.getName(), projectData.getAccountName()) != null) {
            // Name and key uniqueness are checked against projects of the account named in the
            // request body, each returning 400 with its own message.
            return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USED_PROJECT_NAME.name()), HttpStatus.BAD_REQUEST);
        }

        // check Project key uniqueness
        if (this.projectService.getProjectByKeyAndAccountName(projectData.getKey(), projectData.getAccountName()) != null) {
            return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USED_PROJECT_KEY.name()), HttpStatus.BAD_REQUEST);
        }
        // add Project
        try {
            // The schema id is parsed inside the try, so a malformed id becomes 400 INVALID_DATA
            // rather than 404.
            ProjectMenuSchema projectMenuSchema = this.projectMenuSchemaService.get(UUID.fromString(projectData.getProjectMenuSchemaId()));
            if (projectMenuSchema == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // An active sprint setting must map every status of its source categories to a sprint
            // column; when getUnmappedSprintSourceStatuses returns anything, creation is refused
            // with 401. An absent or inactive setting skips this check.
            ProjectMenuSprintSetting sprintSetting = this.projectMenuSchemaService.getSprintSetting(projectMenuSchema);
            if (sprintSetting != null && sprintSetting.isActive() && !this.getUnmappedSprintSourceStatuses(sprintSetting).isEmpty()) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.SPRINT_SETTING_SHOULD_CONTAIN_ALL_STATUSES.name()), HttpStatus.UNAUTHORIZED);
            }
            // All validation has passed at this point; saveNewProject does every write, and its
            // IllegalArgumentException, for example from TopicCategories.valueOf, lands in the
            // catch below as 400 INVALID_DATA.
            this.saveNewProject(projectData, connectedUser, projectMenuSchema, withDefaultFolder);

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // return response
        return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_ADDED.name()), HttpStatus.CREATED);
    }

    /**
     * Partially updates a project: only non-empty fields in the body are applied. The project is
     * loaded by id and checked against the caller's account, then name and key uniqueness, avatar
     * key and media id are validated before patchProject writes anything, so a rejected request
     * changes nothing.
     */
    @ApiOperation("Edit Project")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_PROJECT')")
    @PatchMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity editProject(@RequestBody ProjectData projectData) {

        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // get Project
        Project project;
        try {
            project = this.projectService.get(UUID.fromString(projectData.getId()));

            // check if the Project exist or not
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, project.getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // check Project data validity
        if (!QacoverageUtils.isNullOrEmpty(projectData.getName())) {
            // Uniqueness is checked in the account named in the body. isEqualTo lets a project
            // keep its own name: a match on the project being edited is not a conflict.
            Project existingProjectName = this.projectService.getProjectByNameAndAccountName(projectData.getName(), projectData.getAccountName());
                   // check Project name uniqueness
            if (existingProjectName != null && !existingProjectName.isEqualTo(project)) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USED_PROJECT_NAME.name()), HttpStatus.BAD_REQUEST);
            }

        }
        if (!QacoverageUtils.isNullOrEmpty(projectData.getKey())) {
            Project existingProjectKey = this.projectService.getProjectByKeyAndAccountName(projectData.getKey(), projectData.getAccountName());

            // check Project key uniqueness
            if (existingProjectKey != null && !existingProjectKey.isEqualTo(project)) {

                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USED_PROJECT_KEY.name()), HttpStatus.BAD_REQUEST);
            }
        }

        // An avatar key must name an existing PROJECT avatar, otherwise 400 INVALID_AVATAR; this
        // is why patchProject can assign the looked-up avatar without its own null check.
        if (!QacoverageUtils.isNullOrEmpty(projectData.getAvatarKey()) && this.avatarService.getByKeyAndType(projectData.getAvatarKey(), AvatarTypes.PROJECT) == null) {
            return new ResponseEntity(new MessageResponseData(AvatarControllerResponseMessages.INVALID_AVATAR.name()), HttpStatus.BAD_REQUEST);
        }

        // A media id must resolve to stored media, otherwise 400 INVALID_PROJECT_ICON.
        if (!QacoverageUtils.isNullOrEmpty(projectData.getMediaId()) && this.mediaService.getById(UUID.fromString(projectData.getMediaId())) == null) {
            return new ResponseEntity(new MessageResponseData(AvatarControllerResponseMessages.INVALID_PROJECT_ICON.name()), HttpStatus.BAD_REQUEST);
        }

        // patch Project
        this.patchProject(projectData, project);
        // Editing counts as using the project, so the caller's recent-used timestamp is refreshed
        // after the save.
        this.checkRecentUsedProject(connectedUser, project);
        // return response
        return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_UPDATED.name()), HttpStatus.OK);
    }

    /**
     * Deletes one or more projects given as comma-separated UUIDs, for example ids=a,b,c. Ids are
     * handled one at a time in order: each is loaded, checked, deleted and then its media folder
     * removed. The first failing id stops the loop with its error, and projects earlier in the
     * list stay deleted.
     */
    @ApiOperation("Delete Project")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_PROJECT')")
    @DeleteMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity deleteProject(@RequestParam(required = true) String ids) {

        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // A single id with no comma yields a one-element array, so the same loop serves single and
        // bulk deletion.
        String[] idsArray = ids.split(",");
        for (String id : idsArray) {

            Project project;
            try {
                project = this.projectService.get(UUID.fromString(id));

                // check if the Project exist or not
                if (project == null) {
                    return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }

                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, project.getAccount());
                if (userAccountValidity != null) {
                    return userAccountValidity;
                }
                // The account is read before the delete so its id is still at hand to build the
                // media folder path afterwards.
                Account projectAccount = project.getAccount();
                this.projectService.delete(project);
                this.deleteProjectMedias(UUID.fromString(id), projectAccount);
            } catch (IllegalArgumentException exception) {
                return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            } catch (DataIntegrityViolationException e) {
                // A DataIntegrityViolationException from the delete means other rows still
                // reference the project; the loop stops with 401 PROJECT_USED.
                return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_USED.name()), HttpStatus.UNAUTHORIZED);
            } catch (IOException e) {
                // An IOException from the FTP folder removal is only printed; the project row is
                // already deleted and the loop moves on to the next id.
                e.printStackTrace();
            }

        }
        // return response
        return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_DELETED.name()), HttpStatus.OK);

    }

    /**
     * Builds the project's attachment folder path from the default account's ftp_folder_path, for
     * example base "/data" gives "/data/attachments/<accountId>/project/<projectId>", and asks
     * MediaService to remove that directory on the FTP server.
     */
    private void deleteProjectMedias(UUID projectId, Account projectAccount) throws IOException {
        String workingDir = this.systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
                + "/attachments/" + projectAccount.getId().toString() + "/project/" + projectId;

        this.mediaService.deleteDirectoryOnFTP(workingDir);
    }

    /**
     * Assigns the listed users to a project under one project role. The role must exist and belong
     * to the project's account; each user must exist, belong to that account and not be assigned
     * already. Users are processed in order and each is saved as soon as it passes, so a later
     * failure returns an error while earlier users stay assigned. The success body is the bare
     * ASSIGNED_USERS name rather than a MessageResponseData.
     */
    @ApiOperation("Assign users to Project")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_PROJECT')")
    @PostMapping(value = "/{id}/assign-user", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity assignUserToProject(@PathVariable String id, @RequestBody AssignProjectUserData projectUserData) {
        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // check user data validity
        if (QacoverageUtils.isNullOrEmpty(id) || projectUserData.getUserIds() == null || projectUserData.getUserIds().isEmpty()
                || QacoverageUtils.isNullOrEmpty(projectUserData.getUserProjectRoleId())) {
            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            // get Project
            Project project = this.projectService.get(UUID.fromString(id));
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            // check user account validity
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, project.getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // check UserProjectRole
            UserProjectRole userProjectRole = this.userProjectRoleService.getById(UUID.fromString(projectUserData.getUserProjectRoleId()));
            if (userProjectRole == null) {
                return new ResponseEntity<>(new MessageResponseData(UserProjectRoleControllerResponseMessages.USER_PROJECT_ROLE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // check if userProjectRole account and project account are matched
            if (!project.getAccount().getName().equalsIgnoreCase(userProjectRole.getAccount().getName())) {
                // Accounts are compared by name ignoring case, so a role from another account is
                // refused with 400 PROJECT_USER_ACCOUNT_MISMATCH before any user is handled.
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_USER_ACCOUNT_MISMATCH.name()), HttpStatus.BAD_REQUEST);
            }
            // Inside the loop a missing user gives 404, a user without an account or from another
            // account gives 400, and an existing assignment gives 401 USER_ALREADY_ASSIGNED.
            for (String userId : projectUserData.getUserIds()) {
                User user = this.userService.get(UUID.fromString(userId));
                if (user == null) {
                    return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                // check if user account and project account are matched
                if (user.getAccount() == null || !project.getAccount().getName().equalsIgnoreCase(user.getAccount().getName())) {
                    return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_USER_ACCOUNT_MISMATCH.name()), HttpStatus.BAD_REQUEST);
                }
                // check if user has already assigned to filter project
                if (this.projectService.getAssignedUserByProjectAndUser(project.getId(), user.getId()) != null) {
                    return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_ALREADY_ASSIGNED.name()), HttpStatus.UNAUTHORIZED);
                }
                // The false argument marks the new ProjectUser as not the owner; only
                // saveNewProject passes true. The project is saved per user, and the assigned user
                // is then recorded as a recent selection of the caller.
                project.addAssignedUser(project, user, false, userProjectRole);
                this.projectService.save(project);
                // add assigned user as recent selected user
                this.projectService.saveRecentSelectedProjectUser(project, connectedUser, user);
                // create a list view for assigned user
                project.getProjectMenuSchema().getProjectMenuTopicCategories().forEach(projCat -> {
                    try {
                        // One default list view per menu topic category is generated for the new
                        // member; a crypto exception is printed and the remaining categories still
                        // get their views.
                        this.topicListViewService.generateDefaultListView(user, project, projCat.getTopicCategory(), this.licenseConfig.getLicenseType(), this.licenseConfig.getOriginalMachineId());
                    } catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                });
            }
            // Only the caller's recent-used entry is touched, once after all users are assigned.
            this.checkRecentUsedProject(connectedUser, project);

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // return response
        return new ResponseEntity(ProjectControllerResponseMessages.ASSIGNED_USERS.name(), HttpStatus.OK);

    }

    /**
     * Removes users from a project; the body is a JSON array of user UUIDs. Each id must be
     * assigned (404), must not be the owner (401) and must not be the caller (401). Users are
     * handled in order and each removal is saved before the next check, so a later failure leaves
     * earlier users already unassigned.
     */
    @ApiOperation("Unassign users to Project")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_PROJECT')")
    @DeleteMapping(value = "/{id}/assign-user", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity unassignUserFromProject(@PathVariable String id, @RequestBody String[] userIds) {
        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // check user data validity
        if (QacoverageUtils.isNullOrEmpty(id) || userIds.length == 0) {
            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            // get Project
            Project project = this.projectService.get(UUID.fromString(id));
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // check user account validity
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, project.getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // The user id is parsed inside the try, so a malformed id becomes 400 INVALID_DATA.
            for (String userId : userIds) {
                // check if user is assigned to filter project
                ProjectUser assignedUser = this.projectService.getAssignedUserByProjectAndUser(project.getId(), UUID.fromString(userId));
                if (assignedUser == null) {
                    return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.ASSIGNED_USER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                // check if assigned user is the creator of the filter project
                if (assignedUser.isOwner()) {
                    // The owner assignment is protected: isOwner is true only for the ProjectUser
                    // that saveNewProject creates.
                    return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.ASSIGNED_USER_IS_PROJECT_CREATOR.name()), HttpStatus.UNAUTHORIZED);
                }
                // Comparison uses isEqualTo on the users, so a caller cannot drop their own
                // assignment through this endpoint.
                if (assignedUser.getUser().isEqualTo(connectedUser)) {
                    return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.CANNOT_UNASSIGN_YOURSELF.name()), HttpStatus.UNAUTHORIZED);
                }
                // unassign user to Project
                this.projectService.removeRecentProjectUser(assignedUser, connectedUser);
                // The recent-selection rows tied to this ProjectUser are cleared by the preceding
                // call while the assignment still exists; only then is it detached from the
                // project and the project saved.
                project.removeAssignedUser(assignedUser);
                this.projectService.save(project);
                // The removed user's own recent-used entry for this project is deleted so the
                // project no longer appears in their recent list.
                RecentUsedProject recentProject = this.projectService.getRecentProjectByUserAndProject(assignedUser.getUser(), project);
                if (recentProject != null) {
                    this.projectService.deleteRecentUsedProject(recentProject);
                }

                // delete list view saved by unassigned user
                project.getProjectMenuSchema().getProjectMenuTopicCategories().forEach(projCat -> {
                    // List views the removed user had for each menu category of the project are
                    // deleted as well.
                    this.topicListViewService.deleteTopicListView(assignedUser.getUser(), project, projCat.getTopicCategory());
                });
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // return response
        return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.USER_UNASSIGNED_FROM_PROJECT.name()), HttpStatus.OK);

    }

    /**
     * Returns the project's members grouped by role, leaving out the ROLE_OWNER group and applying
     * no keyword filter; viewing members also refreshes the caller's recent-used entry.
     */
    @ApiOperation("Get  Assigned users to Project  By Id  ")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT','MANAGE_PROJECT')")
    @GetMapping(value = "/{id}/assigned-users", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAssignedUsersToProjectById(@PathVariable String id) {

        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        Project project;
        try {
            // get Project
            project = this.projectService.get(UUID.fromString(id));

            // check if Project exist or not
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // check user account validity
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, project.getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        this.checkRecentUsedProject(connectedUser, project);
        return new ResponseEntity(this.buildProjectUsersListData(project, false, ""), HttpStatus.OK);
    }

    /**
     * Returns assignment details for specific users, given as comma-separated UUIDs. The output
     * keeps the order of the ids; any id that is malformed (400), unknown (404 USER_NOT_FOUND) or
     * not assigned (404 ASSIGNED_USER_NOT_FOUND) aborts the whole request.
     */
    @ApiOperation("Get  Assigned users to Project  By Ids  ")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT','MANAGE_PROJECT')")
    @GetMapping(value = "/{id}/assigned-user", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAssignedUserToProjectByIds(@PathVariable String id, @RequestParam(required = true) String ids) {

        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        Project project;
        List<ProjectUserData> assignedUsersData;
        try {
            // get Project
            project = this.projectService.get(UUID.fromString(id));

            // check if Project exist or not
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // check user account validity
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, project.getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // The project is already known here, yet the path id is parsed again for the
            // assignment lookup; both refer to the same UUID.
            String[] userIds = ids.split(",");
            assignedUsersData = new ArrayList<>();
            for (String userId : userIds) {
                User user = this.userService.get(UUID.fromString(userId));
                if (user == null) {
                    return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                ProjectUser projUser = this.projectService.getAssignedUserByProjectAndUser(UUID.fromString(id), UUID.fromString(userId));
                if (projUser == null) {
                    return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.ASSIGNED_USER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                // Each entry carries the role from the user's ProjectUser row, not a role named in
                // the request.
                assignedUsersData.add(this.buildProjectUserData(project, user, projUser.getUserProjectRole()));
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(assignedUsersData, HttpStatus.OK);
    }

    /**
     * The filter path segment selects the result: "all" gives role groups including the owner,
     * narrowed by the optional search; "recent" gives the users the caller recently assigned in
     * this project. The recent-used entry is refreshed before the filter is evaluated, so even an
     * invalid filter updates it.
     */
    @ApiOperation("Get all  Assigned users to Project  By Id (includes owner) ")
    @GetMapping(value = "/{id}/assigned-users/{filter}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAllAssignedUsersToProjectById(@PathVariable String id, @PathVariable String filter, @RequestParam(required = false) String search) {

        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        Project project;
        try {
            // get Project
            project = this.projectService.get(UUID.fromString(id));

            // check if Project exist or not
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // check user account validity
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, project.getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        this.checkRecentUsedProject(connectedUser, project);

        // filter is compared case-sensitively, so "All" falls to the else branch.
        if (filter.equals("all")) {
            List<ProjectUserRoleData> returnedList = this.buildProjectUsersListData(project, true, search);
            return new ResponseEntity(returnedList, HttpStatus.OK);
        } else if (filter.equals("recent")) {
            List<ProjectUserData> returnedList = this.buildRecentSelectedProjectUsersListData(connectedUser, project);
            return new ResponseEntity(returnedList, HttpStatus.OK);
        } else {
            // Unlike the other errors, this body is the plain string INVALID_DATA, not a
            // MessageResponseData.
            return new ResponseEntity("INVALID_DATA", HttpStatus.BAD_REQUEST);
        }

    }

    /**
     * Lists account users who are not yet assigned to the project, as candidates for assignment.
     * The service receives the ids of current members, the account name and the caller, and each
     * result becomes a ProjectUserData whose role name and role id are empty strings, since these
     * users have no role in the project yet.
     */
    @ApiOperation("Get available users to assign to poject ")
    @PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_PROJECT')")
    @GetMapping(value = "/{id}/available-users", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAvailableUsersForProjectById(@PathVariable String id) {

        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Project project;
        try {
            project = this.projectService.get(UUID.fromString(id));
            // check if Project exist or not
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            // check user account validity
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, project.getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // The ids of every current ProjectUser are passed as the exclusion list, so a user already
        // assigned under any role never appears.
        List<User> users = this.userService.getUsersByAccountNotIn(project.getAssignedUsers().stream().map(u -> u.getUser().getId()).collect(Collectors.toList()),
                project.getAccount().getName(), connectedUser);
        List<ProjectUserData> returnedList = new ArrayList<>();
        // Both parameters are fetched once before the loop, unlike buildProjectUserData, which
        // fetches them per user.
        String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        String baseFolder = this.systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
        users.stream().forEach(user -> {
            returnedList.add(new ProjectUserData(id, user.getId().toString(), user.getFullName(),
                    user.getAvatar() != null
                    ? workingDirUser + user.getAvatar().getFileName()
                    : host + "/" + baseFolder + "/attachments/" + user.getAccount().getId().toString() + "/user/" + user.getId().toString() + "/" + user.getPhoto().getId() + user.getPhoto().getExtension(),
                    "",
                    ""
            ));
        });
        return new ResponseEntity(returnedList, HttpStatus.OK);

    }

    /**
     * Lists the account's project roles that fit the project's menu. Each role's privileges are
     * reduced to the categories they mention, and a role is returned only when every such category
     * is present in the project's menu. For example, a role holding MANAGE_TEST_RUN is left out of
     * a project whose menu has no TEST_RUN category.
     */
    @ApiOperation("Get All Project Roles By Project ")
    @PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_PROJECT')")
    @GetMapping(value = "/{projectId}/roles", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAllProjectRolesByProject(@PathVariable String projectId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        Project project;
        try {
            // get Project
            project = this.projectService.get(UUID.fromString(projectId));
            // check Project validity
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // check user account validity
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, project.getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // Menu category names as stored; under ON_PREMISE these are hashed values, so the list is
        // rebuilt below with plain names.
        List<String> topicCategories = project.getProjectMenuSchema().getProjectMenuTopicCategories().stream().map(item -> item.getTopicCategory().getName()).collect(Collectors.toList());
        if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
            topicCategories.clear();
            for (TopicCategories category : TopicCategories.values()) {
                for (ProjectMenuTopicCategory projectMenuTopicCategory : project.getProjectMenuSchema().getProjectMenuTopicCategories()) {
                    // Each enum name is hashed with the machine id and compared with each stored
                    // name; a match adds the plain name, so the rebuilt list follows enum order
                    // rather than menu order.
                    if (projectMenuTopicCategory.getTopicCategory().getName().equals(LicenseValuesCryptor.sha1Encode(category.name(), this.licenseConfig.getOriginalMachineId()))) {
                        topicCategories.add(category.name());
                    }
                }

            }
        }
        // Every project role of the project's account is considered, then filtered by menu
        // coverage below.
        List<UserProjectRole> roles = this.userProjectRoleService.getAllByAccount(project.getAccount().getName());
        List<UserRoleData> rolesData = new ArrayList<>();
        for (UserProjectRole userProjectRole : roles) {
            // usedCategories collects, per role, the categories its privileges mention; a set
            // keeps each category once, so three TEST_CASE privileges add TEST_CASE only once.
            Set<String> usedCategories = new HashSet<>();
            for (String privilege : userProjectRole.getProjectPrivilegesStr()) {
                // Substring checks run in a fixed order and each match skips the rest, so a
                // privilege containing both "SPRINT" and "BACKLOG" counts only as SPRINT.
                // Privileges mentioning none of the five names add nothing.
                if (privilege.indexOf("SPRINT") != -1) {
                    usedCategories.add("SPRINT");
                    continue;
                }
                if (privilege.indexOf("TEST_CASE") != -1) {
                    usedCategories.add("TEST_CASE");
                    continue;
                }
                if (privilege.indexOf("TEST_RUN") != -1) {
                    usedCategories.add("TEST_RUN");
                    continue;
                }
                if (privilege.indexOf("BACKLOG") != -1) {
                    usedCategories.add("BACKLOG");
                    continue;
                }
                if (privilege.indexOf("REQUIREMENT") != -1) {
                    usedCategories.add("REQUIREMENT");
                    continue;
                }
            }
            // A role is kept when none of its categories is missing from the menu; a role whose
            // privileges mention no category has an empty set, a count of 0, and is therefore
            // kept.
            if (usedCategories.stream().filter(p -> (!QacoverageUtils.checkItemInList(p, topicCategories))).count() == 0) {
                rolesData.add(this.buildUserProjectRoleData(userProjectRole, connectedUser));
            }

        }
        return new ResponseEntity(rolesData, HttpStatus.OK);
    }

    /**
     * Sets a built-in PROJECT avatar on a project. This handler checks the account itself:
     * non-super administrators must belong to the project's account by case-insensitive name (400
     * INVALID_PROJECT_ACCOUNT) and the account must not be expired (400 ACCOUNT_EXPIRED). An
     * unknown avatar key gives 400 INVALID_AVATAR.
     */
    @ApiOperation(value = "Edit Project Avatar", response = MessageResponseData.class, notes = "")
    @PatchMapping(value = "/{id}/avatar", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity updateProjectAvatar(@PathVariable String id, @ApiParam(required = true) @RequestParam String avatarKey) {
        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Project project;
        try {
            project = this.projectService.get(UUID.fromString(id));
            // check project validity
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // Super administrators skip both the account match and the expiry check.
            if (!connectedUser.isSuperAdministrator() && !project.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.INVALID_PROJECT_ACCOUNT.name()), HttpStatus.BAD_REQUEST);
            }
            // check if account expired or not
            if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(project.getAccount())) {
                return new ResponseEntity<>(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        Avatar avatar = this.avatarService.getByKeyAndType(avatarKey, AvatarTypes.PROJECT);
        if (avatar == null) {
            return new ResponseEntity(new MessageResponseData(AvatarControllerResponseMessages.INVALID_AVATAR.name()), HttpStatus.BAD_REQUEST);
        }
        // Avatar and uploaded icon are exclusive: setting the avatar clears the icon, and the URL
        // builders pick the avatar path whenever an avatar is present.
        project.setAvatar(avatar);
        project.setIcon(null);
        this.projectService.save(project);
        this.checkRecentUsedProject(connectedUser, project);
        return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_UPDATED.name()), HttpStatus.OK);
    }

    /**
     * Returns a key suggestion for a new project name, as {"projectKey": ...}, after checking that
     * the account exists (404 PROJECT_ACCOUNT_NOT_FOUND), that a non-super administrator belongs
     * to it (400) and that it has not expired (400). The key itself comes from
     * ProjectService.generateProjectKey with the name and account.
     */
    @ApiOperation("Generate Random Key For new Project ")
    @PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_PROJECT')")
    @GetMapping(value = "/generate-key/", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity generateRandomProjectKey(@RequestParam String projectName, @RequestParam String accountName) {

        // get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // The account is looked up here for existence and again below for the expiry check; both
        // use the same name.
        if (this.accountService.getByName(accountName) == null) {
            return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        }

        if (!connectedUser.isSuperAdministrator() && !accountName.equalsIgnoreCase(connectedUser.getAccount().getName())) {
            return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.INVALID_PROJECT_ACCOUNT.name()), HttpStatus.BAD_REQUEST);
        }
        // check if account expired or not
        if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(this.accountService.getByName(accountName))) {
            return new ResponseEntity<>(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);
        }

        HashMap<String, String> returnedData = new HashMap<>();

        // A HashMap with one entry serializes to a one-property JSON object, so field order is not
        // a concern.
        returnedData.put("projectKey",
                this.projectService.generateProjectKey(projectName, accountName));
        return new ResponseEntity(returnedData, HttpStatus.OK);
    }

    /**
     * Builds a role summary: each privilege becomes an id and name pair, the creation time is
     * formatted in the connected user's account timezone, and the last value is how many
     * ProjectUser rows hold this role.
     */
    private UserRoleData buildUserProjectRoleData(UserProjectRole userProjectRole, User connectedUser) {
        Collection<UserProjectPrivilege> projectPrivileges = userProjectRole.getProjectPrivileges();
        List<PrivilegeData> privilegesData = new ArrayList<>();
        for (UserProjectPrivilege privilege : projectPrivileges) {
            privilegesData.add(new PrivilegeData(privilege.getId().toString(), privilege.getName()));
        }
        // SimpleDateFormat is not thread-safe, so a fresh formatter is made per call rather than
        // shared in this singleton controller; the same pattern appears in every builder below.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
        return new UserRoleData(
                userProjectRole.getId().toString(),
                userProjectRole.getName(), userProjectRole.getAccount().getName(),
                dateFormatter.format(userProjectRole.getCreatedAt()),
                privilegesData,
                userProjectRole.getProjectUsers().size()
        );

    }

    /**
     * Gathers two sets of status ids from a sprint setting and lets TopicFieldStatusService
     * compare them. The first set holds statuses already placed in any sprint column. The second
     * holds statuses offered by STATUS_LIST fields on the menu screens whose topic category is one
     * of the setting's sprint sources. addProject refuses creation when the returned list is not
     * empty.
     */
    private List<TopicFieldStatus> getUnmappedSprintSourceStatuses(ProjectMenuSprintSetting sprintSetting) {
        Set<UUID> usedStatuses = new HashSet<>();
        // A status placed in several columns still appears once, since the ids go into a set.
        for (ProjectMenuSprintColumn column : sprintSetting.getProjectMenuSprintColumns()) {
            usedStatuses.addAll(column.getProjectMenuSprintColumnStatuses().stream()
                    .map(ProjectMenuSprintColumnStatus::getTopicFieldStatus)
                    .map(AbstractEntity::getId)
                    .collect(Collectors.toSet()));
        }
        // all the status should be included
        Set<UUID> menuStatuses = new HashSet<>();
        List<TopicField> fields = new ArrayList<>();
        // Ids of the topic categories that feed the sprint board; only screens of these categories
        // are inspected below.
        List<UUID> categories = sprintSetting.getProjectMenuSprintSources()
                .stream()
                .map(ProjectMenuSprintSource::getSprintSource)
                .map(SprintSource::getTopicCategory)
                .map(AbstractEntity::getId)
                .collect(Collectors.toList());
        // Screens come from the setting's own menu schema; a screen is kept when its topic type's
        // category id is among the source categories, and all its visible fields are added.
        sprintSetting.getProjectMenuSchema()
                .getProjectMenuTopicCategoryScreens()
                .stream()
                .map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen)
                .filter(typeScreen -> QacoverageUtils.checkItemInList(
                typeScreen.getTopicType().getTopicCategory().getId(),
                categories))
                .forEach(item -> fields.addAll(item.getTopicScreen().getVisibleTopicFields()));
        // Field types are matched to STATUS_LIST ignoring case; every status in those fields'
        // value lists adds its id, and fields of other types contribute nothing.
        fields.stream()
                .filter(field -> field.getFieldType().getName().equalsIgnoreCase("STATUS_LIST"))
                .forEach(item -> {
                    item.getTopicFieldStatusListValue()
                            .forEach(status -> {
                                menuStatuses.add(status.getTopicFieldStatus().getId());
                            });
                });
        // Both sets go to the service; an empty result lets project creation proceed.
        return topicFieldStatusService.getStatusesNotUsed(usedStatuses, menuStatuses);
    }

    /**
     * Applies each non-empty field of the request to the project, then saves once. An empty or
     * null field leaves the stored value as it is, so a description cannot be cleared through this
     * path. When both an avatar key and a media id are sent, the media branch runs last, so the
     * icon is set and the avatar ends up null.
     */
    @SuppressWarnings("Duplicates")
    private void patchProject(ProjectData projectData, Project project) {
        if (!QacoverageUtils.isNullOrEmpty(projectData.getName())) {
            project.setName(projectData.getName());
        }
        if (!QacoverageUtils.isNullOrEmpty(projectData.getKey())) {
            // Keys are stored upper-cased, so "qa" becomes "QA".
            project.setProjectKey(projectData.getKey().toUpperCase());
        }
        if (!QacoverageUtils.isNullOrEmpty(projectData.getDescription())) {
            project.setDescription(projectData.getDescription());
        }
        if (!QacoverageUtils.isNullOrEmpty(projectData.getAvatarKey())) {
            Avatar avatar = this.avatarService.getByKeyAndType(projectData.getAvatarKey(), AvatarTypes.PROJECT);
            project.setAvatar(avatar);
            project.setIcon(null);
        }
        // The media id was validated in editProject; choosing an uploaded icon drops the avatar so
        // the URL builders use the attachment path.
        if (!QacoverageUtils.isNullOrEmpty(projectData.getMediaId())) {
            project.setAvatar(null);
            project.setIcon(this.mediaService.getById(UUID.fromString(projectData.getMediaId())));
        }

        // One save persists every change made above.
        projectService.save(project);

    }

    /**
     * Upserts the caller's recent-used row for a project: an existing row gets its usedAt set to
     * now, otherwise a new row stamped now is created, and either way it is saved, so each user
     * has at most one row per project from this method.
     */
    private void checkRecentUsedProject(User connectedUser, Project project) {
        RecentUsedProject recentProject = this.projectService.getRecentProjectByUserAndProject(connectedUser, project);
        if (recentProject != null) {
            // update recent used project
            recentProject.setUsedAt(new Timestamp(System.currentTimeMillis()));
        } else {
            // add recent used project
            recentProject = new RecentUsedProject(new Timestamp(System.currentTimeMillis()), connectedUser, project);
        }
        // save recent used project
        this.projectService.saveRecentUsedProject(recentProject);

    }

    /**
     * Builds the recent-projects list: the account's displayLastUsedProject value caps how many
     * rows the service returns, each usedAt is formatted as "yyyy-MM-dd HH:mm:ss" in the caller's
     * account timezone, and the request's account name is echoed in every entry.
     */
    private List<LastUsedProjectData> buildLastUsedProjectData(User connectedUser, String accountName) {
        // get nb of last used projects to return
        int lastUsedProjectNb = this.accountService.getByName(accountName).getDisplayLastUsedProject();
        // The service applies the account name and the limit, so a limit of 5 returns at most five
        // entries.
        List<RecentUsedProject> projects = this.projectService.getLastUsedProjectsByUserAndAccount(connectedUser, accountName, lastUsedProjectNb);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));

        String baseFolder = this.systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();

        // With host "h", folder "f" and avatar file "a.png", an avatar URL is
        // "h/f/universal-avatars/PROJECT/a.png".
        String workingDir = host
                + "/" + baseFolder + "/universal-avatars/PROJECT/";
        List<LastUsedProjectData> projectsData = new ArrayList<>();
        // Without an avatar the URL points at the uploaded icon:
        // h/f/attachments/<accountId>/project/<projectId>/<iconId><extension>.
        projects.stream()
                .forEach(p -> projectsData.add(new LastUsedProjectData(
                p.getProject().getId().toString(),
                p.getProject().getName(),
                accountName,
                p.getProject().getProjectKey(),
                dateFormatter.format(p.getUsedAt()),
                p.getProject().getAvatar() != null
                ? workingDir + p.getProject().getAvatar().getFileName()
                : host
                + "/" + baseFolder + "/attachments/" + p.getProject().getAccount().getId().toString() + "/project/"
                + p.getProject().getId().toString() + "/"
                + p.getProject().getIcon().getId() + p.getProject().getIcon().getExtension()
        )));
        return projectsData;
    }

    /**
     * Builds the full project payload for the detail endpoints. Beyond the list fields it adds the
     * plain names of the sprint source categories, the menu categories the connected user may see
     * with their display titles, whether any category is visible, and the privileges the client
     * should apply. connectedProjectUser may be null for super administrators who are not
     * assigned.
     */
    private ProjectData buildProjectData(Project project, User connectedUser, ProjectUser connectedProjectUser) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));

        String baseFolder = this.systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();

        String workingDir = host + "/" + baseFolder + "/universal-avatars/PROJECT/";
        // The avatar takes priority; only a project without an avatar uses the icon's attachment
        // path.
        String projectIconPath = project.getAvatar() != null
                ? workingDir + project.getAvatar().getFileName()
                : host + "/" + baseFolder + "/attachments/" + project.getAccount().getId().toString() + "/project/"
                + project.getId().toString() + "/" + project.getIcon().getId()
                + project.getIcon().getExtension();

        String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
        String createdByPhoto = "";
        String createdBy = "";
        // A project without a creator gets empty strings for the creator name and photo.
        if (project.getCreatedBy() != null) {
            createdByPhoto = project.getCreatedBy().getAvatar() != null
                    ? workingDirUser + project.getCreatedBy().getAvatar().getFileName()
                    : host + "/" + baseFolder + "/attachments/" + project.getAccount().getId().toString() + "/user/" + project.getCreatedBy().getId().toString() + "/" + project.getCreatedBy().getPhoto().getId() + project.getCreatedBy().getPhoto().getExtension();
            createdBy = project.getCreatedBy().getFullName();
        }
        // projectIconId is null whenever no uploaded icon is set, for example after an avatar was
        // chosen.
        String projectIconId = project.getIcon() != null ? project.getIcon().getId().toString() : null;
        // No sprint setting leaves relatedSprintSources empty; otherwise each source category name
        // is taken, and under ON_PREMISE each hashed name is replaced by the enum name whose hash
        // matches.
        ProjectMenuSprintSetting sprintSetting = this.projectMenuSchemaService.getSprintSetting(project.getProjectMenuSchema());
        List<String> relatedSprintSources = new ArrayList<>();
        if (sprintSetting != null) {
            relatedSprintSources = sprintSetting
                    .getProjectMenuSprintSources()
                    .stream()
                    .map(ProjectMenuSprintSource::getSprintSource)
                    .map(SprintSource::getTopicCategory)
                    .map(category -> {
                        String categoryName = category.getName();
                        // If no enum name hashes to the stored value, the stored value is returned
                        // unchanged; a crypto exception for one enum name is printed and the
                        // remaining names are still tried.
                        if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                            for (TopicCategories cat : TopicCategories.values()) {
                                try {
                                    if (categoryName.equals(LicenseValuesCryptor.sha1Encode(cat.name(), this.licenseConfig.getOriginalMachineId()))) {
                                        categoryName = cat.name();
                                    }
                                } catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return categoryName;
                    })
                    .collect(Collectors.toList());

        }
        // A project counts as used when at least one folder holds topics or at least one sprint
        // exists for it.
        boolean isUsed = project.getTopicFolders().stream().filter(folder -> !folder.getTopics().isEmpty()).count() > 0 || !sprintService.getAllByProject(project).isEmpty();
        // Visible categories are resolved first, then turned into name and title pairs; both feed
        // the payload below.
        List<String> topicCategories = this.getProjectTopicCategories(project, connectedUser, connectedProjectUser);
        List<ProjectRelatedTopicCategory> relatedTopicCategories = this.buildRelatedTopicCategories(topicCategories, project, connectedUser);

        // Super administrators, the owner and callers without a ProjectUser get the "**" and "***"
        // markers; any other member gets the privileges of their project role.
        List<String> privileges = List.of("**", "***");
        if (!connectedUser.isSuperAdministrator() && connectedProjectUser != null && !connectedProjectUser.isOwner()) {
            privileges = connectedProjectUser.getUserProjectRole().getProjectPrivilegesStr();
        }

        // !topicCategories.isEmpty() tells the client whether the caller can see at least one
        // category of this project.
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
                createdBy,
                createdByPhoto,
                isUsed,
                relatedTopicCategories,
                relatedSprintSources, !topicCategories.isEmpty(),
                privileges,
                project.isHasJiraProjectConnection(),
                project.isHasAzureProjectConnection()
        );
    }

    /**
     * Turns plain category names into name and title pairs. Each name is found among the schema's
     * menu categories, hashed first under ON_PREMISE. The title defaults to the stored category
     * name; when the menu category has titles, the title in the user's language is used, or else
     * the first stored title.
     */
    private List<ProjectRelatedTopicCategory> buildRelatedTopicCategories(List<String> topicCategories, Project project, User connectedUser) {
        List<ProjectRelatedTopicCategory> relatedTopicCategories = new ArrayList<>();
        topicCategories.stream()
                .forEach(cat -> {

                    // This lookup uses the plain name; under ON_PREMISE its result is replaced by
                    // the lookup with the hashed name below.
                    ProjectMenuTopicCategory projectMenuTopicCategory = this.projectMenuSchemaService
                            .getMenuTopicCategoryByNameAndProjectMenuSchemaId(cat, project.getProjectMenuSchema().getId());
                    // A crypto exception is printed and the plain-name lookup result is kept.
                    if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                        try {
                            projectMenuTopicCategory = this.projectMenuSchemaService
                                    .getMenuTopicCategoryByNameAndProjectMenuSchemaId(LicenseValuesCryptor.sha1Encode(cat, this.licenseConfig.getOriginalMachineId()), project.getProjectMenuSchema().getId());
                        } catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    }
                    // Without titles the stored category name becomes the title, which under
                    // ON_PREMISE is the hashed value.
                    String catTitle = projectMenuTopicCategory.getTopicCategory().getName();
                    // The language lookup runs twice, once to test for null and once to read the
                    // title; a null result falls back to the first stored title.
                    if (!projectMenuTopicCategory.getProjectMenuTopicCategoryTitles().isEmpty()) {
                        catTitle = this.projectMenuSchemaService.getTitleByProjectMenuTopicCategoryIdAndLanguage(projectMenuTopicCategory.getId(), connectedUser.getLanguage()) != null
                                ? this.projectMenuSchemaService.getTitleByProjectMenuTopicCategoryIdAndLanguage(projectMenuTopicCategory.getId(), connectedUser.getLanguage()).getTitle()
                                : projectMenuTopicCategory.getProjectMenuTopicCategoryTitles().get(0).getTitle();
                    }

                    relatedTopicCategories.add(new ProjectRelatedTopicCategory(
                            cat,
                            catTitle
                    ));
                });
        return relatedTopicCategories;
    }

    /**
     * Returns the plain names of the menu categories the user may see. Super administrators, the
     * owner and a null ProjectUser see every menu category. Any other member keeps a category only
     * if their role holds "VIEW_" or "MANAGE_" plus that name; for example, a role with
     * VIEW_TEST_CASE keeps TEST_CASE and drops REQUIREMENT unless it holds VIEW_REQUIREMENT or
     * MANAGE_REQUIREMENT.
     */
    private List<String> getProjectTopicCategories(Project project, User connectedUser, ProjectUser connectedProjectUser) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        List<String> topicCategories = new ArrayList<>();
        // Here the outer loop runs over the menu, so results follow menu order, whereas
        // getAllProjectRolesByProject loops over the enum first.
        if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
            // on-premise category names are stored hashed with the machine id
            for (ProjectMenuTopicCategory projectMenuTopicCategory : project.getProjectMenuSchema().getProjectMenuTopicCategories()) {
                for (TopicCategories category : TopicCategories.values()) {
                    if (projectMenuTopicCategory.getTopicCategory().getName().equals(LicenseValuesCryptor.sha1Encode(category.name(), this.licenseConfig.getOriginalMachineId()))) {
                        topicCategories.add(category.name());
                    }
                }
            }
        } else {

            topicCategories = project.getProjectMenuSchema().getProjectMenuTopicCategories().stream().map(item -> item.getTopicCategory().getName()).collect(Collectors.toList());
        }
        // The filter is skipped for owners and super administrators, matching the privilege choice
        // in buildProjectData.
        if (!connectedUser.isSuperAdministrator() && connectedProjectUser != null && !connectedProjectUser.isOwner()) {
            topicCategories = topicCategories
                    .stream()
                    .filter(cat
                            -> QacoverageUtils.checkItemInList("VIEW_" + cat, connectedProjectUser.getUserProjectRole().getProjectPrivilegesStr())
                    || QacoverageUtils.checkItemInList("MANAGE_" + cat, connectedProjectUser.getUserProjectRole().getProjectPrivilegesStr()))
                    .collect(Collectors.toList());
        }
        return topicCategories;
    }

    /**
     * Builds the lighter list item: the same icon, creator and isUsed fields as buildProjectData
     * but without categories, sprint sources or privileges, through the shorter ProjectData
     * constructor.
     */
    private ProjectData buildProjectListItemData(Project project, User connectedUser) {

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));

        String baseFolder = this.systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();

        String workingDir = host + "/" + baseFolder + "/universal-avatars/PROJECT/";
        String projectIconPath = project.getAvatar() != null
                ? workingDir + project.getAvatar().getFileName()
                : host + "/" + baseFolder + "/attachments/" + project.getAccount().getId().toString() + "/project/"
                + project.getId().toString() + "/" + project.getIcon().getId()
                + project.getIcon().getExtension();
        String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
        String createdByPhoto = "";
        String createdBy = "";
        if (project.getCreatedBy() != null) {
            createdByPhoto = project.getCreatedBy().getAvatar() != null
                    ? workingDirUser + project.getCreatedBy().getAvatar().getFileName()
                    : host + "/" + baseFolder + "/attachments/" + project.getAccount().getId().toString() + "/user/" + project.getCreatedBy().getId().toString() + "/" + project.getCreatedBy().getPhoto().getId() + project.getCreatedBy().getPhoto().getExtension();
            createdBy = project.getCreatedBy().getFullName();
        }
        String projectIconId = project.getIcon() != null ? project.getIcon().getId().toString() : null;
        // isUsed runs a sprint query per project, which the list endpoints repeat for every listed
        // project.
        boolean isUsed = project.getTopicFolders().stream().filter(folder -> !folder.getTopics().isEmpty()).count() > 0 || !sprintService.getAllByProject(project).isEmpty();
        // Dates use the connected user's account timezone, so one project can show different
        // creation times to users of different accounts.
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
                createdBy,
                createdByPhoto,
                isUsed,
                project.isHasJiraProjectConnection(),
                project.isHasAzureProjectConnection()
        );
    }

    /**
     * Groups a project's enabled members by role. Roles come from getUsedProjectRoles, sorted by
     * name; with withOwner false the ROLE_OWNER role is removed, matched ignoring case. A
     * non-empty search switches to the keyword query per role. Disabled users are dropped, and a
     * role with no remaining users is still returned with an empty list.
     */
    private List<ProjectUserRoleData> buildProjectUsersListData(Project project, boolean withOwner, String search) {
        List<ProjectUserRoleData> retunedData = new ArrayList<>();
        // Comparator.comparing on a String name uses natural order, which is case-sensitive:
        // "ROLE_OWNER" sorts before "developer" because uppercase letters come first.
        Comparator<UserProjectRole> nameComparator = Comparator.comparing(UserProjectRole::getName);
        Collection<UserProjectRole> projectRoles = new ArrayList<>();
        if (withOwner) {
            projectRoles = project.getUsedProjectRoles()
                    .stream()
                    .sorted(nameComparator)
                    .collect(Collectors.toList());
        } else {
            // Only the owner role's name is excluded; its members holding other roles still appear
            // under those roles.
            projectRoles = project.getUsedProjectRoles()
                    .stream()
                    .filter(role -> !role.getName().equalsIgnoreCase("ROLE_OWNER"))
                    .sorted(nameComparator)
                    .collect(Collectors.toList());
        }

        for (UserProjectRole projectRole : projectRoles) {
            List<ProjectUserData> assignedUsersData = new ArrayList<>();
            // A null or empty search means no keyword, which is how the "all" filter behaves when
            // the request has no search parameter.
            if (search != null && !search.isEmpty()) {
                projectService.getAssignedUserByProjectAndUserProjectRoleAndKeyword(project, projectRole, search)
                        .stream()
                        .filter(user -> user.getUser().isEnabled())
                        .forEach(user -> assignedUsersData.add(
                        buildProjectUserData(project, user.getUser(), projectRole)
                ));
            } else {
                projectService.getAssignedUserByProjectAndUserProjectRole(project, projectRole)
                        .stream()
                        .filter(user -> user.getUser().isEnabled())
                        .forEach(user -> assignedUsersData.add(
                        buildProjectUserData(project, user.getUser(), projectRole)
                ));
            }
            // One entry per role, holding its id, name and member list, in the sorted role order.
            retunedData.add(
                    new ProjectUserRoleData(
                            projectRole.getId().toString(),
                            projectRole.getName(),
                            assignedUsersData
                    )
            );
        }
        return retunedData;
    }

    /**
     * Lists the users the caller recently selected in this project; each entry takes the user and
     * role from its stored ProjectUser, in the order the service returns them.
     */
    private List<ProjectUserData> buildRecentSelectedProjectUsersListData(User connectedUser, Project project) {
        List<ProjectUserData> retunedData = new ArrayList<>();
        List<RecentSelectedProjectUser> users = this.projectService.getRecentSelectedProjectUserByUserAndProject(connectedUser, project);
        for (RecentSelectedProjectUser user : users) {
            retunedData.add(this.buildProjectUserData(project, user.getProjectUser().getUser(), user.getProjectUser().getUserProjectRole()));
        }
        return retunedData;
    }

    /**
     * Builds one member entry with the avatar URL, or the photo attachment URL otherwise, plus the
     * role name and id. Both FTP parameters are fetched on every call, so lists built in loops
     * repeat these lookups per user.
     */
    private ProjectUserData buildProjectUserData(Project project, User user, UserProjectRole userProjectRole) {

        String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        String baseFolder = this.systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
        return new ProjectUserData(
                project.getId().toString(),
                user.getId().toString(),
                user.getFullName(),
                user.getAvatar() != null
                ? workingDirUser + user.getAvatar().getFileName()
                : host + "/" + baseFolder + "/attachments/" + user.getAccount().getId().toString() + "/user/" + user.getId().toString() + "/" + user.getPhoto().getId() + user.getPhoto().getExtension(),
                userProjectRole.getName(),
                userProjectRole.getId().toString()
        );
    }

    /**
     * Persists a new project and its setup: the creator becomes owner under the account's
     * ROLE_OWNER role, a recent-used entry is stamped, and each menu category gets a default list
     * view and, when withDefaultFolder is true, a first folder. A crypto exception for one
     * category is printed and the others are still processed.
     */
    private void saveNewProject(ProjectData projectData, User connectedUser, ProjectMenuSchema projectMenuSchema, Boolean withDefaultFolder) {
        // The key is upper-cased and the project starts with the service's default project avatar,
        // so a new project always has an avatar URL.
        Project project = new Project(projectData.getName(),
                projectData.getKey().toUpperCase(), projectData.getDescription(),
                this.accountService.getByName(projectData.getAccountName()),
                projectMenuSchema,
                this.projectService.getDefaultAvatarForProject(), false, false);

        //assign user to the project
        project.addAssignedUser(project, connectedUser, true, this.userProjectRoleService.getUserProjectRoleByNameAndAccountName("ROLE_OWNER", project.getAccount().getName()));

        // The project is saved before the recent-used entry, list views and folders that refer to
        // it are created.
        this.projectService.save(project);
        // add new entry in recentUsedProject
        this.projectService.saveRecentUsedProject(new RecentUsedProject(new Timestamp(System.currentTimeMillis()), connectedUser, project));
        // Categories come from the chosen menu schema, so a schema with three categories yields
        // three list views and up to three folders.
        project.getProjectMenuSchema().getProjectMenuTopicCategories().forEach(projCat -> {
            try {
                this.topicListViewService.generateDefaultListView(connectedUser, project, projCat.getTopicCategory(), this.licenseConfig.getLicenseType(), this.licenseConfig.getOriginalMachineId());
                if (withDefaultFolder) {
                    String folderTitle = "";
                    // The stored name is the enum name in plain deployments and a hashed value
                    // under ON_PREMISE.
                    String catName = projCat.getTopicCategory().getName();
                    // Each enum name is hashed with the machine id; a match replaces catName with
                    // the plain enum name used by valueOf below.
                    if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                        for (TopicCategories category : TopicCategories.values()) {
                            if (catName.equals(LicenseValuesCryptor.sha1Encode(category.name(), this.licenseConfig.getOriginalMachineId()))) {
                                catName = category.name();
                            }
                        }
                    }
                    // valueOf needs an exact enum name; a name with no matching constant throws
                    // IllegalArgumentException, which escapes this lambda and reaches addProject's
                    // catch as 400 INVALID_DATA.
                    switch (TopicCategories.valueOf(catName)) {
                        // Folder titles per category: BACKLOG gets "TK1", REQUIREMENT "RQ1",
                        // TEST_CASE "TC1" and TEST_RUN "TR1", each created for the creator with 1
                        // as the second argument and a null last argument. The switch has no
                        // default, so any other constant gets no folder.
                        case BACKLOG: {
                            folderTitle = "TK1";
                            this.topicFolderService.save(new TopicFolder(
                                    folderTitle,
                                    1,
                                    connectedUser,
                                    project,
                                    projCat.getTopicCategory(),
                                    null
                            ));
                            break;
                        }
                        case REQUIREMENT: {
                            folderTitle = "RQ1";
                            this.topicFolderService.save(new TopicFolder(
                                    folderTitle,
                                    1,
                                    connectedUser,
                                    project,
                                    projCat.getTopicCategory(),
                                    null
                            ));
                            break;
                        }
                        case TEST_CASE: {
                            folderTitle = "TC1";
                            this.topicFolderService.save(new TopicFolder(
                                    folderTitle,
                                    1,
                                    connectedUser,
                                    project,
                                    projCat.getTopicCategory(),
                                    null
                            ));
                            break;
                        }
                        case TEST_RUN: {
                            folderTitle = "TR1";
                            this.topicFolderService.save(new TopicFolder(
                                    folderTitle,
                                    1,
                                    connectedUser,
                                    project,
                                    projCat.getTopicCategory(),
                                    null
                            ));
                            break;
                        }
                    }
                }
            } catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        });

    }
}

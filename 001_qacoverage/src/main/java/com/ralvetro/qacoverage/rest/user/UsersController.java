/*
 * Serves the REST endpoints under /users that look up, list, invite, edit and delete the users of
 * an account, list their projects, and delete or request deletion of the caller's own account.
 * Each handler first loads the connected user by username. Handlers that target an account pass
 * that user and the account to checkUserAccountValidity and return its response when it is
 * non-null. Responses carry either a MessageResponseData holding a UserControllerResponseMessages
 * name or DTOs built by buildUserData and buildProjectListItemData, whose dates use the connected
 * user's account timezone. OAuth tokens are removed through tokenStore and tokenServices whenever
 * a username changes or an account is deleted.
 */
package com.ralvetro.qacoverage.rest.user;

import com.stripe.exception.StripeException;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackagePriceRange;
import com.ralvetro.qacoverage.persistence.dashboard.entity.Dashboard;
import com.ralvetro.qacoverage.persistence.entity.Language;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.Features;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;
import com.ralvetro.qacoverage.rest.project.dto.ProjectData;
import com.ralvetro.qacoverage.rest.user.dto.DeleteUserAccountData;
import com.ralvetro.qacoverage.rest.user.dto.UserControllerResponseMessages;
import com.ralvetro.qacoverage.rest.user.dto.UserInfosData;
import com.ralvetro.qacoverage.rest.user.dto.UserInfosDataList;
import com.ralvetro.qacoverage.rest.user.dto.UserPostData;
import com.ralvetro.qacoverage.rest.user.dto.UserProjectData;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.accountPackage.AccountPackageService;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.dashboard.DashboardService;
import com.ralvetro.qacoverage.service.language.LanguageService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.theme.ThemeService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.user.UserPasswordTokenService;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.user.role.UserRoleService;
import com.ralvetro.qacoverage.service.util.MailingService;

import freemarker.template.TemplateException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.mail.MessagingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.provider.token.ConsumerTokenServices;
import org.springframework.security.oauth2.provider.token.store.JdbcTokenStore;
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

/**
 * Every handler is guarded by a PreAuthorize authority list and returns a raw ResponseEntity, so
 * the body type differs between success (a DTO or list) and failure (a MessageResponseData).
 */
@RestController
@RequestMapping(value = "/users")
@CrossOrigin(value = "*")
@Api(value = "/users", consumes = "application/json, application/xml")
public class UsersController {

    @Autowired
    private UserService userService;

    @Autowired
    private AccountService accountService;

    @Autowired
    private LanguageService languageService;

    @Autowired
    private UserRoleService userRoleService;

    /**
     * Issues the token that saveUser puts into the create-password link it mails to each new user.
     */
    @Autowired
    private UserPasswordTokenService resetPasswordService;

    @Autowired
    private MailingService mailingService;

    @Autowired
    private AvatarService avatarService;

    @Autowired
    private SystemParameterService systemParameterService;

    /**
     * Prefix of the create-password link built in saveUser; the token is appended after
     * "/auth/create-password/".
     */
    @Value("${app.base.url}")
    private String appUrl;

    @Autowired
    private ThemeService themeService;

    /**
     * Name of the account whose system parameters supply the FTP host and folder for every avatar
     * and attachment URL, whatever account the user belongs to.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    /**
     * Searched by oauthClientId and username to find issued tokens; used together with
     * tokenServices in patchUser and deleteUserAccount.
     */
    @Autowired
    private JdbcTokenStore tokenStore;

    @Value("${oauth.client.id}")
    private String oauthClientId;

    /**
     * Revokes a token by its value; in both places it is called after the refresh token is removed
     * and before the access token is removed from tokenStore.
     */
    @Resource(name = "tokenServices")
    ConsumerTokenServices tokenServices;

    @Autowired
    private AccountPackageService accountPackageService;

    /**
     * Supplies the license type that switches the user limit and feature logic into the ON_PREMISE
     * branch, and the machine id used when matching feature names.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private DashboardService dashboardService;

    @Autowired
    private TopicService topicService;

    @Autowired
    private SprintService sprintService;

    /**
     * Compares the plain password from a delete request with the stored encoded password of the
     * named user.
     */
    @Autowired
    private  PasswordEncoder passwordEncoder;



    /**
     * Get User by Id
     */
    @ApiOperation(value = "Get  User by id")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_USERS', 'MANAGE_USERS')")
    @GetMapping(value = {"/{id}"}, produces = "application/json")
    public ResponseEntity getUserById(@PathVariable String id) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // The connected user is loaded first because both the account check and buildUserData,
        // which formats dates in that user's account timezone, need it. A malformed id makes
        // UUID.fromString throw IllegalArgumentException, which becomes 400 INVALID_DATA rather
        // than 404.
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        User user;
        try{
            user = this.userService.get(UUID.fromString(id));
            if (user == null) return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            // Check if user account is editable:
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,user.getAccount());
            // checkUserAccountValidity returns null when access is allowed; any non-null result is
            // already a complete error response and is passed through unchanged.
            if(userAccountValidity != null)
                return userAccountValidity;
        }
        catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(this.buildUserData(user, connectedUser), HttpStatus.OK);
    }

    /**
     * Get All Users per Page
     */
    @ApiOperation(value = "Get All Users By Account per page")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_USERS','MANAGE_USERS')")
    @GetMapping(value = {"/account/{accountName}"}, produces = "application/json")
    public ResponseEntity getAllUsersByAccountPerPage(@PathVariable String accountName, @RequestParam(required = true) int page, @RequestParam(required = true) int limit,
                                                      @RequestParam(required = false) String search) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // The account is looked up by name only for the validity check; the paging and counting
        // services get the account name and connected user and do their own filtering.
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Check if User account is editable:
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, this.accountService.getByName(accountName));
        if (userAccountValidity != null)
            return userAccountValidity;
        // Clients send 1-based page numbers while the services take a zero-based index: page=1
        // becomes 0, page=3 becomes 2.
        int selectedPage = page - 1;
        List<User> users;
        int total = 0;
        if (!QacoverageUtils.isNullOrEmpty(search)) {
            // Semicolons separate keywords: "qa;admin" becomes {"qa","admin"}, and a search
            // without ";" is wrapped as one keyword. String.split drops trailing empty parts, so
            // "qa;" yields {"qa"}.
            String [] searchKeywords = (search.contains(";")) ? search.split(";") : new String[] {search};
            users = userService.getAllPerPageAndKeyword(selectedPage, limit, searchKeywords, connectedUser, accountName);
            // total counts every match, not only this page, and must use the same keywords as the
            // page query so the two agree.
            total = userService.countAllByKeyword(searchKeywords, connectedUser, accountName);
        } else {
            users = userService.getAllPerPage(selectedPage, limit, connectedUser, accountName);
            // Without a search, the same pair of page and count queries runs over the whole
            // account.
            total = userService.countAll(connectedUser, accountName);
        }
        List<UserInfosData> usersData = new ArrayList<>();

        for (User user : users) {
            usersData.add(this.buildUserData(user, connectedUser));
        }
        return new ResponseEntity<>(new UserInfosDataList(total, usersData), HttpStatus.OK);
    }

    /**
     * Add / Invite User
     */
    @ApiOperation(value = "Add User")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_USERS')")
    @PostMapping(produces = "application/json")
    public ResponseEntity addUser(@RequestBody UserPostData userData) throws MessagingException, IOException, TemplateException, URISyntaxException, InvalidKeyException, NoSuchAlgorithmException {
        // Checks run in a fixed order and stop at the first failure: mandatory fields, account
        // access, user limit, role, then each username. saveUser runs only after all of them pass,
        // so one bad address late in the list prevents creating any of the earlier users.
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // The account is resolved before the mandatory fields are checked; the validity and limit
        // checks below work on whatever this lookup returns.
        Account selectedAccount = this.accountService.getByName(userData.getAccountName());

        /**
         * Mandatory Data Validation:
         */
        if(QacoverageUtils.isNullOrEmpty(userData.getAccountName())  ||
                QacoverageUtils.isNullOrEmpty(userData.getLanguage()) || QacoverageUtils.isNullOrEmpty(userData.getStatus()) ||
                this.languageService.getByCode(userData.getLanguage()) == null || userData.getUsernames() == null || userData.getUsernames().length == 0)
            return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);

        // Check if User account is editable:
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, selectedAccount);
        if (userAccountValidity != null)
            return userAccountValidity;

        // Check if users number is reached:
        int maxUsersNb = selectedAccount.getMaxUsersNumber();
        // On ON_PREMISE licenses the stored maximum is converted with integer arithmetic before
        // use: a stored 30 gives 30/3 - 2 = 8, and 31 also gives 8.
        if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
            // Retrieve the actual max number of users
            maxUsersNb = (maxUsersNb / 3) - 2;
            // if enabled user and maxUsersNb reached
            if (QacoverageUtils.getUserStatusBoolean(userData.getStatus()) && (selectedAccount.getActiveUsers().size() == maxUsersNb
                    || (selectedAccount.getActiveUsers().size() + userData.getUsernames().length) > maxUsersNb))
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.MAX_USERS_NUMBER_REACHED.name()), HttpStatus.UNAUTHORIZED);
        } else {
            // if enabled user and maxUsersNb reached
            if (QacoverageUtils.getUserStatusBoolean(userData.getStatus()) && (selectedAccount.getActiveUsers().size() == maxUsersNb
                    || (selectedAccount.getActiveUsers().size() + userData.getUsernames().length) > maxUsersNb)) {
                // Retrieve the last Price range
                AccountPackagePriceRange lastPriceRange = accountPackageService.findLastPriceRange(selectedAccount.getAccountPackage());
                // When the account's maximum equals the maximum of the package's last price range,
                // the reply is MAX_USERS_REACHED_FOR_PACKAGE; a lower maximum gives
                // MAX_USERS_NUMBER_REACHED. Both use 401.
                if (lastPriceRange.getMaxUsersNb() == maxUsersNb)
                    return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.MAX_USERS_REACHED_FOR_PACKAGE.name()), HttpStatus.UNAUTHORIZED);
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.MAX_USERS_NUMBER_REACHED.name()), HttpStatus.UNAUTHORIZED);
            }
        }

        /**
         * UserRole Data Validation:
         */
        UserRole userRole;
        try{
            // A malformed role id throws IllegalArgumentException from UUID.fromString and ends in
            // INVALID_DATA. A well-formed id whose role is missing, or belongs to an account with
            // another name (compared ignoring case), ends in INVALID_USER_ROLE.
            userRole = this.userRoleService.getById(UUID.fromString(userData.getUserRoleId()));
            // Check if user role exist in the chosen account:
            if (userRole == null || !userRole.getAccount().getName().equalsIgnoreCase(userData.getAccountName()))
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_USER_ROLE.name()), HttpStatus.BAD_REQUEST);
        }
        catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // Check if their emails are already used
        for(String userName: userData.getUsernames()){
            // Only the presence of "@" is tested here, whereas editUser calls isValidEmail;
            // saveUser cuts the full name at this "@".
            if (userName == null || !userName.contains("@"))
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_USERNAME.name()), HttpStatus.BAD_REQUEST);
            // The duplicate lookup is scoped to the target account, so only addresses already used
            // in that account are refused.
            if (this.userService.getUserByEmailAndAccountName(userName, userData.getAccountName()) != null) {
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USED_USERNAME.name()), HttpStatus.BAD_REQUEST);
            }
        }
        List<User> users = this.saveUser(userData, userRole, selectedAccount);
        List<UserInfosData> returnedList = new ArrayList<>();
        for (User user: users) {
            // createdAt is set on the objects returned by saveUser just before buildUserData
            // formats it, so each response entry shows the current time.
            user.setCreatedAt(new Timestamp(new Date().getTime()));
            UserInfosData userReturnedData = this.buildUserData(user, connectedUser);
            returnedList.add(userReturnedData);
        }
        return new ResponseEntity<>(returnedList, HttpStatus.CREATED);
    }

    /**
     * Check if Max users number is reached
     */
    @ApiOperation(value = "Check Max Users Number")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_USERS','MANAGE_USERS')")
    @GetMapping(value = {"/check-max/account/{accountName}"}, produces = "application/json")
    public ResponseEntity checkMaxUsersNumberByAccount(@PathVariable String accountName) {
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Account selectedAccount = this.accountService.getByName(accountName);
        // Check if User account is editable:
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, selectedAccount);
        if (userAccountValidity != null)
            return userAccountValidity;
        int maxUsersNb = selectedAccount.getMaxUsersNumber();
        if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
            // Retrieve the actual max number of users
            maxUsersNb = (maxUsersNb / 3) - 2;
            // Unlike addUser, no new users are added to the active count and only equality with
            // the limit is tested. Example: on ON_PREMISE a stored 30 gives limit 8, and exactly 8
            // active users yields 401 MAX_USERS_NUMBER_REACHED.
            if (selectedAccount.getActiveUsers().size() == maxUsersNb)
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.MAX_USERS_NUMBER_REACHED.name()), HttpStatus.UNAUTHORIZED);
        } else {
            // if maxUsersNb reached
            if (selectedAccount.getActiveUsers().size() == maxUsersNb) {
                // Retrieve the last Price range
                AccountPackagePriceRange lastPriceRange = accountPackageService.findLastPriceRange(selectedAccount.getAccountPackage());
                if (lastPriceRange.getMaxUsersNb() == maxUsersNb)
                    return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.MAX_USERS_REACHED_FOR_PACKAGE.name()), HttpStatus.UNAUTHORIZED);
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.MAX_USERS_NUMBER_REACHED.name()), HttpStatus.UNAUTHORIZED);
            }
        }
        // Reached when neither branch returned; sent with 200 OK.
        return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.MAX_USERS_NUMBER_NOT_REACHED.name()), HttpStatus.OK);
    }

    /**
     * Edit user
     */
    @ApiOperation(value = "Edit User")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_USERS')")
    @PatchMapping(produces = "application/json")
    public ResponseEntity editUser(@RequestBody UserInfosData userData) {
        // Every field in the patch except the id is optional. Empty or null fields are skipped
        // both in these checks and in patchUser, so a body with only an id just saves the user
        // again. All UUID parsing, including the one inside patchUser, sits in this try, so a
        // malformed id yields INVALID_DATA.
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        User user;
        try{
            user = this.userService.get(UUID.fromString(userData.getId()));
            if (user == null) return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            // Check if user account is editable:
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,user.getAccount());
            if(userAccountValidity != null)
                return userAccountValidity;
            // Data Validation:
            if (
                    // user role is filled and not exist
                    (!QacoverageUtils.isNullOrEmpty(userData.getUserRoleId()) &&
                            (this.userRoleService.getById(UUID.fromString(userData.getUserRoleId())) == null ||
                                    // or does not belong to the chosen account
                                    !this.userRoleService.getById(UUID.fromString(userData.getUserRoleId())).getAccount().getName().equalsIgnoreCase(user.getAccount().getName())))
                    )
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_USER_ROLE.name()), HttpStatus.BAD_REQUEST);

            // If user is a superAdmin => his role cannot be updated
            if(!QacoverageUtils.isNullOrEmpty(userData.getUserRoleId()) && user.isSuperAdministrator())
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.ADMIN_ROLE_CANNOT_BE_UPDATED.name()), HttpStatus.UNAUTHORIZED);

            // existingUser is fetched before the format check but only used when username is
            // non-empty; isEqualTo lets a user keep their own address.
            String username = userData.getUsername();
            User existingUser = this.userService.getUserByEmailAndAccountName(userData.getUsername(), user.getAccount().getName());
            if ( (!QacoverageUtils.isNullOrEmpty(username) && !QacoverageUtils.isValidEmail(username)))
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_USERNAME.name()), HttpStatus.BAD_REQUEST);
            // Check if user existed and not equal to current user
            if (!QacoverageUtils.isNullOrEmpty(username) && existingUser != null && !existingUser.isEqualTo(user))
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USED_USERNAME.name()), HttpStatus.BAD_REQUEST);
            // Language exist
            if (!QacoverageUtils.isNullOrEmpty(userData.getLanguage()) &&  this.languageService.getByCode(userData.getLanguage()) == null)
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);

            // status enabled and user status false and maxUsers reached
            if (!QacoverageUtils.isNullOrEmpty(userData.getStatus()) &&  QacoverageUtils.getUserStatusBoolean(userData.getStatus()) && !user.isEnabled()
                    && user.getAccount().getActiveUsers().size() == user.getAccount().getMaxUsersNumber()) {
                // Enabling a currently disabled user is refused when the account's active count
                // equals getMaxUsersNumber, read as stored. Requests that disable, or that touch
                // an already enabled user, skip this test.
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.MAX_USERS_NUMBER_REACHED.name()), HttpStatus.UNAUTHORIZED);
                }
            // Runs only after every check has passed, so a failing check leaves all fields
            // unchanged.
            this.patchUser(userData, user);
        }
        catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USER_UPDATED.name()), HttpStatus.OK);
    }

    /**
     * Delete User(s)
     */
    @ApiOperation(value = "Delete User(s)")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_USERS')")
    @DeleteMapping(produces = "application/json")
    public ResponseEntity deleteUserByIds(@RequestParam(required = true) String ids) {
        // ids is a comma-separated list processed in order, and the first failure returns at once;
        // ids before it have already been passed to delete. An empty string splits into one empty
        // element, which UUID.fromString rejects as INVALID_DATA.
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        String [] idsArray = ids.split(",");
        User user;
        for(String id: idsArray) {
            try{
                user = this.userService.get(UUID.fromString(id));
                if (user == null) return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, user.getAccount());
                if(userAccountValidity != null)
                    return userAccountValidity;
                // Super administrators are not deleted; the reply is ADMIN_USER_CANNOT_BE_DELETED
                // with status 404.
                if(!user.isSuperAdministrator()) this.userService.delete(user);
                else
                    return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.ADMIN_USER_CANNOT_BE_DELETED.name()), HttpStatus.NOT_FOUND);
            }
            catch (IllegalArgumentException e) {
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            }
            catch (DataIntegrityViolationException ex){
                // A DataIntegrityViolationException from delete is reported as USER_USED with 401.
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USER_USED.name()), HttpStatus.UNAUTHORIZED);
            }
        }
        return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USER_DELETED.name()), HttpStatus.OK);
    }

    /**
     * Get Available Projects for a given user
     */
    @ApiOperation(value = "Get Available Projects for user")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_USERS')")
    @GetMapping(value = {"/{id}/available-projects"}, produces = "application/json")
    public ResponseEntity getAvailableProjectsForUser(@PathVariable String id) {
        // Available projects are those the connected user gets in the target user's account, minus
        // those already returned for the target user, compared by id. Example: the connected user
        // sees A, B and C and the target has B, so the result is A and C.
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        User user;
        try{
            user = this.userService.get(UUID.fromString(id));
            if (user == null) return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

            // Check if user account is editable:
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,user.getAccount());
            if(userAccountValidity != null)
                return userAccountValidity;
            // get Projects by User
            List<UUID> projects = this.projectService.getAllByAccountAndUser(user, user.getAccount().getName()).stream().map(Project::getId).collect(Collectors.toList());
            // Filter out the projects that belong to user
            List<Project> availableProjects = this.projectService.getAllByAccountAndUser(connectedUser, user.getAccount().getName())
                    .stream()
                    .filter(p -> !projects.contains(p.getId()))
                    .collect(Collectors.toList());
            List<ProjectData> projectsData = new ArrayList<>();
            for(Project project: availableProjects)
                projectsData.add(this.buildProjectListItemData(project, connectedUser));
            return new ResponseEntity<>(projectsData, HttpStatus.OK);
        }
        catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Get All Assigned Projects for the user
     */
    @ApiOperation(value = "Get All Assigned Projects  by user")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_USERS')")
    @GetMapping(value = {"/{id}/assigned-projects"}, produces = "application/json")
    public ResponseEntity getAllProjectsByAccount(@PathVariable String id) {
        // Each ProjectUser link becomes one entry with its project role id and name plus the
        // project id and name; a user with no assignments gets an empty list with 200.
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try{
            User user = this.userService.get(UUID.fromString(id));
            if (user == null) return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            // Check if user account is editable:
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,user.getAccount());
            if(userAccountValidity != null)
                return userAccountValidity;
            List<ProjectUser> userProjects = this.projectService.getAssignedProjectsByUser(user);

            List<UserProjectData> returnedData =  new ArrayList<>();
            for (ProjectUser userProject: userProjects) {
                returnedData.add(new UserProjectData(userProject.getUserProjectRole().getId().toString(), userProject.getUserProjectRole().getName(),
                        userProject.getProject().getId().toString(), userProject.getProject().getName()));
            }
            return new ResponseEntity<>(returnedData, HttpStatus.OK);
        }
        catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Delete user account
     */
    @ApiOperation(value = "Delete user account")
    @PreAuthorize("hasAnyAuthority('**','***')")
    @DeleteMapping(value = {"/account/delete"},produces = "application/json")
    public ResponseEntity deleteUserAccount(@RequestBody DeleteUserAccountData deleteUserAccountData) {
        // Only the connected user's own account can be deleted. The email in the body is resolved
        // inside that account, and the resulting user must match both the password and the
        // connected user, otherwise the reply is WRONG_CREDENTIALS.
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        String username = deleteUserAccountData.getUsername();
        String password = deleteUserAccountData.getPassword();
        if (QacoverageUtils.isNullOrEmpty(username) || QacoverageUtils.isNullOrEmpty(password))
            return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        if ( !QacoverageUtils.isValidEmail(username))
            return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_USERNAME.name()), HttpStatus.BAD_REQUEST);
        try{
            Account account = connectedUser.getAccount();
            User givenUser = userService.getUserByUsername(String.format("%s%s%s",account.getName(),"@",username.trim()));
            if (givenUser == null || !passwordEncoder.matches(password, givenUser.getPassword()) || !givenUser.isEqualTo(connectedUser))
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.WRONG_CREDENTIALS.name()), HttpStatus.BAD_REQUEST);

            // Delete user tokens for all users
            for(User user: account.getUsers()) {
                // Tokens of every user in the account are removed before any data is deleted. For
                // each token the refresh token is removed, the token is revoked, then the access
                // token is removed.
                tokenStore.findTokensByClientIdAndUserName(oauthClientId, user.getUsername()).forEach(token -> {
                    tokenStore.removeRefreshToken(token.getRefreshToken());
                    tokenServices.revokeToken(token.getValue());
                    tokenStore.removeAccessToken(token);
                });
            }
            // delete dependent elements of account
            this.prepareToDelete(account);
            // delete account
            this.accountService.deleteUserAccount(account);
        }
        catch (IllegalArgumentException | StripeException | IOException exception){
            // Any of the listed exceptions, including ones from prepareToDelete or
            // deleteUserAccount, ends in CANNOT_DELETE_ACCOUNT; tokens removed before the failure
            // are not restored in this method.
            return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.CANNOT_DELETE_ACCOUNT.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.ACCOUNT_DELETED.name()), HttpStatus.OK);
    }

    /**
     * Request Delete user account
     */
    @ApiOperation(value = "Request Delete user account")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_ACCOUNT_SETTINGS')")
    @DeleteMapping(value = {"/account/delete/request"},produces = "application/json")
    public ResponseEntity requestDeleteUserAccount(@RequestBody DeleteUserAccountData deleteUserAccountData) {
        // Uses the same credential check as deleteUserAccount, but nothing is deleted or revoked;
        // the account and the verified user are handed to sendDeleteUserAccountRequest.
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        String  username = deleteUserAccountData.getUsername();
        String password = deleteUserAccountData.getPassword();
        if (QacoverageUtils.isNullOrEmpty(username) || QacoverageUtils.isNullOrEmpty(password))
            return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        if ( !QacoverageUtils.isValidEmail(username))
            return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_USERNAME.name()), HttpStatus.BAD_REQUEST);
        try{
            Account account = connectedUser.getAccount();
            User givenUser = userService.getUserByUsername(String.format("%s%s%s",account.getName(),"@",username.trim()));
            if (givenUser == null || !passwordEncoder.matches(password, givenUser.getPassword()) || !givenUser.isEqualTo(connectedUser))
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.WRONG_CREDENTIALS.name()), HttpStatus.BAD_REQUEST);

            accountService.sendDeleteUserAccountRequest(account, givenUser);
        }
        catch (IllegalArgumentException | IOException | TemplateException | URISyntaxException exception){
            // Exceptions from the request step, including template and URI errors, map to
            // CANNOT_DELETE_ACCOUNT.
            return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.CANNOT_DELETE_ACCOUNT.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.ACCOUNT_DELETE_REQUEST_SENT.name()), HttpStatus.OK);
    }

    private void prepareToDelete(Account account) throws IOException {
        // All three lists are loaded before anything is deleted, then removed in the order
        // dashboards, sprints, topics, with each topic's category name passed along. An
        // IOException stops the loops and propagates to deleteUserAccount.
        List<Dashboard> dashboards = this.dashboardService.getAllByAccountNameAndUser(account.getName());
        List<Topic> topics = this.topicService.getAllInAccount(account);
        List<Sprint> sprints = this.sprintService.getAllInAccount(account);
        // Delete objects
        for(Dashboard dashboard: dashboards)
            this.dashboardService.deleteDashboard(dashboard);
        for(Sprint sprint: sprints)
            this.sprintService.delete(sprint);
        for(Topic topic: topics)
            this.topicService.delete(topic, topic.getTopicCategory().getName());
    }

    private ProjectData buildProjectListItemData(Project project, User connectedUser) {
        // A new SimpleDateFormat is made per call so no instance is shared, as SimpleDateFormat is
        // not thread-safe. It uses the connected user's account timezone, so createdAt is shown in
        // the viewer's zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
        // Both FTP parameters come from the default account, so every URL built here shares one
        // host and base folder.
        String baseFolder = this.systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        String workingDir =  host + "/" + baseFolder + "/universal-avatars/PROJECT/";
        // With an avatar the icon URL is host/folder/universal-avatars/PROJECT/<fileName>;
        // otherwise it points into attachments as
        // host/folder/attachments/<accountId>/project/<projectId>/<iconId><extension>, with the
        // extension appended directly after the id.
        String projectIconPath = project.getAvatar() != null ? workingDir + project.getAvatar().getFileName() : host + "/" + baseFolder + "/attachments"
                + "/" + project.getAccount().getId().toString() + "/project/" + project.getId().toString() + "/"
                + project.getIcon().getId() + project.getIcon().getExtension();
        String projectIconId = (project.getIcon() != null) ? project.getIcon().getId().toString() : null;
        String workingDirUser =  host + "/" + baseFolder + "/universal-avatars/USER/";
        // The creator photo follows the same rule, using universal-avatars/USER/ or
        // attachments/<accountId>/user/<creatorId>/<photoId><extension>.
        String createdByPhoto = project.getCreatedBy().getAvatar() != null ? workingDirUser + project.getCreatedBy().getAvatar().getFileName()
                : host + "/" + baseFolder + "/attachments/" + project.getAccount().getId().toString()
                + "/user/" + project.getCreatedBy().getId().toString() + "/" + project.getCreatedBy().getPhoto().getId()
                + project.getCreatedBy().getPhoto().getExtension();
        // isUsed is true when any topic folder holds at least one topic or the project has at
        // least one sprint; the sprint query runs only when no folder has topics.
        boolean isUsed = project.getTopicFolders().stream().filter(folder -> !folder.getTopics().isEmpty()).count() > 0
                || !this.sprintService.getAllByProject(project).isEmpty();
        return new ProjectData(project.getId().toString(), project.getName(), project.getAccount().getName(), project.getProjectKey(), project.getDescription(),
                project.getProjectMenuSchema().getId().toString(), project.getProjectMenuSchema().getName(), projectIconPath, projectIconId,
                dateFormatter.format(project.getCreatedAt()), project.getCreatedBy().getFullName(),
                createdByPhoto, isUsed, project.isHasJiraProjectConnection(), project.isHasAzureProjectConnection());
    }

    private List<User> saveUser(UserPostData userData, UserRole userRole, Account selectedAccount) throws MessagingException, IOException, TemplateException, URISyntaxException {
        // Each username becomes one user that is saved and mailed before the next is built, so an
        // exception from mailing ends the loop with the earlier users already saved. The account
        // and language are looked up again on each pass.
        List<User> users = new ArrayList<>();
        for(String userName: userData.getUsernames()) {
            // username account to set new user username in a given account
            String usernameAccount = String.format("%s%s%s", userData.getAccountName(), "@", userName.trim());
            String fullName = userName.substring(0, userName.indexOf("@"));
            Language language = this.languageService.getByCode(userData.getLanguage());
            // Create new User
            User newUser = new User(fullName, usernameAccount, userName, null, QacoverageUtils.getUserStatusBoolean(userData.getStatus()), userRole, accountService.getByName(userData.getAccountName()), language, themeService.getDefaultTheme());
            newUser.setAvatar(avatarService.getByKey(userService.getDefaultAvatarForUser()));
            // Saving first gives the user the id that the password token and the mail both use;
            // the saved instance replaces newUser for the rest of the loop.
            newUser = this.userService.save(newUser);
            String token = this.resetPasswordService.createPasswordToken(newUser);
            // Create the url for create password
            String createPasswordLink = appUrl + "/auth/create-password/" + token;
            // Send the create password mail
            this.mailingService.sendMailToCreatePassword(newUser.getId(), createPasswordLink, newUser.getAccount().getId());
            users.add(newUser);
        }
        return users;
    }

    private boolean patchUser(UserInfosData userData, User user) {
        // Only non-empty fields overwrite the user. The language code was already checked in
        // editUser, so getByCode is looked up on a code known to exist.
        if (!QacoverageUtils.isNullOrEmpty(userData.getFullName())) user.setFullName(userData.getFullName());
        if (!QacoverageUtils.isNullOrEmpty(userData.getLanguage()))  user.setLanguage(this.languageService.getByCode(userData.getLanguage()));
        if (!QacoverageUtils.isNullOrEmpty(userData.getUsername())) {
            String oldUsername = user.getUsername();
            String newUsername = oldUsername.replace(user.getEmail(), userData.getUsername());
            user.setUsername(newUsername);
            user.setEmail(userData.getUsername());
            // Tokens are searched under the old username, as they were issued under it; each is
            // removed and revoked so none stays tied to the replaced name.
            this.tokenStore.findTokensByClientIdAndUserName(this.oauthClientId, oldUsername)
                    .forEach(token -> {
                        this.tokenStore.removeRefreshToken(token.getRefreshToken());
                        this.tokenServices.revokeToken(token.getValue());
                        this.tokenStore.removeAccessToken(token);
                    });
        }
        if (!QacoverageUtils.isNullOrEmpty(userData.getStatus())) user.setEnabled(QacoverageUtils.getUserStatusBoolean(userData.getStatus()));
        if (!QacoverageUtils.isNullOrEmpty(userData.getUserRoleId())) {
            // The role id was already checked in editUser, including that the role belongs to this
            // user's account.
            UserRole userRole = this.userRoleService.getById(UUID.fromString(userData.getUserRoleId()));
            user.setUserRole(userRole);
        }

        // One save persists all changed fields; every path that reaches here returns true.
        this.userService.save(user);
        return true;
    }


    private UserInfosData buildUserData(User user, User connectedUser) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // Dates are formatted in the connected user's account timezone, not the listed user's, so
        // the same user can show different times to viewers in different accounts.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
        String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        String baseFolder = this.systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        String workingDir =  host + "/" + baseFolder + "/universal-avatars/USER/";
        // get features
        Account account = user.getAccount();
        List<String> features  = new ArrayList<>();
        // Features come from the account when it has any, otherwise from its package; with
        // neither, the list stays empty.
        if (account.getAccountFeatures() != null && !account.getAccountFeatures().isEmpty()) {
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                // On ON_PREMISE each Features name is passed through sha1Encode with the original
                // machine id, and the plain name is kept when the result is among the account's
                // feature strings.
                for(Features feature: Features.values()) {
                    if(account.getAccountFeaturesStr().contains(LicenseValuesCryptor.sha1Encode(feature.name(), licenseConfig.getOriginalMachineId())))
                        features.add(feature.name());
                }
            } else features = account.getAccountFeaturesStr();
        } else if (account.getAccountPackage() != null){
            features = account.getAccountPackage().getPackageFeaturesStr();
        }
        // The photo URL follows the same avatar-or-attachments rule as the project icon, using
        // universal-avatars/USER/ or attachments/<accountId>/user/<userId>/<photoId><extension>.
        return new UserInfosData(user.getId().toString(), user.getEmail(), "", user.getFullName(),
                user.getLanguage().getCode(), user.getUserRole().getName(), user.getUserRole().getId().toString(), user.getAccount().getName(),
                QacoverageUtils.getUserStatusStr(user.isEnabled()), dateFormatter.format(user.getCreatedAt()),
                (user.getAvatar() != null) ? workingDir + user.getAvatar().getFileName()
                        : host + "/" + baseFolder + "/attachments/" + user.getAccount().getId().toString() + "/user/"
                        + user.getId().toString() + "/" + user.getPhoto().getId()+user.getPhoto().getExtension(), user.getTheme().getId().toString(), user.getTheme().getName(), features);
    }


}

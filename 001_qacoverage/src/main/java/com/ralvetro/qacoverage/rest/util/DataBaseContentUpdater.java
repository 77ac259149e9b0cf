/*
 * Seeds the reference data the application needs into the database when the Spring context is
 * refreshed, and also registers a request-logging filter bean. onApplicationEvent drives a fixed
 * sequence of check steps; most of them walk an enum and, for each constant, look a row up through
 * a service and save a new entity only when that lookup returns null. The account step builds the
 * default account from configured properties, seeds its system parameters, roles and
 * administrator, and later reads back the FTP folder parameter it stored in order to locate
 * avatars. Mail template bodies come from HTML files on the classpath, and avatars come from an
 * FTP listing or, failing that, a bundled SQL script. The only state shared between calls is the
 * injected services and properties plus the alreadySetup flag.
 */
package com.ralvetro.qacoverage.rest.util;

import com.google.common.io.Resources;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.entity.Language;
import com.ralvetro.qacoverage.persistence.entity.MailTemplate;
import com.ralvetro.qacoverage.persistence.entity.SystemParameter;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;
import com.ralvetro.qacoverage.persistence.enums.DefaultTopicFields;
import com.ralvetro.qacoverage.persistence.enums.Features;
import com.ralvetro.qacoverage.persistence.enums.GadgetDefaultFieldTypes;
import com.ralvetro.qacoverage.persistence.enums.MailTemplateTypes;
import com.ralvetro.qacoverage.persistence.enums.SprintColumnCategories;
import com.ralvetro.qacoverage.persistence.enums.SprintSources;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypesSearch;
import com.ralvetro.qacoverage.persistence.enums.TopicTypeCategories;
import com.ralvetro.qacoverage.persistence.enums.UserAccountPrivileges;
import com.ralvetro.qacoverage.persistence.enums.UserProjectPrivileges;
import com.ralvetro.qacoverage.persistence.feature.entity.Feature;
import com.ralvetro.qacoverage.persistence.gadget.entity.GadgetDefaultField;
import com.ralvetro.qacoverage.persistence.oauth.OAuthClientDetails;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintColumnCategory;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintSource;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicDefaultField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldType;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldTypeSearch;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicTypeCategory;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicTypeCategoryMandatoryField;
import com.ralvetro.qacoverage.persistence.user.entity.Theme;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectPrivilege;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserAccountPrivilege;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.billing.BillingPeriodicity;
import com.ralvetro.qacoverage.service.feature.FeatureService;
import com.ralvetro.qacoverage.service.gadget.GadgetService;
import com.ralvetro.qacoverage.service.language.LanguageService;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.oauth.OAuthAccessTokenService;
import com.ralvetro.qacoverage.service.sprint.column.SprintColumnCategoryService;
import com.ralvetro.qacoverage.service.sprint.source.SprintSourceService;
import com.ralvetro.qacoverage.service.system.settings.MailTemplateService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.result.status.TestResultStatusService;
import com.ralvetro.qacoverage.service.theme.ThemeService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.field.TopicDefaultFieldService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.link.type.TopicLinkTypeService;
import com.ralvetro.qacoverage.service.topic.search.TopicFieldTypeSearchService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.user.role.UserAccountPrivilegeService;
import com.ralvetro.qacoverage.service.user.role.UserProjectPrivilegeService;
import com.ralvetro.qacoverage.service.user.role.UserProjectRoleService;
import com.ralvetro.qacoverage.service.user.role.UserRoleService;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.engine.jdbc.internal.BasicFormatterImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.provider.token.ConsumerTokenServices;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.CommonsRequestLoggingFilter;

@Component
public class DataBaseContentUpdater implements
        ApplicationListener<ContextRefreshedEvent> {

    /**
     * Logs the start and end of each seeding pass at info level, and the names of avatar files at
     * debug level.
     */
    private static final Logger LOGGER = LogManager.getLogger(DataBaseContentUpdater.class);

    /**
     * Set to true only as the last statement of onApplicationEvent. A runtime exception thrown by
     * any step leaves it false, so the next refresh event starts the whole sequence again; the
     * IOException and key-algorithm exceptions caught there do not stop it from being set.
     */
    boolean alreadySetup = false;
    @Autowired
    private OAuthAccessTokenService oauthAccessTokenService;
    @Autowired
    private UserRoleService userRoleService;
    /**
     * Encodes both the administrator password and the OAuth client secret, so only encoded values
     * are passed to the entities that get stored.
     */
    @Autowired
    private PasswordEncoder passwordEncoder;
    /**
     * Account-level privileges, looked up and created by name in createPrivilegeIfNotFound.
     */
    @Autowired
    private UserAccountPrivilegeService privilegeService;
    /**
     * Project-level privileges, kept apart from account privileges and looked up by name in
     * createProjectPrivilegeIfNotFound.
     */
    @Autowired
    private UserProjectPrivilegeService projectPrivilegeService;
    @Autowired
    private UserService userService;
    @Autowired
    private SystemParameterService systemParameterService;
    @Autowired
    private AccountService accountService;
    @Autowired
    private LanguageService languageService;
    @Autowired
    private TopicFieldService topicFieldService;
    @Autowired
    private TopicFieldTypeSearchService topicFieldTypeSearchService;
    @Autowired
    private TopicTypeService topicTypeService;
    @Autowired
    private TopicCategoryService topicCategoryService;
    @Autowired
    private FeatureService featureService;
    @Autowired
    private AvatarService avatarService;
    @Autowired
    private MailTemplateService mailTemplateService;
    /**
     * Supplies the FTP client from which checkAvatars lists avatar files; checkAvatars treats a
     * null client as having no FTP listing.
     */
    @Autowired
    private MediaService mediaService;
    @Autowired
    private UserProjectRoleService userProjectRoleService;
    @Autowired
    private SprintSourceService sprintSourceService;
    @Autowired
    private SprintColumnCategoryService sprintColumnCategoryService;


    /**
     * Used unchanged as the administrator's email and lookup key, and trimmed when building the
     * account-qualified username in createAdministratorIfNotFound.
     */
    @Value("${admin.username}")
    private String adminUsername;

    @Value("${support.team.mail}")
    private String supportTeamMail;

    /**
     * Only its encoded form is stored, and only when the administrator user is first created;
     * changing the property later does not alter an existing user.
     */
    @Value("${admin.password}")
    private String adminPassword;

    /**
     * Natural key of the OAuth client row; a different id creates a second client rather than
     * updating the first.
     */
    @Value("${oauth.client.id}")
    private String oauthClientId;

    /**
     * Hashed by passwordEncoder before it is put into the client row.
     */
    @Value("${oauth.client.secret}")
    private String oauthClientSecret;

    /**
     * This value and the access-token validity below are in seconds and are copied into the client
     * row only when it is created.
     */
    @Value("${oauth.refresh.token.validitySeconds}")
    private int refreshTokenExpiresIn;

    @Value("${oauth.access.token.validitySeconds}")
    private int accessTokenValidity;

    /**
     * The FTP and SMTP properties that follow are copied into system parameters only when the
     * default account is first created, so later edits to them reach the database only if the
     * account row does not yet exist.
     */
    @Value("${ftp.host}")
    private String ftpHost;

    @Value("${ftp.name}")
    private String ftpName;

    @Value("${ftp.password}")
    private String ftpPassword;

    @Value("${ftp.user}")
    private String ftpUser;

    @Value("${ftp.folder}")
    private String ftpFolder;

    /**
     * Unlike the other SMTP values, this one is written by createAccountIfNotFound for an existing
     * account too, whenever its parameter is missing.
     */
    @Value("${smtp.sslProtocol}")
    private String smtpSslProtocol;

    @Autowired
    private ThemeService themeService;

    @Value("${smtp.host}")
    private String smtpHost;

    @Value("${smtp.port}")
    private String smtpPort;

    @Value("${smtp.encryption}")
    private String smtpEncryption;

    @Value("${smtp.password}")
    private String smtpPassword;

    @Value("${smtp.user}")
    private String smtpUser;

    /**
     * Stored as smtp_mail_from, while smtpUser is stored both as the username and as
     * smtp_mail_from_mail.
     */
    @Value("${smtp.mailFrom}")
    private String smtpMailFrom;

    /**
     * Passed into the Account constructor at creation; an existing account keeps the value it was
     * created with.
     */
    @Value("${notification.polling.frequency.seconds}")
    private int notificationPollingFrequency;

    /**
     * Selected by the bean name "tokenServices" rather than by type.
     */
    @Resource(name = "tokenServices")
    ConsumerTokenServices tokenServices;
    @Autowired
    DataSource dataSource;
    /**
     * Executes the bundled avatar SQL script when no FTP listing is available.
     */
    @Autowired
    JdbcTemplate jdbcTemplate;
    
    /**
     * Natural key of the default account. checkAvatars also reads the ftp_folder_path parameter
     * through this name, so that parameter must already be stored for this account before avatars
     * are checked.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    /**
     * Creates the default test result statuses for the account on each run of the account step,
     * whether the account is new or not.
     */
    @Autowired
    private TestResultStatusService testResultStatusService;
    
    @Autowired
    TopicLinkTypeService topicLinkTypeService;

    @Autowired
    private TopicDefaultFieldService topicDefaultFieldService;
    
    @Autowired
    private GadgetService gadgetService;

    /**
     * Checked before any seeding; it also supplies the license type and original machine id passed
     * to topic link type creation.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

	/**
	 * Builds a filter that logs client information, the query string and the request body, with
	 * the logged body capped at 64000. It prints a marker line to standard output each time this
	 * factory method runs.
	 */
	@Bean
    public CommonsRequestLoggingFilter requestLoggingFilter() {
		System.out.println("EXECUTED");
		CommonsRequestLoggingFilter loggingFilter = new CommonsRequestLoggingFilter();
		loggingFilter.setIncludeClientInfo(true);
		loggingFilter.setIncludeQueryString(true);
		loggingFilter.setIncludePayload(true);
		loggingFilter.setMaxPayloadLength(64000);
		return loggingFilter;
	}
    
    /**
     * Runs every seeding step once per JVM; a later ContextRefreshedEvent, such as a second
     * refresh or a child context, returns at once. Every step looks rows up by a natural key and
     * inserts only what is missing, so a pass that failed halfway can be repeated without
     * duplicates. The order matters: themes come before the admin user, who is given the default
     * theme; topic categories and features come before the account, which links each one by name; topic field
     * types come before topic type categories, which need TITLE_FIELD and STATUS_LIST; and topic
     * categories come before sprint sources.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // A later event returns here only if an earlier pass reached its end; a pass that threw a
        // runtime exception leaves the flag false and is repeated.
        if (alreadySetup) {
            return;
        }

        LOGGER.info(">> DataBase Content Updater Executed");

        // check the application license
        licenseConfig.checkLicense();

        // create core elements for account creation
        checkTopicCategories();
        checkFeatures();
        checkThemes();
        // Only the two checked key-algorithm exceptions from the account step are caught and
        // printed; the sequence then carries on, so the privilege and catalogue steps still run
        // even if the account step did not finish.
        try {
            checkAdminAccountAndLanguage();
        } catch (InvalidKeyException | NoSuchAlgorithmException e1) {

            e1.printStackTrace();
        }
        // ROLE_ADMIN's "**" privilege and USER_PROJECT_OWNER were already created by the account
        // step; this adds every name defined by the two privilege enums, and any name already
        // present is found and kept.
        checkUsersPrivileges();

        // Independent of the account; it needs only the configured client id, secret and token
        // validity values.
        checkOAuth2Client();
        checkSprintColumnCategories();
        checkTopicFieldTypes();
        checkTopicFieldTypesSearch();
        // Gadget default fields, like the two field-type steps around them, depend only on their
        // own enum.
        checkGadgetDefaultFields();
        checkTopicTypeCategories();
        checkDefaultTopicFields();
        // An IOException from a template or avatar file ends this block: templates after the
        // failing one, and checkAvatars if the template step threw, are skipped in this pass.
        // checkSprintTypes still runs and alreadySetup is still set, so they are not retried while
        // this instance lives.
        try {
            checkMailTemplates();
            // Second call in a pass, since the account step already called it. With an FTP
            // listing, files saved by the first call are found by key and not saved again.
            checkAvatars();
        } catch (IOException e) {
            e.printStackTrace();
        }
        checkSprintTypes();


        LOGGER.info(">> DataBase Content Updater Terminated");
        alreadySetup = true;
    }

    /**
     * One search-type row per enum constant, with its searchable and default flags taken from the
     * constant.
     */
    private void checkTopicFieldTypesSearch() {
        for (TopicFieldTypesSearch type : TopicFieldTypesSearch.values()) {
            createTopicFieldTypeSearchIfNotFound(type);
        }
    }

    private void checkGadgetDefaultFields() {
        for (GadgetDefaultFieldTypes type : GadgetDefaultFieldTypes.values()) {
            createGadgetDefaultFieldIfNotFound(type);
        }

    }

    /**
     * Only the name is checked, so if an enum constant's flags change later the stored row keeps
     * the old ones.
     */
    private void createTopicFieldTypeSearchIfNotFound(TopicFieldTypesSearch type) {
        TopicFieldTypeSearch topicFieldType = topicFieldTypeSearchService.getByName(type.name());
        if (topicFieldType == null) {
            topicFieldTypeSearchService.addTopicFieldTypeSearch(new TopicFieldTypeSearch(type.name(), type.isSearchable(), type.isDefault()));
        }
    }

    /**
     * Keyed by the enum name; the test-run flag is written only when the row is first created.
     */
    private void createGadgetDefaultFieldIfNotFound(GadgetDefaultFieldTypes type) {
        GadgetDefaultField gadgetDefaultField = gadgetService.getGadgetDefaultFieldByName(type.name());
        if (gadgetDefaultField == null) {
            gadgetService.addGadgetDefaultFieldByName(new GadgetDefaultField(type.name(), type.isRelatedToTestRun()));
        }
    }

    /**
     * The default theme is created outside the loop so it alone carries the default flag. themes
     * and identifiants are parallel arrays matched by i: at i = 0 the theme "Default Dark" gets
     * identifiant "defaultDark". A new theme needs an entry at the same index in both arrays; a
     * shorter identifiants array throws ArrayIndexOutOfBoundsException.
     */
    private void checkThemes() {
        createThemeIfNotFound("Default", "default", true);
        String[] themes = {"Default Dark"};
        String[] identifiants = {"defaultDark"};
        int i = 0;
        for (String theme : themes) {
            createThemeIfNotFound(theme, identifiants[i], false);
            i++;
        }


    }

    /**
     * Looks up by identifiant, not by display name, so changing a name here leaves the stored name
     * as it was, while a new identifiant creates a second theme. Returns the stored theme either
     * way.
     */
    private Theme createThemeIfNotFound(String themeName, String identifiant, boolean isDefault) {
        Theme theme = themeService.getByIdentifiant(identifiant);
        return (theme != null) ?
                theme : themeService.save(new Theme(themeName, identifiant, isDefault));
    }

    private void checkUsersPrivileges() {
        // checks if the application has all privileges if not create them
        UserAccountPrivileges[] privileges = UserAccountPrivileges.values();
        for (UserAccountPrivileges privilege : privileges) {
            createPrivilegeIfNotFound(privilege.name());
        }

        // checks if the user project privileges has not been created, in this case, create them.
        UserProjectPrivileges[] expectedProjectPrivileges = UserProjectPrivileges.values();
        for (UserProjectPrivileges privilege : expectedProjectPrivileges) {
            createProjectPrivilegeIfNotFound(privilege.name());
        }
    }

    /**
     * Steps run in dependency order: languages first because the account takes English, then the
     * "**" privilege, the account, its ROLE_ADMIN and ROLE_OWNER roles, and the administrator
     * last, since the user needs both the role and the account. Returns the account whether found
     * or newly created.
     */
    private Account checkAdminAccountAndLanguage() throws InvalidKeyException, NoSuchAlgorithmException {

        Language enLanguage = createLanguageIfNotFound("EN", "English");

        // French is created here only so that it exists; the French mail templates fetch a
        // language by its code.
        createLanguageIfNotFound("FR", "French");

        // ROLE_ADMIN receives this single privilege, named "**", as its whole account privilege
        // list.
        UserAccountPrivilege administratorPrivilege = createPrivilegeIfNotFound("**");
        List<UserAccountPrivilege> adminPrivileges = Arrays.asList(administratorPrivilege);

        // Create administrator account
        Account adminAccount = createAccountIfNotFound(defaultAccountName, enLanguage);

        // Found by role name alone, so a ROLE_ADMIN of any account is reused; project roles below
        // are found by name and account name.
        UserRole adminRole = createRoleIfNotFound("ROLE_ADMIN", adminPrivileges, adminAccount);

        UserProjectPrivilege creatorPrivilege = createProjectPrivilegeIfNotFound("USER_PROJECT_OWNER");
        List<UserProjectPrivilege> creatorPrivileges = Arrays.asList(creatorPrivilege);
        // ROLE_OWNER gets USER_PROJECT_OWNER as its only project privilege when first created.
        createProjectRoleIfNotFound("ROLE_OWNER", creatorPrivileges, adminAccount);

        // create admin user
        createAdministratorIfNotFound(adminRole, adminAccount);
        return adminAccount;
    }

    /**
     * Called only for a newly created account, so each value is the property as it stood at
     * creation; the three parameters set at the end of createAccountIfNotFound are the ones
     * checked for existing accounts as well.
     */
    private void checkSystemParametersForAdminAccount(Account adminAccount) {
        // Create or retrieve the appropriate System Parameters for the administrator account
        createSystemParameterIfNotFound("smtp_mail_host", smtpHost, adminAccount);
        createSystemParameterIfNotFound("smtp_mail_port", smtpPort, adminAccount);
        createSystemParameterIfNotFound("smtp_mail_username", smtpUser, adminAccount);
        createSystemParameterIfNotFound("smtp_mail_password", smtpPassword, adminAccount);
        createSystemParameterIfNotFound("smtp_mail_from", smtpMailFrom, adminAccount );
        createSystemParameterIfNotFound("smtp_mail_from_mail", smtpUser, adminAccount);
        createSystemParameterIfNotFound("smtp_mail_encryption", smtpEncryption, adminAccount);
        // The outbound method is fixed to SMTP_RELAY, and the three SendGrid parameters are
        // created with empty values.
        createSystemParameterIfNotFound("mail_outbound", "SMTP_RELAY", adminAccount);
        createSystemParameterIfNotFound("api_sendGrid_from", "", adminAccount);
        createSystemParameterIfNotFound("api_sendGrid_from_mail", "", adminAccount);
        createSystemParameterIfNotFound("api_sendGrid_api_key", "", adminAccount);
        // The FTP values are stored per account; ftp_folder_path is the one checkAvatars reads
        // back.
        createSystemParameterIfNotFound("ftp_host_url", ftpHost, adminAccount);
        createSystemParameterIfNotFound("ftp_host_name", ftpName, adminAccount);
        createSystemParameterIfNotFound("ftp_username", ftpUser, adminAccount);
        createSystemParameterIfNotFound("ftp_password", ftpPassword, adminAccount);
        createSystemParameterIfNotFound("ftp_folder_path", ftpFolder, adminAccount);
        // Stored as the string "20", since every parameter value here is a string.
        createSystemParameterIfNotFound("max_upload_size_mb", "20", adminAccount);

    }

    private void checkTopicFieldTypes() {
        // Create or retrieve the appropriate field types
        for (TopicFieldTypes type : TopicFieldTypes.values()) {
            // The enum's uniquePerAccount flag is what the helper receives as isUnique; the lookup
            // is by type name only.
            createTopicFieldTypeIfNotFound(type.name(), type.isList(), type.isApplicationDatasource(),
                    type.isUniquePerAccount(), type.isUniquePerScreen());
        }
    }

    private void checkSprintColumnCategories() {
        for (SprintColumnCategories category : SprintColumnCategories.values()) {
            // Each constant supplies its uniqueness, deletability and color; existing rows keep
            // their stored values.
            createSprintColumnCategoryIfNotFound(category.name(), category.isUnique(),
                    category.isCanBeDeleted(), category.getColor());
        }
    }

    private void createSprintColumnCategoryIfNotFound(String name, boolean isUnique, boolean canBeDeleted, String color) {
        SprintColumnCategory category = sprintColumnCategoryService.getSprintColumnCategoryByName(name);
        if (category == null) {
            sprintColumnCategoryService.saveSprintColumnCategory(new SprintColumnCategory(name, isUnique, canBeDeleted, color));
        }
    }

    private void checkTopicTypeCategories() {
        // Create or retrieve all the appropriate topic type categories
        for (TopicTypeCategories typeCategory : TopicTypeCategories.values()) {
            // Each constant names the topic category it belongs to; that name is resolved only
            // when the type category is first created.
            createTopicTypeCategoryIfNotFound(typeCategory.name(), typeCategory.getTopicCategoryName());
        }
    }

    private void checkFeatures() {
        // Create or retrieve all the appropriate features
        for (Features feature : Features.values()) {
            createFeatureIfNotFound(feature.name());
        }
    }

    /**
     * A feature is identified only by its name, which the account step later uses to link it.
     */
    private void createFeatureIfNotFound(String name) {
        Feature feature = featureService.getByName(name);

        if (feature == null) {
            feature = featureService.save(new Feature(name));
        }
    }

    private void checkTopicCategories() {
        // Create or retrieve all the appropriate topic categories
        for (TopicCategories typeCategory : TopicCategories.values()) {
            createTopicCategoryIfNotFound(typeCategory.name());
        }
    }

    /**
     * Stores the four flags only on creation; the lookup is by type name.
     */
    private void createTopicFieldTypeIfNotFound(String typeName, boolean isList, boolean isApplicationDatasource,
                                                boolean isUnique, boolean isUniquePerScreen) {
        TopicFieldType topicFieldType = topicFieldService.getByTopicFieldTypeName(typeName);

        if (topicFieldType == null) {
            topicFieldService.saveTopicFieldType(new TopicFieldType(typeName, isList, isApplicationDatasource,
                    isUnique, isUniquePerScreen));
        }
    }

    /**
     * Unlike most helpers, the mandatory-field part runs whether or not the category already
     * existed, so an existing category missing its TITLE_FIELD or STATUS_LIST link gets that link
     * on the next pass.
     */
    private void createTopicTypeCategoryIfNotFound(String typeCategoryName, String topicCategory) {
        TopicTypeCategory topicTypeCategory = topicTypeService.getTopicTypeCategoryByName(typeCategoryName);

        if (topicTypeCategory == null) {
            // The topic category is looked up by the name from the enum, and checkTopicCategories
            // has stored it at the start of the pass.
            topicTypeCategory = topicTypeService
                    .saveTopicTypeCategory(new TopicTypeCategory(typeCategoryName, topicCategoryService
                            .getTopicCategoryByName(topicCategory)));
        }
        // Each mandatory link is keyed by category plus field type; the field type is fetched
        // again by name for the save.
        TopicTypeCategoryMandatoryField topictypeCategoryMandatoryField = topicTypeService.getMandatoryTopicFieldTypeByCategoryAndFieldType(topicTypeCategory,
                topicFieldService.getByTopicFieldTypeName("TITLE_FIELD"));
        if (topictypeCategoryMandatoryField == null) {
            topicTypeService.savetopicTypeCategoryMandatoryField(new TopicTypeCategoryMandatoryField(topicTypeCategory, topicFieldService.getByTopicFieldTypeName("TITLE_FIELD")));
        }
        topictypeCategoryMandatoryField = topicTypeService.getMandatoryTopicFieldTypeByCategoryAndFieldType(topicTypeCategory,
                topicFieldService.getByTopicFieldTypeName("STATUS_LIST"));
        if (topictypeCategoryMandatoryField == null) {
            topicTypeService.savetopicTypeCategoryMandatoryField(new TopicTypeCategoryMandatoryField(topicTypeCategory, topicFieldService.getByTopicFieldTypeName("STATUS_LIST")));
        }

    }

    /**
     * Keyed by name; account creation and the later type-category and sprint-source steps all
     * fetch categories by this same name.
     */
    private void createTopicCategoryIfNotFound(String topicCategoryName) {
        TopicCategory topicCategory = topicCategoryService.getTopicCategoryByName(topicCategoryName);

        if (topicCategory == null) {
            topicCategoryService.saveTopicCategory(new TopicCategory(topicCategoryName));
        }
    }

    /**
     * Keyed by language code; returns the stored language or the newly saved one.
     */
    private Language createLanguageIfNotFound(String code, String name) {
        Language lang = languageService.getByCode(code);

        return (lang != null)
                ? lang : languageService.save(new Language(code, name));
    }

    /**
     * Builds the account only when none has this name. Linking categories and features, seeding
     * the system parameters and creating the attachments folder happen only in that case, while
     * avatars, default statuses, link types and three parameters are checked on every pass.
     */
    private Account createAccountIfNotFound(String accountName,
                                            Language enLanguage) throws InvalidKeyException, NoSuchAlgorithmException {
        Account account = accountService.getByName(accountName);

        if (account == null) {

            // The end date is one calendar year after the current moment, computed in UTC,
            // matching the "UTC" zone given to the account.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.add(Calendar.YEAR, 1);
            Date groupEndDate = calendar.getTime();


            // Arguments are positional: the strings "UTC" and "en-ca", the current date, the end
            // date, then fixed numeric literals whose meanings follow the Account constructor's
            // parameter order, which must be checked before any is changed. Only
            // notificationPollingFrequency comes from configuration; periodicity is MONTHLY and
            // license type SAAS.
            account = accountService.save(new Account(accountName, "UTC", "en-ca", new Date(), groupEndDate, 100, 5, 1000, 5, notificationPollingFrequency, 100, enLanguage, 0.0, 0.0, 0.0, "", BillingPeriodicity.MONTHLY.name(), null, AccountLicenseTypes.SAAS.name(), true));

            // create the default topic categories available for that account.
            for (TopicCategories typeCategory : TopicCategories.values()) {
                // Every topic category constant is linked here, so a constant added later is
                // linked only to accounts created after it exists.
                account.addTopicCategories(topicCategoryService.getTopicCategoryByName(typeCategory.name()));
            }

            // add the default features available for that account.
            for (Features feature : Features.values()) {
                account.addFeature(featureService.getByName(feature.name()));
            }

            // Needs the saved account so the parameters refer to a persisted row.
            checkSystemParametersForAdminAccount(account);
            accountService.createAttachmentsFolder(account);
            // Saved again so the category and feature links added after the first save are
            // written.
            accountService.save(account);
        }

        // Runs for existing accounts too. checkAvatars reads the ftp_folder_path parameter stored
        // above; if it throws IOException, the status and link-type calls are skipped for this
        // pass.
        try {
            checkAvatars();
            testResultStatusService.createTestResultDefaultStatuses(account);
            // Link types depend on the license type and original machine id from the license
            // configuration.
            topicLinkTypeService.createTopicLinkDefaultTypes(account, licenseConfig.getLicenseType(), licenseConfig.getOriginalMachineId());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Checked on every pass, so an existing account that lacks any of these three parameters
        // gets it added.
        createSystemParameterIfNotFound("smtp_mail_ssl_protocol", smtpSslProtocol, account);
        // Stored as the string "15".
        createSystemParameterIfNotFound("notification_account_expiration_days", "15", account);
        createSystemParameterIfNotFound("support_team_mail", supportTeamMail, account);
        return account;
    }


    /**
     * Keyed by parameter name plus account name, so the same name can hold a separate value per
     * account; an existing parameter is returned with its value untouched.
     */
    private SystemParameter createSystemParameterIfNotFound(String paramName, String paramValue,
                                                            Account adminAccount) {
        SystemParameter systemParameter = systemParameterService.getByNameAndAccountName(paramName, adminAccount.getName());

        if (systemParameter == null) {
            systemParameter = new SystemParameter(paramName, paramValue, adminAccount);
            systemParameter = systemParameterService.save(systemParameter);
        }
        return systemParameter;

    }


    /**
     * Creates the API client only when its id is absent. Scopes are read and write, grant types
     * are refresh_token and password, and the authority is ROLE_CLIENT; the two validity fields
     * come from the token properties.
     */
    private OAuthClientDetails checkOAuth2Client() {
        OAuthClientDetails oauthClient = oauthAccessTokenService.getOAuthClientByClientId(oauthClientId);
        if (oauthClient == null) {
            oauthClient = new OAuthClientDetails(oauthClientId, "qacoverage-rest-api",
                    passwordEncoder.encode(oauthClientSecret), "read,write", "refresh_token,password", "",
                    "ROLE_CLIENT", accessTokenValidity, refreshTokenExpiresIn, null, "true");
            oauthAccessTokenService.saveClient(oauthClient);
        }
        return oauthClient;
    }


    /**
     * For each avatar type, lists the directory ftp_folder_path + "/universal-avatars/" + the
     * upper-cased type name on the FTP server. For example, with a folder path of media and a
     * constant named X, it lists media/universal-avatars/X.
     */
    private void checkAvatars() throws IOException {

        FTPClient ftpClient = mediaService.connectFtpClient();
        // Reads the folder from the default account's stored parameter rather than the ftp.folder
        // property, so a value edited in the database is the one used.
        String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path",defaultAccountName).getValue() + "/universal-avatars/";
        String workingDir;
        for (AvatarTypes type : AvatarTypes.values()) {
            workingDir = baseFolder + type.name().toUpperCase();
            // A null client or a null listing both choose the SQL fallback; when a listing exists
            // it is fetched a second time for the loop.
            if (ftpClient != null && ftpClient.listNames(workingDir) != null) {
                for (String file : ftpClient.listNames(workingDir)) {
                    checkAndSaveAvatar(file, type);
                }
            } else {

                // no avatars on the FTP server: fall back to the bundled SQL script
                URL url = Resources.getResource("sql/avatars-insert.sql");
                // Because the fallback sits inside the loop, the whole script runs once for each
                // avatar type whose directory listing is missing.
                String content = Resources.toString(url, StandardCharsets.UTF_8);
                // The script text is passed through Hibernate's SQL formatter and then handed to
                // JdbcTemplate as a single statement string.
                jdbcTemplate.execute(new BasicFormatterImpl().format(content));
            }


        }      

        // Disconnects only a client that was obtained; a null client means there is nothing to
        // close.
        if (ftpClient != null) {
            ftpClient.disconnect();
        }


    }

    /**
     * Reduces an FTP entry to its file name and saves it as an avatar of the given type unless an
     * avatar with the same key exists. The key is the text before the first dot, upper-cased; the
     * stored file name keeps its extension.
     */
    private void checkAndSaveAvatar(String file, AvatarTypes type) {
        String avatarKey;
        if (file.contains("/")) {
            // Keeps only the part after the last slash, since listNames may return names that
            // include the directory path.
            file = file.substring(file.lastIndexOf("/") + 1);
            LOGGER.debug("The file name is " + file);
        }
        // Names containing ".html" anywhere are skipped, as are the directory entries "." and
        // "..". Names without a dot, such as subfolders, are skipped as well.
        if (!file.contains(".html") && !file.equals(".") && !file.equals("..") && file.contains(".")) {
            // Example: "images/cat.small.png" is cut to "cat.small.png" above, and the key becomes
            // "CAT", because the cut is at the first dot, not the last.
            avatarKey = file.substring(0, file.indexOf('.')).toUpperCase();
            Avatar avatar = avatarService.getByKey(avatarKey);
            // Keys are looked up without the type, so a file with the same base name in another
            // type's folder is not saved again.
            if (avatar == null) {
                avatarService.save(new Avatar(file, type, avatarKey));
            }
        }
    }

    /**
     * Looks the administrator up by email and account name and creates the user only when missing.
     * The username joins the account name, "@" and the trimmed admin username: for account A and
     * admin U it is "A@U", while the email field keeps U untrimmed.
     */
    private void createAdministratorIfNotFound(UserRole adminRole, Account adminAccount) {
        User adminUser = userService.getUserByEmailAndAccountName(adminUsername, adminAccount.getName());
        if (adminUser == null) {
            String usernameAccount = String.format("%s%s%s", adminAccount.getName(), "@", adminUsername.trim());
            User user = new User("Admin Qacoverage", usernameAccount,
                    adminUsername, passwordEncoder.encode(adminPassword), true, adminRole, adminAccount,
                    adminAccount.getLanguage(), themeService.getDefaultTheme());
            // The avatar is the one stored under the key from getDefaultAvatarForUser, so that
            // avatar needs to have been stored by the checkAvatars call earlier in the account
            // step.
            user.setAvatar(avatarService.getByKey(userService.getDefaultAvatarForUser()));
            userService.save(user);
        }
    }

    /**
     * Returns the stored privilege or the newly saved one, so callers can put the result straight
     * into a role's list.
     */
    private UserAccountPrivilege createPrivilegeIfNotFound(String name) {
        UserAccountPrivilege privilege = privilegeService.getPrivilegeByName(name);
        return (privilege != null) ? privilege : privilegeService.save(new UserAccountPrivilege(name));
    }

    private UserProjectPrivilege createProjectPrivilegeIfNotFound(String name) {
        UserProjectPrivilege privilege = projectPrivilegeService.getPrivilegeByName(name);
        return (privilege != null) ? privilege : projectPrivilegeService.save(new UserProjectPrivilege(name));
    }

    /**
     * The role is saved once to get a persisted entity, then given its privileges and saved again.
     * An existing role keeps its privileges, and the list passed in is not applied to it.
     */
    private UserRole createRoleIfNotFound(String name, List<UserAccountPrivilege> privileges, Account adminAccount) {
        UserRole role = userRoleService.getUserRoleByName(name);
        if (role == null) {
            role = userRoleService.save(new UserRole(name, adminAccount));
            role.setAccountPrivileges(privileges);
            userRoleService.save(role);
        }
        return role;
    }

    /**
     * One default field per enum constant, keyed only by name.
     */
    private void checkDefaultTopicFields() {
        for (DefaultTopicFields defaultField : DefaultTopicFields.values()) {
            createTopicDefaultFieldIfNotFound(defaultField.name());
        }
    }

    private void createTopicDefaultFieldIfNotFound(String name) {
        TopicDefaultField defaultField = topicDefaultFieldService.getByName(name);

        if (defaultField == null) {
            defaultField = topicDefaultFieldService.save(new TopicDefaultField(name));
        }
    }

    /**
     * Keyed by role name and account name, unlike createRoleIfNotFound.
     */
    private UserProjectRole createProjectRoleIfNotFound(String name, List<UserProjectPrivilege> projectPrivileges, Account adminAccount) {
        UserProjectRole role = userProjectRoleService.getUserProjectRoleByNameAndAccountName(name, adminAccount.getName());
        if (role == null) {
            role = userProjectRoleService.save(new UserProjectRole(name, adminAccount));
            role.setProjectPrivileges(projectPrivileges);
            userProjectRoleService.save(role);
        }
        return role;
    }

    private void checkSprintTypes() {
        for (SprintSources sprintType : SprintSources.values()) {
            createSprintTypeIfNotFound(sprintType.name(), sprintType.getTopicCategory());
        }
    }

    /**
     * Each sprint source links to the topic category named by its enum constant; that category is
     * resolved only when the source is first created.
     */
    private SprintSource createSprintTypeIfNotFound(String name, String topicCategory) {
        SprintSource sprintType = sprintSourceService.getTypeByName(name);
        return sprintType != null ? sprintType : sprintSourceService.save(new SprintSource(name, topicCategoryService.getTopicCategoryByName(topicCategory)));
    }

    /**
     * Each block follows one pattern: look the template up by type name and language code, and if
     * it is missing read email-templates/LANG/TYPE.html from the classpath as UTF-8 and save it
     * with a fixed subject and a language fetched by code. A missing HTML resource makes
     * Resources.getResource throw IllegalArgumentException, which is not an IOException, so it
     * escapes onApplicationEvent and leaves alreadySetup false. Adding a template means adding a
     * block and its HTML file for each language.
     */
    private void checkMailTemplates() throws IOException {
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.CREATE_PASSWORD.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.CREATE_PASSWORD.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("New Account: Authentication Settings",
                    MailTemplateTypes.CREATE_PASSWORD.name(), addUserBody, languageService.getByCode("en")));
        }


        // Templates already present are left as they are, so edits to an HTML file reach only
        // databases that lack that template.
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.ALERT_ADMINISTRATION.name(), "EN") == null) {

            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.ALERT_ADMINISTRATION.name() + ".html");
            String reportMailProblemBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Problem occured when sending mail",
                    MailTemplateTypes.ALERT_ADMINISTRATION.name(), reportMailProblemBody, languageService.getByCode("en")));
        }


        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.ACCOUNT_FEEDBACK.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.ACCOUNT_FEEDBACK.name() + ".html");
            String reportMailProblemBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("QaCoverage Feedback",
                    MailTemplateTypes.ACCOUNT_FEEDBACK.name(), reportMailProblemBody, languageService.getByCode("en")));
        }

        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.RESET_PASSWORD.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.RESET_PASSWORD.name() + ".html");
            String resetPasswordBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Reset Password",
                    MailTemplateTypes.RESET_PASSWORD.name(), resetPasswordBody, languageService.getByCode("en")));
        }
        // French templates share the type name of their English counterparts and are told apart
        // only by language.
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.ACCOUNT_FEEDBACK.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.ACCOUNT_FEEDBACK.name() + ".html");
            String reportMailProblemBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("QaCoverage Feedback",
                    MailTemplateTypes.ACCOUNT_FEEDBACK.name(), reportMailProblemBody, languageService.getByCode("fr")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.CREATE_PASSWORD.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.CREATE_PASSWORD.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Nouveau compte: Paramètres d'authentification",
                    MailTemplateTypes.CREATE_PASSWORD.name(), addUserBody, languageService.getByCode("FR")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.RESET_PASSWORD.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.RESET_PASSWORD.name() + ".html");
            String resetPasswordBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Réinitialisation Mot de Passe",
                    MailTemplateTypes.RESET_PASSWORD.name(), resetPasswordBody, languageService.getByCode("fr")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.PAYMENT_SUCCESS.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.PAYMENT_SUCCESS.name() + ".html");
            String successPaymentBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Payment Done",
                    MailTemplateTypes.PAYMENT_SUCCESS.name(), successPaymentBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.PAYMENT_SUCCESS.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.PAYMENT_SUCCESS.name() + ".html");
            String successPaymentBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Paiement Effectué",
                    MailTemplateTypes.PAYMENT_SUCCESS.name(), successPaymentBody, languageService.getByCode("fr")));
        }

        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.PAYMENT_FAILURE.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.PAYMENT_FAILURE.name() + ".html");
            String failurePaymentBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Payment rejected",
                    MailTemplateTypes.PAYMENT_FAILURE.name(), failurePaymentBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.PAYMENT_FAILURE.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.PAYMENT_FAILURE.name() + ".html");
            String failurePaymentBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Paiement rejeté",
                    MailTemplateTypes.PAYMENT_FAILURE.name(), failurePaymentBody, languageService.getByCode("fr")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.NO_PAYMENT_METHOD.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.NO_PAYMENT_METHOD.name() + ".html");
            String noPaymentMethod = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Add your payment method",
                    MailTemplateTypes.NO_PAYMENT_METHOD.name(), noPaymentMethod, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.NO_PAYMENT_METHOD.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.NO_PAYMENT_METHOD.name() + ".html");
            String noPaymentMethod = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Ajoutez votre méthode de paiement",
                    MailTemplateTypes.NO_PAYMENT_METHOD.name(), noPaymentMethod, languageService.getByCode("fr")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.PAYMENT_NOT_RECURRENT.name(), "en") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.PAYMENT_NOT_RECURRENT.name() + ".html");
            String paymentNotRecurrent = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Pay now",
                    MailTemplateTypes.PAYMENT_NOT_RECURRENT.name(), paymentNotRecurrent, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.PAYMENT_NOT_RECURRENT.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.PAYMENT_NOT_RECURRENT.name() + ".html");
            String paymentNotRecurrent = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Payez Maintenant",
                    MailTemplateTypes.PAYMENT_NOT_RECURRENT.name(), paymentNotRecurrent, languageService.getByCode("fr")));
        }
        // The notification templates from here through BO_NOTIFICATION_PAYMENT_DECLINED exist only
        // in English.
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.BO_NOTIFICATION_PROSPECT.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.BO_NOTIFICATION_PROSPECT.name() + ".html");
            String newProspectBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("New prospect on QACoverage",
                    MailTemplateTypes.BO_NOTIFICATION_PROSPECT.name(), newProspectBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.BO_NOTIFICATION_PURCHASE.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.BO_NOTIFICATION_PURCHASE.name() + ".html");
            String newPurchaseBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("New purchase on QACoverage",
                    MailTemplateTypes.BO_NOTIFICATION_PURCHASE.name(), newPurchaseBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.BO_NOTIFICATION_DELETE_ACCOUNT_REQUEST.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.BO_NOTIFICATION_DELETE_ACCOUNT_REQUEST.name() + ".html");
            String resetPasswordBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("New delete account request",
                    MailTemplateTypes.BO_NOTIFICATION_DELETE_ACCOUNT_REQUEST.name(), resetPasswordBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.BO_NOTIFICATION_SERVICE_REQUEST.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.BO_NOTIFICATION_SERVICE_REQUEST.name() + ".html");
            String resetPasswordBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("New service request",
                    MailTemplateTypes.BO_NOTIFICATION_SERVICE_REQUEST.name(), resetPasswordBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.BO_NOTIFICATION_STRIPE_ERROR.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.BO_NOTIFICATION_STRIPE_ERROR.name() + ".html");
            String resetPasswordBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Error related to payment",
                    MailTemplateTypes.BO_NOTIFICATION_STRIPE_ERROR.name(), resetPasswordBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.BO_NOTIFICATION_PAYMENT_DECLINED.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.BO_NOTIFICATION_PAYMENT_DECLINED.name() + ".html");
            String newPurchaseBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Declined payment on QACoverage",
                    MailTemplateTypes.BO_NOTIFICATION_PAYMENT_DECLINED.name(), newPurchaseBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.FORGET_ACCOUNT.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.FORGET_ACCOUNT.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Forget your account",
                    MailTemplateTypes.FORGET_ACCOUNT.name(), addUserBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.FORGET_ACCOUNT.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.FORGET_ACCOUNT.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Oublier votre compte",
                    MailTemplateTypes.FORGET_ACCOUNT.name(), addUserBody, languageService.getByCode("fr")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.ACTIVATE_ACCOUNT.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.ACTIVATE_ACCOUNT.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Verify your account",
                    MailTemplateTypes.ACTIVATE_ACCOUNT.name(), addUserBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.ACTIVATE_ACCOUNT.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.ACTIVATE_ACCOUNT.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Vérifier votre compte",
                    MailTemplateTypes.ACTIVATE_ACCOUNT.name(), addUserBody, languageService.getByCode("fr")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.LICENSE_KEY.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.LICENSE_KEY.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("License Key File",
                    MailTemplateTypes.LICENSE_KEY.name(), addUserBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.LICENSE_KEY.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.LICENSE_KEY.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Clé de License",
                    MailTemplateTypes.LICENSE_KEY.name(), addUserBody, languageService.getByCode("fr")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            // The subject is a fragment with a leading and a trailing space, stored exactly as
            // written.
            mailTemplateService.save(new MailTemplate(" has mentioned you in ",
                    MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name(), addUserBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate(" vous a mentionné dans ",
                    MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name(), addUserBody, languageService.getByCode("fr")));
        }

    }
    
    /**
     * Seeds a smaller set with the same lookup-and-insert pattern: CREATE_PASSWORD, RESET_PASSWORD
     * and TOPIC_COMMENT_NOTIFICATION, each in English and French.
     */
    private void checkMailTemplatesForOnPremise() throws IOException {
  
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.CREATE_PASSWORD.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.CREATE_PASSWORD.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("New Account: Authentication Settings",
                    MailTemplateTypes.CREATE_PASSWORD.name(), addUserBody, languageService.getByCode("en")));
        }


       

        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.RESET_PASSWORD.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.RESET_PASSWORD.name() + ".html");
            String resetPasswordBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Reset Password",
                    MailTemplateTypes.RESET_PASSWORD.name(), resetPasswordBody, languageService.getByCode("en")));
        }
       
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.CREATE_PASSWORD.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.CREATE_PASSWORD.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Nouveau compte: Paramètres d'authentification",
                    MailTemplateTypes.CREATE_PASSWORD.name(), addUserBody, languageService.getByCode("FR")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.RESET_PASSWORD.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.RESET_PASSWORD.name() + ".html");
            String resetPasswordBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Réinitialisation Mot de Passe",
                    MailTemplateTypes.RESET_PASSWORD.name(), resetPasswordBody, languageService.getByCode("fr")));
        }

        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate(" has mentioned you in ",
                    MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name(), addUserBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate(" vous a mentionné dans ",
                    MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name(), addUserBody, languageService.getByCode("fr")));
        }

    }
}

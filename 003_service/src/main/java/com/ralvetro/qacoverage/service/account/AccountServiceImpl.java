/*
 * Manages tenant accounts: lookups, paged and filtered listings built from JPA specifications,
 * expiry-status arithmetic, activation tokens, asynchronous registration of new SaaS and
 * on-premise accounts, and deletion of an account with its dependent data. Registration runs on a
 * separate thread and first re-reads the account by id. It then creates the FTP attachments folder
 * and the account's defaults. The SaaS path copies roles and menus from the chosen package, while
 * the on-premise path builds one fixed role. Both create the first user, send mails and mark the
 * first registration status READY. If any registration step throws, the catch removes the FTP
 * folder and calls delete. Delete removes projects, menus, type screens and topic screens
 * child-first before the account row, then the Stripe customer and the FTP media.
 */
package com.ralvetro.qacoverage.service.account;

import com.stripe.exception.StripeException;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.account.entity.AccountActivationToken;
import com.ralvetro.qacoverage.persistence.account.entity.AccountRegistrationStatus;
import com.ralvetro.qacoverage.persistence.account.repository.AccountActivationTokenRepository;
import com.ralvetro.qacoverage.persistence.account.repository.AccountRegistrationStatusRepository;
import com.ralvetro.qacoverage.persistence.account.repository.AccountRepository;
import com.ralvetro.qacoverage.persistence.account.specification.AccountSpecification;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingPaymentMethod;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.AccountRegistrationStatuses;
import com.ralvetro.qacoverage.persistence.enums.BackOfficeNotificationMailCategories;
import com.ralvetro.qacoverage.persistence.enums.UserAccountPrivileges;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategory;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRow;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainer;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainerField;
import com.ralvetro.qacoverage.persistence.topic.screen.repository.TopicScreenRepository;
import com.ralvetro.qacoverage.persistence.topic.screen.repository.TopicScreenRowContainerFieldRepository;
import com.ralvetro.qacoverage.persistence.topic.screen.repository.TopicScreenRowContainerRepository;
import com.ralvetro.qacoverage.persistence.topic.screen.repository.TopicScreenRowRepository;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectPrivilege;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserAccountPrivilege;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;
import com.ralvetro.qacoverage.service.accountPackage.AccountPackageService;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.billing.BillingPaymentMethodService;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.project.menu.schema.ProjectMenuSchemaService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.result.status.TestResultStatusService;
import com.ralvetro.qacoverage.service.theme.ThemeService;
import com.ralvetro.qacoverage.service.topic.link.type.TopicLinkTypeService;
import com.ralvetro.qacoverage.service.topic.screen.TopicScreenService;
import com.ralvetro.qacoverage.service.topic.type.screen.TopicTypeScreenService;
import com.ralvetro.qacoverage.service.user.UserPasswordTokenService;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.user.role.UserAccountPrivilegeService;
import com.ralvetro.qacoverage.service.user.role.UserProjectPrivilegeService;
import com.ralvetro.qacoverage.service.user.role.UserProjectRoleService;
import com.ralvetro.qacoverage.service.user.role.UserRoleService;
import com.ralvetro.qacoverage.service.util.MailingService;

import freemarker.template.TemplateException;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class AccountServiceImpl implements AccountService {

    /**
     * Used directly for every account read, save, count and delete in this class.
     */
    @Autowired
    private AccountRepository accountRepository;

    /**
     * Name of the system account from the account.default property. Listings exclude it by name,
     * and the ftp_folder_path parameter is always read from this account.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    @Autowired
    private UserAccountPrivilegeService privilegeService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private UserService userService;

    @Autowired
    private AccountPackageService accountPackageService;

    /**
     * These four screen repositories are used only by delete, which removes fields, containers,
     * rows and screens by id in that child-first order.
     */
    @Autowired
    private TopicScreenRepository topicScreenRepository;
    @Autowired
    private TopicScreenRowContainerRepository topicScreenRowContainerRepository;
    @Autowired
    private TopicScreenRowContainerFieldRepository topicScreenContainerFieldRepository;
    @Autowired
    private TopicScreenRowRepository topicScreenRowRepository;

    /**
     * Registration failures and project deletions are logged here; the other diagnostics go to
     * standard output.
     */
    private static final Logger LOGGER = LogManager.getLogger(AccountServiceImpl.class);


    /**
     * Injected lazily, so Spring supplies a proxy that resolves the real bean on first use.
     */
    @Autowired
    @Lazy
    private BillingPaymentMethodService billingPaymentMethodService;

    @Autowired
    private UserRoleService userRoleService;

    @Autowired
    private AvatarService avatarService;

    @Autowired
    private UserPasswordTokenService userPasswordTokenService;

    @Autowired
    private ThemeService themeService;

    @Autowired
    private ProjectMenuSchemaService projectMenuSchemaService;

    @Autowired
    private UserProjectRoleService userProjectRoleService;

    /**
     * Also lazy: the mailing bean is looked up only when a mail is first sent.
     */
    @Autowired
    @Lazy
    private MailingService mailingService;

    @Autowired
    private MediaService mediaService;

    @Autowired
    private UserProjectPrivilegeService projectPrivilegeService;
    @Autowired
    private SystemParameterService systemParameterService;

    @Autowired
    private TestResultStatusService testResultStatusService;
    @Autowired
    private TopicLinkTypeService topicLinkTypeService;


    /**
     * Base of the create-password link mailed during SaaS registration; "/auth/create-password/"
     * plus the token is appended to it.
     */
    @Value("${app.base.url}")
    private String appUrl;

    /***
     * ON PREMISE 
     * ACCOUNT ACTIVATION TOKEN
     */
    @Autowired
    private AccountRegistrationStatusRepository accountRegistrationStatusRepository;
    /**
     * Stores the tokens made by createActivationToken, which getByToken and deleteActivationToken
     * later read and remove.
     */
    @Autowired
    private AccountActivationTokenRepository accountActivationTokenRepository;

    @Autowired
    private TopicTypeScreenService topicTypeScreenService;
    @Autowired
    private TopicScreenService topicScreenService;
    
    @Override
    public Account getByName(String name) {
        return accountRepository.findByName(name);
    }

    @Override
    public Account save(Account account) {
        return accountRepository.save(account);
    }

    /**
     * Counts with exactly the same filter as getAllPerPageAndKeyword, so a pager can use this
     * total for its pages. The filter is (name not equal to the default account AND licenseType
     * like the given type) AND (any one of name, start date, end date, timezone or language
     * matching the keyword).
     */
    @Override
    public int countAllByKeyword(String licenseType, String keyword) {
        // Each criterion wraps a field name, an operation name and a value; AccountSpecification
        // turns it into a predicate.
        AccountSpecification specLikeName = new AccountSpecification(new SearchCriteria("name", "like", keyword));
        AccountSpecification specLikeLicenseType = new AccountSpecification(
                new SearchCriteria("licenseType", "like", licenseType));
        AccountSpecification specLikeTimezone = new AccountSpecification(
                new SearchCriteria("timezone", "like", keyword));
        AccountSpecification specLikeStartDate = new AccountSpecification(
                new SearchCriteria("startDate", "likeDate", keyword));
        AccountSpecification specLikeEndDate = new AccountSpecification(
                new SearchCriteria("endDate", "likeDate", keyword));

        AccountSpecification specLikeLanguage = new AccountSpecification(
                new SearchCriteria("likeLanguage", "likeLanguage", keyword));

        // Keeps the system account out of the count whatever the keyword.
        AccountSpecification specNotLikeName = new AccountSpecification(
                new SearchCriteria("name", "notEqual", defaultAccountName));

        // The or calls chain left to right, so the five keyword predicates form one OR group,
        // which is ANDed with the exclusion and license-type pair.
        return (int) accountRepository
                .count(Specification.where(specNotLikeName.and(specLikeLicenseType)).and(specLikeName.or(specLikeStartDate)
                        .or(specLikeEndDate).or(specLikeTimezone).or(specLikeLanguage)));
    }

    /**
     * selectedPage is zero-based for PageRequest, and limit must be at least 1 or PageRequest.of
     * throws IllegalArgumentException.
     */
    @Override
    public List<Account> getAllPerPageAndKeyword(String licenseType, int selectedPage, int limit, String keyword) {
        // Newest accounts first, by createdAt descending.
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));

        AccountSpecification specLikeName = new AccountSpecification(new SearchCriteria("name", "like", keyword));
        AccountSpecification specLikeLicenseType = new AccountSpecification(
                new SearchCriteria("licenseType", "like", licenseType));

        AccountSpecification specLikeLanguage = new AccountSpecification(
                new SearchCriteria("likeLanguage", "likeLanguage", keyword));

        AccountSpecification specLikeTimezone = new AccountSpecification(
                new SearchCriteria("timezone", "like", keyword));
        AccountSpecification specLikeStartDate = new AccountSpecification(
                new SearchCriteria("startDate", "likeDate", keyword));
        AccountSpecification specLikeEndDate = new AccountSpecification(
                new SearchCriteria("endDate", "likeDate", keyword));

        AccountSpecification specNotLikeName = new AccountSpecification(
                new SearchCriteria("name", "notEqual", defaultAccountName));
        // Only the page content is returned; the total comes from countAllByKeyword.
        return accountRepository
                .findAll(Specification.where(specNotLikeName.and(specLikeLicenseType)).and(specLikeName.or(specLikeStartDate)
                        .or(specLikeEndDate).or(specLikeTimezone).or(specLikeLanguage)), pagingResult)
                .getContent();
    }

    /**
     * Unlike the paged listings, this derived query does not exclude any account by name.
     */
    @Override
    public List<Account> getAll(String licenseType) {
        return accountRepository.findAllByLicenseTypeOrderByCreatedAtDesc(licenseType);
    }

    /**
     * Excludes the account whose name equals the literal in this call, through the derived query's
     * NameNot condition.
     */
    @Override
    public int countAll(String licenseType) {
        return accountRepository.countByLicenseTypeAndNameNot(licenseType, "qacoverage");
    }

    /**
     * Paged listing filtered only by license type and the default-account exclusion, newest first.
     */
    @Override
    public List<Account> getAllPerPage(String licenseType, int selectedPage, int limit) {
        AccountSpecification specLikeLicenseType = new AccountSpecification(
                new SearchCriteria("licenseType", "like", licenseType));
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
        AccountSpecification specLikeName = new AccountSpecification(
                new SearchCriteria("name", "notEqual", defaultAccountName));
        return accountRepository.findAll(Specification.where(specLikeName.and(specLikeLicenseType)), pagingResult)
                .getContent();
    }

    /**
     * Returns null rather than throwing when no account has this id.
     */
    @Override
    public Account getById(UUID id) {
        return accountRepository.findById(id).orElse(null);
    }


    /**
     * Deletes an account and everything hanging off it, child rows before parents. Projects go
     * first, then each menu schema with its sprint setting, category screens, titles and
     * categories, then topic type screens, then topic screens from fields up. The account row is
     * deleted after that, followed by the Stripe customer and the FTP attachments. Failures of a
     * single project, of Stripe or of the media removal are only printed, so deletion carries on
     * past them.
     */
    @Override
    public void delete(Account account) throws StripeException {
        System.out.println("delete acc");
        // An IOException from one project is caught inside the loop, so the remaining projects are
        // still deleted.
        for (Project project : projectService.getAllByAccount(account.getName())) {
            System.out.println("projects");
            try {
                projectService.delete(project);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Iterates the account's loaded menu list; the list is emptied further down once all are
        // removed.
        for (ProjectMenuSchema projectMenuSchema : account.getProjectMenus()) {
            ProjectMenuSprintSetting settings = projectMenuSchemaService.getSprintSetting(projectMenuSchema);
            // The sprint setting's columns and sources are detached before the setting is deleted;
            // the setting is fetched again for the delete call.
            if (settings != null) {
                System.out.println("delete sprint setting");
                settings.removeAllProjectMenuSprintColumns();
                settings.removeAllProjectMenuSprintSources();
                projectMenuSchemaService.deleteSprintSettingById(projectMenuSchemaService.getSprintSetting(projectMenuSchema));
            }
            // Each category's screens and titles are deleted by id before the category itself.
            for (ProjectMenuTopicCategory cat : projectMenuSchema.getProjectMenuTopicCategories()) {
                cat.getProjectMenuTopicCategoryScreens().forEach(item -> projectMenuSchemaService.deleteMenuCategoryScreen(item.getId()));

                cat.getProjectMenuTopicCategoryTitles().forEach(item -> projectMenuSchemaService.deleteMenuCategoryTitle(item.getId()));

                projectMenuSchemaService.deleteMenuCategoryById(cat);
            }

            System.out.println("delete menu");
            // The sprint-setting link is removed and saved before deleteById. The id of the saved
            // instance is then passed to deleteById.
            projectMenuSchema.removeAllProjectMenuSprintSetting();

            projectMenuSchema = projectMenuSchemaService.save(projectMenuSchema);
            projectMenuSchemaService.deleteById(projectMenuSchema.getId());
        }

        // screens
        for (TopicTypeScreen topicTypeScreen : topicTypeScreenService.getAllByAccount(account.getName())) {
            System.out.println("topicTypeScreen");
            // Menu-type-screen links are removed and saved first, then the screen is fetched again
            // by id and deleted.
            topicTypeScreen.removeAllMenuTypeScreens();
            topicTypeScreen = topicTypeScreenService.save(topicTypeScreen);
            topicTypeScreenService.delete(topicTypeScreenService.get(topicTypeScreen.getId()));
        }
       // Nested loops delete fields, then containers, then rows, then the screen, so no deleted
       // parent still has child rows at the moment it goes.
       for (TopicScreen topicScreen : account.getTopicScreens()) {
           System.out.println("delete screen");
           for (TopicScreenRow row : topicScreen.getTopicScreenRows()) {
               for (TopicScreenRowContainer container : row.getTopicScreenRowContainers()) {
                   for (TopicScreenRowContainerField containerField : container.getTopicScreenRowContainerFields()) {
                       // Deletes go through the repositories by id, not through the in-memory
                       // collections being iterated.
                       topicScreenContainerFieldRepository.deleteById(containerField.getId());
                   }
                   topicScreenRowContainerRepository.deleteById(container.getId());
               }
               topicScreenRowRepository.deleteById(row.getId());
           }
           topicScreenRepository.deleteById(topicScreen.getId());
        }
        // The menus and screens deleted above are still in the account's lists when the request's
        // session loaded them; emptied, so that removing the account does not remove them again.
        account.getProjectMenus().clear();
        account.getTopicScreens().clear();

        // account

        account = accountRepository.findById(account.getId()).get();

        // The account was just re-read by id, so the delete below runs on the freshly loaded
        // entity; if no row had that id, get() would throw NoSuchElementException.
        System.out.println("Start delete Account >> " + account.getName());

        // Stripe and media clean-up run after this and read data still held by the in-memory
        // account object.
        accountRepository.delete(account);
        System.out.println("## Account Deleted ## ");

        // delete stripe customer if exists
        try {
            // Only the first Stripe data entry is used, and only when it has a customer id; an
            // empty list skips Stripe entirely.
            if (!account.getBillingStripeApiDatas().isEmpty() && account.getBillingStripeApiDatas().get(0).getStripeCustomerId() != null)
                this.billingPaymentMethodService.removeStripeCustomer(account.getBillingStripeApiDatas().get(0).getStripeCustomerId());
        } catch (StripeException e) {
            e.printStackTrace();
            System.out.println("STRIPE DELETE EXCEPTION");
        }
        // delete attachments

        try {
            // Media removal runs last, so an FTP failure cannot block the database deletion.
            deleteMedias(account);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("MEDIA DELETE EXCEPTION");
        }

    }

    /**
     * Builds the path <ftp_folder_path>/attachments/<account id>, the folder
     * createAttachmentsFolder makes, and removes that directory over FTP.
     */
    private void deleteMedias(Account account) throws IOException {
        String workingDir = this.systemParameterService
                .getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue() + "/attachments/"
                + account.getId();
        // A client is connected before the delete and disconnected after it; an IOException from
        // either leaves the method before the disconnect.
        FTPClient ftpClient = mediaService.connectFtpClient();
        mediaService.deleteDirectoryOnFTP(workingDir);
        mediaService.disconnectFtpClient(ftpClient);

    }


    /**
     * Deletes in a different order than delete: Stripe customer first, then projects, then the
     * account row. A StripeException or a project IOException propagates, so nothing after the
     * failing step runs. Only the media removal failure is swallowed. Menus and screens are not
     * deleted here as they are in delete.
     */
    @Override
    public void deleteUserAccount(Account account) throws StripeException, IOException {

        if (!account.getBillingStripeApiDatas().isEmpty() &&  account.getBillingStripeApiDatas().get(0).getStripeCustomerId() != null)
            this.billingPaymentMethodService.removeStripeCustomer(account.getBillingStripeApiDatas().get(0).getStripeCustomerId());

        for (Project project : projectService.getAllByAccount(account.getName())) {
            LOGGER.debug("delete proj");
            this.projectService.delete(project);
        }
        // The media path is derived from the account id, which the deleted entity still holds.
        accountRepository.delete(account);
        // attachments
        try {
            this.deleteMedias(account);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the emails of users whose role has MANAGE_ACCOUNT_SETTINGS. When there are none, the
     * list gets the support_team_mail parameter value instead, so the result has at least one
     * entry.
     */
    @Override
    public List<String> getAccountSettingsManagersEmails(Account account) {
        List<User> users = userService.getByAccountAndUserRolePrivilege(account,
                UserAccountPrivileges.MANAGE_ACCOUNT_SETTINGS.name());
        List<String> emailsContact = users.stream().map(User::getEmail).collect(Collectors.toList());

        if (emailsContact.isEmpty()) { // alternative (no users with the manage account settings privilege by default)
            // The support address is read from the system account named by the literal, not from
            // the account passed in.
            emailsContact.add(systemParameterService.getByNameAndAccountName("support_team_mail", "qacoverage").getValue());
        }

        return emailsContact;
    }

    /**
     * Same user lookup as getAccountSettingsManagersEmails but without the fallback, so this list
     * can be empty.
     */
    @Override
    public List<User> getAccountSettingsManagers(Account account) {
        List<User> users = userService.getByAccountAndUserRolePrivilege(account,
                UserAccountPrivileges.MANAGE_ACCOUNT_SETTINGS.name());
        return users;
    }

    /**
     * Returns 2 once the end date plus one day has passed, 1 when the end date falls within the
     * notification window and there is no recurrent payment method, otherwise 0. Example with
     * notification_account_expiration_days = 7 and end date day 10 at midnight: on day 5, today
     * plus 7 is day 12, after day 10, so 1 without a recurrent method. After midnight of day 11
     * the result is 2.
     */
    @Override
    public int getAccountStatus(Account account) {
        Calendar c = Calendar.getInstance();
        c.setTime(account.getEndDate());
        // The extra day keeps the account active through its whole end date.
        c.add(Calendar.DATE, 1);

        // check whether the date of today is passed
        if ((new Date()).after(c.getTime())) {
            return 2; // expired
        } else {

            Date accountEndDate = account.getEndDate();
            // The window size is a system parameter parsed with Integer.parseInt; a non-numeric
            // value throws NumberFormatException.
            String expirationNotifDays = systemParameterService
                    .getByNameAndAccountName("notification_account_expiration_days", "qacoverage").getValue();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, Integer.parseInt(expirationNotifDays));

            // A recurrent payment method suppresses the expiring-soon state, since the account is
            // expected to renew; a null method counts as not recurrent.
            BillingPaymentMethod paymentMethod = billingPaymentMethodService.getPaymentMethodByAccountId(account);

            if (calendar.getTime().after(accountEndDate) && (paymentMethod == null || !paymentMethod.isRecurrent())) {
                return 1; // expiring soon
            }
        }
        return 0; // active

    }

    /**
     * TimeUnit.DAYS.convert truncates toward zero before the +1 for today. For an end date 36
     * hours ahead the result is 1 + 1 = 2. For one 12 hours in the past it is 0 + 1 = 1.
     */
    @Override
    public long getRemainingDaysBeforeExpiration(Account account) {
        // get days between dates (today and end date)
        Calendar calendar = Calendar.getInstance();
        Date accountEndDate = account.getEndDate();
        Date today = calendar.getTime();

        long diff = accountEndDate.getTime() - today.getTime();

        // return remaining days + 1 (today)
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + 1;

    }

    @Override
    public List<Account> getAccountsToBeNotifiedByMail() {

        // Accounts whose end date lies between now and exactly seven days from now; derived
        // Between queries include both bounds.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 7);
        return accountRepository.findAllByEndDateBetween(new Date(), c.getTime());

    }

    /**
     * Creates <ftp_folder_path>/attachments/<account id> and then its user subfolder, parent
     * first. The account must already have an id.
     */
    @Override
    public void createAttachmentsFolder(Account createdAccount) {
        // Any IOException is only printed, so callers continue even when the folders were not
        // made.
        try {
            FTPClient ftpClient = mediaService.connectFtpClient();
            String basicFolder = this.systemParameterService
                    .getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue();

            mediaService.createParentFolder(ftpClient,
                    basicFolder + "/" + "attachments" + "/" + createdAccount.getId().toString());

            mediaService.createParentFolder(ftpClient,
                    basicFolder + "/" + "attachments" + "/" + createdAccount.getId().toString() + "/" + "user");
            mediaService.disconnectFtpClient(ftpClient);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The account is saved first so it has an id before the folder path and the default statuses
     * and link types use it.
     */
    @Override
    public Account saveNew(Account createdAccount, String licenseType, String machineId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        createdAccount = accountRepository.save(createdAccount);

        // media
        this.createAttachmentsFolder(createdAccount);
        // test result status
        testResultStatusService.createTestResultDefaultStatuses(createdAccount);
        // topic link type
        topicLinkTypeService.createTopicLinkDefaultTypes(createdAccount, licenseType, machineId);

        return createdAccount;
    }

    @Override
    @Async
    public void processSaasRegistration(String email, Account createdAccount, AccountPackage selectedPackage) throws Exception {
        try {
            // The account and the package are read again by id: the passed ones belong to the
            // request's session, which the request closes while this job runs.
            createdAccount = getById(createdAccount.getId());
            selectedPackage = accountPackageService.get(selectedPackage.getId());
        /*
         * Creating attachments folder , default test status , default topic link type
         */

            this.createAttachmentsFolder(createdAccount);
            // test result status
            this.testResultStatusService.createTestResultDefaultStatuses(createdAccount);
            // topic link type
            this.topicLinkTypeService.createTopicLinkDefaultTypes(createdAccount, AccountLicenseTypes.SAAS.name(), "");

            // Create Role owner
            List<UserProjectPrivilege> creatorPrivileges = Arrays
                    .asList(this.projectPrivilegeService.getPrivilegeByName("USER_PROJECT_OWNER"));

            // The owner project role holds one privilege, USER_PROJECT_OWNER, looked up by name.
            this.userProjectRoleService.save(new UserProjectRole("ROLE_OWNER", createdAccount, creatorPrivileges));

            /*
             * user roles
             */
            if (!selectedPackage.getUserRoles().isEmpty()) {

                // User roles are copied before the default user is created, because that user's
                // role is found by name among this account's roles.
                this.createUserRoles(selectedPackage, createdAccount);
            }

            /*
             * Creating project Menu schema
             */

            if (!selectedPackage.getProjectMenus().isEmpty()) {

                // Each package menu schema is cloned for the new account by the menu schema
                // service.
                this.createProjectMenuSchema(createdAccount, selectedPackage);
            }

            /*
             * project roles
             */
            if (!selectedPackage.getProjectRoles().isEmpty()) {

                this.createProjectRoles(selectedPackage, createdAccount);
            }

            // Without a default user role in the package, no user is created and no mail is sent,
            // yet the status is still set to READY below.
            if (selectedPackage.getDefaultUserRole() != null) {

            /*
             * Default user role of the package
             */
                UserRole userRoleToUse = this.userRoleService.getUserRoleByNameAndAccountName(selectedPackage.getDefaultUserRole().getName(), createdAccount.getName());

                /**** create default user ***/
                User newUser = createUser(email, createdAccount, userRoleToUse);

                /****** create password token to create password **********/

                String token = userPasswordTokenService.createPasswordToken(newUser);

                // The token from the password token service is appended as the last path segment
                // of the link.
                String createPasswordLink = this.appUrl + "/auth/create-password/" + token;

                /**** send mail to create password ***/

                this.mailingService.sendMailToCreatePassword(newUser.getId(), createPasswordLink, createdAccount.getId());

                /*** send mail to qacoverage back office */

                this.mailingService.sendBackOfficeNotificationMailForNewProspect(
                        BackOfficeNotificationMailCategories.NEW_PROSPECT, AccountLicenseTypes.SAAS.name(),
                        createdAccount.getPackageName(), createdAccount.getName(), newUser.getFullName(),
                        newUser.getEmail());

            }
            // Assumes the account has at least one registration status; with none, get(0) throws
            // and the catch deletes the account.
            createdAccount.getAccountRegistrationStatuses().get(0).setStatus(AccountRegistrationStatuses.READY);
            // The status change is persisted through the account save here, whereas the on-premise
            // path saves the status through its own repository.
            this.save(createdAccount);
        } catch (Exception e) {
            // The catch removes the attachments folder over FTP, then re-reads the account and
            // runs the full delete. An exception thrown in here escapes the method.
            LOGGER.error("!! EXCEPTION OCCURED !! " + e.getMessage());
            e.printStackTrace();

            // delete medias
            FTPClient ftpClient = mediaService.connectFtpClient();
            mediaService.deleteFileOnFTP(ftpClient, this.systemParameterService
                    .getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue()
                    + "/attachments/" + createdAccount.getId().toString());
            mediaService.disconnectFtpClient(ftpClient);
            this.delete(this.getById(createdAccount.getId()));
        }

    }

    /*******************************************
     * User role creation (keys injection)
     *******************************************/
    private void createUserRoles(AccountPackage selectedPackage, Account createdAccount) {

        // Each package role becomes a new role owned by the new account, carrying the same
        // privilege objects as the package's role.
        selectedPackage.getUserRoles().forEach(packageRole -> {
            List<UserAccountPrivilege> privileges = packageRole.getUserRole().getAccountPrivileges();
            UserRole userRole = new UserRole(packageRole.getUserRole().getName(), createdAccount);
            privileges.forEach(priv -> userRole.addAccountPrivilege(priv));
            userRoleService.save(userRole);
        });

    }

    /*******************************************
     * Project roles creation (keys injection)
     *******************************************/
    private void createProjectRoles(AccountPackage selectedPackage, Account createdAccount) {

        // Same copy as createUserRoles, for project roles and their project privileges.
        selectedPackage.getProjectRoles().forEach(projectRole -> {
            List<UserProjectPrivilege> privileges = projectRole.getProjectPrivileges();
            UserProjectRole projectRoleCreated = new UserProjectRole(projectRole.getName(), createdAccount);
            privileges.forEach(priv -> projectRoleCreated.addProjectPrivilege(priv));
            userProjectRoleService.save(projectRoleCreated);
        });
    }

    /*******************************************
     * Project menu schema creation (keys injection)
     *******************************************/
    private void createProjectMenuSchema(Account createdAccount, AccountPackage selectedPackage) {

        List<ProjectMenuSchema> packageProjectMenus = selectedPackage.getProjectMenus();

        for (ProjectMenuSchema projectMenuSchema : packageProjectMenus) {
            this.projectMenuSchemaService.cloneProjectMenuForNewAccount(projectMenuSchema, createdAccount);
        }
    }

    /******************************
     * Creating default user admin
     ******************************/

    private User createUser(String email, Account createdAccount, UserRole createdUserRole) {

        String usernameAccount = String.format("%s%s%s", createdAccount.getName(), "@", email.trim());

        // Full name is the email part before the first "@", "jo" in the example. An email without
        // "@" makes indexOf return -1 and substring throw.
        String fullName = email.substring(0, email.indexOf("@"));

        // Password is null here; SaaS users set one through the mailed link, and the on-premise
        // path encodes one right after.
        User newUser = new User(fullName, usernameAccount, email, null, true, createdUserRole, createdAccount,
                createdAccount.getLanguage(), this.themeService.getDefaultTheme());
        // The avatar is looked up by the key the user service gives as the default.
        newUser.setAvatar(avatarService.getByKey(this.userService.getDefaultAvatarForUser()));

        newUser = this.userService.save(newUser);
        return newUser;
    }

    /**
     * Returns whatever the repository finds for this token.
     */
    @Override
    public AccountRegistrationStatus getRegistrationStatusByToken(String token) {

        return accountRegistrationStatusRepository.findByToken(token);
    }

    @Override
    public void deleteRegistrationStatus(AccountRegistrationStatus status) {
        accountRegistrationStatusRepository.delete(status);

    }

    /**********************
     * create account activation token
     **********************/

    @Override
    public String createActivationToken(Account account) {

        // A token lives 24*60 = 1440 minutes. Its JWT expiry is now plus that many minutes, and
        // the same string is stored in the entity and returned.
        AccountActivationToken activationToken = new AccountActivationToken();
        activationToken.setAccount(account);
        activationToken.setExpiresInMinutes(24*60); 

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MINUTE, activationToken.getExpiresInMinutes());
        activationToken.setToken(createJWT(calendar.getTime()));
        // Saved before returning, so getByToken can find the token the mail carries.
        this.accountActivationTokenRepository.save(activationToken);
        return activationToken.getToken();
    }

    @Override
    public void deleteActivationToken(AccountActivationToken accountActivationToken) {
        this.accountActivationTokenRepository.delete(accountActivationToken);

    }

    /**
     * Each JWT gets a random UUID as its id, so two calls with the same expiry still give
     * different tokens. It is signed with HS256 over the UTF-8 bytes of the key in this call.
     */
    public String createJWT(Date expiresInDate) {
        return Jwts.builder().setId(UUID.randomUUID().toString()).setSubject("account/TzMUocMF4p").setExpiration
                        (expiresInDate).signWith(SignatureAlgorithm.HS256,("secret").getBytes(StandardCharsets.UTF_8))
                .compact();

    }

    /**
     * Asynchronous like the SaaS path, with the same clean-up on failure. Instead of copying
     * package content, it creates one role with account-settings and license privileges. It also
     * creates an admin with the given password encoded and mails an activation token rather than a
     * password link.
     */
    @Override
    @Async
    public void processOnPremiseRegistration(String email, String password, Account createdAccount ,AccountPackage selectedPackage) throws Exception {
        try {
            // Read again by id: the passed account belongs to the request's session, which the
            // request closes while this job runs.
            createdAccount = getById(createdAccount.getId());

            // Only the attachments folder is created here; no default test statuses or link types
            // are made on this path.
            createAttachmentsFolder(createdAccount);

            /********************************************************************
             * 
             * Default On premise role to manage account and license
             ********************************************************************/

            UserRole userRoleToUse = this.createDefaultUserRoleForOnPremise(createdAccount);

            /**
             * create default admin with unencoded password
             ***/
            User newUser = createUser(email, createdAccount, userRoleToUse);
            // update password encoded

            newUser.setPassword(this.passwordEncoder.encode(password));

            // The user is saved a second time so the encoded password is stored; createUser saved
            // it with a null password.
            this.userService.save(newUser);

            /****************
             * Generate Activation account Token (JWT with expiry)
             **************/
            String activationToken = createActivationToken(createdAccount);

            /** send mail account activation **/

            this.mailingService.sendMailToActivateOnPremiseAccount(createdAccount.getId(), newUser.getId(), activationToken);

            /*** send mail to qacoverage back office */

            this.mailingService.sendBackOfficeNotificationMailForNewProspect(
                    BackOfficeNotificationMailCategories.NEW_PROSPECT, AccountLicenseTypes.ON_PREMISE.name(),
                    createdAccount.getPackageName(), createdAccount.getName(), newUser.getFullName(),
                    newUser.getEmail());

            // Assumes at least one registration status exists; an empty list throws into the
            // catch, which deletes the account.
            AccountRegistrationStatus registrationStatus = createdAccount.getAccountRegistrationStatuses().get(0);
            registrationStatus
                    .setStatus(com.ralvetro.qacoverage.persistence.enums.AccountRegistrationStatuses.READY);

            accountRegistrationStatusRepository.save(registrationStatus);
        } catch (Exception e) {
            LOGGER.error("!! EXCEPTION OCCURED !! " + e.getMessage());
            e.printStackTrace();
            // delete medias
            FTPClient ftpClient = mediaService.connectFtpClient();
            mediaService.deleteFileOnFTP(ftpClient, this.systemParameterService
                    .getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue()
                    + "/attachments/" + createdAccount.getId().toString());
            mediaService.disconnectFtpClient(ftpClient);
            // The account is re-read by id before delete, so delete works on a freshly loaded
            // entity.
            this.delete(this.getById(createdAccount.getId()));
        }

    }

    private UserRole createDefaultUserRoleForOnPremise(Account createdAccount) {
        // Role name is "UR_" plus the account name, e.g. "UR_acme".
        UserRole userRole = new UserRole("UR_" + createdAccount.getName(), createdAccount);
    /***************************************************************************
    *
    *            ACCOUNT Privilege to manage account and license
    *
    **************************************************************************/
        userRole.addAccountPrivilege(privilegeService.getPrivilegeByName(UserAccountPrivileges.MANAGE_ACCOUNT_SETTINGS.name()));
        userRole.addAccountPrivilege(privilegeService.getPrivilegeByName(UserAccountPrivileges.MANAGE_LICENSE.name()));

        // The saved role is returned so createUser can attach it to the admin.
        userRoleService.save(userRole);
        return userRole;
    }

    @Override
    public AccountActivationToken getByToken(String token) {
        return this.accountActivationTokenRepository.findByToken(token);
    }

    /**
     * The account's current activation token is cleared and saved before a new one is made, so the
     * account is left with only the new token.
     */
    @Override
    public void resendOnPremiseAccountActivationMail(User user)
            throws IOException, TemplateException, URISyntaxException {
        Account account = user.getAccount();
       // delete earlier activation token
        account.setAccountActivationToken(null);
        this.save(account);

        /****************
        // Generate new Activation account Token 
         **************/
        String activationToken = createActivationToken(user.getAccount());
        
        // send mail
            this.mailingService.sendMailToActivateOnPremiseAccount(account.getId(), user.getId(), activationToken);        
    }

	/**
	 * Returns the account whose license machine id equals the given value.
	 */
	@Override
	public Account getByLicenseMachineId(String originalMachineId) {
		return this.accountRepository.findByLicenseMachineId(originalMachineId);
	}
	
	
	/**
	 * RECUPERER les accounts to be notified for feedback
	 */

	@Override
	public List<Account> getAccountsToBeNotifiedForFeedback() {
		  // Get Current Date
        Date today = new Date();

        // Steps back 24 hours and then takes that calendar day. Called on day 15 at 10:00, it
        // targets accounts created during day 14.
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        cal.add(Calendar.HOUR, -24);
        // Get 24 hours before
        Date oneDayBack = cal.getTime();
        
        // The date-only format cuts the time off, and the second format reads the day back with a
        // fixed start or end time appended.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  

        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");  

        // If parsing fails, both bounds stay at the instant 24 hours ago, and the query range
        // collapses to that single moment.
        Date date1 = oneDayBack;
        Date date2 = oneDayBack;

	    try {
			date1 = formatter2.parse(formatter.format(oneDayBack) +  " 00:00:00");
			date2 = formatter2.parse(formatter.format(oneDayBack) + " 23:59:59");

		} catch (ParseException e) {
			e.printStackTrace();
		}

        // Between includes both bounds, so accounts created at exactly the start or end time
        // match.
        return accountRepository.findByCreatedAtBetween(date1, date2);
	}


    /**
     * Delegates to the mailing service with the account, the user and the NEW_PROSPECT category.
     */
    @Override
    public void sendDeleteUserAccountRequest(Account account, User user) throws IOException, TemplateException, URISyntaxException {
        this.mailingService.sendBackOfficeNotificationMailForDeleteAccountRequest(BackOfficeNotificationMailCategories.NEW_PROSPECT,account,user);
    }

	/**
	 * Combines every criterion with AND in list order, the first one starting the chain, and
	 * returns one page sorted newest first.
	 */
	@Override
	public List<Account> getAllPerPageByCriterias(String licenseType, int selectedPage, int limit,
			List<SearchCriteria> specs) {
		Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));

		// With an empty list this stays null; Spring Data's Specification.where turns null into no
		// restriction, so all accounts match.
		Specification<Account> specification = null;
		int i=0;
        for (SearchCriteria searchCriteria : specs) {
        	// The counter only marks the first criterion, which starts the chain instead of being
        	// ANDed onto null.
        	if(i==0)
        		specification =  new AccountSpecification(searchCriteria);
        	
        	else
        		specification = specification.and(new AccountSpecification(searchCriteria));
        	
        	i++;
		}
        
		return accountRepository
				.findAll(Specification.where(specification), pagingResult)
				.getContent();
	}

	/**
	 * Builds the same AND chain as getAllPerPageByCriterias, so for the same list its count
	 * matches the listed pages.
	 */
	@Override
	public int countAllByCriterias(String name, List<SearchCriteria> specs) {
		Specification<Account> specification = null;
		int i=0;
        for (SearchCriteria searchCriteria : specs) {
        	if(i==0)
        		specification =  new AccountSpecification(searchCriteria);
        	
        	else
        		specification = specification.and(new AccountSpecification(searchCriteria));
        	
        	i++;
		}
        
		 
        // The long count is cast to int.
        return (int) accountRepository.count(Specification.where(specification));
	}

   
}

/*
 * Sets up an installation's data from a decoded license key and produces license files.
 * generateLicenseKeyFile runs a generator jar on a key file it writes and takes the output file's
 * name from the jar's stdout. generateAndSendLicense then uploads that file by FTP and mails it.
 * createFirstAccount and upgradeAccount decode limits, an end date and category and feature flags,
 * then seed reference data through lookup-or-save helpers. For ON_PREMISE licenses, category and
 * feature names are stored hashed with the machine id, so later lookups must use the same id.
 * createOnPremiseExampleMenu runs six steps in order, and each step fetches by name or title what
 * earlier steps saved.
 */
package com.ralvetro.qacoverage.service.license.manager;

import com.google.common.io.Resources;
import com.lowagie.text.DocumentException;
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
import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.enums.SprintColumnCategories;
import com.ralvetro.qacoverage.persistence.enums.SprintDefaultLengths;
import com.ralvetro.qacoverage.persistence.enums.SprintSources;
import com.ralvetro.qacoverage.persistence.enums.SprintWorkingDays;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypesSearch;
import com.ralvetro.qacoverage.persistence.enums.TopicLinkTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicTypeCategories;
import com.ralvetro.qacoverage.persistence.enums.UserAccountPrivileges;
import com.ralvetro.qacoverage.persistence.enums.UserProjectPrivileges;
import com.ralvetro.qacoverage.persistence.feature.entity.Feature;
import com.ralvetro.qacoverage.persistence.gadget.entity.GadgetDefaultField;
import com.ralvetro.qacoverage.persistence.oauth.OAuthClientDetails;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategory;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryTitle;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumn;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSource;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintColumnCategory;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintSource;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicDefaultField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldTitle;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldType;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldTypeSearch;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatusTitle;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRow;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainer;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainerField;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicTypeCategory;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicTypeCategoryMandatoryField;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.Theme;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectPrivilege;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserAccountPrivilege;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.billing.BillingPeriodicity;
import com.ralvetro.qacoverage.service.feature.FeatureService;
import com.ralvetro.qacoverage.service.gadget.GadgetService;
import com.ralvetro.qacoverage.service.language.LanguageService;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.oauth.OAuthAccessTokenService;
import com.ralvetro.qacoverage.service.project.menu.schema.ProjectMenuSchemaService;
import com.ralvetro.qacoverage.service.sprint.column.SprintColumnCategoryService;
import com.ralvetro.qacoverage.service.sprint.column.SprintColumnService;
import com.ralvetro.qacoverage.service.sprint.source.SprintSourceService;
import com.ralvetro.qacoverage.service.system.settings.MailTemplateService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.result.status.TestResultStatusService;
import com.ralvetro.qacoverage.service.theme.ThemeService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.field.TopicDefaultFieldService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.field.status.TopicFieldStatusService;
import com.ralvetro.qacoverage.service.topic.link.type.TopicLinkTypeService;
import com.ralvetro.qacoverage.service.topic.screen.TopicScreenService;
import com.ralvetro.qacoverage.service.topic.search.TopicFieldTypeSearchService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.topic.type.screen.TopicTypeScreenService;
import com.ralvetro.qacoverage.service.user.role.UserAccountPrivilegeService;
import com.ralvetro.qacoverage.service.user.role.UserProjectPrivilegeService;
import com.ralvetro.qacoverage.service.user.role.UserProjectRoleService;
import com.ralvetro.qacoverage.service.util.MailingService;

import freemarker.template.TemplateException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.MessagingException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.engine.jdbc.internal.BasicFormatterImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class OnPremiseLicenseManagerServiceImpl implements OnPremiseLicenseManagerService {

    /**
     * Used only at debug level here: for the generator command and its output, and for a marker
     * after each setup step. The last marker in the log shows how far a failed setup got.
     */
    private static final Logger LOGGER = LogManager.getLogger(OnPremiseLicenseManagerServiceImpl.class);

    /**
     * Working directory for the generator process, and the folder where its output file is then
     * looked for. The jar name is resolved against this folder because the command runs there.
     */
    @Value("${license.generator.path}")
    private String licenseGeneratorJarFilePath;

    /**
     * Jar file name placed after "java -jar" in the command string. Because that string is split
     * on whitespace, the name must contain no spaces.
     */
    @Value("${license.generator.jarName}")
    private String licenseGeneratorJarFileName;

    /**
     * Used only to mail a generated license file to a user. Its errors are printed and not passed
     * on to the caller.
     */
    @Autowired
    private MailingService mailingService;

    /**
     * Languages are fetched by code throughout, both when setting up accounts and mail templates
     * and for every English example title.
     */
    @Autowired
    private LanguageService languageService;

    /**
     * Saves accounts and creates their attachments folder. generateLicenseKeyFile also saves an
     * account when it records a machine id after a failed generation.
     */
    @Autowired
    private AccountService accountService;

    /**
     * Account-level privileges, kept apart from the project-level ones in projectPrivilegeService.
     * Each kind is seeded from its own enum.
     */
    @Autowired
    private UserAccountPrivilegeService privilegeService;

    /**
     * Used once, to save the owner role of the base account during createFirstAccount.
     */
    @Autowired
    private UserProjectRoleService userProjectRoleService;

    /**
     * Sprint sources are looked up by name, both when seeding and when the example menu attaches
     * the BACKLOG_SPRINT source to its sprint setting.
     */
    @Autowired
    private SprintSourceService sprintSourceService;

    /**
     * Topic categories are looked up by their stored name. For ON_PREMISE licenses that name is
     * usually the hashed form written by getLicenseCategories, so callers hash before looking up.
     */
    @Autowired
    private TopicCategoryService topicCategoryService;

    /**
     * Saves licensed features and finds them by name, hashed or plain, as getLicenseFeatures chose
     * when saving them.
     */
    @Autowired
    private FeatureService featureService;

    /**
     * Avatars are found by key alone while seeding from FTP, and by key and type when example
     * topic types and field statuses pick theirs.
     */
    @Autowired
    private AvatarService avatarService;

    @Autowired
    private UserProjectPrivilegeService projectPrivilegeService;

    /**
     * Reads and seeds named parameters scoped by account name. The FTP folder and host used for
     * licenses and avatars are read back through this service, not from the ftp fields below.
     */
    @Autowired
    private SystemParameterService systemParameterService;

    /**
     * Serves two kinds of data: topic field types, looked up by type name during seeding, and
     * example topic fields, looked up by account, language code and title.
     */
    @Autowired
    private TopicFieldService topicFieldService;

    /**
     * Search types are seeded from their enum, with one row per constant name.
     */
    @Autowired
    private TopicFieldTypeSearchService topicFieldTypeSearchService;

    /**
     * Holds topic types, topic type categories and the mandatory field links of each category.
     */
    @Autowired
    private TopicTypeService topicTypeService;

    /**
     * Sprint column categories are seeded here and fetched by name when the example sprint board
     * builds its columns.
     */
    @Autowired
    private SprintColumnCategoryService sprintColumnCategoryService;

    /**
     * Creates the default test result statuses for the base account during setup.
     */
    @Autowired
    private TestResultStatusService testResultStatusService;

    /**
     * Saves the default link types. Each type's position comes from the account's last order.
     */
    @Autowired
    TopicLinkTypeService topicLinkTypeService;

    /**
     * Default topic fields are seeded by enum constant name and checked by name first.
     */
    @Autowired
    private TopicDefaultFieldService topicDefaultFieldService;

    /**
     * Gadget default fields are seeded by enum constant name, each with its test-run flag.
     */
    @Autowired
    private GadgetService gadgetService;
    /**
     * Configured FTP host. Like the four FTP values below, it is copied into a system parameter of
     * the base account only when that parameter does not exist yet, so changing this setting later
     * does not update a stored value.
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
     * Used only to run the bundled avatar SQL script when an avatar folder cannot be listed over
     * FTP.
     */
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Opens and closes FTP connections and uploads license files. checkAvatars also uses the
     * client it returns for directory listings.
     */
    @Autowired
    private MediaService mediaService;

    /**
     * Seeded as the support_team_mail parameter of the base account, and only when that parameter
     * is missing.
     */
    @Value("${support.team.mail}")
    private String supportTeamMail;

    /**
     * Passed into the base account's constructor when the first account is created. Accounts that
     * already exist are not updated from this value.
     */
    @Value("${notification.polling.frequency.seconds}")
    private int notificationPollingFrequency;

    /**
     * Encodes the OAuth client secret before the client row is saved, so the stored value is the
     * encoded form and not the configured text.
     */
    @Autowired
    private PasswordEncoder passwordEncoder;

    /**
     * Finds mail templates by type and language code, and saves the bundled ones when they are
     * missing.
     */
    @Autowired
    private MailTemplateService mailTemplateService;

    /**
     * Finds the OAuth client by its client id and saves a new client when none exists.
     */
    @Autowired
    private OAuthAccessTokenService oauthAccessTokenService;

    /**
     * Themes are looked up by identifiant and saved only when missing.
     */
    @Autowired
    private ThemeService themeService;

    /**
     * Client id checked before the OAuth client is created. If a client with this id already
     * exists, none of the four OAuth values here is applied to it.
     */
    @Value("${oauth.client.id}")
    private String oauthClientId;

    @Value("${oauth.client.secret}")
    private String oauthClientSecret;

    /**
     * Refresh-token validity in seconds. It is written into the OAuth client only when that client
     * is first created.
     */
    @Value("${oauth.refresh.token.validitySeconds}")
    private int refreshTokenExpiresIn;

    /**
     * Access-token validity in seconds. Like the refresh value, it only affects a newly created
     * client.
     */
    @Value("${oauth.access.token.validitySeconds}")
    private int accessTokenValidity;

    /**
     * Stores the columns and column statuses of the example sprint board. It also provides the
     * last-order lookups that put new columns and statuses at the end.
     */
    @Autowired
    private SprintColumnService sprintColumnService;

    /**
     * Field statuses, saved by the example status step. Fields and sprint columns fetch them by
     * account, language code and title.
     */
    @Autowired
    private TopicFieldStatusService topicStatusService;

    /**
     * Screens, saved by the example screen step and fetched by name within an account when topic
     * types are linked to them.
     */
    @Autowired
    private TopicScreenService topicScreenService;

    /**
     * Links between a topic type and a screen, saved with a composed name that the menu step uses
     * to fetch them.
     */
    @Autowired
    private TopicTypeScreenService topicTypeScreenService;

    /**
     * Saves menu schemas, plus the sprint setting and sprint source of the example menu.
     */
    @Autowired
    private ProjectMenuSchemaService menuService;


    /**
     * Generates a license file for the user's account and machine, uploads it under the account's
     * license folder and mails it along with the resulting path. Returns that path when the upload
     * reports success, and null otherwise. The generated file is used directly, so a null from
     * generateLicenseKeyFile ends in a NullPointerException when its name is read.
     */
    @Override
    public String generateAndSendLicense(User user, Account account, String machineId) throws IOException {
        File generatedLicenseKeyFile = generateLicenseKeyFile(user, account, machineId);
        // The folder and host come from the parameters of the account named by this literal, not
        // from the given account; the given account's id only picks the subfolder. With folder
        // value "files" and id 42, the folder is "files/attachments/42/license/". If a parameter
        // is missing, getValue throws NullPointerException.
        String workingDir = systemParameterService.getByNameAndAccountName("ftp_folder_path", "qacoverage").getValue() + "/attachments/" + account.getId().toString() + "/license/";
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", "qacoverage").getValue();
        // Splits the name at its last dot: "lic.v2.zip" gives extension ".zip" and base name
        // "lic.v2". A name without a dot makes lastIndexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        String extension = generatedLicenseKeyFile.getName().substring(generatedLicenseKeyFile.getName().lastIndexOf('.'));
        String fileName = generatedLicenseKeyFile.getName().substring(0, generatedLicenseKeyFile.getName().lastIndexOf('.'));
        // The client stays open through the mail step and is closed only afterwards, on both
        // branches.
        FTPClient ftpClient = mediaService.connectFtpClient();
        InputStream targetStream = new FileInputStream(generatedLicenseKeyFile);
        // The upload goes through MediaService with the LICENSE media type. Only its boolean
        // result decides which branch runs below.
        boolean isUploaded = mediaService.addFileOnFTP(ftpClient, fileName, targetStream, extension, workingDir, MediaTypes.LICENSE);
        // Built before the upload result is known. With host value "h" and the folder above, it
        // becomes "h/files/attachments/42/license/lic.zip". This exact string is both mailed and
        // returned.
        String licensePath = host + "/" + workingDir + fileName + extension;
        // Mail goes out only after a successful upload, so the mailed path is always one whose
        // upload succeeded. A failed upload returns null and sends no mail.
        if (isUploaded)
            sendMailWithLicenseKeyFile(user, account, generatedLicenseKeyFile, licensePath);
        else licensePath = null;
        mediaService.disconnectFtpClient(ftpClient);
        return licensePath;
    }

    /**
     * Runs the same generation without upload or mail. Returns null when the generator printed no
     * marker, when its output file is missing, or when a checked exception was caught.
     */
    @Override
    public File generateLicense(User user, Account account, String machineId) {
        return generateLicenseKeyFile(user,account,machineId);
    }

    /**
     * Mail failures are printed and dropped, so generateAndSendLicense still returns the uploaded
     * path when mailing fails.
     */
    private void sendMailWithLicenseKeyFile(User user, Account account, File generatedLicenseKeyFile, String licensePath) {
        try {
            // Only the user's id is passed on; the mailing service loads the recipient itself and
            // attaches the given file and path.
            mailingService.sendLicenseMailToOnPremiseUser(user.getId(), generatedLicenseKeyFile, licensePath);
        } catch (MessagingException | IOException | TemplateException | URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a key file for the user, account and machine, runs the generator jar on it and
     * returns the file the generator reports. Returns null in three cases: no marker line appears
     * on stdout, the reported file does not exist, or one of the caught crypto, document or I/O
     * exceptions is thrown. In the missing-file case it also records a machine id on an account
     * that has none yet.
     */
    private File generateLicenseKeyFile(User user, Account account, String machineId) {
        try {

            // LicenseManagerUtils writes the key file and returns its path, which becomes the
            // generator's only argument.
            String keyXmlFilePath = LicenseManagerUtils.createLicenseKeyFile(user, account, machineId);
            LOGGER.debug(keyXmlFilePath);
            // Run the license generator jar on the key file
            Process process = Runtime.getRuntime().exec("java -jar " + licenseGeneratorJarFileName + " " + keyXmlFilePath, null, new File(licenseGeneratorJarFilePath));
            LOGGER.debug("Execute Process >> java -jar " + licenseGeneratorJarFileName + " " + keyXmlFilePath + " UNDER " + licenseGeneratorJarFilePath);
            // Blocks until the marker line is read or stdout closes. The child's exit status is
            // never checked.
            String processResult = getResult(process);
            // No marker means the generator reported no file. The key file is left in place and
            // null is returned.
            if (processResult == null)
                return null;
            // The generated file name follows the last '#' of the output line
            String fileSeparator = System.getProperty("file.separator");
            // With the stdout line "GENERATED KEY ZIP##lic_42.zip", the part after the last '#' is
            // "lic_42.zip", which gives the path generator-folder, separator, "lic_42.zip". The
            // debug line logs exactly the path built next.
            LOGGER.debug(licenseGeneratorJarFilePath + fileSeparator + processResult.substring(processResult.lastIndexOf("#") + 1));
            File generatedLicenseKeyFile = new File(licenseGeneratorJarFilePath + fileSeparator + processResult.substring(processResult.lastIndexOf("#") + 1));
            // The marker was printed but no file exists at that path. The key file is removed and
            // null is returned.
            if (!generatedLicenseKeyFile.exists()) {
                new File(keyXmlFilePath).delete();
                // Only the first failure stores a machine id; an account that already has one
                // keeps it. The stored value is whatever getOriginalMachineId returns for the
                // given id.
                if(account.getLicenseMachineId() == null) {
                    account.setLicenseMachineId(LicenseManagerUtils.getOriginalMachineId(machineId));
                    accountService.save(account);
                }
                return null;
            }
            // The key file is only an input for the generator, so it is deleted once the output
            // file is confirmed.
            new File(keyXmlFilePath).delete();
            return generatedLicenseKeyFile;
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeySpecException | DocumentException | IOException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the child's stdout line by line, logging each line, and returns the first line
     * containing "GENERATED KEY ZIP##" at once, leaving the rest of stdout and all of stderr
     * unread. Only when stdout ends without that marker is stderr read to its end and logged, and
     * null returned. Both readers decode with the platform default charset.
     */
    private String getResult(Process process) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        BufferedReader readerErr = new BufferedReader(new InputStreamReader(process.getErrorStream()));

        String line = "";
        LOGGER.debug("Process is Running ............");
        while ((line = reader.readLine()) != null) {
            LOGGER.debug("JAR Process Output : " + line);
            // Uses contains rather than startsWith, so the marker may follow other text on the
            // line. The caller takes the name after the last '#'.
            if (line.contains("GENERATED KEY ZIP##")) {
                return line;
            }
        }
        // Reached only when stdout closed without the marker. Stderr is then drained into the
        // debug log so the generator's error output can be seen.
        while ((line = readerErr.readLine()) != null) {
            LOGGER.debug("ERROR  : " + line);
        }
        return null;
    }

    /**
     * Sets up a fresh installation from a license key in three phases. First comes reference data
     * shared by all accounts. Then comes the base account with its limits, end date, licensed
     * categories and features. Last comes data that depends on those categories. Most helpers look
     * up by name before saving. Any exception propagates, and whatever earlier steps saved stays
     * unless a surrounding transaction rolls it back.
     */
    @Override
    public void createFirstAccount(LicenseKeyModel licenseKeyModel, String machineId) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException, ParseException {
        // STEP 1 :  CREATE ACCOUNT AND LANGUAGES
        String licenseType = LicenseManagerUtils.decodeLicenseType(licenseKeyModel);
        // All four values are decoded before anything is written, so a key that fails to decode
        // throws before languages are saved.
        int maxProjectsNumber = LicenseManagerUtils.decodeMaxProjectsNb(licenseKeyModel);
        int maxTopicsNumber = LicenseManagerUtils.decodeMaxTopicsNb(licenseKeyModel);
        int maxUsersNumber = LicenseManagerUtils.decodeMaxUsersNb(licenseKeyModel);

        // Languages must exist before the account, whose constructor receives the language found
        // for "EN", and before the mail templates, which also look languages up.
        createLanguageIfNotFound("EN", "English");
        createLanguageIfNotFound("FR", "French");

        if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name())) {
            // For ON_PREMISE licenses the decoded numbers are mapped before use. Decoded values of
            // 10 projects, 5 users and 100 topics become 10*3+2=32, (5+2)*3=21 and 100*4-3=397.
            // upgradeAccount applies the same three formulas, so the two methods must change
            // together.
            maxProjectsNumber = maxProjectsNumber * 3 + 2;
            maxUsersNumber = (maxUsersNumber + 2) * 3;
            maxTopicsNumber = (maxTopicsNumber * 4) - 3;
            // The password and comment-notification mail templates are seeded only for ON_PREMISE
            // licenses.
            checkMailTemplatesForOnPremise();
        }

        // Calling setTime and then getTime returns the same instant. The stored end date is
        // therefore midnight of the decoded day, as the formatter parsed it in the JVM's default
        // time zone; this UTC calendar does not shift it.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The end date comes from the fourth key slot and must be in yyyy-MM-dd form. Otherwise
        // the parse below throws ParseException, after themes and the OAuth client have already
        // been saved.
        String decodedEndDate = LicenseManagerUtils.decodeEndDate(licenseKeyModel.getQacoverageKey004());
        // Themes and the OAuth client are created only when missing, so running setup again after
        // a failure adds nothing for them.
        checkThemes();
        checkOAuth2Client();

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        calendar.setTime(dateFormatter.parse(decodedEndDate));
        Date groupEndDate = calendar.getTime();

        // The account name given here is the one that every system parameter lookup in this class
        // uses, because the parameters are seeded under it. The account is saved now and saved
        // again after categories and features are attached.
        Account baseAccount = accountService.save(new Account("qacoverage", "UTC", "en-ca", new Date(), groupEndDate, maxProjectsNumber, maxUsersNumber,
                maxTopicsNumber, 5, notificationPollingFrequency, 100, languageService.getByCode("EN"), 0.0, 0.0, 0.0, "", BillingPeriodicity.MONTHLY.name(), null, licenseType, true));
        // STEP 2 : GET CATEGORIES AND FEATURES IN LICENSE
        List<TopicCategory> topicCategoriesInLicense = getLicenseCategories(licenseKeyModel, machineId, licenseType);
        // Both lists hold the rows returned by the services' save calls, in key slot order. For
        // ON_PREMISE their names are hashed, and later lookups must do the same.
        List<Feature> featuresInLicense = getLicenseFeatures(licenseKeyModel, machineId, licenseType);
        // STEP 3 : ATTACH THE (HASHED OR PLAIN) CATEGORIES AND FEATURES TO THE ACCOUNT
        for (TopicCategory typeCategory : topicCategoriesInLicense)
            baseAccount.addTopicCategories(typeCategory);
        for (Feature feature : featuresInLicense)
            baseAccount.addFeature(feature);
        // The returned instance replaces the local one, so the following steps receive the saved
        // account.
        baseAccount = accountService.save(baseAccount);
        LOGGER.debug("> Account created");
        // Step 4: System Params
        checkSystemParametersForAdminAccount(baseAccount);
        LOGGER.debug("> Sys params created");
        // Step 5: Avatars
        checkAvatars();
        LOGGER.debug("> Avatars created");
        // Step 6: Sprint Source
        checkSprintTypes(machineId, licenseType);
        LOGGER.debug("> Sprint types created");
        // Step 7 : Create attachments folder
        accountService.createAttachmentsFolder(baseAccount);
        LOGGER.debug("> Attachment Folder created");
        // Step 8 : Create default test Result statuses
        testResultStatusService.createTestResultDefaultStatuses(baseAccount);
        LOGGER.debug("> Test result status created");
        // Step 9 : Create default topic link types
        createTopicLinkDefaultTypes(baseAccount, licenseType, machineId);
        LOGGER.debug("> Topic link types created");
        // Step 10 : Create project privileges
        UserProjectPrivilege creatorPrivilege = createProjectPrivilegeIfNotFound("USER_PROJECT_OWNER");
        LOGGER.debug("> Privs created");
        // Arrays.asList gives a fixed-size list, which the role receives as its privilege list.
        List<UserProjectPrivilege> creatorPrivileges = Arrays.asList(creatorPrivilege);
        // Step 11 : Creator Role
        userProjectRoleService.save(new UserProjectRole("ROLE_OWNER", baseAccount, creatorPrivileges));
        // Step 12: Users privileges
        checkUsersPrivileges(machineId, licenseType);
        LOGGER.debug("> Users privs created");
        // Step 13: Create Sprint Column Categories
        checkSprintColumnCategories();
        LOGGER.debug("> Sprint cols created");
        // Step 14: Create Topic Field Types
        checkTopicFieldTypes();
        // Step 15: Create search types, gadget fields, topic type categories and default fields
        LOGGER.debug("> Topic fields types created");
        checkTopicFieldTypesSearch();
        LOGGER.debug("> Topic fields types search created");
        checkGadgetDefaultFields();
        LOGGER.debug("> Gadget default fields created");
        // Runs after checkTopicFieldTypes because each type category gets mandatory fields whose
        // types are looked up by the names TITLE_FIELD and STATUS_LIST.
        checkTopicTypeCategories(machineId, licenseType);
        LOGGER.debug("> Topic type category created");
        // Default fields come last, since no other step in this method reads them.
        checkDefaultTopicFields();
        LOGGER.debug("> Topic fields   created");
    }

    /**
     * Creates default link types for an account: three types that each need one topic category,
     * then two with no categories. A category that is not found skips only its own link type. Each
     * new type takes the account's last order plus one, so types are appended after any that
     * exist. For an account where the service reports 0 and all three categories are present, the
     * five types get positions 1 to 5.
     */
    public void createTopicLinkDefaultTypes(Account account, String licenseType, String machineId) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        // QACOVERAGE INTERNAL LINK TYPES
        if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name())) {
            // Covers = Requirement
            TopicCategory reqTopicCategory = topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(TopicCategories.REQUIREMENT.name(), machineId));
            if (reqTopicCategory != null) {
                // The name and the reverse name are passed in that order. The test case type below
                // uses the same two names swapped.
                topicLinkTypeService.saveTopicLinkType("Covers", "Covered By", "#2196f3", account, topicLinkTypeService.getLastOrderByAccount(account) + 1, "DEFAULT_1", TopicLinkTypes.QACOVERAGE_LINK.name(), List.of(reqTopicCategory));
            }

            // Covered = Test Case
            TopicCategory tcTopicCategory = topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_CASE.name(), machineId));
            if (tcTopicCategory != null) {
                topicLinkTypeService.saveTopicLinkType("Covered By", "Covers", "#23ce28", account, topicLinkTypeService.getLastOrderByAccount(account) + 1, "DEFAULT_2", TopicLinkTypes.QACOVERAGE_LINK.name(), List.of(tcTopicCategory));
            }

            // Related to = Backlog
            TopicCategory bckTopicCategory = topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(TopicCategories.BACKLOG.name(), machineId));
            // Related To uses the same name in both directions, as do the two category-free types
            // added at the end.
            if (bckTopicCategory != null) {
                topicLinkTypeService.saveTopicLinkType("Related To", "Related To", "#d68429", account, topicLinkTypeService.getLastOrderByAccount(account) + 1, "DEFAULT_3", TopicLinkTypes.QACOVERAGE_LINK.name(), List.of(bckTopicCategory));
            }
        } else {
            // Covers = Requirement
            TopicCategory reqTopicCategory = topicCategoryService.getTopicCategoryByName(TopicCategories.REQUIREMENT.name());
            if (reqTopicCategory != null) {
                topicLinkTypeService.saveTopicLinkType("Covers", "Covered By", "#2196f3", account, topicLinkTypeService.getLastOrderByAccount(account) + 1, "DEFAULT_1", TopicLinkTypes.QACOVERAGE_LINK.name(), List.of(reqTopicCategory));
            }

            // Covered = Test Case
            TopicCategory tcTopicCategory = topicCategoryService.getTopicCategoryByName(TopicCategories.TEST_CASE.name());
            if (tcTopicCategory != null) {
                topicLinkTypeService.saveTopicLinkType("Covered By", "Covers", "#23ce28", account, topicLinkTypeService.getLastOrderByAccount(account) + 1, "DEFAULT_2", TopicLinkTypes.QACOVERAGE_LINK.name(), List.of(tcTopicCategory));
            }

            // Related to = Backlog
            TopicCategory bckTopicCategory = topicCategoryService.getTopicCategoryByName(TopicCategories.BACKLOG.name());
            if (bckTopicCategory != null) {
                topicLinkTypeService.saveTopicLinkType("Related To", "Related To", "#d68429", account, topicLinkTypeService.getLastOrderByAccount(account) + 1, "DEFAULT_3", TopicLinkTypes.QACOVERAGE_LINK.name(), List.of(bckTopicCategory));
            }
        }

        // JIRA LINK TYPE
        topicLinkTypeService.saveTopicLinkType("Related To", "Related To", "#d68429", account, topicLinkTypeService.getLastOrderByAccount(account) + 1, "DEFAULT_4", TopicLinkTypes.JIRA_LINK.name(), List.of());

        // AZURE LINK TYPE
        topicLinkTypeService.saveTopicLinkType("Related To", "Related To", "#d68429", account, topicLinkTypeService.getLastOrderByAccount(account) + 1, "DEFAULT_4", TopicLinkTypes.AZURE_DEVOPS.name(), List.of());
    }

    /**
     * Returns the stored language with this code, and saves a new one only when none is found.
     */
    private Language createLanguageIfNotFound(String code, String name){
        Language lang = languageService.getByCode(code);
        return lang != null ? lang : languageService.save(new Language(code, name));
    }

    /**
     * "Default" is the only theme created with the default flag. The extra themes come from two
     * parallel arrays read with the same index, so the arrays must keep equal lengths.
     */
    private void checkThemes() {
        createThemeIfNotFound("Default", "default", true);
        String[] themes = new String[]{"Default Dark"};
        String[] identifiants = new String[]{"defaultDark"};
        int i = 0;
        for (String theme2:  themes) {
            createThemeIfNotFound(theme2, identifiants[i], false);
            i++;
        }


    }

    /**
     * Themes are matched by identifiant, so changing a theme's display name here does not create a
     * second row.
     */
    private Theme createThemeIfNotFound(String themeName, String identifiant, boolean isDefault) {
        Theme theme = themeService.getByIdentifiant(identifiant);
        return theme != null ? theme : themeService.save(new Theme(themeName, identifiant, isDefault));
    }

    /**
     * Creates the OAuth client on first run with read and write scopes, refresh_token and password
     * grants, the ROLE_CLIENT authority and the configured validities. A client that already
     * exists with this id is returned unchanged.
     */
    private OAuthClientDetails checkOAuth2Client() {
        OAuthClientDetails oauthClient = oauthAccessTokenService.getOAuthClientByClientId(oauthClientId);
        if (oauthClient == null) {
            // The secret goes through the PasswordEncoder, so only its encoded form is stored in
            // the client row.
            oauthClient = new OAuthClientDetails(oauthClientId, "qacoverage-rest-api", passwordEncoder.encode(oauthClientSecret), "read,write", "refresh_token,password", "", "ROLE_CLIENT", accessTokenValidity, refreshTokenExpiresIn, null, "true");
            oauthAccessTokenService.saveClient(oauthClient);
        }
        return oauthClient;
    }


    /**
     * Fills the avatar table for every AvatarTypes value. Avatars come from the files found in
     * that type's FTP folder, or, when the client is missing or the folder cannot be listed, from
     * the bundled avatar SQL script. The base folder is read from the ftp_folder_path parameter,
     * so system parameters must be seeded first.
     */
    private void checkAvatars() throws IOException {
        FTPClient ftpClient = mediaService.connectFtpClient();
        // Each type folder is the FTP folder path, then "universal-avatars", then the type name.
        // With folder "files" and type STATUS_FIELD, it is "files/universal-avatars/STATUS_FIELD".
        String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", "qacoverage").getValue() + "/universal-avatars/";
        for (AvatarTypes type : AvatarTypes.values()) {
            String workingDir = baseFolder + type.name().toUpperCase();
            // FTPClient.listNames returns null when the listing fails. The script then runs once
            // for each type whose listing fails, not once overall.
            if (ftpClient == null || ftpClient.listNames(workingDir) == null) {
                URL url = Resources.getResource("sql/avatars-insert.sql");
                String content = Resources.toString(url, StandardCharsets.UTF_8);
                // The script is read as UTF-8 from the classpath and passed through Hibernate's
                // SQL formatter. JdbcTemplate then executes the whole result as one statement
                // string.
                jdbcTemplate.execute(new BasicFormatterImpl().format(content));
            } else {
                // The folder is listed a second time for this loop, and each entry goes through
                // the name filtering in checkAndSaveAvatar.
                for (String file : ftpClient.listNames(workingDir)) {
                    checkAndSaveAvatar(file, type);
                }
            }
        }
        // When the connection failed, the client is null and every type used the SQL script, so
        // there is nothing to disconnect.
        if (ftpClient != null)
            ftpClient.disconnect();
    }

    /**
     * Turns a listed FTP name into an avatar key and saves the avatar only when no avatar has that
     * key. For example, "dir/topic_type_23.png" gives file "topic_type_23.png" and key
     * "TOPIC_TYPE_23". A name with no dot, such as a subfolder, is skipped.
     */
    private void checkAndSaveAvatar(String file, AvatarTypes type) {
        // Listings may return paths. Only the part after the last '/' is kept, so "a/b/c.png"
        // becomes "c.png".
        if (file.contains("/")) {
            file = file.substring(file.lastIndexOf("/") + 1);
            LOGGER.debug("The file name is " + file);
        }
        // Skips .html entries, the "." and ".." directory entries, and names without a dot.
        if (!(file.contains(".html")) && !file.equals(".") && !file.equals("..") && file.contains(".")) {
            // The key ends at the first dot, so "icon.v2.png" gives "ICON", the same key as
            // "icon.png".
            String avatarKey = file.substring(0, file.indexOf('.')).toUpperCase();
            // The lookup uses the key alone, so a key already saved under another avatar type
            // stops it from being saved for this type.
            Avatar avatar = avatarService.getByKey(avatarKey);
            if (avatar == null) avatarService.save(new Avatar(file, type, avatarKey));
        }
    }

    /**
     * Seeds the base account's parameters: empty mail settings, outbound mode "SMTP_RELAY", FTP
     * values from configuration, an upload limit of "20", an expiration notice of "15" and the
     * support mail. Each parameter is created only when missing, so values edited after setup
     * survive a later run.
     */
    private void checkSystemParametersForAdminAccount(Account adminAccount) {
        createSystemParameterIfNotFound("smtp_mail_host", "", adminAccount);
        createSystemParameterIfNotFound("smtp_mail_port", "", adminAccount);
        createSystemParameterIfNotFound("smtp_mail_username", "", adminAccount);
        createSystemParameterIfNotFound("smtp_mail_password", "", adminAccount);
        createSystemParameterIfNotFound("smtp_mail_from", "", adminAccount);
        createSystemParameterIfNotFound("smtp_mail_from_mail", "", adminAccount);
        createSystemParameterIfNotFound("smtp_mail_encryption", "", adminAccount);
        createSystemParameterIfNotFound("smtp_mail_ssl_protocol", "", adminAccount);
        createSystemParameterIfNotFound("mail_outbound", "SMTP_RELAY", adminAccount);
        createSystemParameterIfNotFound("api_sendGrid_from", "", adminAccount);
        createSystemParameterIfNotFound("api_sendGrid_from_mail", "", adminAccount);
        createSystemParameterIfNotFound("api_sendGrid_api_key", "", adminAccount);
        createSystemParameterIfNotFound("ftp_host_url", ftpHost, adminAccount);
        createSystemParameterIfNotFound("ftp_host_name", ftpName, adminAccount);
        createSystemParameterIfNotFound("ftp_username", ftpUser, adminAccount);
        createSystemParameterIfNotFound("ftp_password", ftpPassword, adminAccount);
        createSystemParameterIfNotFound("ftp_folder_path", ftpFolder, adminAccount);
        createSystemParameterIfNotFound("max_upload_size_mb", "20", adminAccount);
        createSystemParameterIfNotFound("notification_account_expiration_days", "15", adminAccount);
        createSystemParameterIfNotFound("support_team_mail", supportTeamMail, adminAccount);
    }

    /**
     * Looks up by parameter name and the account's name, which is how the rest of this class reads
     * parameters back.
     */
    private SystemParameter createSystemParameterIfNotFound(String paramName, String paramValue, Account adminAccount) {
        SystemParameter systemParameter = systemParameterService.getByNameAndAccountName(paramName, adminAccount.getName());
        if (systemParameter == null) {
            systemParameter = new SystemParameter(paramName, paramValue, adminAccount);
            systemParameter = systemParameterService.save(systemParameter);
        }
        return systemParameter;
    }

    /**
     * Returns one category for each key slot from C001 to C005 whose value equals that slot's
     * fixed literal, in slot order. Any other value adds nothing, including a literal from another
     * slot, and a null slot value throws NullPointerException. For an ON_PREMISE license whose
     * hashed name is not stored yet, the category is saved under LicenseValuesCryptor.sha1Encode
     * of the name and machine id. In every other case it is saved under the plain enum name,
     * including an ON_PREMISE license whose hashed name already exists.
     */
    private List<TopicCategory> getLicenseCategories(LicenseKeyModel licenseKeyModel, String machineId, String licenseType) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        List<TopicCategory> topicCategoriesInLicense = new ArrayList<>();
        LOGGER.debug(licenseType);
        if (licenseKeyModel.getQacoverageC001().equals("FzLXAnXzKXXYg00p")) {
            // The hashed-name lookup runs only for ON_PREMISE, because && stops at a failed type
            // check and other license types go straight to the plain name.
            if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name()) && (topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(TopicCategories.REQUIREMENT.name(), machineId)) == null)) {
                topicCategoriesInLicense.add(topicCategoryService.saveTopicCategory(new TopicCategory(LicenseValuesCryptor.sha1Encode(TopicCategories.REQUIREMENT.name(), machineId))));
            } else {
                topicCategoriesInLicense.add(topicCategoryService.saveTopicCategory(new TopicCategory(TopicCategories.REQUIREMENT.name())));
            }
        }
        if (licenseKeyModel.getQacoverageC002().equals("YzOzmXNHquqDlqs6")) {
            if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name()) && (topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_CASE.name(), machineId)) == null)) {
                topicCategoriesInLicense.add(topicCategoryService.saveTopicCategory(new TopicCategory(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_CASE.name(), machineId))));
            } else {
                topicCategoriesInLicense.add(topicCategoryService.saveTopicCategory(new TopicCategory(TopicCategories.TEST_CASE.name())));
            }
        }
        if (licenseKeyModel.getQacoverageC003().equals("YYGoftPVahfPTksr")) {
            if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name()) && (topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(TopicCategories.BACKLOG.name(), machineId)) == null)) {
                topicCategoriesInLicense.add(topicCategoryService.saveTopicCategory(new TopicCategory(LicenseValuesCryptor.sha1Encode(TopicCategories.BACKLOG.name(), machineId))));
            } else {
                topicCategoriesInLicense.add(topicCategoryService.saveTopicCategory(new TopicCategory(TopicCategories.BACKLOG.name())));
            }
        }
        if (licenseKeyModel.getQacoverageC004().equals("zrC58Sgo3SutCwW2")) {
            if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name()) && (topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), machineId)) == null)) {
                topicCategoriesInLicense.add(topicCategoryService.saveTopicCategory(new TopicCategory(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), machineId))));
            } else {
                topicCategoriesInLicense.add(topicCategoryService.saveTopicCategory(new TopicCategory(TopicCategories.TEST_RUN.name())));
            }
        }
        if (licenseKeyModel.getQacoverageC005().equals("DcDpmadUbWSXVaiZ")) {
            if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name()) && (topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(TopicCategories.SPRINT.name(), machineId)) == null)) {
                topicCategoriesInLicense.add(topicCategoryService.saveTopicCategory(new TopicCategory(LicenseValuesCryptor.sha1Encode(TopicCategories.SPRINT.name(), machineId))));
            } else {
                topicCategoriesInLicense.add(topicCategoryService.saveTopicCategory(new TopicCategory(TopicCategories.SPRINT.name())));
            }
        }
        return topicCategoriesInLicense;
    }

    /**
     * Follows the same pattern as getLicenseCategories for the seven feature slots F001 to F007. A
     * slot counts only when it equals its own fixed literal, and ON_PREMISE features get the
     * hashed name unless that hashed name is already stored.
     */
    private List<Feature> getLicenseFeatures(LicenseKeyModel licenseKeyModel, String machineId, String licenseType) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        List<Feature> featuresInLicense = new ArrayList<>();
        if (licenseKeyModel.getQacoverageF001().equals("8oReiir38Z3wQJoG")) {
            if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name()) && (featureService.getByName(LicenseValuesCryptor.sha1Encode(Features.PROJECT.name(), machineId)) == null)) {
                featuresInLicense.add(featureService.save(new Feature(LicenseValuesCryptor.sha1Encode(Features.PROJECT.name(), machineId))));
            } else {
                featuresInLicense.add(featureService.save(new Feature(Features.PROJECT.name())));
            }
        }
        if (licenseKeyModel.getQacoverageF002().equals("ntitMRv7K3EamyNE")) {
            if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name()) && (featureService.getByName(LicenseValuesCryptor.sha1Encode(Features.USER.name(), machineId)) == null)) {
                featuresInLicense.add(featureService.save(new Feature(LicenseValuesCryptor.sha1Encode(Features.USER.name(), machineId))));
            } else {
                featuresInLicense.add(featureService.save(new Feature(Features.USER.name())));
            }
        }
        if (licenseKeyModel.getQacoverageF003().equals("ZizhPxCJQTk4uphm")) {
            if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name()) && (featureService.getByName(LicenseValuesCryptor.sha1Encode(Features.ROLE.name(), machineId)) == null)) {
                featuresInLicense.add(featureService.save(new Feature(LicenseValuesCryptor.sha1Encode(Features.ROLE.name(), machineId))));
            } else {
                featuresInLicense.add(featureService.save(new Feature(Features.ROLE.name())));
            }
        }
        if (licenseKeyModel.getQacoverageF004().equals("pxyj8cm8BKRLkxmo")) {
            if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name()) && (featureService.getByName(LicenseValuesCryptor.sha1Encode(Features.INTEGRATION.name(), machineId)) == null)) {
                featuresInLicense.add(featureService.save(new Feature(LicenseValuesCryptor.sha1Encode(Features.INTEGRATION.name(), machineId))));
            } else {
                featuresInLicense.add(featureService.save(new Feature(Features.INTEGRATION.name())));
            }
        }
        if (licenseKeyModel.getQacoverageF005().equals("GQ0F4VC4sbtFyb9V")) {
            if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name()) && (featureService.getByName(LicenseValuesCryptor.sha1Encode(Features.DASHBOARD.name(), machineId)) == null)) {
                featuresInLicense.add(featureService.save(new Feature(LicenseValuesCryptor.sha1Encode(Features.DASHBOARD.name(), machineId))));
            } else {
                featuresInLicense.add(featureService.save(new Feature(Features.DASHBOARD.name())));
            }
        }
        if (licenseKeyModel.getQacoverageF006().equals("2xiXHX5kcDXKIsIf")) {
            if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name()) && (featureService.getByName(LicenseValuesCryptor.sha1Encode(Features.QACOVERAGE_SETTINGS.name(), machineId)) == null)) {
                featuresInLicense.add(featureService.save(new Feature(LicenseValuesCryptor.sha1Encode(Features.QACOVERAGE_SETTINGS.name(), machineId))));
            } else {
                featuresInLicense.add(featureService.save(new Feature(Features.QACOVERAGE_SETTINGS.name())));
            }
        }
        if (licenseKeyModel.getQacoverageF007().equals("rqkDzAOVdQ6gqmVW")) {
            if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name()) && (featureService.getByName(LicenseValuesCryptor.sha1Encode(Features.ACCOUNT_SETTINGS.name(), machineId)) == null)) {
                featuresInLicense.add(featureService.save(new Feature(LicenseValuesCryptor.sha1Encode(Features.ACCOUNT_SETTINGS.name(), machineId))));
            } else {
                featuresInLicense.add(featureService.save(new Feature(Features.ACCOUNT_SETTINGS.name())));
            }
        }
        return featuresInLicense;
    }

    /**
     * Creates one search type for each TopicFieldTypesSearch constant, copying its searchable and
     * default flags. Names already stored are left as they are.
     */
    private void checkTopicFieldTypesSearch() {
        for (TopicFieldTypesSearch type : TopicFieldTypesSearch.values())
            createTopicFieldTypeSearchIfNotFound(type);
    }


    /**
     * Creates one default field for each DefaultTopicFields constant name, skipping names already
     * stored.
     */
    private void checkDefaultTopicFields() {
        for (DefaultTopicFields defaultField : DefaultTopicFields.values())
            createTopicDefaultFieldIfNotFound(defaultField.name());
    }

    private void createTopicDefaultFieldIfNotFound(String name) {
        TopicDefaultField defaultField = topicDefaultFieldService.getByName(name);
        if (defaultField == null) defaultField = topicDefaultFieldService.save(new TopicDefaultField(name));
    }

    /**
     * Creates one gadget default field for each GadgetDefaultFieldTypes constant, with its
     * test-run flag. Names already stored keep their existing values.
     */
    private void checkGadgetDefaultFields() {
        for (GadgetDefaultFieldTypes type : GadgetDefaultFieldTypes.values())
            createGadgetDefaultFieldIfNotFound(type);
    }

    /**
     * Copies each TopicFieldTypes constant's four flags into a new field type. A type already
     * stored under that name keeps its old flags even if the enum has changed.
     */
    private void checkTopicFieldTypes() {
        for (TopicFieldTypes type : TopicFieldTypes.values())
            createTopicFieldTypeIfNotFound(type.name(), type.isList(), type.isApplicationDatasource(), type.isUniquePerAccount(), type.isUniquePerScreen());
    }

    /**
     * Only the name decides whether a type exists; the flags are used only when the type is
     * created.
     */
    private void createTopicFieldTypeIfNotFound(String typeName, boolean isList, boolean isApplicationDatasource, boolean isUnique, boolean isUniquePerScreen) {
        TopicFieldType topicFieldType = topicFieldService.getByTopicFieldTypeName(typeName);
        if (topicFieldType == null)
            topicFieldService.saveTopicFieldType(
                    new TopicFieldType(
                            typeName,
                            isList,
                            isApplicationDatasource,
                            isUnique,
                            isUniquePerScreen
                    ));
    }

    /**
     * Each SprintColumnCategories constant supplies uniqueness, deletability and a color. As with
     * field types, a stored category keeps its original values.
     */
    private void checkSprintColumnCategories() {
        for (SprintColumnCategories category : SprintColumnCategories.values())
            createSprintColumnCategoryIfNotFound(category.name(), category.isUnique(), category.isCanBeDeleted(), category.getColor());

    }

    private void createSprintColumnCategoryIfNotFound(String name, boolean isUnique, boolean canBeDeleted, String color) {
        SprintColumnCategory category = sprintColumnCategoryService.getSprintColumnCategoryByName(name);
        if (category == null) {
            sprintColumnCategoryService.saveSprintColumnCategory(new SprintColumnCategory(name, isUnique, canBeDeleted, color));
        }
    }

    private void createTopicFieldTypeSearchIfNotFound(TopicFieldTypesSearch type) {
        TopicFieldTypeSearch topicFieldType = topicFieldTypeSearchService.getByName(type.name());
        if (topicFieldType == null)
            topicFieldTypeSearchService.addTopicFieldTypeSearch(
                    new TopicFieldTypeSearch(
                            type.name(),
                            type.isSearchable(),
                            type.isDefault()
                    ));
    }

    private void createGadgetDefaultFieldIfNotFound(GadgetDefaultFieldTypes type) {
        GadgetDefaultField gadgetDefaultField = gadgetService.getGadgetDefaultFieldByName(type.name());
        if (gadgetDefaultField == null)
            gadgetService.addGadgetDefaultFieldByName(
                    new GadgetDefaultField(
                            type.name(),
                            type.isRelatedToTestRun()
                    ));
    }

    /**
     * Seeds every account privilege, then every project privilege, each under its plain enum
     * constant name whatever the license type.
     */
    private void checkUsersPrivileges(String originalMachineId, String licenseType) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        for (UserAccountPrivileges privilege : UserAccountPrivileges.values())
            createPrivilegeIfNotFound(privilege.name());
        for (UserProjectPrivileges privilege : UserProjectPrivileges.values())
            createProjectPrivilegeIfNotFound(privilege.name());
    }

    /**
     * Returns the stored privilege, or a newly saved one with that name.
     */
    private UserAccountPrivilege createPrivilegeIfNotFound(String name) {
        UserAccountPrivilege privilege = privilegeService.getPrivilegeByName(name);
        return privilege != null ? privilege : privilegeService.save(new UserAccountPrivilege(name));
    }

    private UserProjectPrivilege createProjectPrivilegeIfNotFound(String name) {
        UserProjectPrivilege privilege = projectPrivilegeService.getPrivilegeByName(name);
        return privilege != null ? privilege : projectPrivilegeService.save(new UserProjectPrivilege(name));
    }

    /**
     * For each SprintSources constant, finds the topic category it names, hashed for ON_PREMISE.
     * The source is created only when that category exists, so unlicensed categories get no sprint
     * source.
     */
    private void checkSprintTypes(String machineId, String licenseType) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        for (SprintSources sprintType : SprintSources.values()) {
            TopicCategory topicCategory = null;
            if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name())) {
                topicCategory = topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(sprintType.getTopicCategory(), machineId));
            } else {
                topicCategory = topicCategoryService.getTopicCategoryByName(sprintType.getTopicCategory());
            }
            if (topicCategory != null)
                createSprintTypeIfNotFound(sprintType.name(), topicCategory);
        }
    }

    /**
     * A source already stored under this name keeps its category, even if the category found now
     * is a different one.
     */
    private SprintSource createSprintTypeIfNotFound(String name, TopicCategory topicCategory) {
        SprintSource sprintType = sprintSourceService.getTypeByName(name);
        return sprintType != null ? sprintType : sprintSourceService.save(new SprintSource(name, topicCategory));
    }

    /**
     * Resolves categories the same way as checkSprintTypes, here for TopicTypeCategories.
     * upgradeAccount calls it again so that categories newly licensed there get their type
     * categories.
     */
    private void checkTopicTypeCategories(String machineId, String licenseType) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        for (TopicTypeCategories typeCategory : TopicTypeCategories.values()) {
            TopicCategory topicCategory = null;
            if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name())) {
                topicCategory = topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(typeCategory.getTopicCategoryName(), machineId));
            } else {
                topicCategory = topicCategoryService.getTopicCategoryByName(typeCategory.getTopicCategoryName());
            }
            if (topicCategory != null)
                createTopicTypeCategoryIfNotFound(typeCategory.name(), topicCategory);
        }
    }

    /**
     * Creates the type category when missing. Then, whether new or existing, it makes sure the
     * category has TITLE_FIELD and STATUS_LIST as mandatory field types, so a later run also adds
     * a missing link to an existing category. Each field type is fetched by name twice: once for
     * the check and once for the save.
     */
    private void createTopicTypeCategoryIfNotFound(String typeCategoryName, TopicCategory topicCategory) {
        TopicTypeCategory topicTypeCategory = topicTypeService.getTopicTypeCategoryByName(typeCategoryName);
        if (topicTypeCategory == null) {
            topicTypeCategory = topicTypeService.saveTopicTypeCategory(new TopicTypeCategory(typeCategoryName, topicCategory));
        }
        if (topicTypeService.getMandatoryTopicFieldTypeByCategoryAndFieldType(topicTypeCategory, topicFieldService.getByTopicFieldTypeName("TITLE_FIELD")) == null)
            topicTypeService.savetopicTypeCategoryMandatoryField(new TopicTypeCategoryMandatoryField(topicTypeCategory,
                    topicFieldService.getByTopicFieldTypeName("TITLE_FIELD")));
        if (topicTypeService.getMandatoryTopicFieldTypeByCategoryAndFieldType(topicTypeCategory, topicFieldService.getByTopicFieldTypeName("STATUS_LIST")) == null)
            topicTypeService.savetopicTypeCategoryMandatoryField(new TopicTypeCategoryMandatoryField(topicTypeCategory,
                    topicFieldService.getByTopicFieldTypeName("STATUS_LIST")));
    }


    /**
     * Applies a new key to an existing account. The license type comes from the account, not the
     * key, and the limits use the same ON_PREMISE formulas as createFirstAccount. Limits are
     * replaced by the decoded values whether larger or smaller, but the end date can only move
     * later. Categories and features are added when their names are not already on the account;
     * type categories and link types are then checked again.
     */
    @Override
    public void upgradeAccount(LicenseKeyModel licenseKeyModel, String originalMachineId, Account account) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException, ParseException {
        // STEP 1 : UPGRADE LICENSE LIMITATIONS
        String licenseType = account.getLicenseType();
        int maxProjectsNumber = LicenseManagerUtils.decodeMaxProjectsNb(licenseKeyModel);
        int maxTopicsNumber = LicenseManagerUtils.decodeMaxTopicsNb(licenseKeyModel);
        int maxUsersNumber = LicenseManagerUtils.decodeMaxUsersNb(licenseKeyModel);

        if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name())) {
            maxProjectsNumber = maxProjectsNumber * 3 + 2;
            maxUsersNumber = (maxUsersNumber + 2) * 3;
            maxTopicsNumber = (maxTopicsNumber * 4) - 3;
        }

        // Each limit is set whenever it differs, so a key with lower numbers lowers the account's
        // limits too.
        if (account.getMaxProjectsNumber() != maxProjectsNumber)
            account.setMaxProjectsNumber(maxProjectsNumber);
        if (account.getMaxUsersNumber() != maxUsersNumber)
            account.setMaxUsersNumber(maxUsersNumber);
        if (account.getMaxTopicsNumber() != maxTopicsNumber)
            account.setMaxTopicsNumber(maxTopicsNumber);

        // Parsed as in createFirstAccount, which gives midnight of the decoded day in the JVM's
        // default time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String decodedEndDate = LicenseManagerUtils.decodeEndDate(licenseKeyModel.getQacoverageKey004());
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        calendar.setTime(dateFormatter.parse(decodedEndDate));
        Date groupEndDate = calendar.getTime();

        // An account that already ends later than the key's date keeps its own end date.
        if (account.getEndDate().before(groupEndDate))
            account.setEndDate(groupEndDate);
        // STEP 2 : UPGRADE FEATURES AND CATEGORIES
        List<TopicCategory> topicCategoriesInLicense = getLicenseCategories(licenseKeyModel, originalMachineId, licenseType);
        // Like the category call above, this uses the machine id passed in. It must be the id the
        // account's hashed names were built with, or the hashed lookups find nothing.
        List<Feature> featuresInLicense = getLicenseFeatures(licenseKeyModel, originalMachineId, licenseType);
        // Skips categories whose name already appears in getTopicCategoriesStr(), so a name stored
        // earlier is not attached twice.
        for (TopicCategory typeCategory : topicCategoriesInLicense) {
            if (!account.getTopicCategoriesStr().contains(typeCategory.getName()))
                account.addTopicCategories(typeCategory);
        }
        for (Feature feature : featuresInLicense) {
            if (!account.getAccountFeaturesStr().contains(feature.getName()))
                account.addFeature(feature);
        }
        // Saved before the link-type step, which receives this saved instance as the owner of the
        // new link types.
        account = accountService.save(account);
        LOGGER.debug("> Account upgraded");
        // STEP 3 : UPGRADE TOPIC TYPES
        checkTopicTypeCategories(originalMachineId, licenseType);
        LOGGER.debug("> Topic type category updated");
        // STEP 4 : UPGRADE TOPIC LINK TYPES
        createTopicLinkDefaultTypes(account, licenseType, originalMachineId);
        LOGGER.debug("> Topic link types updated");

    }

    /**
     * Seeds six mail templates: create-password, reset-password and topic-comment notification,
     * each in English and French. Each is looked up by type and language code. Only when it is
     * missing is its body read as UTF-8 from the classpath file for that language and type.
     * Guava's Resources.getResource throws IllegalArgumentException when that file is absent,
     * which aborts createFirstAccount.
     */
    private void checkMailTemplatesForOnPremise() throws IOException {
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.CREATE_PASSWORD.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.CREATE_PASSWORD.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            // The subject is a fixed string for each language and is not read from the template
            // file.
            mailTemplateService.save(new MailTemplate("New Account: Authentication Settings", MailTemplateTypes.CREATE_PASSWORD.name(), addUserBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.RESET_PASSWORD.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.RESET_PASSWORD.name() + ".html");
            String resetPasswordBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Reset Password", MailTemplateTypes.RESET_PASSWORD.name(), resetPasswordBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.CREATE_PASSWORD.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.CREATE_PASSWORD.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Nouveau compte: Paramètres d'authentification", MailTemplateTypes.CREATE_PASSWORD.name(), addUserBody, languageService.getByCode("FR")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.RESET_PASSWORD.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.RESET_PASSWORD.name() + ".html");
            String resetPasswordBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate("Réinitialisation Mot de Passe", MailTemplateTypes.RESET_PASSWORD.name(), resetPasswordBody, languageService.getByCode("fr")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name(), "EN") == null) {
            URL templatePath = Resources.getResource("email-templates/EN/" + MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate(" has mentioned you in ", MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name(), addUserBody, languageService.getByCode("en")));
        }
        if (mailTemplateService.getTemplateByTypeAndLanguage(MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name(), "FR") == null) {
            URL templatePath = Resources.getResource("email-templates/FR/" + MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name() + ".html");
            String addUserBody = Resources.toString(templatePath, StandardCharsets.UTF_8);
            mailTemplateService.save(new MailTemplate(" vous a mentionné dans ", MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name(), addUserBody, languageService.getByCode("fr")));
        }
    }


    /**
     * Builds a ready-made example setup for a new account, and the order matters: fields look up
     * statuses by title, screens look up fields by title, type screens look up types and screens
     * by name, and menus look up type screens by name. Apart from the statuses, the generic fields
     * and the first menu, every block checks a hashed category. An account holding only plain
     * category names therefore gets just those three, with an empty first menu.
     */
    @Override
    public void createOnPremiseExampleMenu(Account createdAccount, User newUser, String machineId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // CREATE FIELD STATUES
        createTopicFieldStatusForOnPremiseExample(createdAccount, machineId);
        // CREATE TOPIC FIELDS
        createTopicFieldForOnPremiseExample(createdAccount, machineId);
        // CREATE SCREEN MODELS
        createTopicScreensForOnPremiseExample(createdAccount, machineId);
        // CREATE TOPIC TYPES
        createTopicTypesForOnPremiseExample(createdAccount, machineId);
        // CREATE TOPIC TYPE SCREENS
        createTopicTypeScreensForOnPremiseExample(createdAccount, machineId);
        // CREATE MENU AND SUB MENUS WITH ALL
        createProjectMenuSchemasForOnPremiseExample(createdAccount, machineId);
    }

    /**
     * Builds up to two menus. The first lists each licensed category among requirement, test case,
     * test run, backlog and sprint, with consecutive positions, because order grows only after a
     * category is added; with only TEST_CASE and BACKLOG they get 1 and 2. The second menu
     * continues from the order reached in the first instead of restarting. With all five licensed,
     * the first menu uses 1 to 5, and the second gives test case 5 and test run 6.
     */
    private void createProjectMenuSchemasForOnPremiseExample(Account account, String machineId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // 1: APPLICATION LIFE-CYCLE MANAGEMENT MENU
        List<ProjectMenuTopicCategory> categories = new ArrayList<>();
        int order = 1;
        // requirement library
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.REQUIREMENT.name(), machineId)))
            categories.add(new ProjectMenuTopicCategory(order, topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(TopicCategories.REQUIREMENT.name(), machineId)), List.of(
                    new ProjectMenuTopicCategoryTitle("Requirements Library", "", languageService.getByCode("EN"))
            ), List.of(
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Compatibility Requirement (Screen: Requirement Screen Model)", account.getName()), 1, true),
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Functional Requirement (Screen: Requirement Screen Model)", account.getName()), 2, true),
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Performance Requirement (Screen: Requirement Screen Model)", account.getName()), 3, true),
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Security Requirement (Screen: Requirement Screen Model)", account.getName()), 4, true),
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Usability Requirement (Screen: Requirement Screen Model)", account.getName()), 5, true)
            )));
        // Each screen entry above refers to a type screen by its full saved name within the
        // account. These strings must match the names written in
        // createTopicTypeScreensForOnPremiseExample exactly.
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.REQUIREMENT.name(), machineId)))
            order++;
        // test design repository
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_CASE.name(), machineId)))
            categories.add(new ProjectMenuTopicCategory(order, topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_CASE.name(), machineId)), List.of(
                    new ProjectMenuTopicCategoryTitle("Test Design Repository", "", languageService.getByCode("EN"))
            ), List.of(
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("API (Screen: Test Case Screen Model)", account.getName()), 1, true),
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("End-to-End (Screen: Test Case Screen Model)", account.getName()), 2, true),
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Functional Positive (Screen: Test Case Screen Model)", account.getName()), 3, true),
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Integration (Screen: Test Case Screen Model)", account.getName()), 4, true),
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Performance (Screen: Test Case Screen Model)", account.getName()), 5, true),
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Security (Screen: Test Case Screen Model)", account.getName()), 6, true),
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("User-Interface (Screen: Test Case Screen Model)", account.getName()), 7, true),
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Child Task (Screen: sub_task_test)", account.getName()), 8, true)
            )));
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_CASE.name(), machineId)))
            order++;
        // test execution lab
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), machineId)))
            categories.add(new ProjectMenuTopicCategory(order, topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), machineId)), List.of(
                    new ProjectMenuTopicCategoryTitle("Test Execution Lab", "", languageService.getByCode("EN"))
            ), List.of(
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Test Run (Screen: Test Run Screen Model)", account.getName()), 1, true)
            )));
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), machineId)))
            order++;
        // Ticket repository
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.BACKLOG.name(), machineId)))
            categories.add(new ProjectMenuTopicCategory(order, topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(TopicCategories.BACKLOG.name(), machineId)), List.of(
                    new ProjectMenuTopicCategoryTitle("Ticket Repository", "", languageService.getByCode("EN"))
            ), List.of(
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Task (Screen: Issue Default Screen Model)", account.getName()), 1, true),
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Story (Screen: Issue Default Screen Model)", account.getName()), 2, true),
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Defect (Screen: Defect Screen Model)", account.getName()), 3, true),
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Enhancement (Screen: Issue Default Screen Model)", account.getName()), 4, true),
                    new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Sub Task (Screen: Sub Task Screen Model)", account.getName()), 5, true)
            )));
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.BACKLOG.name(), machineId)))
            order++;

        // Sprints
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.SPRINT.name(), machineId)))
            categories.add(new ProjectMenuTopicCategory(order, topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(TopicCategories.SPRINT.name(), machineId)), List.of(
                    new ProjectMenuTopicCategoryTitle(TopicCategories.SPRINT.name(), "", languageService.getByCode("EN"))
            )));

        // The first menu is saved even when no category was added, in which case its category list
        // is empty. The sprint setting below attaches to this saved instance.
        ProjectMenuSchema menu1 = menuService.save(new ProjectMenuSchema("Application Life Cycle Management", "Handle all project life cycle steps", false, categories, account));
        // A sprint board is added only when both SPRINT and BACKLOG are licensed. Its columns take
        // the To Do, In Progress and Done statuses, and its source is BACKLOG_SPRINT.
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.SPRINT.name(), machineId)) && account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.BACKLOG.name(), machineId))) {
            // Joins the first five SprintWorkingDays constants in declaration order, each preceded
            // by ';', so the string starts with a separator: constants A to E would give
            // ";A;B;C;D;E".
            String workingDays = "";
            for (int i = 0; i < 5; i++)
                workingDays = workingDays + ";" + SprintWorkingDays.values()[i];
            // The setting uses the TWO_WEEKS length and points to the saved first menu.
            ProjectMenuSprintSetting sprintSetting = menuService.saveSprintSetting(
                    new ProjectMenuSprintSetting(
                            SprintDefaultLengths.TWO_WEEKS.name(),
                            workingDays,
                            true,
                            menu1
                    ));
            // create default columns with sprintType, default statues for each columns for sprint
            ProjectMenuSprintColumn toDoColumn = saveDefaultSprintColumn(
                    "To Do",
                    sprintColumnCategoryService.getSprintColumnCategoryByName(SprintColumnCategories.TO_DO.name()),
                    sprintSetting);
            // Saved after To Do so that it takes the next position. The three columns end up in
            // call order because each one asks for the last order before it is saved.
            ProjectMenuSprintColumn inProgressColumn = saveDefaultSprintColumn(
                    "In Progress",
                    sprintColumnCategoryService.getSprintColumnCategoryByName(SprintColumnCategories.IN_PROGRESS.name()),
                    sprintSetting
            );
            ProjectMenuSprintColumn doneColumn = saveDefaultSprintColumn(
                    "Done",
                    sprintColumnCategoryService.getSprintColumnCategoryByName(SprintColumnCategories.DONE.name()),
                    sprintSetting
            );

            // Each column gets the status with the same English title, saved by the status step of
            // createOnPremiseExampleMenu. A status already in the column is not added twice.
            saveNewSprintColumnStatus(toDoColumn, topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "To Do"));
            saveNewSprintColumnStatus(inProgressColumn, topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "In Progress"));
            saveNewSprintColumnStatus(doneColumn, topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "Done"));

            // Backlog Sprint
            menuService.saveProjectMenuSprintSource(new ProjectMenuSprintSource(sprintSetting, sprintSourceService.getTypeByName("BACKLOG_SPRINT")));
        }

        // 2: TEST CASE MANAGEMENT MENU
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_CASE.name(), machineId)) || account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), machineId))) {
            // Built only when TEST_CASE or TEST_RUN is licensed. It repeats those two entries with
            // the same titles and screen lists as the first menu.
            List<ProjectMenuTopicCategory> categories2 = new ArrayList<>();
            // test design repository
            if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_CASE.name(), machineId)))
                categories2.add(new ProjectMenuTopicCategory(order, topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_CASE.name(), machineId)), List.of(
                        new ProjectMenuTopicCategoryTitle("Test Design Repository", "", languageService.getByCode("EN"))
                ), List.of(
                        new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("API (Screen: Test Case Screen Model)", account.getName()), 1, true),
                        new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("End-to-End (Screen: Test Case Screen Model)", account.getName()), 2, true),
                        new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Functional Positive (Screen: Test Case Screen Model)", account.getName()), 3, true),
                        new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Integration (Screen: Test Case Screen Model)", account.getName()), 4, true),
                        new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Performance (Screen: Test Case Screen Model)", account.getName()), 5, true),
                        new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Security (Screen: Test Case Screen Model)", account.getName()), 6, true),
                        new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("User-Interface (Screen: Test Case Screen Model)", account.getName()), 7, true),
                        new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Child Task (Screen: sub_task_test)", account.getName()), 8, true)
                )));
            if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_CASE.name(), machineId)))
                order++;
            // test execution lab
            if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), machineId)))
                categories2.add(new ProjectMenuTopicCategory(order, topicCategoryService.getTopicCategoryByName(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), machineId)), List.of(
                        new ProjectMenuTopicCategoryTitle("Test Execution Lab", "", languageService.getByCode("EN"))
                ), List.of(
                        new ProjectMenuTopicCategoryScreen(topicTypeScreenService.getByNameAndAccountName("Test Run (Screen: Test Run Screen Model)", account.getName()), 1, true)
                )));

            // Saved with its own category list, so the same topic categories can appear in both
            // menus.
            menuService.save(new ProjectMenuSchema("Test Case Management", "Design test case and manage test run", false, categories2, account));
        }

    }

    /**
     * Adds a status to a column only when none of the column's current statuses isEqualTo it, and
     * places it after the last one: if the service reports statuses at 1 and 2, the new one gets
     * 3. A second call with the same status adds nothing.
     */
    private void saveNewSprintColumnStatus(ProjectMenuSprintColumn projectMenuSprintColumn, TopicFieldStatus topicFieldStatus) {
        List<ProjectMenuSprintColumnStatus> statuses = sprintColumnService.getColumnStatuses(projectMenuSprintColumn);
        if (statuses.stream().map(ProjectMenuSprintColumnStatus::getTopicFieldStatus).noneMatch(st -> st.isEqualTo(topicFieldStatus))) {
            // Status not yet in this column: append it after the last one
            ProjectMenuSprintColumnStatus status = new ProjectMenuSprintColumnStatus(sprintColumnService.getLastColumnStatusOrder(projectMenuSprintColumn) + 1, projectMenuSprintColumn, topicFieldStatus);
            sprintColumnService.saveColumnStatus(status);
        }
    }

    /**
     * Columns in the TO_DO and DONE categories, matched by name ignoring case, cannot be deleted;
     * columns in any other category, such as IN_PROGRESS, can. The new column goes after the
     * setting's last column.
     */
    private ProjectMenuSprintColumn saveDefaultSprintColumn(String sprintColumnName, SprintColumnCategory sprintColumnCategory, ProjectMenuSprintSetting sprintSetting) {
        boolean canBeDeleted = true;
        if (sprintColumnCategory.getName().equalsIgnoreCase(SprintColumnCategories.TO_DO.name()) || sprintColumnCategory.getName().equalsIgnoreCase(SprintColumnCategories.DONE.name())) {
            canBeDeleted = false;
        }
        // If the service reports To Do and In Progress at 1 and 2, Done gets 3.
        ProjectMenuSprintColumn col = new ProjectMenuSprintColumn(sprintColumnName, sprintColumnService.getLastColumnOrder(sprintSetting) + 1, canBeDeleted, sprintSetting, sprintColumnCategory);
        return sprintColumnService.saveColumn(col);
    }

    /**
     * Links each example topic type to its screen under a name of the form "<type> (Screen:
     * <screen>)". Types and screens are fetched by name within the account, so both earlier steps
     * must have run. The menu step later fetches these links by the same names.
     */
    private void createTopicTypeScreensForOnPremiseExample(Account createdAccount, String machineId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // TEST CASES
        if (createdAccount.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_CASE.name(), machineId))) {
            topicTypeScreenService.save(new TopicTypeScreen("API (Screen: Test Case Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("API", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Test Case Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            topicTypeScreenService.save(new TopicTypeScreen("Database (Screen: Test Case Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Database", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Test Case Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            topicTypeScreenService.save(new TopicTypeScreen("End-to-End (Screen: Test Case Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("End-to-End", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Test Case Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            topicTypeScreenService.save(new TopicTypeScreen("Functional Positive (Screen: Test Case Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Functional Positive", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Test Case Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            topicTypeScreenService.save(new TopicTypeScreen("Integration (Screen: Test Case Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Integration", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Test Case Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            topicTypeScreenService.save(new TopicTypeScreen("Performance (Screen: Test Case Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Performance", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Test Case Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            topicTypeScreenService.save(new TopicTypeScreen("Security (Screen: Test Case Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Security", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Test Case Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            topicTypeScreenService.save(new TopicTypeScreen("User-Interface (Screen: Test Case Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("User-Interface", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Test Case Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            // Child Task uses the separate "sub_task_test" screen rather than the test case screen
            // model.
            topicTypeScreenService.save(new TopicTypeScreen("Child Task (Screen: sub_task_test)",
                    topicTypeService.getTypeByNameAndAccount("Child Task", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("sub_task_test", createdAccount.getName()),
                    createdAccount
            ));
        }
        // TEST RUNS
        if (createdAccount.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), machineId))) {
            topicTypeScreenService.save(new TopicTypeScreen("Test Run (Screen: Test Run Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Test Run", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Test Run Screen Model", createdAccount.getName()),
                    createdAccount
            ));
        }

        // REQUIREMENTS
        if (createdAccount.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.REQUIREMENT.name(), machineId))) {
            topicTypeScreenService.save(new TopicTypeScreen("Compatibility Requirement (Screen: Requirement Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Compatibility Requirement", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Requirement Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            topicTypeScreenService.save(new TopicTypeScreen("Functional Requirement (Screen: Requirement Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Functional Requirement", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Requirement Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            topicTypeScreenService.save(new TopicTypeScreen("Performance Requirement (Screen: Requirement Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Performance Requirement", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Requirement Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            topicTypeScreenService.save(new TopicTypeScreen("Security Requirement (Screen: Requirement Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Security Requirement", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Requirement Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            topicTypeScreenService.save(new TopicTypeScreen("Usability Requirement (Screen: Requirement Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Usability Requirement", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Requirement Screen Model", createdAccount.getName()),
                    createdAccount
            ));
        }
        // ISSUES
        if (createdAccount.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.BACKLOG.name(), machineId))) {
            topicTypeScreenService.save(new TopicTypeScreen("Task (Screen: Issue Default Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Task", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Issue Default Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            topicTypeScreenService.save(new TopicTypeScreen("Story (Screen: Issue Default Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Story", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Issue Default Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            // Defect is the only backlog type tied to the defect screen. Task, Story and
            // Enhancement use the issue default screen, and Sub Task uses the sub task screen.
            topicTypeScreenService.save(new TopicTypeScreen("Defect (Screen: Defect Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Defect", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Defect Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            topicTypeScreenService.save(new TopicTypeScreen("Enhancement (Screen: Issue Default Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Enhancement", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Issue Default Screen Model", createdAccount.getName()),
                    createdAccount
            ));
            topicTypeScreenService.save(new TopicTypeScreen("Sub Task (Screen: Sub Task Screen Model)",
                    topicTypeService.getTypeByNameAndAccount("Sub Task", createdAccount.getName()),
                    topicScreenService.getScreenByNameAndAccount("Sub Task Screen Model", createdAccount.getName()),
                    createdAccount
            ));
        }
    }

    /**
     * Builds up to seven screens out of rows, containers and fields. Each row has a layout name,
     * each container has a position and a width (66 and 33, or 50 and 50), and fields are numbered
     * from 1 within their container. Fields are fetched by account, "EN" and exact title, so the
     * titles must match those saved by the field step.
     */
    private void createTopicScreensForOnPremiseExample(Account account, String machineId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // TEST CASE SCREENS
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_CASE.name(), machineId))) {
            // Test case screen model
            TopicScreen screen1 = new TopicScreen("Test Case Screen Model", "", account, List.of(
                    new TopicScreenRow("TWO_THIRDS_ONE_THIRD", 1, List.of(
                            new TopicScreenRowContainer(1, 66, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Title")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Test Objectives")),
                                    new TopicScreenRowContainerField(true, 3, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Precondition(s)")),
                                    new TopicScreenRowContainerField(true, 4, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Postcondition(s)")),
                                    new TopicScreenRowContainerField(true, 5, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Additional Informations"))
                            )),
                            new TopicScreenRowContainer(2, 33, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Test Status")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Priority")),
                                    new TopicScreenRowContainerField(true, 3, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Responsible - Owner")),
                                    new TopicScreenRowContainerField(true, 4, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Created At"))
                            ))
                    )),
                    new TopicScreenRow("TWO_THIRDS_ONE_THIRD", 2, List.of(
                            new TopicScreenRowContainer(1, 66, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Review - Comments"))
                            )),
                            new TopicScreenRowContainer(2, 33, List.of())
                    ))
            ));
            topicScreenService.save(screen1);
            // sub_task_test code for test case child task
            TopicScreen screen2 = new TopicScreen("sub_task_test", "", account, List.of(
                    new TopicScreenRow("TWO_THIRDS_ONE_THIRD", 1, List.of(
                            new TopicScreenRowContainer(1, 66, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Title")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Description")),
                                    new TopicScreenRowContainerField(true, 3, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Logs"))
                            )),
                            new TopicScreenRowContainer(2, 33, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Test Status")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Assignee"))
                            ))
                    ))
            ));
            topicScreenService.save(screen2);
        }
        // The test run screen uses the TWO_HALFS layout, with two containers of width 50 instead
        // of 66 and 33.
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), machineId))) {
            // TEST RUN SCREENS
            TopicScreen screen3 = new TopicScreen("Test Run Screen Model", "", account, List.of(
                    new TopicScreenRow("TWO_HALFS", 1, List.of(
                            new TopicScreenRowContainer(1, 50, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Title")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Description")),
                                    new TopicScreenRowContainerField(true, 3, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Activity - Comments"))
                            )),
                            new TopicScreenRowContainer(2, 50, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Test Run Status")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Planned Start Date")),
                                    new TopicScreenRowContainerField(true, 3, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Planned End Date")),
                                    new TopicScreenRowContainerField(true, 4, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Responsible - Owner")),
                                    new TopicScreenRowContainerField(true, 5, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Tester(s)")),
                                    new TopicScreenRowContainerField(true, 6, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Created At"))
                            ))
                    ))
            ));
            topicScreenService.save(screen3);
        }
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.REQUIREMENT.name(), machineId))) {
            // REQUIREMENT SCREENS
            TopicScreen screen4 = new TopicScreen("Requirement Screen Model", "", account, List.of(
                    new TopicScreenRow("TWO_THIRDS_ONE_THIRD", 1, List.of(
                            new TopicScreenRowContainer(1, 66, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Title")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Description"))
                            )),
                            new TopicScreenRowContainer(2, 33, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Requirement Status")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Requirement Priority")),
                                    new TopicScreenRowContainerField(true, 3, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Responsible - Owner")),
                                    new TopicScreenRowContainerField(true, 4, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Requirement Reviewer"))
                            ))
                    )),
                    new TopicScreenRow("TWO_THIRDS_ONE_THIRD", 2, List.of(
                            new TopicScreenRowContainer(1, 66, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Activity - Comments"))
                            )),
                            new TopicScreenRowContainer(2, 33, List.of())
                    ))
            ));
            topicScreenService.save(screen4);
        }
        // In the backlog screens, the right container includes the Sprint field only when a field
        // titled Sprint exists, which the field step creates only for SPRINT. The fields after it
        // shift by one position: Assignee is 3 with Sprint and 2 without.
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.BACKLOG.name(), machineId))) {
            // Issue default, defect and sub task screen models
            TopicScreen screen5 = new TopicScreen("Issue Default Screen Model", "", account, List.of(
                    new TopicScreenRow("TWO_THIRDS_ONE_THIRD", 1, List.of(
                            new TopicScreenRowContainer(1, 66, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Title")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Description"))
                            )),
                            new TopicScreenRowContainer(2, 33, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Sprint") != null ? List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Issue Status")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Sprint")),
                                    new TopicScreenRowContainerField(true, 3, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Assignee")),
                                    new TopicScreenRowContainerField(true, 4, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Priority")),
                                    new TopicScreenRowContainerField(true, 5, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Created At"))
                            ) : List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Issue Status")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Assignee")),
                                    new TopicScreenRowContainerField(true, 3, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Priority")),
                                    new TopicScreenRowContainerField(true, 4, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Created At"))
                            ))
                    ))
            ));
            topicScreenService.save(screen5);
            // The defect screen puts Sprint third when it is present, so the right container has
            // ten fields with it and nine without. Created At is last in both versions.
            TopicScreen screen6 = new TopicScreen("Defect Screen Model", "", account, List.of(
                    new TopicScreenRow("TWO_THIRDS_ONE_THIRD", 1, List.of(
                            new TopicScreenRowContainer(1, 66, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Title")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Precondition(s)")),
                                    new TopicScreenRowContainerField(true, 3, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Description"))
                            )),
                            new TopicScreenRowContainer(2, 33, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Sprint") != null ? List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Issue Status")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Assignee")),
                                    new TopicScreenRowContainerField(true, 3, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Sprint")),
                                    new TopicScreenRowContainerField(true, 4, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Defect Priority")),
                                    new TopicScreenRowContainerField(true, 5, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Defect Type")),
                                    new TopicScreenRowContainerField(true, 6, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Defect Module")),
                                    new TopicScreenRowContainerField(true, 7, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Defect Reproducibility")),
                                    new TopicScreenRowContainerField(true, 8, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Defect Severity")),
                                    new TopicScreenRowContainerField(true, 9, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "OS Defect")),
                                    new TopicScreenRowContainerField(true, 10, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Created At"))
                            ) : List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Issue Status")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Assignee")),
                                    new TopicScreenRowContainerField(true, 3, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Defect Priority")),
                                    new TopicScreenRowContainerField(true, 4, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Defect Type")),
                                    new TopicScreenRowContainerField(true, 5, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Defect Module")),
                                    new TopicScreenRowContainerField(true, 6, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Defect Reproducibility")),
                                    new TopicScreenRowContainerField(true, 7, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Defect Severity")),
                                    new TopicScreenRowContainerField(true, 8, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "OS Defect")),
                                    new TopicScreenRowContainerField(true, 9, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Created At"))
                            ))
                    )),
                    new TopicScreenRow("TWO_THIRDS_ONE_THIRD", 2, List.of(
                            new TopicScreenRowContainer(1, 66, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Activity - Comments"))
                            )),
                            new TopicScreenRowContainer(2, 33, List.of())
                    ))
            ));
            topicScreenService.save(screen6);

            // The sub task screen has no Sprint field in either case, unlike the issue and defect
            // screens.
            TopicScreen screen7 = new TopicScreen("Sub Task Screen Model", "", account, List.of(
                    new TopicScreenRow("TWO_THIRDS_ONE_THIRD", 1, List.of(
                            new TopicScreenRowContainer(1, 66, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Title")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Description"))
                            )),
                            new TopicScreenRowContainer(2, 33, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Issue Status")),
                                    new TopicScreenRowContainerField(true, 2, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Assignee")),
                                    new TopicScreenRowContainerField(true, 3, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Priority")),
                                    new TopicScreenRowContainerField(true, 4, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Created At"))
                            ))
                    )),
                    new TopicScreenRow("TWO_THIRDS_ONE_THIRD", 2, List.of(
                            new TopicScreenRowContainer(1, 66, List.of(
                                    new TopicScreenRowContainerField(true, 1, topicFieldService.getByAccountAndTitleAndLanguage(account, "EN", "Activity - Comments"))
                            )),
                            new TopicScreenRowContainer(2, 33, List.of())
                    ))
            ));
            topicScreenService.save(screen7);
        }

    }


    /**
     * Creates the example topic types for each licensed category. Each type gets the type category
     * found by enum name and an avatar found by key within TOPIC_TYPE. Type categories exist only
     * where checkTopicTypeCategories found their topic category. Some types share an avatar key,
     * such as Performance and Performance Requirement.
     */
    private void createTopicTypesForOnPremiseExample(Account createdAccount, String machineId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // TEST CASE TYPES
        if (createdAccount.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_CASE.name(), machineId))) {
            topicTypeService.save(new TopicType("API", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.TEST_CASE.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_23", AvatarTypes.TOPIC_TYPE)));
            topicTypeService.save(new TopicType("Database", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.TEST_CASE.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_34", AvatarTypes.TOPIC_TYPE)));
            topicTypeService.save(new TopicType("End-to-End", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.TEST_CASE.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_30", AvatarTypes.TOPIC_TYPE)));
            topicTypeService.save(new TopicType("Functional Positive", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.TEST_CASE.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_38", AvatarTypes.TOPIC_TYPE)));
            topicTypeService.save(new TopicType("Integration", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.TEST_CASE.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_32", AvatarTypes.TOPIC_TYPE)));
            topicTypeService.save(new TopicType("Performance", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.TEST_CASE.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_40", AvatarTypes.TOPIC_TYPE)));
            topicTypeService.save(new TopicType("Security", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.TEST_CASE.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_12", AvatarTypes.TOPIC_TYPE)));
            topicTypeService.save(new TopicType("User-Interface", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.TEST_CASE.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_22", AvatarTypes.TOPIC_TYPE)));
            // Child Task, and Sub Task below, use the sub-category type categories rather than the
            // main ones, and they share one avatar key.
            topicTypeService.save(new TopicType("Child Task", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.SUB_CATEGORY_TEST_CASE.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_17", AvatarTypes.TOPIC_TYPE)));
        }
        // TEST RUNS TYPES
        if (createdAccount.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), machineId))) {
            topicTypeService.save(new TopicType("Test Run", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.TEST_RUN.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_31", AvatarTypes.TOPIC_TYPE)));
        }
        // REQUIREMENTS TYPES
        if (createdAccount.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.REQUIREMENT.name(), machineId))) {
            topicTypeService.save(new TopicType("Compatibility Requirement", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.REQUIREMENT.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_41", AvatarTypes.TOPIC_TYPE)));
            topicTypeService.save(new TopicType("Functional Requirement", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.REQUIREMENT.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_2", AvatarTypes.TOPIC_TYPE)));
            topicTypeService.save(new TopicType("Performance Requirement", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.REQUIREMENT.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_40", AvatarTypes.TOPIC_TYPE)));
            topicTypeService.save(new TopicType("Security Requirement", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.REQUIREMENT.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_5", AvatarTypes.TOPIC_TYPE)));
            topicTypeService.save(new TopicType("Usability Requirement", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.REQUIREMENT.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_29", AvatarTypes.TOPIC_TYPE)));
        }
        // BACKLOG TYPES
        if (createdAccount.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.BACKLOG.name(), machineId))) {
            topicTypeService.save(new TopicType("Task", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.BACKLOG.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_7", AvatarTypes.TOPIC_TYPE)));
            topicTypeService.save(new TopicType("Story", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.BACKLOG.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_14", AvatarTypes.TOPIC_TYPE)));
            topicTypeService.save(new TopicType("Defect", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.BACKLOG.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_37", AvatarTypes.TOPIC_TYPE)));
            topicTypeService.save(new TopicType("Enhancement", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.BACKLOG.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_8", AvatarTypes.TOPIC_TYPE)));
            topicTypeService.save(new TopicType("Sub Task", "", createdAccount, topicTypeService.getTopicTypeCategoryByName(TopicTypeCategories.SUB_CATEGORY_BACKLOG.name()),
                    avatarService.getByKeyAndType("TOPIC_TYPE_17", AvatarTypes.TOPIC_TYPE)));
        }
    }

    /**
     * Creates the example fields, each with a field type found by type name, optional list values
     * and an English title. Generic fields are created for every account; status fields and
     * category-specific fields are created only when the matching hashed category is present. The
     * leading flag is true only for Title and the status list fields. The titles are the keys the
     * screen step searches for.
     */
    private void createTopicFieldForOnPremiseExample(Account account, String machineId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // Generic TOPIC FIELDS
        topicFieldService.save(new TopicField(true, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.TITLE_FIELD.name()), List.of(),
                List.of(new TopicFieldTitle("Title", "", languageService.getByCode("EN")))));
        topicFieldService.save(new TopicField(false, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.TEXT_AREA.name()), List.of(),
                List.of(new TopicFieldTitle("Test Objectives", "", languageService.getByCode("EN")))));
        topicFieldService.save(new TopicField(false, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.TEXT_AREA.name()), List.of(),
                List.of(new TopicFieldTitle("Precondition(s)", "", languageService.getByCode("EN")))));
        topicFieldService.save(new TopicField(false, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.TEXT_AREA.name()), List.of(),
                List.of(new TopicFieldTitle("Postcondition(s)", "", languageService.getByCode("EN")))));
        topicFieldService.save(new TopicField(false, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.RICH_TEXT_AREA_CLASSIC.name()), List.of(),
                List.of(new TopicFieldTitle("Additional Informations", "", languageService.getByCode("EN")))));

        // Test Status is created under the TEST_RUN check and lists its statuses by title at
        // positions 1 to 5. These titles must match the ones saved by the status step character
        // for character.
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), machineId))) {
            List<TopicFieldStatusListValue> statusValues = List.of(
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "In Progress"), 1),
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "Ready for Peer Review"), 2),
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "Peer Review Comlplete"), 3),
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "Needs Modification"), 4),
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "Ready for Execution"), 5)
            );
            topicFieldService.save(new TopicField(true, account,
                    topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.STATUS_LIST.name()), List.of(),
                    statusValues, List.of(new TopicFieldTitle("Test Status", "", languageService.getByCode("EN")))));
        }
        // Each list value carries its display position. Priority is a radio list with four entries
        // ordered 1 to 4.
        List<TopicFieldListValue> priorityValues = List.of(new TopicFieldListValue("Critical", 1), new TopicFieldListValue("High", 2),
                new TopicFieldListValue("Medium", 3), new TopicFieldListValue("Low", 4));
        topicFieldService.save(new TopicField(false, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.RADIOBOX_LIST.name()), priorityValues,
                List.of(new TopicFieldTitle("Priority", "", languageService.getByCode("EN")))));
        topicFieldService.save(new TopicField(false, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()), List.of(),
                List.of(new TopicFieldTitle("Responsible - Owner", "", languageService.getByCode("EN")))));
        topicFieldService.save(new TopicField(false, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.CREATION_DATE.name()), List.of(),
                List.of(new TopicFieldTitle("Created At", "", languageService.getByCode("EN")))));
        topicFieldService.save(new TopicField(false, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.ACTIVITY_COMMENT.name()), List.of(),
                List.of(new TopicFieldTitle("Review - Comments", "", languageService.getByCode("EN")))));
        topicFieldService.save(new TopicField(false, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.RICH_TEXT_AREA_CLASSIC.name()), List.of(),
                List.of(new TopicFieldTitle("Description", "", languageService.getByCode("EN")))));
        topicFieldService.save(new TopicField(false, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.RICH_TEXT_AREA_CLASSIC.name()), List.of(),
                List.of(new TopicFieldTitle("Logs", "", languageService.getByCode("EN")))));
        topicFieldService.save(new TopicField(false, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()), List.of(),
                List.of(new TopicFieldTitle("Assignee", "", languageService.getByCode("EN")))));
        topicFieldService.save(new TopicField(false, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.ACTIVITY_COMMENT.name()), List.of(),
                List.of(new TopicFieldTitle("Activity - Comments", "", languageService.getByCode("EN")))));
        // A single saved In Progress status is shared by several status lists, since each list
        // fetches it by the same title.
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), machineId))) {
            List<TopicFieldStatusListValue> testRunStatusValues = List.of(
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "Not Started"), 1),
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "In Progress"), 2),
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "Completed"), 3),
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "Approved for Production"), 4)
            );
            topicFieldService.save(new TopicField(true, account,
                    topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.STATUS_LIST.name()), List.of(),
                    testRunStatusValues, List.of(new TopicFieldTitle("Test Run Status", "", languageService.getByCode("EN")))));
        }
        topicFieldService.save(new TopicField(false, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.DATE_PICKER.name()), List.of(),
                List.of(new TopicFieldTitle("Planned Start Date", "", languageService.getByCode("EN")))));
        topicFieldService.save(new TopicField(false, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.DATE_PICKER.name()), List.of(),
                List.of(new TopicFieldTitle("Planned End Date", "", languageService.getByCode("EN")))));
        topicFieldService.save(new TopicField(false, account,
                topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name()), List.of(),
                List.of(new TopicFieldTitle("Tester(s)", "", languageService.getByCode("EN")))));
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.REQUIREMENT.name(), machineId))) {
            List<TopicFieldStatusListValue> requirementStatusValues = List.of(
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "In Progress"), 1),
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "Ready for Static Testing"), 2),
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "Needs Correction"), 3),
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "Reviewed"), 4),
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "Covered"), 5),
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "Obsolete"), 6)
            );
            topicFieldService.save(new TopicField(true, account,
                    topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.STATUS_LIST.name()), List.of(),
                    requirementStatusValues, List.of(new TopicFieldTitle("Requirement Status", "", languageService.getByCode("EN")))));
            // Requirement Priority has the same four values as Priority, but it is a single-choice
            // combobox.
            List<TopicFieldListValue> requirementPriorities = List.of(new TopicFieldListValue("Critical", 1), new TopicFieldListValue("High", 2),
                    new TopicFieldListValue("Medium", 3), new TopicFieldListValue("Low", 4));
            topicFieldService.save(new TopicField(false, account,
                    topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.COMBOBOX_SINGLE_CHOICE.name()), requirementPriorities,
                    List.of(new TopicFieldTitle("Requirement Priority", "", languageService.getByCode("EN")))));
            topicFieldService.save(new TopicField(false, account,
                    topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()), List.of(),
                    List.of(new TopicFieldTitle("Requirement Reviewer", "", languageService.getByCode("EN")))));
        }
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.BACKLOG.name(), machineId))) {
            List<TopicFieldStatusListValue> issueStatusValues = List.of(
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "To Do"), 1),
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "In Progress"), 2),
                    new TopicFieldStatusListValue(topicStatusService.getByAccountAndTitleAndLanguage(account, "EN", "Done"), 3)
            );
            topicFieldService.save(new TopicField(true, account,
                    topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.STATUS_LIST.name()), List.of(),
                    issueStatusValues, List.of(new TopicFieldTitle("Issue Status", "", languageService.getByCode("EN")))));
        }
        // This Sprint field is the one whose presence switches the issue and defect screens
        // between their two layouts.
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.SPRINT.name(), machineId))) {
            topicFieldService.save(new TopicField(false, account,
                    topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.SPRINT_LIST.name()), List.of(),
                    List.of(new TopicFieldTitle("Sprint", "", languageService.getByCode("EN")))));
        }
        // The defect fields use the backlog check again. Each list keeps the positions written
        // here exactly as given.
        if (account.topicCategoriesContains(LicenseValuesCryptor.sha1Encode(TopicCategories.BACKLOG.name(), machineId))) {
            List<TopicFieldListValue> defectPriorities = List.of(new TopicFieldListValue("Urgent", 1), new TopicFieldListValue("High", 2),
                    new TopicFieldListValue("Medium", 3), new TopicFieldListValue("Low", 4));
            topicFieldService.save(new TopicField(false, account,
                    topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.COMBOBOX_SINGLE_CHOICE.name()), defectPriorities,
                    List.of(new TopicFieldTitle("Defect Priority", "", languageService.getByCode("EN")))));
            List<TopicFieldListValue> defectTypes = List.of(new TopicFieldListValue("None", 1), new TopicFieldListValue("User Interface", 2),
                    new TopicFieldListValue("Functional", 3), new TopicFieldListValue("Database", 4), new TopicFieldListValue("Localization", 5),
                    new TopicFieldListValue("Compatibility", 6), new TopicFieldListValue("Performance", 6));
            topicFieldService.save(new TopicField(false, account,
                    topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.COMBOBOX_SINGLE_CHOICE.name()), defectTypes,
                    List.of(new TopicFieldTitle("Defect Type", "", languageService.getByCode("EN")))));
            List<TopicFieldListValue> defectModules = List.of(new TopicFieldListValue("None", 1), new TopicFieldListValue("Student Registration", 2),
                    new TopicFieldListValue("Login", 3), new TopicFieldListValue("Candidate", 4));
            topicFieldService.save(new TopicField(false, account,
                    topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.COMBOBOX_SINGLE_CHOICE.name()), defectModules,
                    List.of(new TopicFieldTitle("Defect Module", "", languageService.getByCode("EN")))));
            List<TopicFieldListValue> defectReproductibilityValues = List.of(new TopicFieldListValue("Random", 1), new TopicFieldListValue("Systematic", 2),
                    new TopicFieldListValue("One", 3));
            topicFieldService.save(new TopicField(false, account,
                    topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.RADIOBOX_LIST.name()), defectReproductibilityValues,
                    List.of(new TopicFieldTitle("Defect Reproducibility", "", languageService.getByCode("EN")))));
            List<TopicFieldListValue> defectSeverities = List.of(new TopicFieldListValue("Minor", 1), new TopicFieldListValue("Major", 2),
                    new TopicFieldListValue("Critical", 3), new TopicFieldListValue("Blocker", 4));
            topicFieldService.save(new TopicField(false, account,
                    topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.RADIOBOX_LIST.name()), defectSeverities,
                    List.of(new TopicFieldTitle("Defect Severity", "", languageService.getByCode("EN")))));
            // OS Defect is the only checkbox list here; the other value-list fields are radio
            // lists or single-choice comboboxes.
            List<TopicFieldListValue> osDefects = List.of(new TopicFieldListValue("Windows7", 1), new TopicFieldListValue("Windows8", 2),
                    new TopicFieldListValue("Windows10", 3), new TopicFieldListValue("IOS", 4), new TopicFieldListValue("Linux", 5),
                    new TopicFieldListValue("Android", 6));
            topicFieldService.save(new TopicField(false, account,
                    topicFieldService.getByTopicFieldTypeName(TopicFieldTypes.CHECKBOX_LIST.name()), osDefects,
                    List.of(new TopicFieldTitle("OS Defect", "", languageService.getByCode("EN")))));
        }
    }


    /**
     * Creates the example field statuses used by test cases, requirements, test runs and issues.
     */
    private void createTopicFieldStatusForOnPremiseExample(Account createdAccount, String machineId) {
        // Every status is saved for every account, whatever categories are licensed, each with an
        // English title, a STATUS_FIELD avatar found by key and a hex color. The field step and
        // the sprint column step search for these titles. Some avatar keys are shared: Not Started
        // and In Progress use the same one.
        topicStatusService.save(new TopicFieldStatus(createdAccount, List.of(new TopicFieldStatusTitle("Ready for Execution", "", languageService.getByCode("EN"))),
                avatarService.getByKeyAndType("FIELD_STATUS_7", AvatarTypes.STATUS_FIELD), "#0f974c"));
        topicStatusService.save(new TopicFieldStatus(createdAccount, List.of(new TopicFieldStatusTitle("Ready for Peer Review", "", languageService.getByCode("EN"))),
                avatarService.getByKeyAndType("FIELD_STATUS_34", AvatarTypes.STATUS_FIELD), "#0db40d"));
        topicStatusService.save(new TopicFieldStatus(createdAccount, List.of(new TopicFieldStatusTitle("Needs Modification", "", languageService.getByCode("EN"))),
                avatarService.getByKeyAndType("FIELD_STATUS_23", AvatarTypes.STATUS_FIELD), "#3dd2e9"));
        topicStatusService.save(new TopicFieldStatus(createdAccount, List.of(new TopicFieldStatusTitle("Peer Review Comlplete", "", languageService.getByCode("EN"))),
                avatarService.getByKeyAndType("FIELD_STATUS_17", AvatarTypes.STATUS_FIELD), "#4fe34f"));
        topicStatusService.save(new TopicFieldStatus(createdAccount, List.of(new TopicFieldStatusTitle("In Progress", "", languageService.getByCode("EN"))),
                avatarService.getByKeyAndType("FIELD_STATUS_14", AvatarTypes.STATUS_FIELD), "#355ff3"));
        topicStatusService.save(new TopicFieldStatus(createdAccount, List.of(new TopicFieldStatusTitle("Approved for Production", "", languageService.getByCode("EN"))),
                avatarService.getByKeyAndType("FIELD_STATUS_13", AvatarTypes.STATUS_FIELD), "#086708"));
        topicStatusService.save(new TopicFieldStatus(createdAccount, List.of(new TopicFieldStatusTitle("Completed", "", languageService.getByCode("EN"))),
                avatarService.getByKeyAndType("FIELD_STATUS_11", AvatarTypes.STATUS_FIELD), "#4cc333"));
        topicStatusService.save(new TopicFieldStatus(createdAccount, List.of(new TopicFieldStatusTitle("Not Started", "", languageService.getByCode("EN"))),
                avatarService.getByKeyAndType("FIELD_STATUS_14", AvatarTypes.STATUS_FIELD), "#c6d71f"));
        topicStatusService.save(new TopicFieldStatus(createdAccount, List.of(new TopicFieldStatusTitle("Reviewed", "", languageService.getByCode("EN"))),
                avatarService.getByKeyAndType("FIELD_STATUS_19", AvatarTypes.STATUS_FIELD), "#5debcc"));
        topicStatusService.save(new TopicFieldStatus(createdAccount, List.of(new TopicFieldStatusTitle("Ready for Static Testing", "", languageService.getByCode("EN"))),
                avatarService.getByKeyAndType("FIELD_STATUS_23", AvatarTypes.STATUS_FIELD), "#0ad4ba"));
        topicStatusService.save(new TopicFieldStatus(createdAccount, List.of(new TopicFieldStatusTitle("Obsolete", "", languageService.getByCode("EN"))),
                avatarService.getByKeyAndType("FIELD_STATUS_22", AvatarTypes.STATUS_FIELD), "#797474"));
        topicStatusService.save(new TopicFieldStatus(createdAccount, List.of(new TopicFieldStatusTitle("Covered", "", languageService.getByCode("EN"))),
                avatarService.getByKeyAndType("FIELD_STATUS_8", AvatarTypes.STATUS_FIELD), "#08ec54"));
        topicStatusService.save(new TopicFieldStatus(createdAccount, List.of(new TopicFieldStatusTitle("Needs Correction", "", languageService.getByCode("EN"))),
                avatarService.getByKeyAndType("FIELD_STATUS_21", AvatarTypes.STATUS_FIELD), "#d21d59"));
        topicStatusService.save(new TopicFieldStatus(createdAccount, List.of(new TopicFieldStatusTitle("Done", "", languageService.getByCode("EN"))),
                avatarService.getByKeyAndType("FIELD_STATUS_33", AvatarTypes.STATUS_FIELD), "#1bcb03"));
        topicStatusService.save(new TopicFieldStatus(createdAccount, List.of(new TopicFieldStatusTitle("To Do", "", languageService.getByCode("EN"))),
                avatarService.getByKeyAndType("FIELD_STATUS_2", AvatarTypes.STATUS_FIELD), "#ecb850"));
    }


}

/*
 * Serves the on-premise license routes: generating license key files for an account, activating a
 * license online or offline, and one-time first configuration of mail settings and the admin user.
 * Both activation paths end the same way: checkAndUploadZipLicenseFile unpacks a zip that may hold
 * only entries named "key" into a "license" folder under the running path. analyseKeyFile then
 * decrypts and parses that file against this host's machine id and answers with a four-digit
 * licenseStatus. The online path gets the zip from the remote route whose path matches this
 * controller's own generate/on-line mapping. Configuration and activation share the base account
 * looked up by a fixed name and its super admin, whose existence decides both the status code and
 * whether configuration is still allowed.
 */
package com.ralvetro.qacoverage.rest.license.manager;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.SystemParameter;
import com.ralvetro.qacoverage.persistence.user.entity.OnlineOnpremiseUser;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserAccountPrivilege;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.license.manager.dto.ConfigurationData;
import com.ralvetro.qacoverage.rest.license.manager.dto.OnPremiseLicenseManagerControllerResponseMessages;
import com.ralvetro.qacoverage.rest.license.manager.dto.OnPremiseLicenseOnLineRequestData;
import com.ralvetro.qacoverage.rest.license.manager.dto.OnPremiseLicenseRequestData;
import com.ralvetro.qacoverage.rest.media.dto.MediaControllerResponseMessages;
import com.ralvetro.qacoverage.rest.user.dto.UserAuthAccessToken;
import com.ralvetro.qacoverage.rest.user.dto.UserControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.LicenseUtils;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.license.manager.LicenseKeyModel;
import com.ralvetro.qacoverage.service.license.manager.LicenseManagerUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseParserException;
import com.ralvetro.qacoverage.service.license.manager.OnPremiseLicenseManagerService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.theme.ThemeService;
import com.ralvetro.qacoverage.service.user.OnlineOnpremiseUserService;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.user.role.UserAccountPrivilegeService;
import com.ralvetro.qacoverage.service.user.role.UserRoleService;
import com.ralvetro.qacoverage.service.util.SystemPasswordService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/on-premise/license")
@CrossOrigin("*")
@Api(value = "/on-premise/license", consumes = "application/json, application/xml")
public class OnPremiseLicenseManagerController {

    /**
     * Written to only by newFile, at debug level.
     */
    private static final Logger LOGGER = LogManager
            .getLogger(OnPremiseLicenseManagerController.class);
    @Autowired
    private UserService userService;

    @Autowired
    private AccountService accountService;

    @Autowired
    private OnPremiseLicenseManagerService licenseManagerService;

    @Autowired
    private SystemParameterService systemParameterService;

    @Autowired
    private SystemPasswordService systemPasswordService;

    @Autowired
    private UserRoleService userRoleService;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private UserAccountPrivilegeService privilegeService;

    @Autowired
    private ThemeService themeService;

    @Autowired
    private AvatarService avatarService;

    @Value("${oauth.client.id}")
    private String oauthClientId;

    @Value("${oauth.client.secret}")
    private String oauthClientSecret;

    @Value("${deploy.server.ssl}")
    private String isServerSSL;

    /**
     * Base URL of the remote API used during online activation; route paths that already start
     * with a slash are appended to it directly.
     */
    @Value("${app.onpremise.api.url}")
    private String onPremiseApiUrl;

    /**
     * Copied as is into the smtp_mail_ssl_protocol parameter during first configuration, since the
     * request body carries no such field.
     */
    @Value("${smtp.sslProtocol}")
    private String smtpSslProtocol;

    @Autowired
    private OnlineOnpremiseUserService onlineOnpremiseUserService;

    /**
     * Returned as supportTeamContact in every analyseKeyFile response, whether it succeeds or
     * fails.
     */
    @Value("${support.team.mail}")
    private String supportTeamMail;

    /**
     * Checks the request and the caller's right to the named account, then hands generation and
     * delivery to the license service. The JSON response holds the returned path and the part
     * after its last '/', so "/srv/license/k.zip" yields licenseFileName "k.zip". A path with no
     * '/' gives lastIndexOf -1, and the whole path is used as the name.
     */
    @PreAuthorize("hasAnyAuthority('**',  'MANAGE_LICENSE')")
    @ApiOperation(value = "Generate and send license key file")
    @PostMapping(value = "/generate", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity generateAndSendLicenseKeyFile(@RequestBody OnPremiseLicenseRequestData onPremiseLicenseRequestData) throws IOException {
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // The account name and the machine id are both required here, because this route always
        // takes the account from the request.
        if (QacoverageUtils.isNullOrEmpty(onPremiseLicenseRequestData.getAccountName())
                || QacoverageUtils.isNullOrEmpty(onPremiseLicenseRequestData.getMachineId()) ) {
            return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        Account account = this.accountService.getByName(onPremiseLicenseRequestData.getAccountName());

        // A non-null result is a complete error response ready to return; null means the caller
        // may act for this account.
        ResponseEntity<?> checkUserAccountValidity = QacoverageUtils.checkUserOnPremiseAccountValidity(connectedUser, account);

        if (checkUserAccountValidity != null) {
            return checkUserAccountValidity;
        }

        // The format check runs before getOriginalMachineId so that the derivation only ever sees
        // a well-formed id.
        if (!LicenseUtils.isValidLicenseMachineId(onPremiseLicenseRequestData.getMachineId())) {
            return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.INVALID_MACHINE_ID_FORMAT.name()), HttpStatus.BAD_REQUEST);
        }

        String originalMachineId = LicenseManagerUtils.getOriginalMachineId(onPremiseLicenseRequestData.getMachineId());

        // An account already bound to a machine accepts only that same machine; an account with no
        // binding accepts any valid id.
        if (account.getLicenseMachineId() != null && !account.getLicenseMachineId().equals(originalMachineId)) {
            return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.MACHINE_ID_MISMATCH_ACCOUNT.name()), HttpStatus.UNAUTHORIZED);
        }

        String licensePath = this.licenseManagerService.generateAndSendLicense(connectedUser, account, onPremiseLicenseRequestData.getMachineId());

        HashMap<String, String> returnedData = new HashMap<String, String>();

        returnedData.put("licensePath", licensePath);
        returnedData.put("licenseFileName", licensePath.substring(licensePath.lastIndexOf("/") + 1));


        return new ResponseEntity(returnedData, HttpStatus.OK);
    }

    /**
     * Same checks as the route above, but the license file itself is streamed back as an
     * octet-stream attachment instead of being delivered by the service.
     */
    @PreAuthorize("hasAnyAuthority('**', 'MANAGE_LICENSE')")
    @ApiOperation(value = "Generate  license key file on-line ")
    @PostMapping(value = "/generate/on-line")
    public ResponseEntity generateLicenseKeyFile(@RequestBody OnPremiseLicenseRequestData onPremiseLicenseRequestData) throws IOException {
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if (QacoverageUtils.isNullOrEmpty(onPremiseLicenseRequestData.getMachineId()) ) {
            return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // Ordinary callers always generate for their own account, and any accountName they send is
        // ignored; only a super administrator can target another account, by name.
        Account account = connectedUser.getAccount();

        if (connectedUser.isSuperAdministrator()) {
            account = this.accountService.getByName(onPremiseLicenseRequestData.getAccountName());

            if (account == null) {
                return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
        }

        ResponseEntity<?> checkUserAccountValidity = QacoverageUtils.checkUserOnPremiseAccountValidity(connectedUser, account);

        if (checkUserAccountValidity != null) {
            return checkUserAccountValidity;
        }

        if (!LicenseUtils.isValidLicenseMachineId(onPremiseLicenseRequestData.getMachineId())) {
            return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.INVALID_MACHINE_ID_FORMAT.name()), HttpStatus.BAD_REQUEST);
        }

        String originalMachineId = LicenseManagerUtils.getOriginalMachineId(onPremiseLicenseRequestData.getMachineId());

        if (account.getLicenseMachineId() != null && !account.getLicenseMachineId().equals(originalMachineId)) {
            return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.MACHINE_ID_MISMATCH_ACCOUNT.name()), HttpStatus.UNAUTHORIZED);
        }


        // A null file or a zero-length file both end in LICENSE_GENERATION_ERROR with 400.
        File generatedLicenseFile = this.licenseManagerService.generateLicense(connectedUser, account, onPremiseLicenseRequestData.getMachineId());

        if (generatedLicenseFile != null) {
            // The stream is opened before the length check, and the finally block closes it on
            // both the empty-file return and the success return.
            InputStream resource = new FileInputStream(generatedLicenseFile);
            try {

                if (generatedLicenseFile.length() == 0) {
                    return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.LICENSE_GENERATION_ERROR.name()), HttpStatus.BAD_REQUEST);
                }
                // The whole file is read into memory. The reported content length is the file's
                // length on disk, and the attachment name is the file's own name.
                return ResponseEntity.ok()
                        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=" + generatedLicenseFile.getName())
                        .contentLength(generatedLicenseFile.length())
                        .contentType(MediaType.APPLICATION_OCTET_STREAM)
                        .body(IOUtils.toByteArray(resource));
            } finally {
                resource.close();
            }
        }

        return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.LICENSE_GENERATION_ERROR.name()), HttpStatus.BAD_REQUEST);
    }

    /**
     * Activates this installation with a remote account in two calls: a login that returns a
     * bearer token, then a request for a license zip bound to the supplied machine id. The zip is
     * unpacked and analysed locally. The remote credentials are then stored against the base
     * account, and the analysis result is returned. The route carries no authority check.
     */
    @ApiOperation("Activate License on line")
    @PostMapping(value = "/activate/on-line", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity activateLicenseOnLine(@RequestBody OnPremiseLicenseOnLineRequestData  onPremiseLicenseRequestData) throws IOException {

        if (QacoverageUtils.isNullOrEmpty(onPremiseLicenseRequestData.getUsername()) || QacoverageUtils.isNullOrEmpty(onPremiseLicenseRequestData.getPassword())
                || QacoverageUtils.isNullOrEmpty(onPremiseLicenseRequestData.getMachineId()) ) {
            return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // The remote username must be an email address, and this is checked before any network
        // call is made.
        if (!QacoverageUtils.isValidEmail(onPremiseLicenseRequestData.getUsername())) {
            return new ResponseEntity(new MessageResponseData(UserControllerResponseMessages.INVALID_USERNAME.name()), HttpStatus.BAD_REQUEST);
        }

        if (!LicenseUtils.isValidLicenseMachineId(onPremiseLicenseRequestData.getMachineId())) {
            return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.INVALID_MACHINE_ID_FORMAT.name()), HttpStatus.BAD_REQUEST);
        }

        // A new RestTemplate is built for each request, so the error handler set later only
        // affects this activation.
        RestTemplate restTemplate = new RestTemplate();

        JSONObject cnxObj = new JSONObject();
        cnxObj.put("username", onPremiseLicenseRequestData.getUsername());
        cnxObj.put("password", onPremiseLicenseRequestData.getPassword());


        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

        HttpHeaders cnxHeaders = new HttpHeaders();
        cnxHeaders.setContentType(MediaType.APPLICATION_JSON);
        // The login body is sent as a JSON string built from the two credentials.
        HttpEntity<?> authRequest = new HttpEntity<Object>(cnxObj.toString(), cnxHeaders);


        String urlOAuthTokenEndpoint = this.onPremiseApiUrl + "/user/on-premise/login";

        String accessToken = "";

        try {
            ResponseEntity<UserAuthAccessToken> authResponse = restTemplate.postForEntity(
                    urlOAuthTokenEndpoint,
                    authRequest,
                    UserAuthAccessToken.class);

            accessToken = authResponse.getBody().getAccessToken();
        } catch (HttpStatusCodeException exception) {
            return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.WRONG_CREDENTIALS.name()), HttpStatus.BAD_REQUEST);
        }

        try {

            // The custom error handler is installed only after login, so it applies to the license
            // request alone.
            restTemplate.setErrorHandler(new RestTemplateResponseErrorHandler());

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);

            JSONObject activationObject = new JSONObject();
            activationObject.put("machineId", onPremiseLicenseRequestData.getMachineId());

            HttpEntity<?> licenseFileRequest = new HttpEntity<Object>(activationObject.toString(), headers);

            // The remote side generates a license for the supplied machine id and answers with the
            // zip bytes as the body.
            ResponseEntity<byte[]> keyFileBytes = restTemplate.postForEntity(
                    this.onPremiseApiUrl + "/on-premise/license/generate/on-line",
                    licenseFileRequest,
                    byte[].class);


            // An empty body is treated as a generation failure before anything is written to disk.
            if (keyFileBytes == null || keyFileBytes.getBody().length == 0) {
                return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.LICENSE_GENERATION_ERROR.name()), HttpStatus.BAD_REQUEST);
            }

            boolean isWindows = SystemUtils.IS_OS_WINDOWS;

            String licenseFolderPath = QacoverageUtils.getRunningPath(isWindows) + File.separator + "license";

            // The zip is saved as key.zip inside the license folder and then reopened from there.
            // Its "key" entry is extracted next to it in the same folder.
            File generatedLicenseFile = new File(licenseFolderPath + "/key.zip");
            FileUtils.writeByteArrayToFile(generatedLicenseFile, keyFileBytes.getBody());

            boolean zipLicenseFileCheck = checkAndUploadZipLicenseFile(new FileInputStream(generatedLicenseFile), licenseFolderPath);

            if (!zipLicenseFileCheck) {
                return new ResponseEntity(new MessageResponseData(MediaControllerResponseMessages.WRONG_KEY_FILE.name()),
                        HttpStatus.BAD_REQUEST);
            }

            // The key is analysed before key.zip is deleted. key.zip is deleted whatever status
            // the analysis returns.
            ResponseEntity returnedResponseEntity = this.analyseKeyFile(licenseFolderPath);

            generatedLicenseFile.delete();

            //add login and password to qacoverage database
            Account baseAccount = this.accountService.getByName("qacoverage");

            // One online user is kept per base account. The first activation creates it, and later
            // ones overwrite its username and its password, which is encrypted with mode 1. This
            // happens even when the analysis returned 400.
            if (baseAccount != null) {
                OnlineOnpremiseUser user = this.onlineOnpremiseUserService.getOnLineUserByAccount(baseAccount);
                if (user == null) {
                    this.onlineOnpremiseUserService.saveUser(onPremiseLicenseRequestData.getUsername(),
                            onPremiseLicenseRequestData.getPassword(),
                            baseAccount);
                } else {
                    user.setPassword(this.systemPasswordService.encrypt(onPremiseLicenseRequestData.getPassword(), 1));
                    user.setUsername(onPremiseLicenseRequestData.getUsername());
                    this.onlineOnpremiseUserService.updateUser(user);
                }
            }

            // The analysis body and status are copied into a new response, so the online and
            // offline routes answer in the same form.
            return new ResponseEntity(returnedResponseEntity.getBody(), returnedResponseEntity.getStatusCode());


        } catch (HttpStatusCodeException exception) {
            // An HTTP error from the license request is reported as 400 with the message of the
            // exception's cause.
            return new ResponseEntity(new MessageResponseData(exception.getCause().getMessage()), HttpStatus.BAD_REQUEST);

        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException |
                NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeySpecException exception) {
            // Cryptographic failures during activation are reported as LICENSE_GENERATION_ERROR.
            exception.printStackTrace();
            return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.LICENSE_GENERATION_ERROR.name()), HttpStatus.BAD_REQUEST);

        } catch (IOException exception) {
            return new ResponseEntity(new MessageResponseData(exception.getCause().getMessage()), HttpStatus.BAD_REQUEST);
        } catch (Exception exception) {
            return new ResponseEntity(new MessageResponseData(exception.getCause().getMessage()), HttpStatus.BAD_REQUEST);
        }

    }




    /**
     * One-time setup with no authority check. It validates the mail settings and admin
     * credentials, writes the SMTP parameters of the base account, then creates the admin user.
     * The route stops working once a super admin exists for the base account.
     */
    @ApiOperation("Configure application for first time")
    @PostMapping(value = "/configure")
    public ResponseEntity configureForFirstTime(@RequestBody ConfigurationData configData)
            throws IOException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException {

        // All nine fields are required. Blank or null values are rejected before any lookup is
        // made.
        if (QacoverageUtils.isNullOrEmpty(configData.getSmtpEncryption()) || QacoverageUtils.isNullOrEmpty(configData.getSmtpFrom())
                || QacoverageUtils.isNullOrEmpty(configData.getSmtpFromEmail()) || QacoverageUtils.isNullOrEmpty(configData.getSmtpHostUrl())
                || QacoverageUtils.isNullOrEmpty(configData.getSmtpPassword()) || QacoverageUtils.isNullOrEmpty(configData.getSmtpUsername())
                || QacoverageUtils.isNullOrEmpty(configData.getSmtpPort()) || QacoverageUtils.isNullOrEmpty(configData.getUsername())
                || QacoverageUtils.isNullOrEmpty(configData.getPassword())) {

            return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }


        // This is the guard that keeps the route one-shot: once the super admin exists, every
        // later call gets CONFIGURATION_ALREADY_DONE with 401.
        if (this.userService.getSuperAdminForQacoverageAccount() != null) {
            return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.CONFIGURATION_ALREADY_DONE.name()),
                    HttpStatus.UNAUTHORIZED);
        }

        // The sender address and the admin username must both be emails, and the admin password
        // must pass checkValidPassword.
        if (!QacoverageUtils.isValidEmail(configData.getSmtpFromEmail())
                || !QacoverageUtils.isValidEmail(configData.getUsername())
                || !QacoverageUtils.checkValidPassword(configData.getPassword())) {
            return new ResponseEntity(new MessageResponseData("INVALID_DATA"), HttpStatus.BAD_REQUEST);
        }


        // saving smtp
        updateParameterValue("mail_outbound", "SMTP_RELAY", "qacoverage");
        // Each call overwrites the value of a parameter row that already exists for the base
        // account; updateParameterValue never creates rows.
        updateParameterValue("smtp_mail_host", configData.getSmtpHostUrl(), "qacoverage");
        updateParameterValue("smtp_mail_port", configData.getSmtpPort(), "qacoverage");
        updateParameterValue("smtp_mail_encryption", configData.getSmtpEncryption(),
                "qacoverage");
        updateParameterValue("smtp_mail_username", configData.getSmtpUsername(), "qacoverage");
        updateParameterValue("smtp_mail_from_mail", configData.getSmtpFromEmail(),
                "qacoverage");
        updateParameterValue("smtp_mail_ssl_protocol", this.smtpSslProtocol, "qacoverage");

        // The SMTP password is the only setting stored encrypted (mode 1); all other settings are
        // stored as received.
        updateParameterValue("smtp_mail_password",
                this.systemPasswordService.encrypt(configData.getSmtpPassword(), 1),
                "qacoverage");

        updateParameterValue("smtp_mail_from", configData.getSmtpFrom(), "qacoverage");

        // The user is created only after all parameters are saved. A failure in createUser
        // therefore leaves the mail settings already written.
        createUser(configData);

        return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.DATABASE_CONFIGURED.name()), HttpStatus.OK);

    }

    private void createUser(ConfigurationData configData) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // creating qacoverage admin user

        Account createdAccount = this.accountService.getByName("qacoverage");
        String usernameAccount = String.format("%s%s%s", createdAccount.getName(), "@", configData.getUsername().trim());
        // Reuses the privilege when one already has this name, so running this again adds no
        // duplicate.
        UserAccountPrivilege administratorPrivilege = createPrivilegeIfNotFound("***");


        List<UserAccountPrivilege> adminPrivileges = Arrays.asList(administratorPrivilege);

        // The role is looked up by name alone. An existing ROLE_ADMIN is reused as is, with its
        // own account and privileges, and the list passed here is ignored.
        UserRole adminRole = createRoleIfNotFound("ROLE_ADMIN", adminPrivileges, createdAccount);
        String fullName = configData.getUsername().substring(0,
                configData.getUsername().indexOf("@"));

        // The password slot is left null here and filled with the encoder's hash just below, so
        // the raw password is never set on the entity.
        User newUser = new User(fullName, usernameAccount, configData.getUsername(), null, true, adminRole, createdAccount,
                createdAccount.getLanguage(), this.themeService.getDefaultTheme());

        newUser.setAvatar(this.avatarService.getByKey(this.userService.getDefaultAvatarForUser()));

        newUser.setPassword(this.passwordEncoder.encode(configData.getPassword()));
        this.userService.save(newUser);


        // The menu is tied to the reduced form of this host's machine id, the same form that
        // analyseKeyFile parses against.
        String machineId = LicenseUtils.generateMachineId();
        String originalMachineId = LicenseManagerUtils.getOriginalMachineId(machineId);

        // creating qacoverage demo menu
        this.licenseManagerService.createOnPremiseExampleMenu(createdAccount, newUser, originalMachineId);
    }

    /**
     * Returns the stored privilege, or the newly saved one when none has this name.
     */
    private UserAccountPrivilege createPrivilegeIfNotFound(String name) {
        UserAccountPrivilege privilege = this.privilegeService.getPrivilegeByName(name);
        return (privilege != null) ? privilege : this.privilegeService.save((new UserAccountPrivilege(name)));
    }

    /**
     * Get-or-create by name. When a role is found, the privileges and account passed in are not
     * applied to it.
     */
    private UserRole createRoleIfNotFound(String name, List<UserAccountPrivilege> privileges, Account adminAccount) {
        UserRole role = this.userRoleService.getUserRoleByName(name);
        if (role == null) {
            role = this.userRoleService.save(new UserRole(name, adminAccount, privileges));
        }
        return role;
    }


    /**
     * Offline activation. It accepts a zip upload, unpacks it into the license folder and returns
     * the analysis result. The route carries no authority check.
     */
    @ApiOperation("OFF LINE MODE :Upload and activate License key on server")
    @PostMapping(value = "/activate/off-line")
    public ResponseEntity uploadAndActivateLicense(@RequestParam("file") MultipartFile file) throws IOException {

        if (file.isEmpty()) {
            return new ResponseEntity(new MessageResponseData(MediaControllerResponseMessages.EMPTY_FILE.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // The part after the last dot must be ".zip" in any case: "Key.ZIP" passes, while "key"
        // (no dot) and "a.zip.txt" (".txt") are rejected.
        if (file.getOriginalFilename().indexOf(".") == -1
                || !file.getOriginalFilename().
                substring(file.getOriginalFilename().lastIndexOf('.')).toLowerCase().equals(".zip")) {
            return new ResponseEntity(new MessageResponseData(MediaControllerResponseMessages.WRONG_FILE_EXTENSION.name()),
                    HttpStatus.BAD_REQUEST);
        }

        boolean isWindows = SystemUtils.IS_OS_WINDOWS;

        String licenseFolderPath = QacoverageUtils.getRunningPath(isWindows) + File.separator + "license";

        // The upload stream is unpacked directly, with no temporary zip file on disk.
        boolean zipLicenseFileCheck = checkAndUploadZipLicenseFile(file.getInputStream(), licenseFolderPath);

        if (!zipLicenseFileCheck) {
            return new ResponseEntity(new MessageResponseData(MediaControllerResponseMessages.WRONG_KEY_FILE.name()),
                    HttpStatus.BAD_REQUEST);
        }

        ResponseEntity returnedResponseEntity = this.analyseKeyFile(licenseFolderPath);

        return new ResponseEntity(returnedResponseEntity.getBody(), returnedResponseEntity.getStatusCode());
    }

    /**
     * Decrypts the key file in the folder and parses it with this host's reduced machine id. It
     * always reports licenseStatus plus supportTeamContact. Success gives 200 with "1111" when the
     * super admin already exists, or "1110" after making sure the base account exists. Failure
     * gives 400 and removes the extracted files.
     */
    private ResponseEntity analyseKeyFile(String licenseFolderPath) {
        Map<String, Object> returnedData = new HashMap<>();

        returnedData.put("supportTeamContact", supportTeamMail);

        // decrypt license file
        String fileSeparator = System.getProperty("file.separator");

        // Parsing is given the id of the host running this code, not any id sent by a client.
        String machineId = LicenseUtils.generateMachineId();
        String originalMachineId = LicenseManagerUtils.getOriginalMachineId(machineId);

        try {
            LicenseUtils.decryptLicenseKeyFile(licenseFolderPath);

            // parse license file into business object
            LicenseKeyModel licenseKeyModel = LicenseManagerUtils.
                    parseLicenseKeyFileToXml(licenseFolderPath, originalMachineId);

            // The super admin check decides the code. When none exists, the base account is
            // created from the parsed license, but only if it is missing.
            if (this.userService.getSuperAdminForQacoverageAccount() != null) {
                returnedData.put("licenseStatus", "1111");
            } else {
                // create qacoverage account if it does not exist yet
                Account baseAccount = this.accountService.getByName("qacoverage");
                if (baseAccount == null) {
                    this.licenseManagerService.createFirstAccount(licenseKeyModel, originalMachineId);
                }
                returnedData.put("licenseStatus", "1110");
            }

            // On success only qaclib is removed, and the key file stays in the license folder.
            new File(licenseFolderPath + fileSeparator + "qaclib").delete();


            return new ResponseEntity(returnedData, HttpStatus.OK);

        } catch (LicenseParserException parseExp) {
            parseExp.printStackTrace();

            // File.delete removes a directory only when it is empty. The folder survives if
            // anything else, such as key.zip in the online path, is still inside it.
            new File(licenseFolderPath + fileSeparator + "key").delete();
            new File(licenseFolderPath + fileSeparator + "qaclib").delete();
            new File(licenseFolderPath).delete();

            // The parser's message is mapped to a status: "100" gives "1000", "110" gives "1100",
            // and any other message gives "0000".
            if (parseExp.getMessage().equals("100")) returnedData.put("licenseStatus", "1000");
            else if (parseExp.getMessage().equals("110"))
                returnedData.put("licenseStatus", "1100");
            else {
                returnedData.put("licenseStatus", "0000");
            }

            return new ResponseEntity(returnedData, HttpStatus.BAD_REQUEST);
        } catch (Throwable e) {
            e.printStackTrace();
            new File(licenseFolderPath + fileSeparator + "key").delete();
            new File(licenseFolderPath + fileSeparator + "qaclib").delete();
            new File(licenseFolderPath).delete();
            returnedData.put("licenseStatus", "0000");
            return new ResponseEntity(returnedData, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Builds a Basic Authorization header from base64 of "username:password" in UTF-8. For
     * example, "u" and "p" encode "u:p" as "dTpw", giving "Basic dTpw".
     */
    HttpHeaders createHeaders(String username, String password) {
        String auth = username + ":" + password;

        byte[] encodedAuth = Base64.encodeBase64(
                auth.getBytes(StandardCharsets.UTF_8));

        String authHeader = "Basic " + new String(encodedAuth);

        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", authHeader);

        return headers;
    }

    /**
     * Returns true only when the archive has at least one entry and every entry is named exactly
     * "key". Each such entry is written into the folder, so a repeated "key" entry overwrites the
     * earlier one and the last one wins. Any other name, or an IOException, returns false. Entries
     * copied before a bad name stay on disk.
     */
    private boolean checkAndUploadZipLicenseFile(InputStream fileInputStream, String licenseFolderPath) {
        File licenseFolder = new File(licenseFolderPath);
        byte[] buffer = new byte[1024];
        try {
            ZipInputStream zis = new ZipInputStream(fileInputStream);
            ZipEntry zipEntry = zis.getNextEntry();

            if (zipEntry == null) {
                return false;
            }

            while (zipEntry != null) {
                if (!zipEntry.getName().equals("key")) {
                    return false;
                }

                // mkdir creates only the last directory level, so the running path must already
                // exist.
                if (!licenseFolder.exists()) {
                    licenseFolder.mkdir();
                }

                // Every entry goes through newFile, which refuses paths that would resolve outside
                // the license folder.
                File newFile = newFile(licenseFolder, zipEntry);

                FileOutputStream fos = new FileOutputStream(newFile);
                int len;
                // read returns -1 at the end of the current entry, which ends the copy for that
                // entry.
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();

                zipEntry = zis.getNextEntry();
            }

            zis.closeEntry();
            zis.close();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Update parameter value
     *
     * @param paramName   parameter name
     * @param paramValue  value to update
     * @param accountName account name
     */
    private void updateParameterValue(String paramName, String paramValue, String accountName) {
        SystemParameter systemParameter = this.systemParameterService.getByNameAndAccountName(paramName, accountName);
        systemParameter.setValue(paramValue);
        this.systemParameterService.save(systemParameter);
    }

    // Resolves the entry inside the destination directory, rejecting paths that escape it
    public static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        // Example: destination /opt/app/license with entry "../x" resolves to /opt/app/x and is
        // rejected. Appending the separator also rejects a sibling such as /opt/app/license2/x,
        // which plain prefix matching would accept.
        File destFile = new File(destinationDir, zipEntry.getName());

        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }

        // Logs the destination directory, not the entry path, for each accepted entry.
        LOGGER.debug(destinationDir);
        return destFile;
    }


}

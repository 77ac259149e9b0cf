/*
 * Exposes REST endpoints under /integration/jenkins to create, read, list, edit, delete and
 * live-test stored Jenkins connections of an account, and to list the jobs a stored connection
 * reaches. Each handler loads the connected user, then checks account or project access, and
 * returns early with a MessageResponseData error when a check fails. Writes go through a
 * validate-then-apply pair: checkJenkinsConnectionPostData or checkJenkinsConnectionPatchData
 * returns null only when the request may proceed, and then saveNewJenkinsConnection or
 * patchJenkinsConnection changes and saves the entity. API tokens are stored encrypted and
 * decrypted only to reach Jenkins or to build the detail view.
 */
package com.ralvetro.qacoverage.rest.integration.jenkins;

import static com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionResponseMessages.INVALID_DATA;
import static com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionResponseMessages.JENKINS_CONNECTION_DELETED;
import static com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionResponseMessages.JENKINS_CONNECTION_FAILURE;
import static com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionResponseMessages.JENKINS_CONNECTION_NOT_FOUND;
import static com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionResponseMessages.JENKINS_CONNECTION_SUCCESS;
import static com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionResponseMessages.JENKINS_CONNECTION_UPDATED;
import static com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionResponseMessages.JENKINS_CONNECTION_USED;
import static com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionResponseMessages.JOB_TYPE_CONNOT_BE_CHANGED;
import static com.ralvetro.qacoverage.rest.test.result.status.dto.TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND;

import com.offbytwo.jenkins.JenkinsServer;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;
import com.ralvetro.qacoverage.persistence.enums.JenkinsAutomationFrameworks;
import com.ralvetro.qacoverage.persistence.enums.JenkinsJobTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnection;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnectionCypressFrameworkConfiguration;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnectionKatalonFrameworkConfiguration;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnectionRobotFrameworkConfiguration;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.avatar.dto.AvatarData;
import com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsCheckConnectionRequestData;
import com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionCypressConfigurationData;
import com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionData;
import com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionDataList;
import com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionKatalonConfigurationData;
import com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionRequestData;
import com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionResponseMessages;
import com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionRobotConfigurationData;
import com.ralvetro.qacoverage.rest.test.result.status.dto.TestResultStatusControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.integration.jenkins.JenkinsConnectionService;
import com.ralvetro.qacoverage.service.integration.jenkins.JenkinsRestClient;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.result.status.TestResultStatusService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.util.SystemPasswordService;
import com.ralvetro.qacoverage.service.util.SystemPasswordServiceImpl;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.EnumUtils;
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
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Every handler answers JSON and returns as soon as a check yields a non-null ResponseEntity, so
 * later steps can assume the earlier checks passed. Cross-origin requests are accepted from any
 * origin for all mappings here.
 */
@RestController
@RequestMapping("/integration/jenkins")
@CrossOrigin("*")
@Api(value = "/integration/jenkins")
public class JenkinsConnectionController {

    /**
     * Resolves accounts by name, both for membership checks and for attaching the owning account
     * to a newly created connection.
     */
    @Autowired
    private AccountService accountService;

    /**
     * Loads the User entity for the authenticated username. Every handler except the credential
     * check endpoint starts with this lookup.
     */
    @Autowired
    private UserService userService;

    /**
     * Query and persistence layer for connections: lookups by id or by name and account, paging
     * and counting, saving, deleting, webhook-token generation and removal of per-framework
     * configurations.
     */
    @Autowired
    private JenkinsConnectionService jenkinsConnectionService;

    /**
     * Supplies the ftp_host_url and ftp_folder_path parameters from which avatar URLs are built in
     * getAvatarData.
     */
    @Autowired
    private SystemParameterService systemParameterService;

    /**
     * Name of the account whose system parameters hold the avatar host and folder. The
     * connection's own account is not used for that lookup.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    /**
     * Encrypts API tokens before they are stored and decrypts them when a live Jenkins client or
     * the detail view needs them. Both directions use INTEGRATION_MODE, so a token saved here can
     * be read back here.
     */
    @Autowired
    private SystemPasswordService systemPasswordService;

    /**
     * Resolves avatar keys. Validation requires the key to exist with type INTEGRATION, while
     * saving and patching fetch by key alone.
     */
    @Autowired
    private AvatarService avatarService;

    /**
     * Looks up the test result statuses that a framework configuration maps Jenkins outcomes onto.
     * The validators require each referenced status to exist and be active.
     */
    @Autowired
    private TestResultStatusService testResultStatusService;

    /**
     * Builds JenkinsServer clients from a URL, a username and a plain API token, and lists the job
     * names a server exposes.
     */
    @Autowired
    private JenkinsRestClient jenkinsRestClient;

    /**
     * Loads topics so the test-run listing endpoint can confirm that the id names a test run.
     */
    @Autowired
    private TopicService topicService;

    /**
     * Supplies the user's project assignment for the authorization check in the test-run endpoint.
     */
    @Autowired
    private ProjectService projectService;

    /**
     * Held as a string. Only a case-insensitive "true" makes generateWebhookUrl switch the scheme
     * to https; any other value leaves the scheme as it came in the request.
     */
    @Value("${deploy.server.ssl}")
    private String isServerSSL;

    /**
     * Supplies the license type and the original machine id, which decide how the test-run
     * category name is compared.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    /**
     * Returns the full detail view, including the decrypted API token and the framework status
     * mapping. A malformed id makes UUID.fromString throw IllegalArgumentException, caught below
     * as INVALID_DATA with 400. An unknown id gives 404. A connection in an account the user may
     * not access gets whatever response checkUserAccountValidity builds.
     */
    @ApiOperation(value = "Get  Jenkins connection by id")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
    @GetMapping(value = "/connection/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getJenkinsConnectionById(@PathVariable String id) throws Exception {
        // The user is loaded before the try block because buildJenkinsConnectionData later needs
        // the user's language to localize status titles.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        JenkinsConnection jenkinsConnection;
        try {
            jenkinsConnection = jenkinsConnectionService.get(UUID.fromString(id));
            if (jenkinsConnection == null) {
                // An id that is a valid UUID but matches no stored connection lands here, distinct
                // from the 400 for a malformed id.
                return new ResponseEntity(new MessageResponseData(JENKINS_CONNECTION_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // The account check can only run after the lookup succeeds, since it needs the
            // connection's owning account. A non-null result is passed back unchanged.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
                    jenkinsConnection.getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
        } catch (IllegalArgumentException exception) {
            // The catch wraps both the parse and the lookups, so an IllegalArgumentException from
            // any of them ends as INVALID_DATA.
            return new ResponseEntity(new MessageResponseData(INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Reached only when the connection was found and the account check passed, which is why
        // jenkinsConnection is always assigned here.
        return new ResponseEntity(buildJenkinsConnectionData(jenkinsConnection, connectedUser),
                HttpStatus.OK);
    }

    /**
     * Pages through an account's connections, optionally filtered by a search keyword. The body
     * pairs the list items with the total count for the same filter, so a client can compute the
     * number of pages.
     */
    @ApiOperation(value = "Get All Jenkins connections By Account per page")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
    @GetMapping(value = "/connection/account/{accountName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAllConnectionsByAccountPerPage(@PathVariable String accountName, @RequestParam(required = true) int page,
                                                            @RequestParam(required = true) int limit, @RequestParam(required = false) String search) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Access is checked against the account named in the path before any query runs, so an
        // unauthorized caller learns nothing about the account's connections.
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
                accountService.getByName(accountName));
        if (userAccountValidity != null) {
            return userAccountValidity;
        }
        // The page parameter is 1-based, while the service takes a 0-based index: page 1 becomes 0
        // and page 3 becomes 2. No lower bound is applied here, so page 0 is passed on as -1.
        int selectedPage = page - 1;
        int total = 0;
        List<JenkinsConnection> jenkinsConnections;
        // A null or empty search falls back to the unfiltered queries. The count always comes from
        // the same query family as the page, so total matches the filter that was applied.
        if (!QacoverageUtils.isNullOrEmpty(search)) {
            jenkinsConnections = jenkinsConnectionService.getAllPerPageAndKeyword(selectedPage, limit, search, accountName);
            total = jenkinsConnectionService.countAllByKeyword(search, accountName);
        } else {
            jenkinsConnections = jenkinsConnectionService.getAllPerPage(selectedPage, limit, accountName);
            total = jenkinsConnectionService.countAll(accountName);
        }

        // List items carry no credentials and no framework configuration; see
        // buildJenkinsConnectionDataListItem.
        List<JenkinsConnectionData> jenkinsConnectionsData = new ArrayList<>();
        for (JenkinsConnection jenkinsConnection : jenkinsConnections) {
            jenkinsConnectionsData.add(buildJenkinsConnectionDataListItem(jenkinsConnection));
        }
        return new ResponseEntity(new JenkinsConnectionDataList(total, jenkinsConnectionsData),
                HttpStatus.OK);
    }

    /**
     * Lists every connection of the account that owns a test run, without paging. It carries no
     * PreAuthorize; access instead rests on checkUserAuthorization with the user's project
     * assignment and the MANAGE_TEST_RUN permission.
     */
    @ApiOperation(value = "Get All Jenkins connections By TestRun id ")
    @GetMapping(value = "/connection/testRun/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAllConnectionsByAccount(@PathVariable String id) throws InvalidKeyException,
            UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            // An id that is not a UUID throws IllegalArgumentException here and ends in the
            // test-run INVALID_DATA response at the bottom.
            Topic testRun = topicService.get(UUID.fromString(id));
            // A valid UUID that matches no topic gives TEST_RUN_NOT_FOUND with 404 before any
            // category or authorization check.
            if (testRun == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // Category names are compared differently per license. Under a SAAS license the plain
            // TEST_RUN name is used; otherwise it is the value LicenseValuesCryptor.sha1Encode
            // returns for TEST_RUN and the original machine id. The comparison below ignores case.
            String trCat = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ?
                           TopicCategories.TEST_RUN.name() : LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(),
                                                               licenseConfig.getOriginalMachineId());
            // A topic from any other category, for example a plain topic that is not a run, is
            // rejected with TOPIC_IS_NOT_TEST_RUN and 400.
            if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat)) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()),
                        HttpStatus.BAD_REQUEST);
            }

            // Authorization is decided against the project's account and the user's assignment on
            // that project, not against account membership alone. MANAGE_TEST_RUN is the
            // permission passed to the helper.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                    testRun.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRun.getProject().getId(),
                            connectedUser.getId()), Arrays.asList("MANAGE_TEST_RUN"));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // Connections are read from testRun.getAccount(), whereas authorization above used
            // testRun.getProject().getAccount().
            List<JenkinsConnection> jenkinsConnections = jenkinsConnectionService.getAll(testRun.getAccount().getName());
            List<JenkinsConnectionData> jenkinsConnectionsData = new ArrayList<>();
            for (JenkinsConnection jenkinsConnection : jenkinsConnections) {
                jenkinsConnectionsData.add(buildJenkinsConnectionDataListItem(jenkinsConnection));
            }
            // The body is a bare JSON array of list items, without the total wrapper the paged
            // endpoint uses.
            return new ResponseEntity(jenkinsConnectionsData, HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Creates a connection in the named account. Account access is checked first, then
     * checkJenkinsConnectionPostData validates the fields, name uniqueness, the live Jenkins login
     * and the status references. Only a null result from it lets saveNewJenkinsConnection persist,
     * and the reply is the detail view with 201 CREATED.
     */
    @ApiOperation(value = "Add Jenkins connection in account")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
    @PostMapping(value = "/connection/account/{accountName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity addJenkinsConnection(@PathVariable String accountName,
                                               @RequestBody JenkinsConnectionRequestData jenkinsConnectionData) throws Exception {
        // The user is kept for the final detail view, where status titles are localized in the
        // user's language.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
                accountService.getByName(accountName));
        if (userAccountValidity != null) {
            return userAccountValidity;
        }

        // This call runs outside any try block, so exceptions the validator does not turn into a
        // response leave the handler through its throws clause.
        ResponseEntity jenkinsConnectionDataValidity = checkJenkinsConnectionPostData(accountName, jenkinsConnectionData);
        if (jenkinsConnectionDataValidity != null) {
            return jenkinsConnectionDataValidity;
        }
        // The returned entity has already gone through two saves, so it carries the id and webhook
        // token that the detail view prints.
        JenkinsConnection createdConnection = saveNewJenkinsConnection(jenkinsConnectionData, accountName);
        return new ResponseEntity(buildJenkinsConnectionData(createdConnection, connectedUser), HttpStatus.CREATED);
    }

    /**
     * Applies a partial update in which null or empty request fields keep their stored values. The
     * connection is loaded and access-checked inside the try, so a malformed id becomes
     * INVALID_DATA. Validation runs against the stored connection before any field changes, so a
     * rejected request leaves the entity as it was.
     */
    @ApiOperation(value = "Edit Jenkins connection ")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
    @PatchMapping(value = "/connection/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity editJenkinsConnection(@PathVariable String id,
                                                @RequestBody JenkinsConnectionRequestData jenkinsConnectionData) throws Exception {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        JenkinsConnection jenkinsConnection;
        try {
            jenkinsConnection = jenkinsConnectionService.get(UUID.fromString(id));
            if (jenkinsConnection == null) {
                return new ResponseEntity(new MessageResponseData(JENKINS_CONNECTION_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
                    jenkinsConnection.getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // The validator receives the stored entity because its rules, such as the unchanged job
        // type and name uniqueness, compare the request with it.
        ResponseEntity jenkinsConnectionDataValidity = checkJenkinsConnectionPatchData(jenkinsConnectionData
                , jenkinsConnection);
        if (jenkinsConnectionDataValidity != null) {
            return jenkinsConnectionDataValidity;
        }
        // Only called once validation returned null. On success the reply is just a message, not
        // the updated view, so a client must re-fetch to see the result.
        patchJenkinsConnection(jenkinsConnectionData, jenkinsConnection);
        return new ResponseEntity(new MessageResponseData(JENKINS_CONNECTION_UPDATED.name()),
                HttpStatus.OK);
    }

    /**
     * Tests credentials without storing anything. URL, username and plain API token must all be
     * non-empty, otherwise INVALID_DATA with 400. A running server gives
     * JENKINS_CONNECTION_SUCCESS with 200 and one that is not running JENKINS_CONNECTION_FAILURE
     * with 400. A URISyntaxException from building the client is not caught here.
     */
    @ApiOperation(value = "Check Jenkins connection ")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
    @PostMapping(value = "/connection/check", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity checkJenkinsConnection(@RequestBody JenkinsCheckConnectionRequestData jenkinsConnectionData)
            throws Exception {

        if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getServerUrl()) &&
                !QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getUsername()) &&
                !QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getApiToken())) {

            // Resolves to the private overload of the same name, which performs the live call;
            // checkJenkinsConnectionPostData uses the same helper.
            boolean checkJenkinsConnection = checkJenkinsConnection(jenkinsConnectionData.getServerUrl(),
                    jenkinsConnectionData.getUsername(), jenkinsConnectionData.getApiToken());

            if (checkJenkinsConnection) {
                return new ResponseEntity(new MessageResponseData(JENKINS_CONNECTION_SUCCESS.name()),
                        HttpStatus.OK);
            } else {
                return new ResponseEntity(new MessageResponseData(JENKINS_CONNECTION_FAILURE.name()),
                        HttpStatus.BAD_REQUEST);
            }
        }

        return new ResponseEntity(new MessageResponseData(INVALID_DATA.name()),
                HttpStatus.BAD_REQUEST);

    }

    /**
     * Deletes one or more connections given as comma-separated UUIDs in the ids parameter. Each id
     * is parsed, looked up, access-checked and deleted in list order, and processing stops at the
     * first problem. Ids earlier in the list have therefore already been passed to delete when a
     * later one fails.
     */
    @ApiOperation(value = "Delete  Jenkins connection by id")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
    @DeleteMapping(value = "/connection", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity deleteJenkinsConnectionsById(@RequestParam(required = true)
                                                               String ids) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            // String.split keeps a single empty element for an empty input: ids="" yields [""],
            // whose parse throws and returns INVALID_DATA, while ids="a,b" yields two entries
            // handled in turn.
            String[] idsArray = ids.split(",");
            for (String id : idsArray) {
                JenkinsConnection jenkinsConnection = jenkinsConnectionService.get(UUID.fromString(id));
                if (jenkinsConnection == null) {
                    return new ResponseEntity(new MessageResponseData(JENKINS_CONNECTION_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                }
                // Access is checked per connection, so a list mixing accounts stops at the first
                // connection the user may not reach.
                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
                        jenkinsConnection.getAccount());
                if (userAccountValidity != null) {
                    return userAccountValidity;
                }
                // Deletion happens inside the loop for each id, not after all ids have been
                // checked.
                jenkinsConnectionService.delete(jenkinsConnection);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        } catch (DataIntegrityViolationException e) {
            return new ResponseEntity(new MessageResponseData(JENKINS_CONNECTION_USED.name()),
                    HttpStatus.UNAUTHORIZED);
        }
        // Reached only when every id in the list was found, allowed and deleted.
        return new ResponseEntity(new MessageResponseData(JENKINS_CONNECTION_DELETED.name()),
                HttpStatus.OK);
    }

    /**
     * Lists the job names visible on the Jenkins server behind a stored connection. It carries no
     * PreAuthorize, so access rests on the account check. The stored token is decrypted and a live
     * client is built; a server that is not running gives JENKINS_CONNECTION_FAILURE with 400.
     */
    @ApiOperation(value = "Get  Jenkins connection jobs by id")
    @GetMapping(value = "/connection/{id}/jobs", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getJenkinsConnectionJobsById(@PathVariable String id) throws Exception {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            JenkinsConnection jenkinsConnection = jenkinsConnectionService.get(UUID.fromString(id));
            if (jenkinsConnection == null) {
                return new ResponseEntity(new MessageResponseData(JENKINS_CONNECTION_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
                    jenkinsConnection.getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // The stored API token is encrypted, so it is decrypted with INTEGRATION_MODE, the
            // mode used when it was saved, before the client receives it.
            JenkinsServer jenkinsServer = jenkinsRestClient.createJenkinsServer(jenkinsConnection.getServerUrl(),
                    jenkinsConnection.getUsername(), systemPasswordService.decrypt(jenkinsConnection.getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE));

            // isRunning is the same reachability test the check endpoint uses, so a connection
            // that passed at creation can fail here if the server or token has changed since.
            if (!jenkinsServer.isRunning()) {
                return new ResponseEntity(new MessageResponseData(JENKINS_CONNECTION_FAILURE.name()),
                        HttpStatus.BAD_REQUEST);
            }
            // The job names are read while the client is still open; close() follows once the set
            // is in hand.
            Set<String> jobNames = jenkinsRestClient.getJobsByJenkinsServer(jenkinsServer);
            jenkinsServer.close();
            // A LinkedHashMap wraps the set so the body is a JSON object with the single key
            // jobsName, for example {"jobsName": ["build", "smoke"]}.
            HashMap<String, Set<String>> returnedData = new LinkedHashMap<>();
            returnedData.put("jobsName", jobNames);
            return new ResponseEntity(returnedData, HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Returns null when a create request may proceed, otherwise the error response to send. Checks
     * run in a fixed order: required fields and job type, execution-specific fields, name
     * uniqueness within the account, a live login to Jenkins, and then the framework's status
     * references. The first failure wins.
     */
    private ResponseEntity checkJenkinsConnectionPostData(String accountName,
                                                          JenkinsConnectionRequestData jenkinsConnectionData) {
        // Name, URL, username, API token, displayed username and job type are all required. The
        // job type must match a JenkinsJobTypes constant exactly, since EnumUtils.isValidEnum is
        // case-sensitive, even though later comparisons use equalsIgnoreCase.
        if (QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getName())
                || QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getServerUrl())
                || QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getUsername())
                || QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getApiToken())
                || QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getDisplayedUsername())
                || QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJobType())
                || !EnumUtils.isValidEnum(JenkinsJobTypes.class, jenkinsConnectionData.getJobType())
        ) {
            return new ResponseEntity(new MessageResponseData(INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Only TEST_EXECUTION connections need an automation framework and an avatar. The avatar
        // key must resolve to an avatar of type INTEGRATION and the framework must be an exact
        // JenkinsAutomationFrameworks constant. getAvatar is tested for null before getAvatarKey
        // is called, so a missing avatar reports INVALID_DATA instead of throwing.
        if (jenkinsConnectionData.getJobType().equalsIgnoreCase(JenkinsJobTypes.TEST_EXECUTION.name())) {
            if (QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getAutomationFramework())
                    || jenkinsConnectionData.getAvatar() == null
                    || QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getAvatar().getAvatarKey())
                    || avatarService.getByKeyAndType(jenkinsConnectionData.getAvatar().getAvatarKey(),
                    AvatarTypes.INTEGRATION) == null
                    || !EnumUtils.isValidEnum(JenkinsAutomationFrameworks.class, jenkinsConnectionData.getAutomationFramework())
            ) {
                return new ResponseEntity(new MessageResponseData(INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST);
            }
        }


        // Names are unique per account: any existing connection with the same name in this account
        // rejects the request with USED_NAME.
        if (jenkinsConnectionService.getByNameAndAccountName(jenkinsConnectionData.getName(),
                accountName) != null) {
            return new ResponseEntity(new MessageResponseData(JenkinsConnectionResponseMessages.USED_NAME.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // The remote login is tried before any status lookup, so wrong credentials are reported as
        // WRONG_JENKINS_CREDENTIALS with 401 even when the status ids are also wrong. A malformed
        // URL surfaces as URISyntaxException and becomes INVALID_DATA.
        try {
            if (!checkJenkinsConnection(jenkinsConnectionData.getServerUrl(),
                    jenkinsConnectionData.getUsername(), jenkinsConnectionData.getApiToken())) {
                return new ResponseEntity(new MessageResponseData(TestResultStatusControllerResponseMessages.WRONG_JENKINS_CREDENTIALS.name()),
                        HttpStatus.UNAUTHORIZED);
            }
        } catch (URISyntaxException e) {
            return new ResponseEntity(new MessageResponseData(INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // For TEST_EXECUTION the framework string was already proven to be a valid constant above,
        // so valueOf cannot fail here. Each framework then demands its own configuration block
        // with every status id present.
        if (jenkinsConnectionData.getJobType().equalsIgnoreCase(JenkinsJobTypes.TEST_EXECUTION.name())) {
            switch (JenkinsAutomationFrameworks.valueOf(jenkinsConnectionData.getAutomationFramework())) {
                case ROBOT:
                    // Robot needs a pass and a fail status. Both ids must be non-empty before any
                    // lookup.
                    if (jenkinsConnectionData.getJenkinsConnectionRobotConfigurationData() == null ||
                            QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionRobotConfigurationData().getFailStatusId()) ||
                            QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionRobotConfigurationData().getPassStatusId())) {
                        return new ResponseEntity(new MessageResponseData(INVALID_DATA.name()),
                                HttpStatus.BAD_REQUEST);
                    }
                    // Each id is parsed, looked up and checked for being active, pass before fail.
                    // A missing status gives 404 TEST_RESULT_STATUS_NOT_FOUND and an inactive one
                    // 401 TEST_RESULT_STATUS_IS_DEACTIVATED.
                    TestResultStatus testResultStatusPass = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                            .getJenkinsConnectionRobotConfigurationData().getPassStatusId())));
                    if (testResultStatusPass == null) {
                        return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    }
                    if (!testResultStatusPass.isActive()) {
                        return new ResponseEntity(new MessageResponseData(
                                TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                HttpStatus.UNAUTHORIZED);
                    }
                    TestResultStatus testResultStatusFail = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                            .getJenkinsConnectionRobotConfigurationData().getFailStatusId())));
                    if (testResultStatusFail == null) {
                        return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    }
                    if (!testResultStatusFail.isActive()) {
                        return new ResponseEntity(new MessageResponseData(
                                TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                HttpStatus.UNAUTHORIZED);
                    }
                    break;
                // Katalon maps four outcomes, pass, fail, error and incomplete, and all four ids
                // must be present before any lookup.
                case KATALON:
                    if (jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData() == null ||
                            QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData().getFailStatusId()) ||
                            QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData().getPassStatusId()) ||
                            QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData().getErrorStatusId()) ||
                            QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData().getIncompleteStatusId())) {
                        return new ResponseEntity(new MessageResponseData(INVALID_DATA.name()),
                                HttpStatus.BAD_REQUEST);
                    }
                    // The four statuses are then checked in the order pass, fail, error,
                    // incomplete, with the same not-found and deactivated responses as for Robot.
                    TestResultStatus testResultKatalonStatusPass = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                            .getJenkinsConnectionKatalonConfigurationData().getPassStatusId())));
                    if (testResultKatalonStatusPass == null) {
                        return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    }
                    if (!testResultKatalonStatusPass.isActive()) {
                        return new ResponseEntity(new MessageResponseData(
                                TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                HttpStatus.UNAUTHORIZED);
                    }
                    TestResultStatus testResultKatalonStatusFail = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                            .getJenkinsConnectionKatalonConfigurationData().getFailStatusId())));
                    if (testResultKatalonStatusFail == null) {
                        return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    }
                    if (!testResultKatalonStatusFail.isActive()) {
                        return new ResponseEntity(new MessageResponseData(
                                TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                HttpStatus.UNAUTHORIZED);
                    }
                    TestResultStatus testResultKatalonStatusError = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                            .getJenkinsConnectionKatalonConfigurationData().getErrorStatusId())));
                    if (testResultKatalonStatusError == null) {
                        return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    }
                    if (!testResultKatalonStatusError.isActive()) {
                        return new ResponseEntity(new MessageResponseData(
                                TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                HttpStatus.UNAUTHORIZED);
                    }
                    TestResultStatus testResultKatalonStatusIncomplete = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                            .getJenkinsConnectionKatalonConfigurationData().getIncompleteStatusId())));
                    if (testResultKatalonStatusIncomplete == null) {
                        return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    }
                    if (!testResultKatalonStatusIncomplete.isActive()) {
                        return new ResponseEntity(new MessageResponseData(
                                TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                HttpStatus.UNAUTHORIZED);
                    }
                    break;
                // Cypress maps pass, fail, pending and skipped. All four ids are required first,
                // then checked in that order with the same responses.
                case CYPRESS:
                    if (jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData() == null ||
                            QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData().getFailStatusId()) ||
                            QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData().getPassStatusId()) ||
                            QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData().getPendingStatusId()) ||
                            QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData().getSkippedStatusId())) {
                        return new ResponseEntity(new MessageResponseData(INVALID_DATA.name()),
                                HttpStatus.BAD_REQUEST);
                    }
                    TestResultStatus testResultCypressStatusPass = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                            .getJenkinsConnectionCypressConfigurationData().getPassStatusId())));
                    if (testResultCypressStatusPass == null) {
                        return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    }
                    if (!testResultCypressStatusPass.isActive()) {
                        return new ResponseEntity(new MessageResponseData(
                                TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                HttpStatus.UNAUTHORIZED);
                    }
                    TestResultStatus testResultCypressStatusFail = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                            .getJenkinsConnectionCypressConfigurationData().getFailStatusId())));
                    if (testResultCypressStatusFail == null) {
                        return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    }
                    if (!testResultCypressStatusFail.isActive()) {
                        return new ResponseEntity(new MessageResponseData(
                                TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                HttpStatus.UNAUTHORIZED);
                    }
                    TestResultStatus testResultCypressStatusPending = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                            .getJenkinsConnectionCypressConfigurationData().getPendingStatusId())));
                    if (testResultCypressStatusPending == null) {
                        return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    }
                    if (!testResultCypressStatusPending.isActive()) {
                        return new ResponseEntity(new MessageResponseData(
                                TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                HttpStatus.UNAUTHORIZED);
                    }
                    TestResultStatus testResultCypressStatusSkipped = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                            .getJenkinsConnectionCypressConfigurationData().getSkippedStatusId())));
                    if (testResultCypressStatusSkipped == null) {
                        return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    }
                    if (!testResultCypressStatusSkipped.isActive()) {
                        return new ResponseEntity(new MessageResponseData(
                                TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                HttpStatus.UNAUTHORIZED);
                    }
                    break;
                // Framework constants other than the three handled here pass without any
                // configuration check.
                default:
                    break;
            }
        }
        // Null tells the caller that every check passed and it may save.
        return null;
    }

    /**
     * Returns null when a partial update may proceed. Fields are optional here: only values
     * present in the request are checked, and the stored connection supplies what the request
     * omits. No live Jenkins login is attempted, even when the URL, username or token change.
     */
    private ResponseEntity checkJenkinsConnectionPatchData(JenkinsConnectionRequestData jenkinsConnectionData,
                                                           JenkinsConnection jenkinsConnection) {

        // A job type may be repeated but never changed. A different non-empty value, compared
        // ignoring case, gives JOB_TYPE_CONNOT_BE_CHANGED with 401.
        if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJobType()) &&
                !jenkinsConnection.getJobType().equalsIgnoreCase(jenkinsConnectionData.getJobType())) {
            return new ResponseEntity(new MessageResponseData(JOB_TYPE_CONNOT_BE_CHANGED.name()),
                    HttpStatus.UNAUTHORIZED);
        }

        // A connection may keep its current name: isEqualTo excludes the connection itself, so
        // only another connection holding the name triggers USED_NAME.
        if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getName())) {
            JenkinsConnection existingConnection = jenkinsConnectionService.getByNameAndAccountName
                    (jenkinsConnectionData.getName(), jenkinsConnection.getAccount().getName());
            if (existingConnection != null && !existingConnection.isEqualTo(jenkinsConnection)) {
                return new ResponseEntity(new MessageResponseData(JenkinsConnectionResponseMessages.USED_NAME.name()),
                        HttpStatus.BAD_REQUEST);
            }
        }
        // An avatar key, when sent, must resolve to an INTEGRATION avatar, and a non-null
        // framework must be an exact enum constant. An empty-string framework is non-null and no
        // constant, so it is rejected here.
        if ((jenkinsConnectionData.getAvatar() != null &&
                !QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getAvatar().getAvatarKey())
                && avatarService.getByKeyAndType(jenkinsConnectionData.getAvatar().getAvatarKey(),
                AvatarTypes.INTEGRATION) == null) || (jenkinsConnectionData.getAutomationFramework() != null
                && !EnumUtils.isValidEnum(JenkinsAutomationFrameworks.class, jenkinsConnectionData.getAutomationFramework()))) {
            return new ResponseEntity(new MessageResponseData(INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // Framework rules apply only to TEST_EXECUTION connections. The effective framework is the
        // requested one or, when omitted, the stored one; for example stored ROBOT with requested
        // KATALON makes frameworkChanged true.
        if (jenkinsConnection.getJobType().equalsIgnoreCase(JenkinsJobTypes.TEST_EXECUTION.name())) {
            String automationFramework = jenkinsConnectionData.getAutomationFramework() != null ?
                    jenkinsConnectionData.getAutomationFramework() : jenkinsConnection.getAutomationFramework().name();
            boolean frameworkChanged = !JenkinsAutomationFrameworks.valueOf(automationFramework)
                    .equals(jenkinsConnection.getAutomationFramework());
            switch (JenkinsAutomationFrameworks.valueOf(automationFramework)) {

                case ROBOT:
                    JenkinsConnectionRobotConfigurationData robotData =
                            jenkinsConnectionData.getJenkinsConnectionRobotConfigurationData();
                    // Switching to Robot requires a Robot block, since the patch will build a new
                    // configuration from it. When the framework stays the same, a missing block
                    // just means the statuses are unchanged.
                    if (frameworkChanged && robotData == null) {
                        return new ResponseEntity(new MessageResponseData(INVALID_DATA.name()),
                                HttpStatus.BAD_REQUEST);
                    }
                    if (robotData == null) {
                        break;
                    }
                    // Each status id is optional on patch, but a present one must still exist and
                    // be active, with the same 404 and 401 responses as on creation.
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionRobotConfigurationData()
                            .getPassStatusId())) {

                        TestResultStatus testResultStatusPass = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                                .getJenkinsConnectionRobotConfigurationData().getPassStatusId())));
                        if (testResultStatusPass == null) {
                            return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                    HttpStatus.NOT_FOUND);
                        }
                        if (!testResultStatusPass.isActive()) {
                            return new ResponseEntity(new MessageResponseData(
                                    TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                    HttpStatus.UNAUTHORIZED);
                        }
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionRobotConfigurationData()
                            .getFailStatusId())) {
                        // The fail status is checked after pass, so a request with both wrong
                        // reports only the pass problem.
                        TestResultStatus testResultStatusFail = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                                .getJenkinsConnectionRobotConfigurationData().getFailStatusId())));
                        if (testResultStatusFail == null) {
                            return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                    HttpStatus.NOT_FOUND);
                        }
                        if (!testResultStatusFail.isActive()) {
                            return new ResponseEntity(new MessageResponseData(
                                    TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                    HttpStatus.UNAUTHORIZED);
                        }
                    }
                    break;
                case KATALON:
                    // Katalon follows the Robot pattern: a block is mandatory only on a framework
                    // switch, and each present id among pass, fail, error and incomplete is looked
                    // up and checked for being active, in that order.
                    JenkinsConnectionKatalonConfigurationData katalonData =
                            jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData();
                    if (frameworkChanged && katalonData == null) {
                        return new ResponseEntity(new MessageResponseData(INVALID_DATA.name()),
                                HttpStatus.BAD_REQUEST);
                    }
                    if (katalonData == null) {
                        break;
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData()
                            .getPassStatusId())) {

                        TestResultStatus testResultStatusPass = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                                .getJenkinsConnectionKatalonConfigurationData().getPassStatusId())));
                        if (testResultStatusPass == null) {
                            return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                    HttpStatus.NOT_FOUND);
                        }
                        if (!testResultStatusPass.isActive()) {
                            return new ResponseEntity(new MessageResponseData(
                                    TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                    HttpStatus.UNAUTHORIZED);
                        }
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData()
                            .getFailStatusId())) {
                        TestResultStatus testResultStatusFail = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                                .getJenkinsConnectionKatalonConfigurationData().getFailStatusId())));
                        if (testResultStatusFail == null) {
                            return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                    HttpStatus.NOT_FOUND);
                        }
                        if (!testResultStatusFail.isActive()) {
                            return new ResponseEntity(new MessageResponseData(
                                    TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                    HttpStatus.UNAUTHORIZED);
                        }
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData()
                            .getErrorStatusId())) {
                        TestResultStatus testResultStatusError = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                                .getJenkinsConnectionKatalonConfigurationData().getErrorStatusId())));
                        if (testResultStatusError == null) {
                            return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                    HttpStatus.NOT_FOUND);
                        }
                        if (!testResultStatusError.isActive()) {
                            return new ResponseEntity(new MessageResponseData(
                                    TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                    HttpStatus.UNAUTHORIZED);
                        }
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData()
                            .getIncompleteStatusId())) {
                        TestResultStatus testResultStatusIncomplete = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                                .getJenkinsConnectionKatalonConfigurationData().getIncompleteStatusId())));
                        if (testResultStatusIncomplete == null) {
                            return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                    HttpStatus.NOT_FOUND);
                        }
                        if (!testResultStatusIncomplete.isActive()) {
                            return new ResponseEntity(new MessageResponseData(
                                    TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                    HttpStatus.UNAUTHORIZED);
                        }
                    }
                    break;
                case CYPRESS:
                    // Cypress uses the same rules for its pass, fail, pending and skipped ids.
                    JenkinsConnectionCypressConfigurationData cypressData =
                            jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData();
                    if (frameworkChanged && cypressData == null) {
                        return new ResponseEntity(new MessageResponseData(INVALID_DATA.name()),
                                HttpStatus.BAD_REQUEST);
                    }
                    if (cypressData == null) {
                        break;
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData()
                            .getPassStatusId())) {

                        TestResultStatus testResultStatusPass = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                                .getJenkinsConnectionCypressConfigurationData().getPassStatusId())));
                        if (testResultStatusPass == null) {
                            return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                    HttpStatus.NOT_FOUND);
                        }
                        if (!testResultStatusPass.isActive()) {
                            return new ResponseEntity(new MessageResponseData(
                                    TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                    HttpStatus.UNAUTHORIZED);
                        }
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData()
                            .getFailStatusId())) {
                        TestResultStatus testResultStatusFail = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                                .getJenkinsConnectionCypressConfigurationData().getFailStatusId())));
                        if (testResultStatusFail == null) {
                            return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                    HttpStatus.NOT_FOUND);
                        }
                        if (!testResultStatusFail.isActive()) {
                            return new ResponseEntity(new MessageResponseData(
                                    TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                    HttpStatus.UNAUTHORIZED);
                        }
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData()
                            .getPendingStatusId())) {
                        TestResultStatus testResultStatusPending = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                                .getJenkinsConnectionCypressConfigurationData().getPendingStatusId())));
                        if (testResultStatusPending == null) {
                            return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                    HttpStatus.NOT_FOUND);
                        }
                        if (!testResultStatusPending.isActive()) {
                            return new ResponseEntity(new MessageResponseData(
                                    TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                    HttpStatus.UNAUTHORIZED);
                        }
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData()
                            .getSkippedStatusId())) {
                        TestResultStatus testResultStatusSkipped = testResultStatusService.get((UUID.fromString(jenkinsConnectionData
                                .getJenkinsConnectionCypressConfigurationData().getSkippedStatusId())));
                        if (testResultStatusSkipped == null) {
                            return new ResponseEntity(new MessageResponseData(TEST_RESULT_STATUS_NOT_FOUND.name()),
                                    HttpStatus.NOT_FOUND);
                        }
                        if (!testResultStatusSkipped.isActive()) {
                            return new ResponseEntity(new MessageResponseData(
                                    TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
                                    HttpStatus.UNAUTHORIZED);
                        }
                    }
                    break;
                // Other framework constants need no configuration checks.
                default:
                    break;
            }
        }
        // Null lets editJenkinsConnection go on to patchJenkinsConnection.
        return null;
    }

    /**
     * Builds the public avatar URL from two system parameters of the default account. For host H,
     * folder F and file a.png the result is AvatarData(key,
     * "H/F/universal-avatars/INTEGRATION/a.png"). Both parameters are read before the null check,
     * so they are fetched even for a connection without an avatar, which yields null.
     */
    private AvatarData getAvatarData(Avatar avatar) {
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url",
                defaultAccountName).getValue();
        String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path",
                defaultAccountName).getValue();
        String workingDir = host + "/" + baseFolder + "/universal-avatars/INTEGRATION/";
        return avatar != null ? new AvatarData(avatar.getKey(), workingDir + avatar.getFileName()) : null;
    }

    /**
     * Produces the full detail view: identity, URL, usernames, webhook URL, decrypted API token,
     * framework name, job type and avatar, plus the status mapping of the stored framework. Status
     * titles use the connected user's language code, so the same connection renders differently
     * per user.
     */
    private JenkinsConnectionData buildJenkinsConnectionData(JenkinsConnection jenkinsConnection,
                                                             User connectedUser) throws Exception {
        // A connection without a framework reports "" as the framework name. The webhook URL is
        // generateWebhookUrl() followed by the stored token.
        JenkinsConnectionData returnedData = new JenkinsConnectionData(jenkinsConnection.getId().toString(),
                jenkinsConnection.getName(), jenkinsConnection.getDescription(), jenkinsConnection.getServerUrl(),
                jenkinsConnection.getUsername(), jenkinsConnection.getDisplayedUsername(), generateWebhookUrl()
                + jenkinsConnection.getWebhookToken(),
                systemPasswordService.decrypt(jenkinsConnection.getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE),
                jenkinsConnection.getAutomationFramework() != null ?
                        jenkinsConnection.getAutomationFramework().name() :
                        "",
                jenkinsConnection.getJobType(), getAvatarData(jenkinsConnection.getAvatar()));
        System.out.println("Framework : " + jenkinsConnection.getAutomationFramework());
        // Only the configuration that matches the stored framework is read, and a missing
        // configuration object leaves that part of returnedData unset. Each status contributes its
        // id and localized title in the order passed here: pass and fail for Robot; pass, fail,
        // error and incomplete for Katalon; pass, fail, skipped and pending for Cypress.
        if (jenkinsConnection.getAutomationFramework() != null) {
            switch (jenkinsConnection.getAutomationFramework()) {

                case ROBOT:
                    JenkinsConnectionRobotFrameworkConfiguration robotConfig =
                            jenkinsConnection.getJenkinsConnectionRobotFrameworkConfiguration();
                    if (robotConfig != null)
                        returnedData.setJenkinsConnectionRobotConfigurationData(new JenkinsConnectionRobotConfigurationData(
                                robotConfig.getTestResultStatusPass().getId().toString(),
                                robotConfig.getTestResultStatusPass().getTestResultStatusTitle(connectedUser
                                        .getLanguage().getCode()).getTitle(),
                                robotConfig.getTestResultStatusFail().getId().toString(),
                                robotConfig.getTestResultStatusFail().getTestResultStatusTitle(connectedUser
                                        .getLanguage().getCode()).getTitle()));
                    break;
                case KATALON:
                    JenkinsConnectionKatalonFrameworkConfiguration katalonConfig =
                            jenkinsConnection.getJenkinsConnectionKatalonFrameworkConfiguration();
                    if (katalonConfig != null)
                        returnedData.setJenkinsConnectionKatalonConfigurationData(new JenkinsConnectionKatalonConfigurationData(
                                katalonConfig.getTestResultStatusPass().getId().toString(),
                                katalonConfig.getTestResultStatusPass().getTestResultStatusTitle(connectedUser
                                        .getLanguage().getCode()).getTitle(),
                                katalonConfig.getTestResultStatusFail().getId().toString(),
                                katalonConfig.getTestResultStatusFail().getTestResultStatusTitle(connectedUser
                                        .getLanguage().getCode()).getTitle(),
                                katalonConfig.getTestResultStatusError().getId().toString(),
                                katalonConfig.getTestResultStatusError().getTestResultStatusTitle(connectedUser
                                        .getLanguage().getCode()).getTitle(),
                                katalonConfig.getTestResultStatusIncomplete().getId().toString(),
                                katalonConfig.getTestResultStatusIncomplete().getTestResultStatusTitle(connectedUser
                                        .getLanguage().getCode()).getTitle()));
                    break;
                case CYPRESS:
                    JenkinsConnectionCypressFrameworkConfiguration cypressConfig =
                            jenkinsConnection.getJenkinsConnectionCypressFrameworkConfiguration();
                    if (cypressConfig != null)
                        returnedData.setJenkinsConnectionCypressConfigurationData(new JenkinsConnectionCypressConfigurationData(
                                cypressConfig.getTestResultStatusPass().getId().toString(),
                                cypressConfig.getTestResultStatusPass().getTestResultStatusTitle(connectedUser
                                        .getLanguage().getCode()).getTitle(),
                                cypressConfig.getTestResultStatusFail().getId().toString(),
                                cypressConfig.getTestResultStatusFail().getTestResultStatusTitle(connectedUser
                                        .getLanguage().getCode()).getTitle(),
                                cypressConfig.getTestResultStatusSkipped().getId().toString(),
                                cypressConfig.getTestResultStatusSkipped().getTestResultStatusTitle(connectedUser
                                        .getLanguage().getCode()).getTitle(),
                                cypressConfig.getTestResultStatusPending().getId().toString(),
                                cypressConfig.getTestResultStatusPending().getTestResultStatusTitle(connectedUser
                                        .getLanguage().getCode()).getTitle()));
                    break;
            }
        }
        return returnedData;
    }

    /**
     * Builds the summary used in listings: id, name, description, webhook URL, avatar and
     * displayed username. It leaves out the server URL, login username, API token and framework
     * data, and needs no user because no status titles are localized.
     */
    private JenkinsConnectionData buildJenkinsConnectionDataListItem(JenkinsConnection jenkinsConnection) {
        return new JenkinsConnectionData(jenkinsConnection.getId().toString(),
                jenkinsConnection.getName(), jenkinsConnection.getDescription(),
                generateWebhookUrl() + jenkinsConnection.getWebhookToken(), getAvatarData(jenkinsConnection.getAvatar()),
                jenkinsConnection.getDisplayedUsername());
    }

    private String generateWebhookUrl() {
        ServletUriComponentsBuilder builder = ServletUriComponentsBuilder.fromCurrentRequestUri();
        String hostURI = builder.toUriString().substring(0, builder.toUriString().indexOf("/api") + 1);
        // String.replace changes every "http:" in the kept prefix, which normally holds one, at
        // its start; a prefix already using https contains no "http:" and stays as it is.
        if (isServerSSL.equalsIgnoreCase("true"))
            hostURI = hostURI.replace("http:", "https:");

        return hostURI + "api/test-run/jenkins/webhook/";
    }

    /**
     * Persists a validated create request in two saves. The first save gives the entity its id,
     * which generateWebHookToken needs. The token and any framework configuration are then
     * attached, and the second save writes them. Status ids are parsed and looked up here without
     * further checks, on the basis of checkJenkinsConnectionPostData having passed.
     */
    private JenkinsConnection saveNewJenkinsConnection(JenkinsConnectionRequestData jenkinsConnectionData,
                                                       String accountName) throws InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeySpecException, IOException {
        // The API token is encrypted before the entity is built, so the plain token is never set
        // on the entity. The avatar is fetched by key alone, without the INTEGRATION type check
        // made during validation.
        JenkinsConnection createdConnection = jenkinsConnectionService.save(new JenkinsConnection(jenkinsConnectionData.getName(),
                jenkinsConnectionData.getDescription(), jenkinsConnectionData.getServerUrl(), jenkinsConnectionData.getUsername(),
                jenkinsConnectionData.getDisplayedUsername(), systemPasswordService.encrypt(jenkinsConnectionData.getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE),
                jenkinsConnectionData.getAutomationFramework()  != null ?
                        JenkinsAutomationFrameworks.valueOf(jenkinsConnectionData.getAutomationFramework() ) : null,
                jenkinsConnectionData.getJobType(), jenkinsConnectionData.getAvatar() != null ?
                        avatarService.getByKey(jenkinsConnectionData.getAvatar().getAvatarKey()) : null,
                accountService.getByName(accountName)));
        // Must come after the first save, since the token is generated from the id returned by
        // that save.
        createdConnection.setWebhookToken(jenkinsConnectionService.generateWebHookToken(createdConnection.getId()));
        // A configuration is created only when the request named a framework. The switch reads the
        // enum from the saved entity, which holds the value converted from that same string, and
        // each new configuration references the connection as its owner.
        if (jenkinsConnectionData.getAutomationFramework() != null) {
            switch (createdConnection.getAutomationFramework()) {
                case ROBOT:
                    createdConnection.setJenkinsConnectionRobotFrameworkConfiguration(
                            new JenkinsConnectionRobotFrameworkConfiguration(createdConnection,
                                    testResultStatusService.get(UUID.fromString(jenkinsConnectionData
                                            .getJenkinsConnectionRobotConfigurationData().getPassStatusId())),
                                    testResultStatusService.get(UUID.fromString(jenkinsConnectionData
                                            .getJenkinsConnectionRobotConfigurationData().getFailStatusId()))));
                    break;
                case KATALON:
                    createdConnection.setJenkinsConnectionKatalonFrameworkConfiguration(
                            new JenkinsConnectionKatalonFrameworkConfiguration(createdConnection,
                                    testResultStatusService.get(UUID.fromString(jenkinsConnectionData
                                            .getJenkinsConnectionKatalonConfigurationData().getPassStatusId())),
                                    testResultStatusService.get(UUID.fromString(jenkinsConnectionData
                                            .getJenkinsConnectionKatalonConfigurationData().getFailStatusId())),
                                    testResultStatusService.get(UUID.fromString(jenkinsConnectionData
                                            .getJenkinsConnectionKatalonConfigurationData().getErrorStatusId())),
                                    testResultStatusService.get(UUID.fromString(jenkinsConnectionData
                                            .getJenkinsConnectionKatalonConfigurationData().getIncompleteStatusId())))
                    );
                    break;
                case CYPRESS:
                    createdConnection.setJenkinsConnectionCypressFrameworkConfiguration(
                            new JenkinsConnectionCypressFrameworkConfiguration(createdConnection,
                                    testResultStatusService.get(UUID.fromString(jenkinsConnectionData
                                            .getJenkinsConnectionCypressConfigurationData().getPassStatusId())),
                                    testResultStatusService.get(UUID.fromString(jenkinsConnectionData
                                            .getJenkinsConnectionCypressConfigurationData().getFailStatusId())),
                                    testResultStatusService.get(UUID.fromString(jenkinsConnectionData
                                            .getJenkinsConnectionCypressConfigurationData().getPendingStatusId())),
                                    testResultStatusService.get(UUID.fromString(jenkinsConnectionData
                                            .getJenkinsConnectionCypressConfigurationData().getSkippedStatusId()))));
                    break;
            }
        }
        // The second save writes the webhook token and the configuration, and the returned
        // instance replaces the local one.
        createdConnection = jenkinsConnectionService.save(createdConnection);
        return createdConnection;
    }

    /**
     * Copies each non-empty request field onto the loaded entity and saves once at the end. Null
     * and empty strings both mean keep the stored value, so this path cannot clear a field. A
     * replaced API token is re-encrypted with INTEGRATION_MODE. The job type is never copied,
     * matching the check that forbids changing it.
     */
    private void patchJenkinsConnection(JenkinsConnectionRequestData jenkinsConnectionData,
                                        JenkinsConnection jenkinsConnection) throws InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeySpecException, IOException {
        if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getName())) {
            jenkinsConnection.setName(jenkinsConnectionData.getName());
        }
        if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getServerUrl())) {
            jenkinsConnection.setServerUrl(jenkinsConnectionData.getServerUrl());
        }
        if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getUsername())) {
            jenkinsConnection.setUsername(jenkinsConnectionData.getUsername());
        }
        if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getDisplayedUsername())) {
            jenkinsConnection.setDisplayedUsername(jenkinsConnectionData.getDisplayedUsername());
        }
        if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getApiToken())) {
            jenkinsConnection.setApiToken(systemPasswordService.encrypt(jenkinsConnectionData.getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE));
        }
        if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getDescription())) {
            jenkinsConnection.setDescription(jenkinsConnectionData.getDescription());
        }
        // Framework handling, including swapping or updating the status configuration, is
        // delegated and runs before the single save below, so all entity changes are written
        // together.
        if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getAutomationFramework())){
            patchJenkinsConnectionAutomationFramework(jenkinsConnection, jenkinsConnectionData);
        }
        // The avatar is replaced only when a non-empty key is sent; the validator already
        // confirmed that the key resolves to an INTEGRATION avatar.
        if (jenkinsConnectionData.getAvatar() != null &&
                !QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getAvatar().getAvatarKey())) {
            jenkinsConnection.setAvatar(avatarService.getByKey(jenkinsConnectionData.getAvatar().getAvatarKey()));
        }
        // One save persists every change above, including configuration objects set by
        // patchJenkinsConnectionAutomationFramework.
        jenkinsConnectionService.save(jenkinsConnection);
    }

    /**
     * Applies a requested framework that the validator has already confirmed is a valid constant.
     * When it equals the stored framework, only the status ids present in the request are replaced
     * on the existing configuration. Otherwise the framework is switched, the other frameworks'
     * configurations are passed to the service for deletion, and a new configuration is built from
     * the request's block.
     */
    private void patchJenkinsConnectionAutomationFramework(JenkinsConnection jenkinsConnection,
                                                           JenkinsConnectionRequestData jenkinsConnectionData) {
        // equals is called on the stored framework, so this path requires the connection to have
        // one already.
        if (jenkinsConnection.getAutomationFramework().equals(JenkinsAutomationFrameworks
                .valueOf(jenkinsConnectionData.getAutomationFramework()))) {
            switch (JenkinsAutomationFrameworks.valueOf(jenkinsConnectionData.getAutomationFramework())) {
                case ROBOT:
                    // A missing block leaves the Robot statuses as they are; present ids replace
                    // pass and fail one by one on the existing Robot configuration.
                    if (jenkinsConnectionData.getJenkinsConnectionRobotConfigurationData() == null) {
                        break;
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionRobotConfigurationData()
                            .getPassStatusId())) {
                        jenkinsConnection.getJenkinsConnectionRobotFrameworkConfiguration().setTestResultStatusPass(testResultStatusService
                                .get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionRobotConfigurationData().getPassStatusId())));
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionRobotConfigurationData()
                            .getFailStatusId())) {
                        jenkinsConnection.getJenkinsConnectionRobotFrameworkConfiguration().setTestResultStatusFail(testResultStatusService
                                .get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionRobotConfigurationData().getFailStatusId())));
                    }
                    break;
                case KATALON:
                    // Katalon replaces pass, fail, error and incomplete one by one, each only when
                    // its id is present.
                    if (jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData() == null) {
                        break;
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData()
                            .getPassStatusId())) {
                        jenkinsConnection.getJenkinsConnectionKatalonFrameworkConfiguration().setTestResultStatusPass(testResultStatusService
                                .get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData().getPassStatusId())));
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData()
                            .getFailStatusId())) {
                        jenkinsConnection.getJenkinsConnectionKatalonFrameworkConfiguration().setTestResultStatusFail(testResultStatusService
                                .get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData().getFailStatusId())));
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData()
                            .getErrorStatusId())) {
                        jenkinsConnection.getJenkinsConnectionKatalonFrameworkConfiguration().setTestResultStatusError(testResultStatusService
                                .get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData().getErrorStatusId())));
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData()
                            .getIncompleteStatusId())) {
                        jenkinsConnection.getJenkinsConnectionKatalonFrameworkConfiguration().setTestResultStatusIncomplete(testResultStatusService
                                .get(UUID.fromString(
                                        jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData().getIncompleteStatusId())));
                    }
                    break;
                case CYPRESS:
                    // Cypress replaces pass, fail, skipped and pending one by one, each only when
                    // its id is present.
                    if (jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData() == null) {
                        break;
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData()
                            .getPassStatusId())) {
                        jenkinsConnection.getJenkinsConnectionCypressFrameworkConfiguration().setTestResultStatusPass(testResultStatusService
                                .get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData().getPassStatusId())));
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData()
                            .getFailStatusId())) {
                        jenkinsConnection.getJenkinsConnectionCypressFrameworkConfiguration().setTestResultStatusFail(testResultStatusService
                                .get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData().getFailStatusId())));
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData()
                            .getSkippedStatusId())) {
                        jenkinsConnection.getJenkinsConnectionCypressFrameworkConfiguration().setTestResultStatusSkipped(testResultStatusService
                                .get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData().getSkippedStatusId())));
                    }
                    if (!QacoverageUtils.isNullOrEmpty(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData()
                            .getPendingStatusId())) {
                        jenkinsConnection.getJenkinsConnectionCypressFrameworkConfiguration().setTestResultStatusPending(testResultStatusService
                                .get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData().getPendingStatusId())));
                    }
                    break;
                default:
                    break;
            }

        } else {
            // Framework switch: the enum is set first, then the configurations of the other two
            // frameworks are removed. Every id of the new block is parsed here without emptiness
            // checks, so the request must carry all of them for the switch to succeed.
            jenkinsConnection.setAutomationFramework(JenkinsAutomationFrameworks.valueOf(jenkinsConnectionData.getAutomationFramework()));
            switch (JenkinsAutomationFrameworks.valueOf(jenkinsConnectionData.getAutomationFramework())) {
                case ROBOT:
                    // Switching from Katalon to Robot, for example, hands the current Katalon and
                    // Cypress configurations to the service for deletion and attaches a new Robot
                    // configuration built from the request's pass and fail ids.
                    jenkinsConnectionService.deleteKatalonConfiguration(jenkinsConnection
                            .getJenkinsConnectionKatalonFrameworkConfiguration());
                    jenkinsConnectionService.deleteCypressConfiguration(jenkinsConnection
                            .getJenkinsConnectionCypressFrameworkConfiguration());
                    jenkinsConnection.setJenkinsConnectionRobotFrameworkConfiguration(
                            new JenkinsConnectionRobotFrameworkConfiguration(jenkinsConnection,
                                    testResultStatusService.get(UUID.fromString(jenkinsConnectionData
                                            .getJenkinsConnectionRobotConfigurationData().getPassStatusId())),
                                    testResultStatusService.get(UUID.fromString(jenkinsConnectionData
                                            .getJenkinsConnectionRobotConfigurationData().getFailStatusId()))));
                    break;
                case KATALON:
                    jenkinsConnectionService.deleteRobotConfiguration(jenkinsConnection
                            .getJenkinsConnectionRobotFrameworkConfiguration());
                    jenkinsConnectionService.deleteCypressConfiguration(jenkinsConnection
                            .getJenkinsConnectionCypressFrameworkConfiguration());
                    jenkinsConnection.setJenkinsConnectionKatalonFrameworkConfiguration(new JenkinsConnectionKatalonFrameworkConfiguration(
                            jenkinsConnection, testResultStatusService.get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData()
                            .getPassStatusId())), testResultStatusService.get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData()
                            .getFailStatusId())), testResultStatusService.get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData()
                            .getErrorStatusId())), testResultStatusService.get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionKatalonConfigurationData()
                            .getIncompleteStatusId()))));
                    break;
                case CYPRESS:
                    jenkinsConnectionService.deleteRobotConfiguration(jenkinsConnection
                            .getJenkinsConnectionRobotFrameworkConfiguration());
                    jenkinsConnectionService.deleteKatalonConfiguration(jenkinsConnection
                            .getJenkinsConnectionKatalonFrameworkConfiguration());
                    jenkinsConnection.setJenkinsConnectionCypressFrameworkConfiguration(new JenkinsConnectionCypressFrameworkConfiguration(
                            jenkinsConnection, testResultStatusService.get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData()
                            .getPassStatusId())), testResultStatusService.get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData()
                            .getFailStatusId())), testResultStatusService.get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData()
                            .getPendingStatusId())), testResultStatusService.get(UUID.fromString(jenkinsConnectionData.getJenkinsConnectionCypressConfigurationData()
                            .getSkippedStatusId()))));
                    break;
                // Any other constant only hands the Robot configuration to the service for
                // deletion and attaches none.
                default:
                    jenkinsConnectionService.deleteRobotConfiguration(jenkinsConnection
                            .getJenkinsConnectionRobotFrameworkConfiguration());
                    break;
            }
        }
    }

    /**
     * Opens a client for the given credentials, asks whether the server is running and closes the
     * client before returning that answer. The token must be in plain text, so callers holding a
     * stored connection decrypt it first. A URISyntaxException from building the client passes to
     * the caller.
     */
    private boolean checkJenkinsConnection(String serverUrl, String username, String apiToken) throws URISyntaxException {
        boolean jenkinsConnectionRunning;
        JenkinsServer jenkinsServer = jenkinsRestClient.createJenkinsServer(serverUrl, username, apiToken);

        // The answer is stored in a local first so the client can be closed before the method
        // returns it.
        jenkinsConnectionRunning = jenkinsServer.isRunning();
        jenkinsServer.close();
        return jenkinsConnectionRunning;

    }


}

/*
 * Exposes REST endpoints under /jira-connector for listing, reading, creating, editing, checking
 * and deleting Jira connections that belong to an account. Each handler first resolves the
 * connected user and, where an account is involved, lets QacoverageUtils.checkUserAccountValidity
 * return a ready error response; a null result means the request may go on. New connections take
 * one of two paths, chosen by the authorization type: basic auth verifies the username and API
 * token through JiraAPIService and stores the token encrypted, while 3LO exchanges a code at the
 * configured auth URL and then looks up the accessible Jira resource with the returned bearer
 * token. Every connection sent back passes through buildJiraConnectionData, which fills in the
 * fields of the matching credential entity.
 */
package com.ralvetro.qacoverage.rest.integration.jira;

import static com.ralvetro.qacoverage.rest.util.QacoverageUtils.isNullOrEmpty;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.enums.JiraConnectionAuthorizationTypes;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnection;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnection3LOAuth;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnectionBasicAuth;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.integration.jira.dto.JiraAccessibleResourceData;
import com.ralvetro.qacoverage.rest.integration.jira.dto.JiraAuthData;
import com.ralvetro.qacoverage.rest.integration.jira.dto.JiraConnectionData;
import com.ralvetro.qacoverage.rest.integration.jira.dto.JiraConnectionsDataList;
import com.ralvetro.qacoverage.rest.integration.jira.dto.JiraControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.integration.jira.JiraConnectionService;
import com.ralvetro.qacoverage.service.jira.JiraAPIService;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraReporter;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.util.SystemPasswordService;
import com.ralvetro.qacoverage.service.util.SystemPasswordServiceImpl;

import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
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
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Answers with HTTP status plus either a MessageResponseData carrying a
 * JiraControllerResponseMessages name, a DTO, or, on some 3LO failures, a plain string body.
 */
@RestController
@RequestMapping(value = "/jira-connector")
@CrossOrigin(value = "*")
public class JiraConnectionController {


    /**
     * Built once in the constructor and shared by every request for the 3LO token exchange and the
     * accessible resource lookup.
     */
    private RestTemplate restTemplate;
    /**
     * The redirect URI, grant type, client id and client secret below are read from the jira.*
     * properties and always go together in the token request payload built by buildRequestPayload.
     */
    @Value("${jira.redirect_uri}")
    private String redirectUrl;
    @Value("${jira.grant_type}")
    private String grantType;
    @Value("${jira.client_id}")
    private String clientId;
    @Value("${jira.client_secret}")
    private String clientSecret;
    @Value("${jira.auth_url}")
    private String authUrl;
    @Value("${jira.accessible_resource_url}")
    private String accessibleResourcesUrl;
	@Value("${jira.user_profile_endpoint}")
	private String userProfileEndpoint;
    @Autowired
    private SystemPasswordService systemPasswordService;
    @Autowired
    private JiraConnectionService jiraConnectionService;
    @Autowired
    private JiraAPIService jiraApiService;
    @Autowired
    AccountService accountService;
    @Autowired
    UserService userService;

    /**
     * Uses Spring Boot's RestTemplateBuilder so the template picks up the application's configured
     * message converters and customizers.
     */
    public JiraConnectionController(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }

    /**
     * Paged listing: page is 1-based on the wire, and the total count is computed with the same
     * filter as the page so the client can size its pager.
     */
    @ApiOperation("Get All jira connections by account per page")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION' )")
    @GetMapping(value = "/account/{accountName}", produces = "application/json")
    public ResponseEntity getAllJiraConnectionsByAccountPerPage(@PathVariable String accountName, @RequestParam(required = true) int page, @RequestParam(required = true) int limit,
                                                                @RequestParam(required = false) String search) throws Exception {
        // The username comes from the current security context, so the user checked against the
        // account is always the caller.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // The account is looked up by name before the check, so an unknown account name is handled
        // by checkUserAccountValidity, not here.
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, accountService.getByName(accountName));
        if (userAccountValidity != null)
            return userAccountValidity;
        // Converts to the 0-based index the service expects, for example page=1 becomes 0 and
        // page=3 with limit=10 asks for the third block of ten.
        int selectedPage = page - 1;

        List<JiraConnection> jiraConnections;
        int total = 0;
        // A null or empty search string selects the unfiltered query; any other value is passed as
        // a keyword to both the page query and the count query.
        if (!isNullOrEmpty(search)) {
            jiraConnections = jiraConnectionService.getAllPerPageAndKeyword(selectedPage, limit, search, connectedUser, accountName);
            total = jiraConnectionService.countAllByKeyword(search, connectedUser, accountName);

        } else {
            jiraConnections = jiraConnectionService.getAllPerPage(selectedPage, limit, connectedUser, accountName);
            total = jiraConnectionService.countAll(connectedUser, accountName);

        }

        // Each entity is mapped one by one; for basic auth connections this decrypts the stored
        // API token, so a decryption failure aborts the whole listing.
        List<JiraConnectionData> jiraConnectionsData = new ArrayList<>();
        for (JiraConnection jiraConnection : jiraConnections) {
            jiraConnectionsData.add(buildJiraConnectionData(jiraConnection));
        }

        // The body pairs the full match count with only the current page, for example total 25
        // with 10 items on page 1.
        return new ResponseEntity<>(new JiraConnectionsDataList(total, jiraConnectionsData), HttpStatus.OK);

    }

    /**
     * Same account check as the paged variant but with no paging or search, a wider authority list
     * that also admits MANAGE_PROJECT, and a bare JSON array with no total.
     */
    @ApiOperation("Get All jira connections by account per page")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION', 'MANAGE_PROJECT')")
    @GetMapping(value = "/account/{accountName}/all", produces = "application/json")
    public ResponseEntity getAllJiraConnectionsByAccountPerPage(@PathVariable String accountName) throws Exception {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());


        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, accountService.getByName(accountName));
        if (userAccountValidity != null)
            return userAccountValidity;

        // Fetches by account name only; the connected user is used just for the access check
        // above.
        List<JiraConnection> jiraConnections = jiraConnectionService.getAllByAccountName(accountName);

        List<JiraConnectionData> jiraConnectionsData = new ArrayList<>();
        for (JiraConnection jiraConnection : jiraConnections) {
            jiraConnectionsData.add(buildJiraConnectionData(jiraConnection));
        }

        return new ResponseEntity<>(jiraConnectionsData, HttpStatus.OK);

    }

    /**
     * The id must be a UUID string; a malformed one makes UUID.fromString throw
     * IllegalArgumentException, which is answered with 400 INVALID_DATA.
     */
    @ApiOperation("Get Jira connection  by id")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_QACOVERAGE_SETTINGS','MANAGE_INTEGRATION')")
    @GetMapping(value = "/{id}", produces = "application/json")
    public ResponseEntity getJiraConnectionById(@PathVariable String id) throws Exception {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        JiraConnection jiraConnection = null;
        try {
            jiraConnection = jiraConnectionService.get(UUID.fromString(id));
            if (jiraConnection == null)
                return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_NOT_FOUND.name()), HttpStatus.NOT_FOUND);


            // The access check uses the account the connection belongs to, so it runs only after
            // the connection is found; a missing id gives 404 before any account check.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, jiraConnection.getAccount());
            if (userAccountValidity != null)
                return userAccountValidity;
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);

        }

        // Mapping happens outside the try, so an unknown stored authorization type would surface
        // as an exception rather than a 400.
        return new ResponseEntity<>(buildJiraConnectionData(jiraConnection), HttpStatus.OK);

    }

    /**
     * Partial update of an existing connection identified by the id inside the body; validation
     * runs in order: lookup, account access, name uniqueness, then patchJiraConnection.
     */
    @ApiOperation("Edit Jira connection")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
    @PatchMapping(value = "", consumes = "application/json")
    public ResponseEntity editJiraConnection(@RequestBody JiraConnectionData jiraConnectionData) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        JiraConnection jiraConnection = null;
        try {
            // Any failure here, including a null or malformed id, is caught by the broad catch
            // below and turned into 400 INVALID_DATA.
            jiraConnection = jiraConnectionService.get(UUID.fromString(jiraConnectionData.getId()));
            if (jiraConnection == null)
                return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        } catch (Exception exception) {
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, jiraConnection.getAccount());
        if (userAccountValidity != null)
            return userAccountValidity;

        // Name uniqueness is scoped to the connection's own account, not to any account in the
        // request.
        JiraConnection existingJiraConnection = jiraConnectionService.getByNameAndAccountName(jiraConnectionData.getName(), jiraConnection.getAccount().getName());
        // Finding the same name is allowed when it is this very connection, for example renaming
        // connection A to its current name; only a different id with that name is rejected.
        if (existingJiraConnection != null && !existingJiraConnection.getId().equals(jiraConnection.getId())) {
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_NAME_USED.name()), HttpStatus.BAD_REQUEST);
        }

        // patchJiraConnection signals rule violations by throwing an Exception whose message is a
        // JiraControllerResponseMessages name; that message is sent back with 401.
        try {
            patchJiraConnection(jiraConnection, jiraConnectionData);
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(e.getMessage()), HttpStatus.UNAUTHORIZED);
        }

        return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_UPDATED.name()), HttpStatus.OK);

    }

    /**
     * Creates a connection in the named account; the authorization type string must exactly match
     * a JiraConnectionAuthorizationTypes constant name.
     */
    @ApiOperation("Get token from jira's server")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
    @PostMapping(value = "/add/account/{accountName}", consumes = "application/json")
    public ResponseEntity save(@PathVariable String accountName, @RequestBody JiraConnectionData jiraConnectionData) throws Exception {
        // The account is fetched before the access check so checkUserAccountValidity can judge a
        // null account as well.
        Account account = accountService.getByName(accountName);
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());


        ResponseEntity accountIssue = QacoverageUtils.checkUserAccountValidity(connectedUser, account);
        if (accountIssue != null)
            return accountIssue;

        // EnumUtils.isValidEnum is case-sensitive and returns false for unknown names, so valueOf
        // below cannot throw; any failed condition falls through to 400 INVALID_DATA.
        if (!isNullOrEmpty(jiraConnectionData.getName()) &&
                !isNullOrEmpty(jiraConnectionData.getAuthorizationType()) &&
                EnumUtils.isValidEnum(JiraConnectionAuthorizationTypes.class, jiraConnectionData.getAuthorizationType())) {

            // Rejects a name already used in this account before any remote call is made, so no
            // token exchange happens for a duplicate name.
            ResponseEntity connectionNameUsed = CheckConnectionName(jiraConnectionData.getName(), accountName);
            if (connectionNameUsed != null)
                return connectionNameUsed;

            // Dispatches on the type: 3LO performs the code exchange, basic auth verifies
            // credentials directly.
            switch (JiraConnectionAuthorizationTypes.valueOf(jiraConnectionData.getAuthorizationType())) {
                case JIRA_3LO_AUTH:
                    return saveJiraConnection3LOAuthorization(jiraConnectionData, account);
                case JIRA_BASIC_AUTH:
                    return saveJiraConnectionBasicAuthorization(jiraConnectionData, account);
                // Any other constant of the enum reaches here and is refused with 400.
                default:
                    return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);

            }


        }

        return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);


    }

    /**
     * Verifies basic auth credentials against a Jira server without storing anything and without
     * any account check.
     */
    @ApiOperation("Check Jira basic auth connection")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
    @PostMapping(value = "/basic-auth/check", consumes = "application/json")
    public ResponseEntity checkBasicAuthConnection(@RequestBody JiraConnectionData jiraConnectionData) throws Exception {
        // All three of server URL, API token and username must be non-empty; otherwise 400
        // INVALID_DATA.
        if (!isNullOrEmpty(jiraConnectionData.getServerUrl()) &&
                !isNullOrEmpty(jiraConnectionData.getApiToken()) &&
                !isNullOrEmpty(jiraConnectionData.getUsername())) {
            // The helper swallows exceptions and returns null, so both a network error and
            // rejected credentials end up as 401 JIRA_CONNECTION_FAILED.
            NativeJiraReporter jiraUser = checkJiraConnectionUsingBasicAuth(jiraConnectionData.getServerUrl(), jiraConnectionData.getUsername(), jiraConnectionData.getApiToken());
            if (jiraUser != null) {
                return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_SUCCESS.name()), HttpStatus.OK);
            } else {
                return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_FAILED.name()), HttpStatus.UNAUTHORIZED);

            }
        }
        return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);

    }

    /**
     * Deletes a comma-separated list of UUIDs one by one and stops at the first problem.
     */
    @ApiOperation("delete Jira connection(s) ")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
    @DeleteMapping(value = "", produces = "application/json")
    public ResponseEntity deleteJiraConnections(@RequestParam(required = true) String ids) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // Splitting is literal, so spaces around ids stay part of each value and make
        // UUID.fromString fail with 400.
        String[] idsArray = ids.split(",");
        for (String id : idsArray) {
            JiraConnection jiraConnection;
            try {
                // Ids before the failing one have already been passed to delete; for example with
                // ids a,b,c where b is unknown, a was deleted, 404 is returned and c is never
                // looked at.
                jiraConnection = jiraConnectionService.get(UUID.fromString(id));
                if (jiraConnection == null)
                    return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

                // check user account 
                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, jiraConnection.getAccount());
                if (userAccountValidity != null)
                    return userAccountValidity;

                // delete connection 
                jiraConnectionService.delete(jiraConnection);

            } catch (IllegalArgumentException e) {
                // Raised by UUID.fromString for a malformed id.
                return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);

            } catch (DataIntegrityViolationException e) {
                // A database integrity violation on delete is reported as JIRA_CONNECTION_USED
                // with 401.
                return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_USED.name()), HttpStatus.UNAUTHORIZED);

            }
        }
        // Reached only when every id was found, allowed and deleted.
        return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_DELETED.name()), HttpStatus.OK);


    }

    /**
     * Returns a ready 400 JIRA_CONNECTION_NAME_USED response when the name exists in the account,
     * or null when it is free, so callers just test for null.
     */
    private ResponseEntity CheckConnectionName(String name, String accountName) {
        JiraConnection connection = jiraConnectionService.getByNameAndAccountName(name, accountName);

        if (connection != null)
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_NAME_USED.name()), HttpStatus.BAD_REQUEST);
        return null;

    }

    /**
     * Applies the edit to the entity and saves it, throwing an Exception whose message is a
     * response message name on any refusal.
     */
    private void patchJiraConnection(JiraConnection jiraConnection, JiraConnectionData jiraConnectionData) throws Exception {
        // Only basic auth connections have credentials handled here; for any other type only the
        // name and description are changed.
        if (jiraConnection.getAuthorizationType().equalsIgnoreCase(JiraConnectionAuthorizationTypes.JIRA_BASIC_AUTH.name())) {
            // A connection already linked to projects keeps its credentials fixed; without links
            // the credentials may be replaced.
            if (jiraConnection.getJiraConnectionProject() != null && jiraConnection.getJiraConnectionProject().size() != 0) {
                // Each supplied field is compared with the stored one, the token after decrypting,
                // and any difference throws CANT_UPDATE_CONNECTION_CREDENTIALS; sending back the
                // same values, or null, passes.
                if ((jiraConnectionData.getServerUrl() != null && !jiraConnectionData.getServerUrl().equals(jiraConnection.getJiraConnectionBasicAuth().getServerUrl())) ||
                        (jiraConnectionData.getApiToken() != null && !jiraConnectionData.getApiToken().equals(systemPasswordService.decrypt(jiraConnection.getJiraConnectionBasicAuth().getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE))) ||
                        (jiraConnectionData.getUsername() != null && !jiraConnectionData.getUsername().equals(jiraConnection.getJiraConnectionBasicAuth().getUsername())))
                    throw new Exception(JiraControllerResponseMessages.CANT_UPDATE_CONNECTION_CREDENTIALS.name());

            } else {

                // Non-empty fields overwrite the stored ones and empty or null ones keep the old
                // value; the token is encrypted before it is stored.
                if (!isNullOrEmpty(jiraConnectionData.getApiToken())) {
                    jiraConnection.getJiraConnectionBasicAuth().setApiToken(systemPasswordService.encrypt(jiraConnectionData.getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE));
                }
                if (!isNullOrEmpty(jiraConnectionData.getUsername())) {
                    jiraConnection.getJiraConnectionBasicAuth().setUsername(jiraConnectionData.getUsername());
                }
                if (!isNullOrEmpty(jiraConnectionData.getServerUrl())) {
                    jiraConnection.getJiraConnectionBasicAuth().setServerUrl(jiraConnectionData.getServerUrl());
                }

            }
            // Re-verifies with the credentials now on the entity, whether or not they changed, so
            // an edit is only saved when Jira still accepts them.
            NativeJiraReporter jiraUser = checkJiraConnectionUsingBasicAuth(jiraConnection.getJiraConnectionBasicAuth().getServerUrl(), jiraConnection.getJiraConnectionBasicAuth().getUsername(), systemPasswordService.decrypt(jiraConnection.getJiraConnectionBasicAuth().getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE));

            // On success the 32x32 entry of the Jira user's avatar map becomes the stored instance
            // avatar; a null user aborts the edit before save.
            if (jiraUser != null)
                jiraConnection.getJiraConnectionBasicAuth().setInstanceAvatarPath(jiraUser.getAvatarUrls().get("32x32"));
            else
                throw new Exception(JiraControllerResponseMessages.JIRA_CONNECTION_FAILED.name());


        }
        // Name and description are copied as given for every authorization type.
        jiraConnection.setName(jiraConnectionData.getName());
        jiraConnection.setDescription(jiraConnectionData.getDescription());

        // Saving once here persists both the field changes and any credential changes made above.
        jiraConnectionService.save(jiraConnection);
    }

    /**
     * Builds the JSON body for the 3LO token exchange: the four configured client fields plus the
     * code the client obtained from the authorization redirect.
     */
    private HttpEntity<?> prepareAuthRequest(JiraConnectionData jiraConnectionData) {
        HashMap<String, String> requestPayload = buildRequestPayload();
        requestPayload.put("code", jiraConnectionData.getCode());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(requestPayload, headers);
    }

    /**
     * Persists a 3LO connection from a successful token response; it calls the accessible
     * resources endpoint first, so that lookup must succeed before anything is saved.
     */
    private JiraConnection storeJira3LOAuthConnection(JiraConnectionData jiraConnectionData, Account account, ResponseEntity<JiraAuthData> response) {
        // Uses the freshly issued access token as the bearer credential for the lookup.
        JiraAccessibleResourceData accessibleResource = getAccessibleResource(response.getBody().getAccess_token());
        // The resource URL and avatar come from Jira's resource entry, while the server URL and
        // connection type come from the client request, alongside the access and refresh tokens.
        JiraConnection3LOAuth jiraConnection3LOAuth = new JiraConnection3LOAuth(accessibleResource.getUrl(), response.getBody().getAccess_token(), response.getBody().getRefresh_token(), jiraConnectionData.getServerUrl(), accessibleResource.getAvatarUrl(), jiraConnectionData.getConnectionType());
        return jiraConnectionService.save(new JiraConnection(jiraConnectionData.getName(), jiraConnectionData.getDescription(), account, jiraConnectionData.getAuthorizationType(), jiraConnection3LOAuth));
    }

    /**
     * Returns the first accessible resource for the token, or null when the body is null; an empty
     * list makes get(0) throw, which the 3LO caller catches and answers with 400.
     */
    private JiraAccessibleResourceData getAccessibleResource(String accessToken) {
        ParameterizedTypeReference<List<JiraAccessibleResourceData>> responseType =
                new ParameterizedTypeReference<List<JiraAccessibleResourceData>>() {
                };
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Standard OAuth bearer header carrying the access token.
        headers.set("Authorization", "Bearer " + accessToken);
        HttpEntity<String> entity = new HttpEntity<>(null, headers);
        ResponseEntity<List<JiraAccessibleResourceData>> response = restTemplate.exchange(accessibleResourcesUrl, HttpMethod.GET, entity, responseType);
        // Only the first entry is used, so when a token grants several sites the connection is
        // tied to whichever the endpoint lists first.
        if (response.getBody() != null)
            return response.getBody().get(0);
        return null;
    }

    private ResponseEntity refreshToken(String accountName) {
        try {
            HashMap<String, String> requestPayload = buildRequestPayload();
            requestPayload.put("access_token", "xyz");
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<?> entity = new HttpEntity<>(requestPayload, headers);
            return restTemplate.postForEntity(authUrl, entity, JiraAuthData.class);
        } catch (HttpStatusCodeException e) {
            e.getResponseBodyAsString();
            return new ResponseEntity<>("Wrong data", HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseEntity<>("Wrong data", HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Returns a fresh mutable map each time so callers can add request-specific keys such as code
     * without touching shared state.
     */
    private HashMap<String, String> buildRequestPayload() {
        HashMap<String, String> response = new HashMap<>();
        response.put("grant_type", grantType);
        response.put("client_id", clientId);
        response.put("client_secret", clientSecret);
        response.put("redirect_uri", redirectUrl);
        return response;
    }

    /**
     * Starts from the fields the JiraConnectionData constructor copies, then adds the credential
     * details of the matching authorization type.
     */
    private JiraConnectionData buildJiraConnectionData(JiraConnection jiraConnection) throws Exception {
        JiraConnectionData jiraConnectionData = new JiraConnectionData(jiraConnection);

        // valueOf throws IllegalArgumentException if the stored type is not a constant name; a
        // constant without a case here adds nothing beyond the constructor fields.
        switch (JiraConnectionAuthorizationTypes.valueOf(jiraConnection.getAuthorizationType())) {
            case JIRA_3LO_AUTH:
                jiraConnectionData.setServerUrl(jiraConnection.getJiraConnection3LOAuth().getServerUrl());
                jiraConnectionData.setInstanceAvatar(jiraConnection.getJiraConnection3LOAuth().getInstanceAvatarPath());
                jiraConnectionData.setUrl(jiraConnection.getJiraConnection3LOAuth().getUrl());
                jiraConnectionData.setConnectionType(jiraConnection.getJiraConnection3LOAuth().getConnectionType());

                break;
            case JIRA_BASIC_AUTH:
                jiraConnectionData.setServerUrl(jiraConnection.getJiraConnectionBasicAuth().getServerUrl());
                jiraConnectionData.setInstanceAvatar(jiraConnection.getJiraConnectionBasicAuth().getInstanceAvatarPath());
                jiraConnectionData.setUsername(jiraConnection.getJiraConnectionBasicAuth().getUsername());
                // The API token is decrypted with the integration mode, so responses carry the
                // plain token rather than the stored encrypted form.
                jiraConnectionData.setApiToken(systemPasswordService.decrypt(jiraConnection.getJiraConnectionBasicAuth().getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE));
                break;
        }

        return jiraConnectionData;
    }

    /**
     * Creates a basic auth connection only after Jira accepts the credentials; any exception along
     * the way, including encryption or save errors, becomes 401 JIRA_CONNECTION_FAILED.
     */
    private ResponseEntity saveJiraConnectionBasicAuthorization(JiraConnectionData jiraConnectionData, Account account) throws Exception {
        try {
            if (!isNullOrEmpty(jiraConnectionData.getServerUrl()) &&
                    !isNullOrEmpty(jiraConnectionData.getUsername()) &&
                    !isNullOrEmpty(jiraConnectionData.getApiToken())) {
                // Calls the API service directly rather than the swallowing helper, so remote
                // errors reach this method's own catch.
                NativeJiraReporter jiraUser = jiraApiService.getConnectedJiraUser(jiraConnectionData.getServerUrl(), jiraConnectionData.getUsername(), jiraConnectionData.getApiToken());
                if (jiraUser != null) {
                    // Stores the token encrypted and takes the avatar from the 32x32 entry of the
                    // Jira user's avatar map.
                    JiraConnectionBasicAuth jiraConnectionBasicAuth = new JiraConnectionBasicAuth(jiraConnectionData.getServerUrl(), jiraConnectionData.getUsername(), systemPasswordService.encrypt(jiraConnectionData.getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE), jiraUser.getAvatarUrls().get("32x32"));
                    JiraConnection jiraConnection = jiraConnectionService.save(new JiraConnection(jiraConnectionData.getName(), jiraConnectionData.getDescription(), account, jiraConnectionData.getAuthorizationType(), jiraConnectionBasicAuth));
                    return new ResponseEntity<>(buildJiraConnectionData(jiraConnection), HttpStatus.CREATED);
                } else
                    return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_FAILED.name()), HttpStatus.UNAUTHORIZED);

            }
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_FAILED.name()), HttpStatus.UNAUTHORIZED);
        }

    }

    /**
     * Wraps the remote credential check so any exception is printed and reported as null; callers
     * treat null as failed authentication.
     */
    private NativeJiraReporter checkJiraConnectionUsingBasicAuth(String serverUrl, String username, String apiToken) {
        NativeJiraReporter jiraUser  = null;
        try {
            jiraUser = jiraApiService.getConnectedJiraUser(serverUrl, username, apiToken);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jiraUser;
    }

    /**
     * Exchanges the authorization code for tokens at the configured auth URL and stores the
     * resulting connection, replying 201 with the mapped DTO on success.
     */
    private ResponseEntity saveJiraConnection3LOAuthorization(JiraConnectionData jiraConnectionData, Account account) {

        HttpEntity<?> entity = prepareAuthRequest(jiraConnectionData);
        try {
            // RestTemplate throws HttpStatusCodeException for 4xx and 5xx replies, so a rejected
            // or expired code is caught below rather than returning a response.
            ResponseEntity<JiraAuthData> response = restTemplate.postForEntity(authUrl, entity, JiraAuthData.class);
            // A success status with no body is refused with 400 and nothing is stored.
            if (response.getBody() != null) {
                JiraConnection jiraConnection = storeJira3LOAuthConnection(jiraConnectionData, account, response);
                return new ResponseEntity<>(buildJiraConnectionData(jiraConnection), HttpStatus.CREATED);
            }
            return new ResponseEntity<>("Issue creating a response", HttpStatus.BAD_REQUEST);
        } catch (HttpStatusCodeException e) {
            // Failures here reply with plain string bodies, not MessageResponseData, so clients
            // must handle both shapes from the create endpoint.
            return new ResponseEntity<>("Wrong data", HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseEntity<>("Wrong data", HttpStatus.BAD_REQUEST);
        }


    }



}

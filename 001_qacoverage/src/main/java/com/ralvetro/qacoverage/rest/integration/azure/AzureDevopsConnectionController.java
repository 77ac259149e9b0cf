/*
 * Manages an account's Azure DevOps connections over REST: paged and full listing, lookup by id,
 * partial edit, creation and bulk deletion. Creating a connection, or editing one with a new
 * authorization code, posts that code to the configured token endpoint. The returned access token
 * is then used for a chain of three GET calls (profile, then descriptor, then graph) to find the
 * user's avatar link. The tokens and the avatar link are stored together on the connection's
 * authorization entity. Every endpoint first resolves the connected user and runs
 * QacoverageUtils.checkUserAccountValidity, returning that response unchanged whenever it is
 * non-null. Ordinary errors go back as MessageResponseData carrying an enum name, while
 * token-exchange failures return the enum constant itself as the body.
 */
package com.ralvetro.qacoverage.rest.integration.azure;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnection;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnectionAuthorization;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.integration.azure.dto.AzureDevopsAuthData;
import com.ralvetro.qacoverage.rest.integration.azure.dto.AzureDevopsConnectionData;
import com.ralvetro.qacoverage.rest.integration.azure.dto.AzureDevopsConnectionsDataList;
import com.ralvetro.qacoverage.rest.integration.azure.dto.AzureDevopsControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.integration.azure.AzureDevopsConnectionService;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsUserDescriptorData;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsUserGraphData;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsUserProfileData;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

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
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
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

@RestController
@RequestMapping("/azure-devops-connector")
@CrossOrigin("*")
public class AzureDevopsConnectionController {

    /**
     * Sent as the redirect_uri form field of every token request built by prepareAuthRequest.
     */
    @Value("${azureDevops.redirect_uri}")
    private String redirectUrl;
    /**
     * Sent as the grant_type form field; this and the next two values come from configuration and
     * are the same for every connection.
     */
    @Value("${azureDevops.grant_type}")
    private String grantType;
    @Value("${azureDevops.client_assertion_type}")
    private String clientAssertionType;
    @Value("${azureDevops.client_assertion}")
    private String clientAssertion;
    /**
     * Absolute URL of the token endpoint that generateAuthorizationTokens posts to.
     */
    @Value("${azureDevops.auth_url}")
    private String authUrl;
    @Autowired
    private AzureDevopsConnectionService azureDevopsConnectionService;
    /**
     * Built once in the constructor and shared by every outbound call, both the token exchange and
     * the three resource lookups.
     */
    private RestTemplate restTemplate;
    /**
     * Path segment placed between the connection's server URL and the profile id when building the
     * descriptor lookup URL.
     */
    @Value("${azureDevops.accessible_resource_url.user_descriptor}")
    private String accessibleResourceUserDescriptor;

    /**
     * Path segment placed between the connection's server URL and the descriptor value when
     * building the graph lookup URL.
     */
    @Value("${azureDevops.accessible_resource_url.user_graph}")
    private String accessibleResourceUserGraph;

    /**
     * Used as a complete URL on its own; unlike the two paths above, it is not prefixed with the
     * connection's server URL.
     */
    @Value("${azureDevops.accessible_resource_url.user_profile}")
    private String accessibleUserProfile;

    @Autowired
    AccountService accountService;

    @Autowired
    UserService userService;

    /**
     * The builder comes from Spring Boot, so the template picks up any RestTemplate customizers
     * configured in the application.
     */
    public AzureDevopsConnectionController(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }

    @ApiOperation(value = "Get All azureDevops connections by account per page")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION' )")
    @GetMapping(value = "/account/{accountName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAllAzureDevopsConnectionsByAccountPerPage(@PathVariable String accountName,
                                                        @RequestParam(required = true) int page,
                                                        @RequestParam(required = true) int limit,
                                                        @RequestParam(required = false) String search) throws Exception {
        // The connected username is resolved to a User entity because the service's paging and
        // count queries are scoped by that user as well as by account name.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, accountService.getByName(accountName)); if (userAccountValidity != null) return userAccountValidity;

        
        // Clients send 1-based page numbers and the service expects 0-based ones; for example
        // page=1, limit=10 asks for selectedPage 0, the first ten rows, and page=3 asks for
        // selectedPage 2, rows 21 to 30.
        final int selectedPage = (page - 1);
        List<AzureDevopsConnection> azureDevopsConnections;
        int total = 0;

        // A null or empty search falls through to the unfiltered queries. Each branch pairs a page
        // query with a count query that uses the same filter, so total matches the set being
        // paged.
        if (!QacoverageUtils.isNullOrEmpty(search)) {
            azureDevopsConnections = azureDevopsConnectionService.getAllPerPageAndKeyword(selectedPage, limit, search,connectedUser,accountName);
            // The count covers every matching row, not just the current page, so the client can
            // work out how many pages exist.
            total = azureDevopsConnectionService.countAllByKeyword(search, connectedUser, accountName);
        } else {
            
            azureDevopsConnections = azureDevopsConnectionService.getAllPerPage(selectedPage, limit,connectedUser,accountName);
            total = azureDevopsConnectionService.countAll(connectedUser, accountName);
        }
        List<AzureDevopsConnectionData> azureDevopsConnectionsData = new ArrayList<>();
        
        // Entities are turned into DTOs one at a time; this can throw, which is why the method
        // declares throws Exception.
        for (AzureDevopsConnection azureDevopsConnection : azureDevopsConnections) {
            azureDevopsConnectionsData.add(buildAzureDevopsConnectionData(azureDevopsConnection));
        }
        // The wrapper carries both the overall total and the current page's rows.
        return new ResponseEntity<>(new AzureDevopsConnectionsDataList(total, azureDevopsConnectionsData), HttpStatus.OK);

    }

    /**
     * Also open to MANAGE_PROJECT, so a project screen can offer a list of connections without
     * holding integration rights.
     */
    @ApiOperation(value = "Get All azureDevops connections by account per page")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION', 'MANAGE_PROJECT')")
    @GetMapping(value = "/account/{accountName}/all", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAllAzureDevopsConnectionsByAccount(@PathVariable String accountName) throws Exception {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        
        
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, accountService.getByName(accountName)); if (userAccountValidity != null) return userAccountValidity;

        List<AzureDevopsConnection> azureDevopsConnections;

        // Unlike the paged route, this query takes only the account name and not the connected
        // user, and its result is returned as a bare list with no total.
        azureDevopsConnections = azureDevopsConnectionService.getAllByAccountName(accountName);

        List<AzureDevopsConnectionData> azureDevopsConnectionsData = new ArrayList<>();
        
        for (AzureDevopsConnection azureDevopsConnection : azureDevopsConnections) {
            azureDevopsConnectionsData.add(buildAzureDevopsConnectionData(azureDevopsConnection));
        }
        return new ResponseEntity<>(azureDevopsConnectionsData, HttpStatus.OK);

    }

    @ApiOperation(value = "Get AzureDevops connection  by id")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_QACOVERAGE_SETTINGS','MANAGE_INTEGRATION')")
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAzureDevopsConnectionById(@PathVariable String id) throws Exception {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        AzureDevopsConnection azureDevopsConnection;
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed id, which the catch
            // below turns into 400 INVALID_DATA instead of an error from the framework.
            azureDevopsConnection = azureDevopsConnectionService.get(UUID.fromString(id));
            if (azureDevopsConnection == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(AzureDevopsControllerResponseMessages.AZURE_DEVOPS_CONNECTION_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            
            
            // Access is checked against the connection's own account. A missing id therefore
            // answers 404 before any account check has run.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, azureDevopsConnection.getAccount());
            if (userAccountValidity != null)
                return userAccountValidity;
            
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(AzureDevopsControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(buildAzureDevopsConnectionData(azureDevopsConnection), HttpStatus.OK);
    }

    @ApiOperation(value = "Edit AzureDevops connection")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
    @PatchMapping(value = "", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity editAzureDevopsConnection(@RequestBody AzureDevopsConnectionData azureDevopsConnectionData)
            throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        AzureDevopsConnection azureDevopsConnection;
        try {
            // The id is required because the PATCH route has no path variable; without an id there
            // is nothing to edit.
            if (QacoverageUtils.isNullOrEmpty(azureDevopsConnectionData.getId())) {
                return new ResponseEntity<>(
                        new MessageResponseData(AzureDevopsControllerResponseMessages.INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST);
            }
            // Any exception in this block, including a bad UUID or a failure in the service
            // lookup, becomes 400 INVALID_DATA.
            azureDevopsConnection = azureDevopsConnectionService.get(UUID.fromString(azureDevopsConnectionData.getId()));

            if (azureDevopsConnection == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(AzureDevopsControllerResponseMessages.AZURE_DEVOPS_CONNECTION_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }

        } catch (Exception exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(AzureDevopsControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, azureDevopsConnection.getAccount()); if (userAccountValidity != null) return userAccountValidity;


        // Case a different connection has the same name : stop
        if (azureDevopsConnectionData.getName() != null) {
            // The name is checked only within the connection's own account. The rename is refused
            // only when another connection, with a different id, holds that name, so re-sending
            // the current name passes.
            AzureDevopsConnection existingAzureDevopsConnection = azureDevopsConnectionService
                    .getByNameAndAccountName(azureDevopsConnectionData.getName(), azureDevopsConnection.getAccount().getName());
            if (existingAzureDevopsConnection != null
                    && !existingAzureDevopsConnection.getId().equals(azureDevopsConnection.getId())) {
                return new ResponseEntity<>(
                        new MessageResponseData(AzureDevopsControllerResponseMessages.AZURE_DEVOPS_CONNECTION_NAME_USED.name()),
                        HttpStatus.BAD_REQUEST);
            }
        }

        try {
            // A null result means the patch succeeded and was saved; any non-null result is an
            // error response that is passed straight back to the client.
            ResponseEntity patchResponse = patchAzureDevopsConnection(azureDevopsConnection, azureDevopsConnectionData);
            if (patchResponse != null) return patchResponse;
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseEntity<>(
                    new MessageResponseData(e.getMessage()),
                    HttpStatus.UNAUTHORIZED);
        }

        return new ResponseEntity<>(
                new MessageResponseData(AzureDevopsControllerResponseMessages.AZURE_DEVOPS_CONNECTION_UPDATED.name()),
                HttpStatus.OK);
    }

    @ApiOperation(value = "Save new connection Azure Devops")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
    @PostMapping(value = "/account/{accountName}", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity save(
            @PathVariable String accountName,
            @RequestBody AzureDevopsConnectionData azureDevopsConnectionData) throws Exception {

        // The account is looked up before the user check so that checkUserAccountValidity decides
        // what happens when the name matches no account.
        final Account account = accountService.getByName(accountName);

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        ResponseEntity accountIssue = QacoverageUtils.checkUserAccountValidity(connectedUser, account);
        if (accountIssue != null) return accountIssue;

        // Name and authorization code are both required; description and server URL may be empty
        // and are passed on unchanged.
        if (QacoverageUtils.isNullOrEmpty(azureDevopsConnectionData.getName()) || QacoverageUtils.isNullOrEmpty(azureDevopsConnectionData.getAuthorizationCode())) {
            return new ResponseEntity<>(
                    new MessageResponseData(AzureDevopsControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // The duplicate-name check runs before the token endpoint is contacted, so a clash never
        // uses up the authorization code.
        AzureDevopsConnection existingConnection = azureDevopsConnectionService.getByNameAndAccountName(azureDevopsConnectionData.getName(), accountName);
        if (existingConnection != null) return new ResponseEntity<>(
                new MessageResponseData(AzureDevopsControllerResponseMessages.AZURE_DEVOPS_CONNECTION_NAME_USED.name()),
                HttpStatus.BAD_REQUEST);

        // Success returns 201 with the saved connection's DTO; token or lookup failures return 400
        // AZURE_DEVOPS_CONNECTION_FAILED.
        return this.createAzureDevopsConnection(azureDevopsConnectionData, account);
    }

    @ApiOperation(value = "delete AzureDevops connection(s) ")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
    @DeleteMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity deleteAzureDevopsConnections(@RequestParam(required = true) String ids) {
        AzureDevopsConnection azureDevopsConnection;
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Ids are split on commas and are not trimmed. For example "a,b" yields ["a","b"], and
        // each entry must be a complete UUID.
        String[] idsArray = ids.split(",");
        
        // Ids are handled in order, and each connection is deleted as soon as it passes its
        // checks. If a later id is missing, malformed, forbidden or still referenced, the method
        // returns that error, but the connections already deleted for earlier ids stay deleted.
        for (String id : idsArray) { 
            try {
                azureDevopsConnection = azureDevopsConnectionService.get(UUID.fromString(id));
                if (azureDevopsConnection == null) {
                    return new ResponseEntity<>(
                            new MessageResponseData(AzureDevopsControllerResponseMessages.AZURE_DEVOPS_CONNECTION_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                }
                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, azureDevopsConnection.getAccount());
                if (userAccountValidity != null) return userAccountValidity;
                azureDevopsConnectionService.delete(azureDevopsConnection);
            } catch (IllegalArgumentException e) {
                return new ResponseEntity<>(
                        new MessageResponseData(AzureDevopsControllerResponseMessages.INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST);
            } catch (DataIntegrityViolationException e) {
                return new ResponseEntity<>(
                        new MessageResponseData(AzureDevopsControllerResponseMessages.AZURE_DEVOPS_CONNECTION_USED.name()),
                        HttpStatus.UNAUTHORIZED);
            }
        }
        return new ResponseEntity<>(
                new MessageResponseData(AzureDevopsControllerResponseMessages.AZURE_DEVOPS_CONNECTION_DELETED.name()),
                HttpStatus.OK);
    }

    /**
     * Null or empty fields leave the stored values untouched. The server URL is applied first
     * because the resource lookup below reads the URL back from the entity, so a new URL and a new
     * code sent together are looked up against the new URL. If the token step fails, the method
     * returns before the save at the end. The field changes made above are then left only on the
     * in-memory entity and are not saved by this method.
     */
    private ResponseEntity patchAzureDevopsConnection(AzureDevopsConnection azureDevopsConnection,
                                                AzureDevopsConnectionData azureDevopsConnectionData) throws
            Exception {

        if (!QacoverageUtils.isNullOrEmpty(azureDevopsConnectionData.getServerUrl())) {
            azureDevopsConnection.getAzureDevopsConnectionAuthorization().setServerUrl(azureDevopsConnectionData.getServerUrl());
        }
        if (!QacoverageUtils.isNullOrEmpty(azureDevopsConnectionData.getDescription())) {
            azureDevopsConnection.setDescription(azureDevopsConnectionData.getDescription());
        }
        if (!QacoverageUtils.isNullOrEmpty(azureDevopsConnectionData.getName())) {
            azureDevopsConnection.setName(azureDevopsConnectionData.getName());
        }
        if (!QacoverageUtils.isNullOrEmpty(azureDevopsConnectionData.getAuthorizationCode())) {
            try {
                // The new authorization code is exchanged for a fresh access token and refresh
                // token. Non-2xx replies surface as HttpStatusCodeException, which is caught
                // below.
                ResponseEntity<AzureDevopsAuthData> response = generateAuthorizationTokens(azureDevopsConnectionData);

                if (response.getBody() == null) {
                    return new ResponseEntity<>(
                            AzureDevopsControllerResponseMessages.AZURE_DEVOPS_CONNECTION_FAILED,
                            HttpStatus.BAD_REQUEST);
                }
                AzureDevopsUserGraphData accessibleResource = getAccessibleResource(response.getBody().getAccess_token(),
                        azureDevopsConnection.getAzureDevopsConnectionAuthorization().getServerUrl());
                // The graph response's _links map holds an "avatar" entry that is itself a map;
                // its "href" value becomes the stored avatar path.
                LinkedHashMap<String, String> avatar = (LinkedHashMap<String, String>) accessibleResource.get_links().get("avatar");

                // The access token, refresh token and avatar path are replaced together, and only
                // after the resource lookup has returned, so a lookup that throws leaves the old
                // credentials in place.
                azureDevopsConnection.getAzureDevopsConnectionAuthorization()
                        .setAccessToken(response.getBody().getAccess_token());
                azureDevopsConnection.getAzureDevopsConnectionAuthorization()
                        .setRefreshToken(response.getBody().getRefresh_token());
                azureDevopsConnection.getAzureDevopsConnectionAuthorization()
                        .setInstanceAvatarPath(avatar.get("href"));

            } catch (HttpStatusCodeException e) {
                e.printStackTrace();
                return new ResponseEntity<>(
                        AzureDevopsControllerResponseMessages.AZURE_DEVOPS_CONNECTION_FAILED,
                        HttpStatus.BAD_REQUEST);
            } catch (Exception e) {
                e.printStackTrace();
                return new ResponseEntity<>(
                        AzureDevopsControllerResponseMessages.AZURE_DEVOPS_CONNECTION_FAILED,
                        HttpStatus.BAD_REQUEST);
            }
        }
        // Saving the whole entity persists the field edits along with any new tokens, assuming the
        // authorization entity is saved together with its connection.
        azureDevopsConnectionService.save(azureDevopsConnection);
        return null;
    }

    private HttpEntity<?> prepareAuthRequest(AzureDevopsConnectionData azureDevopsConnectionData) {
        // The user's authorization code goes into the "assertion" field, and the other four fields
        // come from configuration. LinkedMultiValueMap keeps insertion order in the encoded body.
        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        body.add("assertion", azureDevopsConnectionData.getAuthorizationCode());
         body.add("grant_type", grantType);
         body.add("client_assertion_type", clientAssertionType);
         body.add("client_assertion", clientAssertion);
         body.add("redirect_uri", redirectUrl);

        HttpHeaders headers = new HttpHeaders();
        // The token endpoint receives the fields as an application/x-www-form-urlencoded body, not
        // as JSON.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        return new HttpEntity<>(body, headers);
    }

    /**
     * Unlike the patch path, this reads the server URL from the request data, because no stored
     * entity exists yet.
     */
    private AzureDevopsConnection saveAzureDevopsConnection(AzureDevopsConnectionData azureDevopsConnectionData,
                                                Account account,
                                                ResponseEntity<AzureDevopsAuthData> response) {

        AzureDevopsUserGraphData accessibleResource = getAccessibleResource(response.getBody().getAccess_token(),
                azureDevopsConnectionData.getServerUrl());
        LinkedHashMap<String, String> avatar = (LinkedHashMap<String, String>) accessibleResource.get_links().get("avatar");
        // The constructor arguments are, in order: server URL, access token, refresh token and
        // avatar href.
        AzureDevopsConnectionAuthorization azureDevopsConnectionAuthorization = new AzureDevopsConnectionAuthorization(
                azureDevopsConnectionData.getServerUrl(),
                response.getBody().getAccess_token(),
                response.getBody().getRefresh_token(),
                avatar.get("href")
        );
        // The saved instance is returned so the caller can build its response from the id assigned
        // on save.
        return azureDevopsConnectionService.save(new AzureDevopsConnection(azureDevopsConnectionData.getName(),
                azureDevopsConnectionData.getDescription(), account, azureDevopsConnectionAuthorization));
    }

    // Resolves the user's graph data via profile -> descriptor -> graph lookups
    private AzureDevopsUserGraphData getAccessibleResource(String accessToken,
                                                          String serverUrl) {

        // The same headers, carrying the Bearer access token, are reused for all three GET
        // requests; each request has a null body.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Authorization", "Bearer " + accessToken);

        ParameterizedTypeReference<AzureDevopsUserProfileData> getProfileResponseType = new ParameterizedTypeReference<AzureDevopsUserProfileData>() {
        };

        HttpEntity<String> entityProfile = new HttpEntity<String>(null, headers);

        // Step one fetches the profile from the absolute profile URL. Its id is the key for step
        // two.
        ResponseEntity<AzureDevopsUserProfileData> responseProfile =
                restTemplate.exchange(
                        accessibleUserProfile,
                        HttpMethod.GET,
                        entityProfile,
                        getProfileResponseType);
        // A null body at either step ends the chain, and the method returns null. Non-2xx replies
        // do not reach these checks, because RestTemplate's default error handler throws
        // HttpStatusCodeException.
        if (responseProfile.getBody() != null) {
            ParameterizedTypeReference<AzureDevopsUserDescriptorData> getUserDescriptorType = new ParameterizedTypeReference<AzureDevopsUserDescriptorData>() {
            };

            HttpEntity<String> userDescriptorEntity = new HttpEntity<String>(null, headers);

            // The descriptor URL is built as serverUrl + descriptor path + "/" + profile id +
            // "/?api-version=…". For example, server S, path P and id X give S + P +
            // "/X/?api-version=…".
            ResponseEntity<AzureDevopsUserDescriptorData> userDescriptorResponse =
                    restTemplate.exchange(
                            serverUrl + accessibleResourceUserDescriptor + "/" +  responseProfile.getBody().getId() + "/?api-version=6.0-preview.1",
                            HttpMethod.GET,
                            userDescriptorEntity,
                            getUserDescriptorType);

            // Step three feeds the descriptor's value into the graph path in the same way, and its
            // body is the final result.
            if (userDescriptorResponse.getBody() != null) {

                ParameterizedTypeReference<AzureDevopsUserGraphData> getUserGraphType = new ParameterizedTypeReference<AzureDevopsUserGraphData>() {
                };
                HttpEntity<String> entity2 = new HttpEntity<String>(null, headers);
                ResponseEntity<AzureDevopsUserGraphData> userGraphResponse =
                        restTemplate.exchange(
                                serverUrl + accessibleResourceUserGraph + "/" +  userDescriptorResponse.getBody().getValue() + "/?api-version=6.0-preview.1",
                                HttpMethod.GET,
                                entity2,
                                getUserGraphType);
                return userGraphResponse.getBody();
            }
        }
        return null;
    }

    private AzureDevopsConnectionData buildAzureDevopsConnectionData(AzureDevopsConnection azureDevopsConnection)
            throws Exception {
        // Only the id, name, description, server URL and avatar path are copied into the DTO; the
        // access and refresh tokens are never included.
        return new AzureDevopsConnectionData(
                azureDevopsConnection.getId().toString(),
                azureDevopsConnection.getName(),
                azureDevopsConnection.getDescription(),
                azureDevopsConnection.getAzureDevopsConnectionAuthorization().getServerUrl(),
                azureDevopsConnection.getAzureDevopsConnectionAuthorization().getInstanceAvatarPath()
        );
    }


    private ResponseEntity createAzureDevopsConnection(AzureDevopsConnectionData azureDevopsConnectionData,
                                    Account account
    ) {

        try {
            // The token exchange and the resource lookups both run inside this try block, so an
            // HTTP failure at either stage gives the same 400 response.
            ResponseEntity response = generateAuthorizationTokens(azureDevopsConnectionData);
            // A 2xx reply with an empty body is treated as a failed connection rather than saved
            // with empty tokens.
            if (response.getBody() != null) {
                AzureDevopsConnection azureDevopsConnection = saveAzureDevopsConnection(
                        azureDevopsConnectionData,
                        account,
                        response);
                // The response DTO is built from the saved entity, so it carries the id assigned
                // on save.
                return new ResponseEntity<>(buildAzureDevopsConnectionData(azureDevopsConnection), HttpStatus.CREATED);
            } else {
                return new ResponseEntity<>(
                        AzureDevopsControllerResponseMessages.AZURE_DEVOPS_CONNECTION_FAILED,
                        HttpStatus.BAD_REQUEST);
            }
        } catch (HttpStatusCodeException e) {
            e.printStackTrace();
            return new ResponseEntity<>(
                    AzureDevopsControllerResponseMessages.AZURE_DEVOPS_CONNECTION_FAILED,
                    HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseEntity<>(
                    AzureDevopsControllerResponseMessages.AZURE_DEVOPS_CONNECTION_FAILED,
                    HttpStatus.BAD_REQUEST);		}
    }

    /**
     * The request is posted as form data to authUrl, and the JSON reply is read into
     * AzureDevopsAuthData. The method returns a raw ResponseEntity, and patchAzureDevopsConnection
     * assigns it to a ResponseEntity<AzureDevopsAuthData>. With RestTemplate's default error
     * handler, a 4xx or 5xx reply throws HttpStatusCodeException instead of returning.
     */
    private ResponseEntity generateAuthorizationTokens(AzureDevopsConnectionData azureDevopsConnectionData) {

        HttpEntity<?> entity = prepareAuthRequest(azureDevopsConnectionData);
        ResponseEntity<AzureDevopsAuthData> response =
                restTemplate.postForEntity(
                        authUrl,
                        entity,
                        AzureDevopsAuthData.class);
        return response;
    }
}

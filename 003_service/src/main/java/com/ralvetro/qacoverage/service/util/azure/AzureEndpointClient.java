/*
 * Declares a Feign client for the Azure DevOps REST API, where each method maps to one HTTP
 * request whose path is appended to the base URL the client is built with. Path segments and the
 * Authorization header are filled from @Param arguments, and @QueryMap entries become query
 * parameters. The one parameter without an annotation, where there is one, is encoded as the
 * request body. All calls except refreshToken take the caller's access token and send it as a
 * bearer header, and every method declares Exception, so callers must catch broadly.
 */
package com.ralvetro.qacoverage.service.util.azure;

import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureAuthSubmitData;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevOpsNativeWorkItemField;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsAuthDataNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProcessListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProjectListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProjectNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsReturnedNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsStatesListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsWorkItemTypeListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsWorkItemsListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureWorkItemsSubmitData;

import feign.Headers;
import feign.Param;
import feign.QueryMap;
import feign.RequestLine;

import java.util.List;
import java.util.Map;

public interface AzureEndpointClient {

    /**
     * The path carries no query string, so any query options must come through queryParams; an
     * empty map sends none.
     */
    @RequestLine("GET /_apis/projects")
    @Headers({"Authorization: bearer {bearerToken}"})
    AzureDevopsProjectListNativeDTO getProjects(@Param("bearerToken") String bearerToken, @QueryMap Map<String, Object> queryParams) throws Exception;

    /**
     * projectId is inserted into the path, and queryParams supplies any extra query options.
     */
    @RequestLine("GET /_apis/projects/{projectId}")
    @Headers({"Authorization: bearer {bearerToken}"})
    AzureDevopsProjectNativeDTO getProjectById(@Param("bearerToken") String bearerToken, @QueryMap Map<String, Object> queryParams, @Param("projectId") String projectId) throws Exception;

    @RequestLine("GET /_apis/work/processes")
    @Headers({"Authorization: bearer {bearerToken}"})
    AzureDevopsProcessListNativeDTO getProcesses(@Param("bearerToken") String bearerToken, @QueryMap Map<String, Object> queryParams) throws Exception;

    /**
     * processId fills the path segment between processes and workitemtypes, and query options come
     * only from queryParams.
     */
    @RequestLine("GET /_apis/work/processes/{processId}/workitemtypes")
    @Headers({"Authorization: bearer {bearerToken}"})
    AzureDevopsWorkItemTypeListNativeDTO getWorkItemTypes(@Param("bearerToken") String bearerToken, @Param("processId") String processId, @QueryMap Map<String, Object> queryParams) throws Exception;

    /**
     * The only argument is the AzureAuthSubmitData body, sent with a form-urlencoded Content-Type,
     * so the encoder configured on the client must write it in that form.
     */
    @RequestLine("POST /oauth2/token")
    @Headers({"Authorization: bearer {bearerToken}", "Content-Type: application/x-www-form-urlencoded"})
    AzureDevopsAuthDataNativeDTO refreshToken(AzureAuthSubmitData azureAuthSubmitData) throws Exception;

    /**
     * The '$' is literal and stays in the path just before the expanded workItemType. The body
     * list goes out as JSON Patch, as the Content-Type says.
     */
    @RequestLine("POST /{azureProjectId}/_apis/wit/workitems/${workItemType}")
    @Headers({"Authorization: bearer {bearerToken}", "Content-Type: application/json-patch+json", "Accept: application/json; api-version=1.0"})
    AzureDevopsReturnedNativeDTO addWorkItem(List<AzureDevOpsNativeWorkItemField> params, @Param("bearerToken") String bearerToken, @Param("azureProjectId") String azureProjectId, @Param("workItemType") String workItemType) throws Exception;

    /**
     * The unannotated queryParams argument is sent as the JSON body, while queryParams2 becomes
     * the query string; the path starts at _apis with no project segment.
     */
    @RequestLine("POST /_apis/wit/workitemsbatch")
    @Headers({"Authorization: bearer {bearerToken}", "Content-Type: application/json"})
    AzureDevopsWorkItemsListNativeDTO getWorkItemsWithNoProject(AzureWorkItemsSubmitData queryParams, @Param("bearerToken") String bearerToken, @QueryMap Map<String, Object> queryParams2) throws Exception;

    /**
     * States are looked up by project name and work item type name rather than by id, and both
     * values are placed into the path.
     */
    @RequestLine("GET /{projectName}/_apis/wit/workitemtypes/{workItemName}/states")
    @Headers({"Authorization: bearer {bearerToken}", "Content-Type: application/json"})
    AzureDevopsStatesListNativeDTO getStatesByWorkItem(@Param("bearerToken") String bearerToken, @Param("projectName") String projectName, @Param("workItemName") String workItemName, @QueryMap Map<String, Object> queryParams2) throws Exception;
    
}

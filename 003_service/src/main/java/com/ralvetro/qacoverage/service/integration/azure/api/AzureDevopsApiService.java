/*
 * Declares the remote Azure DevOps operations the service layer calls, each taking a stored
 * connection as the context for the call. Every method declares Exception, so callers such as the
 * project service must handle or rethrow failures.
 */
package com.ralvetro.qacoverage.service.integration.azure.api;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnection;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProjectListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProjectNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsReturnedNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsStatesListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsWorkItemTypeListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsWorkItemsListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.NativeAzureDevopsWorkItemSubmutData;

import java.util.List;

public interface AzureDevopsApiService {

    /**
     * Parameters go limit then page; the result wraps one page of the connection's projects.
     */
    AzureDevopsProjectListNativeDTO getAllProjects(AzureDevopsConnection azureConnection, int limit, int page) throws Exception;

    AzureDevopsProjectNativeDTO getAzureApiProject(AzureDevopsConnection azureConnection, String projectId) throws Exception;

    /**
     * Returns a connection rather than void, so callers should use the returned instance after a
     * refresh.
     */
    AzureDevopsConnection refreshToken(AzureDevopsConnection azureConnection) throws Exception;

    AzureDevopsWorkItemTypeListNativeDTO getWorkItemsTypes(AzureDevopsConnection azureConnection, String projectId) throws Exception;

    /**
     * Takes a list of work item ids and returns them together in one list result.
     */
    AzureDevopsWorkItemsListNativeDTO getWorkItems(AzureDevopsConnection azureConnection, List<Integer> workItemIds) throws Exception;

    AzureDevopsReturnedNativeDTO addAzureWorkItem(AzureDevopsConnection azureConnection, NativeAzureDevopsWorkItemSubmutData workItemData) throws Exception;

    /**
     * Looks up states by project name and work item type, unlike the project-id based calls above.
     */
    AzureDevopsStatesListNativeDTO getAzureStatesByWorkItemType(AzureDevopsConnection azureConnection, String projectName, String workItemType) throws Exception;
}

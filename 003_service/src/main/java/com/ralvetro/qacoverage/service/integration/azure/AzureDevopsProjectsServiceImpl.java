/*
 * Combines two sources of Azure DevOps project data: the project list is fetched live through the
 * API service for a given connection, while stored project and connection-project records are
 * looked up and removed through their repositories. Nothing here saves to the database; stored
 * records are only read or deleted.
 */
package com.ralvetro.qacoverage.service.integration.azure;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnection;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnectionProject;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsProject;
import com.ralvetro.qacoverage.persistence.integration.azure.repository.AzureDevopsConnectionProjectRepository;
import com.ralvetro.qacoverage.persistence.integration.azure.repository.AzureDevopsProjectRepository;
import com.ralvetro.qacoverage.service.integration.azure.api.AzureDevopsApiService;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProjectListNativeDTO;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AzureDevopsProjectsServiceImpl implements AzureDevopsProjectsService {

    @Autowired
    AzureDevopsApiService azureDevopsApiService;

    @Autowired
    AzureDevopsProjectRepository azureDevopsProjectRepository;

    @Autowired
    AzureDevopsConnectionProjectRepository azureDevopsConnectionProjectRepository;

    public AzureDevopsProjectListNativeDTO getAllProjectsPerPage(AzureDevopsConnection azureConnection, int limit, int page)
            throws Exception {
        // Passes limit before page, the same order the API service declares, and lets any
        // exception from the remote call propagate to the caller.
        return azureDevopsApiService.getAllProjects(azureConnection, limit, page);
    }

    public AzureDevopsProject getByAzureProjectIdAndAzureConnectionProject(String AzureProjectId,
                                                                           UUID AzureConnectionProjectId) {
        // Matches on both the external project id and the owning connection project's UUID, so the
        // same external id under another connection is a separate record.
        return azureDevopsProjectRepository.findByProjectIdAndAzureConnectionProjectId(AzureProjectId,
                AzureConnectionProjectId);
    }

    public void delete(AzureDevopsProject aP) {
        azureDevopsProjectRepository.delete(aP);
    }

    /**
     * Overload chosen at compile time by argument type; this one removes the connection-project
     * record through its own repository.
     */
    public void delete(AzureDevopsConnectionProject aP) {
        azureDevopsConnectionProjectRepository.delete(aP);
    }

}

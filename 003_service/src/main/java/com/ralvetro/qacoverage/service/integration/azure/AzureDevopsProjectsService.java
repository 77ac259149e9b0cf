package com.ralvetro.qacoverage.service.integration.azure;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnection;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnectionProject;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsProject;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProjectListNativeDTO;

import java.util.UUID;

/**
 * getAllProjectsPerPage calls the Azure DevOps API, while the lookup and delete methods work on
 * the local database. The delete overloads are chosen at compile time by the argument's declared
 * type.
 */
public interface AzureDevopsProjectsService {

    /**
     * Get given azure all projects paged
     *
     * @param azureConnection
     * @param limit (numberPerPage)
     * @param page
     *
     * @return
     */
    AzureDevopsProjectListNativeDTO getAllProjectsPerPage(AzureDevopsConnection azureConnection, int limit, int page) throws Exception;


    /**
     * check if given azure project id exists
     *
     * @param AzureProjectId
     * @param AzureConnectionProjectId
     *
     * @return
     */
    AzureDevopsProject getByAzureProjectIdAndAzureConnectionProject(String AzureProjectId,
                                                                    UUID AzureConnectionProjectId);

    /**
     * delete given azure project
     *
     * @param aP
     */
    void delete(AzureDevopsProject aP);

    /**
     * delete given azure connection project
     *
     * @param aP
     */
    void delete(AzureDevopsConnectionProject aP);
}

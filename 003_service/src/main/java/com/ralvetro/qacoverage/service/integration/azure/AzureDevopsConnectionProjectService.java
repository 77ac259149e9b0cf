/*
 * Declares the persistence operations for connection-project entities: saving one and getting the
 * stored result back, and deleting one.
 */
package com.ralvetro.qacoverage.service.integration.azure;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnectionProject;

public interface AzureDevopsConnectionProjectService {

    AzureDevopsConnectionProject save(AzureDevopsConnectionProject azureDevopsConnectionProject);

    void delete(AzureDevopsConnectionProject azureConnectionProject);

}

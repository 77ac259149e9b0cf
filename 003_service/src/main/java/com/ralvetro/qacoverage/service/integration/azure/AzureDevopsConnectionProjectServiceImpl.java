/*
 * Implements the connection-project service as a Spring bean that hands each call straight to the
 * injected repository, with no checks or filtering of its own.
 */
package com.ralvetro.qacoverage.service.integration.azure;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnectionProject;
import com.ralvetro.qacoverage.persistence.integration.azure.repository.AzureDevopsConnectionProjectRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AzureDevopsConnectionProjectServiceImpl implements AzureDevopsConnectionProjectService{

    @Autowired
    AzureDevopsConnectionProjectRepository azureDevopsConnectionProjectRepository;

    /**
     * Callers should keep the returned entity rather than the argument, since the repository's
     * save result is the persisted instance.
     */
    public AzureDevopsConnectionProject save(AzureDevopsConnectionProject azureDevopsConnectionProject) {
        return azureDevopsConnectionProjectRepository.save(azureDevopsConnectionProject);
    }

    public void delete(AzureDevopsConnectionProject azureConnectionProject){
        azureDevopsConnectionProjectRepository.delete(azureConnectionProject);
    }

}

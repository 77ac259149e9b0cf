/*
 * Carries the link between a project and an Azure DevOps connection, with the chosen Azure project
 * ids, as strings for the REST layer. It is built from raw values, left empty to be filled through
 * setters, or built from a persisted AzureDevopsConnectionProject entity whose ids are turned into
 * strings.
 */
package com.ralvetro.qacoverage.rest.integration.azure.dto;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnectionProject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotEmpty;

public class AzureConnectionProjectData {
    private String id;
    private boolean hasAzureConnection;
    @NotEmpty
    private String azureConnectionId;
    @NotEmpty
    private List<String> azureProjectsIds = new ArrayList<>();

    public AzureConnectionProjectData(String id, boolean hasAzureConnection, String azureConnectionId, List<String> azureProjectsIds) {
        this.id = id;
        this.hasAzureConnection = hasAzureConnection;
        this.azureConnectionId = azureConnectionId;
        this.azureProjectsIds = azureProjectsIds;
    }

    public AzureConnectionProjectData() {

    }

    /**
     * Reads the connection flag from the owning project rather than from the connection, and calls
     * toString on the entity ids. The entity, its id, its project and its connection must
     * therefore be non-null, or a NullPointerException follows.
     */
    public AzureConnectionProjectData(AzureDevopsConnectionProject azureConnectionProject) {
        this.id = azureConnectionProject.getId().toString();
        this.hasAzureConnection = azureConnectionProject.getProject().isHasAzureProjectConnection();
        this.azureConnectionId = azureConnectionProject.getAzureConnection().getId().toString();
        // Keeps only each Azure project's project id, in the entity's order, in a new list.
        this.azureProjectsIds = azureConnectionProject.getAzureProjects()
                .stream().map(el -> el.getProjectId()).collect(Collectors.toList());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isHasAzureConnection() {
        return hasAzureConnection;
    }

    public void setHasAzureConnection(boolean hasAzureConnection) {
        this.hasAzureConnection = hasAzureConnection;
    }

    public String getAzureConnectionId() {
        return azureConnectionId;
    }

    public void setAzureConnectionId(String azureConnectionId) {
        this.azureConnectionId = azureConnectionId;
    }

    public List<String> getAzureProjectsIds() {
        return azureProjectsIds;
    }

    public void setAzureProjectsIds(List<String> azureProjectsIds) {
        this.azureProjectsIds = azureProjectsIds;
    }
}

/*
 * Wraps a list of Azure DevOps connection DTOs with a total count for a REST response, documented
 * through Swagger annotations.
 */
package com.ralvetro.qacoverage.rest.integration.azure.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AzureDevopsConnectionsDataList", description = "AzureDevopsConnectionsDataList Model")
public class AzureDevopsConnectionsDataList {
    /**
     * Stored as given and not derived from the list, so it can differ from the number of entries
     * held.
     */
    @ApiModelProperty(
            position = 1,
            value = "total", example = "total")
    int total;
    /**
     * Stored by reference: the constructor and the setter both keep the caller's list rather than
     * copying it.
     */
    @ApiModelProperty(
            position = 2,
            value = "AzureDevopsConnections", example = "AzureDevopsConnections")
    List<AzureDevopsConnectionData> AzureDevopsConnections;

    public AzureDevopsConnectionsDataList(int total, List<AzureDevopsConnectionData> AzureDevopsConnections) {
        this.total = total;
        this.AzureDevopsConnections = AzureDevopsConnections;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<AzureDevopsConnectionData> getAzureDevopsConnections() {
        return AzureDevopsConnections;
    }

    public void setAzureDevopsConnections(List<AzureDevopsConnectionData> azureDevopsConnections) {
        AzureDevopsConnections = azureDevopsConnections;
    }

    public AzureDevopsConnectionsDataList() {

    }
}

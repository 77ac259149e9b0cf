/*
 * Converts the Azure DevOps native project list response into REST-layer project data, one
 * AzureDevopsProjectData per native project, keeping the count that the response reports.
 */
package com.ralvetro.qacoverage.rest.integration.azure.dto;

import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProjectListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProjectNativeDTO;

import java.util.ArrayList;
import java.util.List;

public class AzureDevopsProjectsListData {

    int total;

    List<AzureDevopsProjectData> azureProjects = new ArrayList<>();

    /**
     * total comes from getCount, not from counting getValue, so the two can disagree. With a count
     * of 3 and two values, total is 3 and the list has two entries.
     */
    public AzureDevopsProjectsListData(AzureDevopsProjectListNativeDTO nativeAzureProjects) {
        this.total = nativeAzureProjects.getCount();
        for (AzureDevopsProjectNativeDTO nativeAzureDevopsProject : nativeAzureProjects.getValue()) {
            azureProjects.add(new AzureDevopsProjectData(nativeAzureDevopsProject));
        }
    }

    public AzureDevopsProjectsListData() {

    }

    /**
     * Keeps the given list by reference, without checking it against total.
     */
    public AzureDevopsProjectsListData(int total, List<AzureDevopsProjectData> azureProjects) {
        this.total = total;
        this.azureProjects = azureProjects;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<AzureDevopsProjectData> getAzureProjects() {
        return azureProjects;
    }

    public void setAzureProjects(List<AzureDevopsProjectData> azureProjects) {
        this.azureProjects = azureProjects;
    }
}

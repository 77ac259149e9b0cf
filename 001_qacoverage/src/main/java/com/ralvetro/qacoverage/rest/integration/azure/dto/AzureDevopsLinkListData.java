/*
 * Turns a list of persisted AzureDevopsLink entities into AzureDevopsLinkData items plus a total,
 * for REST responses.
 */
package com.ralvetro.qacoverage.rest.integration.azure.dto;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsLink;

import java.util.ArrayList;
import java.util.List;

public class AzureDevopsLinkListData {

    private List<AzureDevopsLinkData> azureLinks = new ArrayList<>();
    private int total;

    /**
     * Builds one item per entity, in order, using the three-argument constructor, so each item's
     * workItemsIds stays empty and its linkTypeId stays null. The total is the caller's value, not
     * the list size, and an empty input gives an empty list.
     */
    public AzureDevopsLinkListData(List<AzureDevopsLink> azureDevopsLinks, int total) {
        AzureDevopsLinkData aDLD;
        for (AzureDevopsLink azureLink : azureDevopsLinks) {
            aDLD = new AzureDevopsLinkData(azureLink.getTopicLinkType(), azureLink.getWorkItemId(), azureLink.getId().toString());
            this.azureLinks.add(aDLD);
        }
        this.total = total;
    }

    public AzureDevopsLinkListData() {
    }

    public List<AzureDevopsLinkData> getAzureLinks() {
        return azureLinks;
    }

    public void setAzureLinks(List<AzureDevopsLinkData> azureLinks) {
        this.azureLinks = azureLinks;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}

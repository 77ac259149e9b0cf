/*
 * Describes a link from a topic to Azure DevOps work items for the REST layer: a single work item
 * id, a list of work item ids, the link's id and its topic link type. The TopicLinkType entity
 * passed to the constructors is wrapped in a TopicLinkTypeData, and linkTypeId is set only through
 * its setter.
 */
package com.ralvetro.qacoverage.rest.integration.azure.dto;

import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.TopicLinkTypeData;

import java.util.ArrayList;
import java.util.List;

public class AzureDevopsLinkData {

    private List<Integer> workItemsIds = new ArrayList<>();
    TopicLinkTypeData topicLinkType;
    private int workItemId;
    private String azureLinkId;
    private String linkTypeId;

    /**
     * Keeps the caller's list itself, so later addWorkItemId calls change that list. A null topic
     * link type leaves topicLinkType null.
     */
    public AzureDevopsLinkData(List<Integer> workItemsIds, TopicLinkType topicLinkType, int workItemId, String azureLinkId) {
        this.workItemsIds = workItemsIds;

        if (topicLinkType != null)
            this.topicLinkType = new TopicLinkTypeData(topicLinkType);
        this.workItemId = workItemId;
        this.azureLinkId = azureLinkId;
    }

    public AzureDevopsLinkData() {
    }

    /**
     * Leaves workItemsIds as the initial empty list, which addWorkItemId can then grow.
     */
    public AzureDevopsLinkData(TopicLinkType topicLinkType, int workItemId, String azureLinkId) {
        if (topicLinkType != null)
            this.topicLinkType = new TopicLinkTypeData(topicLinkType);
        this.workItemId = workItemId;
        this.azureLinkId = azureLinkId;
    }

    public List<Integer> getWorkItemsIds() {
        return workItemsIds;
    }

    public void setWorkItemsIds(List<Integer> workItemsIds) {
        this.workItemsIds = workItemsIds;
    }

    public TopicLinkTypeData getTopicLinkType() {
        return topicLinkType;
    }

    public void setTopicLinkType(TopicLinkTypeData topicLinkType) {
        this.topicLinkType = topicLinkType;
    }

    /**
     * Appends to whatever list is held now; after setWorkItemsIds(null) this throws a
     * NullPointerException.
     */
    public void addWorkItemId(int workItemId) {
        this.workItemsIds.add(workItemId);
    }

    public int getWorkItemId() {
        return workItemId;
    }

    public void setWorkItemId(int workItemId) {
        this.workItemId = workItemId;
    }

    public String getAzureLinkId() {
        return azureLinkId;
    }

    public void setAzureLinkId(String azureLinkId) {
        this.azureLinkId = azureLinkId;
    }

    public String getLinkTypeId() {
        return linkTypeId;
    }

    public void setLinkTypeId(String linkTypeId) {
        this.linkTypeId = linkTypeId;
    }
}

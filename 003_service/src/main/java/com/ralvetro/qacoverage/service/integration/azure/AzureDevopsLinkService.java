package com.ralvetro.qacoverage.service.integration.azure;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsLink;

import java.util.List;
import java.util.UUID;

/**
 * Links between topics and Azure work items. Lookups are scoped by topic id, so a link or work
 * item belonging to another topic does not match.
 */
public interface AzureDevopsLinkService {

    /**
     * Delete one azure link by id
     *
     * @param id
     */
    void deleteById(UUID id);


    /**
     * Unpaged: returns every link of the topic.
     */
    List<AzureDevopsLink> getByTopicId(UUID topicId);

    /**
     * find all paged
     *
     * @param page
     * @param topicId
     * @param limit
     * @return
     */
    List<AzureDevopsLink> getAllPaged(UUID topicId, int page, int limit);

    /**
     * count all
     * @param topicId
     * @return
     */
    int count(UUID topicId);

    /**
     * Check if this workItem already linked to this topic
     *
     * @param workItemId
     * @param topicId
     *
     * @return
     */
    AzureDevopsLink getByAzureDevopsIssueIdAndTopicId(int workItemId, UUID topicId);

    /**
     * Get by AzureLinkId and topic id
     *
     * @param azureLinkId
     * @param topicId
     *
     * @return
     */
    AzureDevopsLink getByIdAndTopicId(UUID azureLinkId, UUID topicId);
}

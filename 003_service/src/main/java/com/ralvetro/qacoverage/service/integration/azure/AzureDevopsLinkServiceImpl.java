/*
 * Serves the links between Azure DevOps work items and topics, mapping each topic id onto the
 * repository's TopicLinkerId queries. The paged list and the count filter by that same topic, so
 * together they can back a paginated table.
 */
package com.ralvetro.qacoverage.service.integration.azure;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsLink;
import com.ralvetro.qacoverage.persistence.integration.azure.repository.AzureDevopsLinkRepository;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class AzureDevopsLinkServiceImpl implements AzureDevopsLinkService {

    @Autowired
    AzureDevopsLinkRepository azureLinkRepository;

    public void deleteById(UUID id) {
        azureLinkRepository.deleteById(id);
    }

    public List<AzureDevopsLink> getByTopicId(UUID topicId) {
        return azureLinkRepository.findByTopicLinkerId(topicId);
    }

    public List<AzureDevopsLink> getAllPaged(UUID topicId, int page, int limit) {
        // Zero-based page sorted newest first by createdAt; page 0 with limit 5 returns the five
        // most recent links of the topic, and PageRequest rejects a limit below 1.
        Pageable pagingResult = PageRequest.of(page, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
        return azureLinkRepository.findByTopicLinkerId(topicId, pagingResult).getContent();
    }

    public int count(UUID topicId) {
        return azureLinkRepository.countByTopicLinkerId(topicId);
    }

    public AzureDevopsLink getByAzureDevopsIssueIdAndTopicId(int workItemId, UUID topicId){
        return azureLinkRepository.findByWorkItemIdAndTopicLinkerId(workItemId, topicId);
    }

    public AzureDevopsLink getByIdAndTopicId(UUID azureLinkId, UUID topicId) {
        // Matching on both ids means a link id that belongs to a different topic does not match.
        return azureLinkRepository.findByIdAndTopicLinkerId(azureLinkId, topicId);
    }

}

/*
 * Declares operations on JiraLink records scoped to a topic: paged listing and counting, lookups
 * by issue id or link id, and deletion by id or by Jira project.
 */
package com.ralvetro.qacoverage.service.integration.jira;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraLink;

import java.util.List;
import java.util.UUID;

public interface JiraLinkService {
    void deleteById(UUID id);
    List<JiraLink> getByTopicAndProjectId(UUID topicId, Long jiraProjectId);
    List<JiraLink> getAllPaged(UUID topicId, int page, int limit);
    int count(UUID topicId);
    JiraLink getByJiraIssueIdAndTopicId(Long issueId, UUID topicId);
    JiraLink getByIdAndTopicId(UUID jiraLinkId, UUID topicId);
    void deleteByJiraProjectId(UUID jiraProjectId);
}

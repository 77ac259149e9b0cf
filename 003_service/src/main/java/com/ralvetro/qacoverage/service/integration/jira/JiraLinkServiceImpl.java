/*
 * Implements JiraLinkService by passing each call to JiraLinkRepository, whose derived query names
 * pick out the topic and project fields. The paged listing and count use the same topic filter, so
 * together they can drive a paginated view.
 */
package com.ralvetro.qacoverage.service.integration.jira;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraLink;
import com.ralvetro.qacoverage.persistence.integration.jira.repository.JiraLinkRepository;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class JiraLinkServiceImpl implements JiraLinkService {

    /**
     * Injected by Spring through field injection.
     */
    @Autowired
    JiraLinkRepository jiraLinkRepository;

    @Override
    public void deleteById(UUID id) {
        jiraLinkRepository.deleteById(id);
    }

    @Override
    public List<JiraLink> getByTopicAndProjectId(UUID topicId, Long jiraProjectId) {
        // The topic is matched by UUID and the project by its numeric Jira project id, not by the
        // JiraProject's own UUID.
        return jiraLinkRepository.findByTopicLinkerIdAndJiraProjectProjectId(topicId, jiraProjectId);
    }

    @Override
    public List<JiraLink> getAllPaged(UUID topicId, int page, int limit) {
        // The page index is zero-based and the content is sorted newest first by createdAt. A
        // negative page or a limit below 1 makes PageRequest.of throw.
        Pageable pagingResult = PageRequest.of(page, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
        return jiraLinkRepository.findByTopicLinkerId(topicId, pagingResult).getContent();
    }

    @Override
    public int count(UUID topicId) {
        // Counts the same topic filter that getAllPaged lists, so the two agree on the total.
        return jiraLinkRepository.countByTopicLinkerId(topicId);
    }

    @Override
    public JiraLink getByJiraIssueIdAndTopicId(Long issueId, UUID topicId) {
        return jiraLinkRepository.findByIssueIdAndTopicLinkerId(issueId, topicId);
    }

    @Override
    public JiraLink getByIdAndTopicId(UUID jiraLinkId, UUID topicId) {
        return jiraLinkRepository.findByIdAndTopicLinkerId(jiraLinkId, topicId);
    }

    @Override
    public void deleteByJiraProjectId(UUID jiraProjectId) {
        // Unlike getByTopicAndProjectId, this takes the JiraProject's UUID, not the numeric Jira
        // project id.
        jiraLinkRepository.deleteByJiraProjectId(jiraProjectId);
    }
}

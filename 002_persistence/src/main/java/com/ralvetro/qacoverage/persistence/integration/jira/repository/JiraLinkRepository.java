/*
 * Spring Data repository for Jira links, each queried within one topic linker; the single-result
 * finders return null when nothing matches.
 */
package com.ralvetro.qacoverage.persistence.integration.jira.repository;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraLink;

import java.util.List;
import java.util.UUID;

import javax.transaction.Transactional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface JiraLinkRepository extends JpaRepository<JiraLink, UUID>  {

    public int countByTopicLinkerId(UUID topicLinkerId);

    public Page<JiraLink> findByTopicLinkerId(UUID topicLinkerId, Pageable pageable);

    public JiraLink findByIdAndTopicLinkerId(UUID id, UUID topicLinkerId);

    public JiraLink findByIssueIdAndTopicLinkerId(Long issueId, UUID topicLinkerId);

    /**
     * Matches the linked Jira project's Long projectId field, not its UUID key, unlike
     * deleteByJiraProjectId below.
     */
    public List<JiraLink> findByTopicLinkerIdAndJiraProjectProjectId(UUID topicLinkedId, Long projectId);

    /**
     * A derived delete loads each matching link and removes it one by one, which needs a
     * transaction; the annotation opens one when the caller has none.
     */
    @Transactional
    public void deleteByJiraProjectId(UUID jiraProjectId);
}

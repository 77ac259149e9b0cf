/*
 * Links a topic to one Jira issue, given by its numeric id, within a stored Jira project, with a
 * topic link type that names the relation. All three foreign keys are declared non-null.
 */
package com.ralvetro.qacoverage.persistence.integration.jira.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_integration_topic_to_jira_link")
public class JiraLink extends AbstractEntity {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_jira_project_id", nullable = false, insertable = true, updatable = true)
    private JiraProject jiraProject;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Link_Type_Id", nullable = false, insertable = true, updatable = true)
    private TopicLinkType topicLinkType;

    /**
     * The constructor does not set this field, but its column is non-null, so setTopicLinker must
     * be called before the link is inserted.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Linker_Id", nullable = false, insertable = true, updatable = true)
    private Topic topicLinker;

    private Long issueId;

    public JiraLink() {

    }

    /**
     * Does not add this link to JiraProject's jiraLinks list.
     */
    public JiraLink(JiraProject jiraProject, TopicLinkType topicLinkType, Long issueId) {
        this.jiraProject = jiraProject;
        this.topicLinkType = topicLinkType;
        this.issueId = issueId;
    }

    public JiraProject getJiraProject() {
        return jiraProject;
    }

    public void setJiraProject(JiraProject jiraProject) {
        this.jiraProject = jiraProject;
    }

    public TopicLinkType getTopicLinkType() {
        return topicLinkType;
    }

    public void setTopicLinkType(TopicLinkType topicLinkType) {
        this.topicLinkType = topicLinkType;
    }

    public Topic getTopicLinker() {
        return topicLinker;
    }

    public void setTopicLinker(Topic topicLinker) {
        this.topicLinker = topicLinker;
    }

    public Long getIssueId() {
        return issueId;
    }

    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }


}

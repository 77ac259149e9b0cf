/*
 * Describes one linked issue in a response: a string id, the numeric issue identifier as a
 * nullable Long, and the link type converted to its REST data form.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.TopicLinkTypeData;

import io.swagger.annotations.ApiModelProperty;

public class LinkedJiraIssueData {

    @ApiModelProperty(position = 1, value = "UUID", example = "UUID")
    String id;

    @ApiModelProperty(position = 2, value = "topicLinkType", example = "topicLinkType")
    TopicLinkTypeData topicLinkType;

    /**
     * A boxed Long, so an unset issue stays null instead of 0, unlike the int work-item number in
     * the work-item counterpart.
     */
    @ApiModelProperty(position = 3, value = "jiraIssue", example = "jiraIssue")
    Long issueId;


    public LinkedJiraIssueData() {
    }

    /**
     * The parameter order is id, issueId, then link type, which differs from the work-item class.
     * The link type is converted only when it is non-null; otherwise the field stays null.
     */
    public LinkedJiraIssueData(String id, Long issueId, TopicLinkType topicLinkType) {
        this.id = id;
        this.issueId = issueId;

        if (topicLinkType != null) {
            this.topicLinkType = new TopicLinkTypeData(topicLinkType);
        }
    }

    public Long getIssueId() {
        return issueId;
    }

    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TopicLinkTypeData getTopicLinkType() {
        return topicLinkType;
    }

    public void setTopicLinkType(TopicLinkTypeData topicLinkType) {
        this.topicLinkType = topicLinkType;
    }

}

/*
 * Builds a response list of linked issues from persistence entities. The constructor maps each
 * entity to a LinkedJiraIssueData, converting its id to a string and passing the issue id and link
 * type through.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepJiraIssue;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "TopicDataList", description = "Topic Data List Model")
public class LinkedJiraIssuesDataList {

	/**
	 * Set by the caller and not derived from the list, so it can differ from the number of mapped
	 * entries.
	 */
	@ApiModelProperty(position = 1, value = "total", example = "total")
	int total;

	@ApiModelProperty(position = 2, value = "tickets", example = "tickets")
	List<LinkedJiraIssueData> linkedJiraIssues = new ArrayList<LinkedJiraIssueData>();

	public LinkedJiraIssuesDataList(int total, List<TestRunTestCaseStepJiraIssue> testRunTestCaseStepJiraIssue) {
		this.total = total;
		// A null entity list throws NullPointerException; an empty one yields an empty result.
		for (TestRunTestCaseStepJiraIssue testRunTestCaseStepJira : testRunTestCaseStepJiraIssue) {
			// Only a null entity id fails, with NullPointerException from toString; a null issue
			// id or link type is carried through as null.
			this.linkedJiraIssues.add(new LinkedJiraIssueData(testRunTestCaseStepJira.getId().toString(),
					testRunTestCaseStepJira.getIssueId(), testRunTestCaseStepJira.getTopicLinkType()));

		}
	}
	public LinkedJiraIssuesDataList() {
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * Bean introspection derives the property name linkedJiraIssueData from these accessors, not
	 * from the field name linkedJiraIssues.
	 */
	public List<LinkedJiraIssueData> getLinkedJiraIssueData() {
		return linkedJiraIssues;
	}

	public void setLinkedJiraIssueData(List<LinkedJiraIssueData> linkedJiraIssues) {
		this.linkedJiraIssues = linkedJiraIssues;
	}

}

/*
 * Builds a response list of linked work items from persistence entities. The mapping constructor
 * turns each entity into a LinkedAzureDevopsWorkItemData, converting its id to a string and its
 * Long work-item number to an int. The total is passed in separately.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepAzureDevopsWorkItem;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "TopicDataList", description = "Topic Data List Model")
public class LinkedAzureDevopsWorkItemsDataList {

	/**
	 * Comes from the caller and is not computed from linkedWorkItems, so the two need not match.
	 */
	@ApiModelProperty(position = 1, value = "total", example = "25")
	int total;

	@ApiModelProperty(position = 2, value = "linked workItems", example = "tickets")
	List<LinkedAzureDevopsWorkItemData> linkedWorkItems = new ArrayList<>();

	public LinkedAzureDevopsWorkItemsDataList(int total,
			List<TestRunTestCaseStepAzureDevopsWorkItem> linkedAzureWorkItems) {
		this.total = total;
		// A null entity list throws NullPointerException; an empty one leaves linkedWorkItems
		// empty.
		for (TestRunTestCaseStepAzureDevopsWorkItem el : linkedAzureWorkItems) {
			// A null id or work-item number throws NullPointerException here. intValue narrows the
			// Long, so values outside int range wrap around.
			this.linkedWorkItems.add(new LinkedAzureDevopsWorkItemData(el.getId().toString(), el.getTopicLinkType(),
					el.getWorkItemId().intValue()));

		}
	}

	public LinkedAzureDevopsWorkItemsDataList() {
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<LinkedAzureDevopsWorkItemData> getLinkedWorkItems() {
		return linkedWorkItems;
	}

	public void setLinkedWorkItems(List<LinkedAzureDevopsWorkItemData> linkedWorkItems) {
		this.linkedWorkItems = linkedWorkItems;
	}

}

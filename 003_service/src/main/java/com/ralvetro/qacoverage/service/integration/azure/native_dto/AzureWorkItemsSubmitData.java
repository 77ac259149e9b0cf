/*
 * Serialized as the request body listing the work item ids to fetch in one call; it has no
 * no-argument constructor, so it is built in code.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import java.util.List;

/**
 * Body of a work items batch read: the ids of the work items to get.
 */
public class AzureWorkItemsSubmitData {

	private List<Integer> ids;

	public AzureWorkItemsSubmitData(List<Integer> ids) {
		this.ids = ids;
	}

	public List<Integer> getIds() {
		return ids;
	}

	public void setIds(List<Integer> ids) {
		this.ids = ids;
	}

}

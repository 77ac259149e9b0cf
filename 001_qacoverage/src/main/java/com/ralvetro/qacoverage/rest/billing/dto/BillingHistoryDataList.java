/*
 * Pairs an int count with a list of BillingHistoryData entries as a mutable bean; the constructor
 * and setter store the given list reference without copying it.
 */
package com.ralvetro.qacoverage.rest.billing.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class BillingHistoryDataList{
	
	@ApiModelProperty(position = 1, value = "total", example = "total")
	private int total;
	@ApiModelProperty(position = 1, value = "uniqueId", example = "uniqueId")
	private List<BillingHistoryData> billingHistoryDatas;
	
	public List<BillingHistoryData> getBillingHistoryDatas() {
		return billingHistoryDatas;
	}
	public void setBillingHistoryDatas(List<BillingHistoryData> billingHistoryDatas) {
		this.billingHistoryDatas = billingHistoryDatas;
	}
	/**
	 * total is taken as given and never derived from the list, so it can differ from
	 * billingHistoryDatas.size(); a null list is also accepted.
	 */
	public BillingHistoryDataList(int total,
			List<BillingHistoryData> billingHistoryDatas) {
		super();
		this.total = total;
		this.billingHistoryDatas = billingHistoryDatas;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public BillingHistoryDataList() {
		super();
	}
	
}

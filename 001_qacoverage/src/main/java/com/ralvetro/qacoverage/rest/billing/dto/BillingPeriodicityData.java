/*
 * Carries the periodicity a client asks to bill by, as one raw string.
 */
package com.ralvetro.qacoverage.rest.billing.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Request body naming the wanted billing periodicity (MONTHLY, YEARLY or PERPETUAL, any case).
 */
@ApiModel(value = "BillingPeriodicityData", description = "Billing Periodicity Data Model")
public class BillingPeriodicityData {
	
	/**
	 * Not checked here: any spelling or case passes, so matching it to a real periodicity is left
	 * to whoever reads the value.
	 */
	@ApiModelProperty(position = 1, value = "periodicity", example = "MONTHLY / YEARLY / PERPETUAL")
	private String periodicity;
	
	public BillingPeriodicityData() {
		super();
	}
	
	public BillingPeriodicityData(String periodicity) {
		super();
		this.periodicity = periodicity;
	}
	
	public String getPeriodicity() {
		return periodicity;
	}
	public void setPeriodicity(String periodicity) {
		this.periodicity = periodicity;
	}
	
}

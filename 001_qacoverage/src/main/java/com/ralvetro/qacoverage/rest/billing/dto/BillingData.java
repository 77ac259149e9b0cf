/*
 * Moves an account's billing address and VAT number between the billing-data endpoints and the
 * stored billing detail.
 */
package com.ralvetro.qacoverage.rest.billing.dto;

import com.ralvetro.qacoverage.persistence.billing.entity.BillingDetail;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Billing address and VAT number of an account, as sent and returned by the billing-data
 * endpoints. Both are kept as plain strings.
 */
@ApiModel(value = "BillingData", description = "Billing Data Model")
public class BillingData {
	
	@ApiModelProperty(position = 1, value = "address", example = "address")
	private String address;
	@ApiModelProperty(position = 2, value = "vat", example = "vat")
	private String vat;
	
	/**
	 * No-argument form used when a request body is bound; both fields start null.
	 */
	public BillingData() {
		super();
	}
	
	/**
	 * Copies the address and VAT number of the stored billing detail.
	 */
	public BillingData(BillingDetail billingDetail) {
		super();
		// billingDetail must not be null: a missing record throws NullPointerException here rather
		// than giving empty fields.
		this.address = billingDetail.getAddress();
		this.vat = billingDetail.getVat();
	}
	
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getVat() {
		return vat;
	}
	public void setVat(String vat) {
		this.vat = vat;
	}
	
}

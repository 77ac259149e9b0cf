/*
 * Carries client-supplied card details as a mutable bean: number, holder name, expiry date and CVC
 * as unparsed strings, plus a recurrence flag. The class stores values exactly as given and checks
 * no format or length. Any validation therefore has to happen wherever these values are read.
 */
package com.ralvetro.qacoverage.rest.billing.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "BillingPaymentMethodPostData", description = "Billing Payment Method Post Data Model")
public class BillingPaymentMethodPostData {
	
	@ApiModelProperty(position = 1, value = "ccNumber", example = "ccNumber")
	private String ccNumber;
	@ApiModelProperty(position = 2, value = "ccHolderName", example = "ccHolderName")
	private String ccHolderName;
	@ApiModelProperty(position = 3, value = "ccExpiryDate", example = "ccExpiryDate")
	private String ccExpiryDate;
	@ApiModelProperty(position = 4, value = "ccCvc", example = "ccCvc")
	private String ccCvc;
	/**
	 * A boxed Boolean, so an object built with the no-argument constructor keeps null here rather
	 * than false, and readers must handle true, false and null.
	 */
	@ApiModelProperty(position = 5, value = "isRecurrent", example = "isRecurrent")
	private Boolean isRecurrent;
	
	public String getCcNumber() {
		return ccNumber;
	}
	public void setCcNumber(String ccNumber) {
		this.ccNumber = ccNumber;
	}
	public String getCcHolderName() {
		return ccHolderName;
	}
	public void setCcHolderName(String ccHolderName) {
		this.ccHolderName = ccHolderName;
	}
	public String getCcExpiryDate() {
		return ccExpiryDate;
	}
	public void setCcExpiryDate(String ccExpiryDate) {
		this.ccExpiryDate = ccExpiryDate;
	}
	public String getCcCvc() {
		return ccCvc;
	}
	public void setCcCvc(String ccCvc) {
		this.ccCvc = ccCvc;
	}
	/**
	 * Named getIsRecurrent rather than isRecurrent, so JavaBeans naming exposes the property as
	 * isRecurrent, matching the field name.
	 */
	public Boolean getIsRecurrent() {
		return isRecurrent;
	}
	public void setIsRecurrent(Boolean isRecurrent) {
		this.isRecurrent = isRecurrent;
	}
	public BillingPaymentMethodPostData(String ccNumber, String ccHolderName,
			String ccExpiryDate, String ccCvc, Boolean isRecurrent) {
		super();
		this.ccNumber = ccNumber;
		this.ccHolderName = ccHolderName;
		this.ccExpiryDate = ccExpiryDate;
		this.ccCvc = ccCvc;
		this.isRecurrent = isRecurrent;
	}
	public BillingPaymentMethodPostData() {
		super();
	}
	
}

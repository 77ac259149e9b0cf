/*
 * Describes a stored payment method as four strings: an id, a method label, an anonymized card
 * number and a card type. Swagger marks each field READ_ONLY, but that only affects the generated
 * docs. The setters and the four-argument constructor still let code set every field.
 */
package com.ralvetro.qacoverage.rest.billing.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "BillingPaymentMethodData", description = "Billing Payment Method Data Model")
public class BillingPaymentMethodData{
	
	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "id", example = "UUID")
	private String id;
	@ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "method", example = "method")
	private String method;
	@ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "ccNumberAnonymized", example = "ccNumberAnonymized")
	private String ccNumberAnonymized;
	@ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "ccType", example = "ccType")
	private String ccType;
	

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	
	public String getCcNumberAnonymized() {
		return ccNumberAnonymized;
	}
	public void setCcNumberAnonymized(String ccNumberAnonymized) {
		this.ccNumberAnonymized = ccNumberAnonymized;
	}
	public String getCcType() {
		return ccType;
	}
	public void setCcType(String ccType) {
		this.ccType = ccType;
	}
	/**
	 * All four parameters are Strings, so the compiler cannot catch them being passed in the wrong
	 * order.
	 */
	public BillingPaymentMethodData(String id, String method,
			String ccNumberAnonymized, String ccType) {
		super();
		this.id = id;
		this.method = method;
		this.ccNumberAnonymized = ccNumberAnonymized;
		this.ccType = ccType;
	}
	public BillingPaymentMethodData() {
		super();
	}
	
}

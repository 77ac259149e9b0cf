/*
 * A Swagger-documented model with no fields; only a no-argument constructor is defined.
 */
package com.ralvetro.qacoverage.rest.billing.dto;

import io.swagger.annotations.ApiModel;

@ApiModel(value = "PaymentRequestData", description = "PaymentRequestData Model")
public class PaymentRequestData {
	
	public PaymentRequestData() {
		super();
	}
	
}

/*
 * Holds a billing summary as a mutable bean. Prices and dates are kept as preformatted strings,
 * the discount as a nullable Double and the free-plan flag as a primitive boolean. It nests one
 * BillingPaymentMethodData. An instance is built either empty and then filled through setters, or
 * in one call through the nine-argument constructor. The Swagger annotations only shape the
 * generated API docs and take no part at runtime.
 */
package com.ralvetro.qacoverage.rest.billing.dto;

import io.swagger.annotations.ApiModelProperty;

public class BillingDetailsData{
	
	@ApiModelProperty(position = 1, value = "annualPrice", example = "annualPrice")
	private String annualPrice;
	@ApiModelProperty(position = 2, value = "perpetualPrice", example = "perpetualPrice")
	private String perpetualPrice;
	@ApiModelProperty(position = 2, value = "monthlyPrice", example = "monthlyPrice")
	private String monthlyPrice;
	@ApiModelProperty(position = 3, value = "periodicity", example = "periodicity")
	private String periodicity;
	@ApiModelProperty(position = 4, value = "paymentMethod", example = "paymentMethod")
	private BillingPaymentMethodData paymentMethod;
	/**
	 * A wrapper type, so it stays null when never set, unlike isFreePlan, which defaults to false.
	 */
	@ApiModelProperty(position = 5, value = "annualDiscount", example = "annualDiscount")
	private Double annualDiscount;
	@ApiModelProperty(position = 6, value = "dueDate", example = "dueDate")
	private String dueDate;
	@ApiModelProperty(position = 7, value = "isFreePlan", example = "isFreePlan")
	private boolean isFreePlan;
	@ApiModelProperty(position = 6, value = "newEndDateAfterPayment", example = "newEndDateAfterPayment")
	private String newEndDateAfterPayment;
	public String getAnnualPrice() {
		return annualPrice;
	}
	public void setAnnualPrice(String annualPrice) {
		this.annualPrice = annualPrice;
	}
	
	public String getPerpetualPrice() {
		return perpetualPrice;
	}
	public void setPerpetualPrice(String perpetualPrice) {
		this.perpetualPrice = perpetualPrice;
	}
	public String getMonthlyPrice() {
		return monthlyPrice;
	}
	public void setMonthlyPrice(String monthlyPrice) {
		this.monthlyPrice = monthlyPrice;
	}
	public String getPeriodicity() {
		return periodicity;
	}
	public Double getAnnualDiscount() {
		return annualDiscount;
	}
	public void setAnnualDiscount(Double annualDiscount) {
		this.annualDiscount = annualDiscount;
	}
	public void setPeriodicity(String periodicity) {
		this.periodicity = periodicity;
	}
	public String getNewEndDateAfterPayment() {
		return newEndDateAfterPayment;
	}
	public void setNewEndDateAfterPayment(String newEndDateAfterPayment) {
		this.newEndDateAfterPayment = newEndDateAfterPayment;
	}
	/**
	 * Argument order differs from field order: dueDate comes before newEndDateAfterPayment and
	 * isFreePlan is last. Since most arguments are Strings, swapping two still compiles, for
	 * example passing monthlyPrice where perpetualPrice belongs.
	 */
	public BillingDetailsData(String annualPrice, String perpetualPrice, String monthlyPrice,
			String periodicity, BillingPaymentMethodData paymentMethod, Double annualDiscount, String dueDate,
			String newEndDateAfterPayment, boolean isFreePlan	) {
		super();
		this.perpetualPrice = perpetualPrice;
		this.annualPrice = annualPrice;
		this.monthlyPrice = monthlyPrice;
		this.periodicity = periodicity;
		this.isFreePlan = isFreePlan;
		this.paymentMethod = paymentMethod;
		this.annualDiscount = annualDiscount;
		this.dueDate = dueDate;
		this.newEndDateAfterPayment = newEndDateAfterPayment;
	}
	/**
	 * Under JavaBeans naming this getter and setFreePlan form a property called freePlan, not
	 * isFreePlan.
	 */
	public boolean  isFreePlan () {
		return isFreePlan;
	}
	public void setFreePlan(boolean  isFreePlan ) {
		this.isFreePlan = isFreePlan;
	}
	public BillingPaymentMethodData getPaymentMethod() {
		return paymentMethod;
	}
	public void setPaymentMethod(BillingPaymentMethodData paymentMethod) {
		this.paymentMethod = paymentMethod;
	}
	public String getDueDate() {
		return dueDate;
	}
	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}
	/**
	 * Leaves every reference field null and isFreePlan false, so the object has to be filled
	 * through setters afterwards.
	 */
	public BillingDetailsData() {
		super();
	}
	
}

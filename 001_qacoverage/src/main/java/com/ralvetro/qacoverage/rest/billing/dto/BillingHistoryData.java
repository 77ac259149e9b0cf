/*
 * Shapes one payment record into display-ready text for the billing history list. Whoever builds
 * the row does all the formatting, and the client shows the strings unchanged, so no field here is
 * parsed or checked.
 */
package com.ralvetro.qacoverage.rest.billing.dto;

import io.swagger.annotations.ApiModelProperty;

/**
 * One row of the payment history. Every value is preformatted text: the date in the account's
 * timezone, the amount with two decimals, empty strings where the row has no invoice.
 */
public class BillingHistoryData {
	
	@ApiModelProperty(position = 1, value = "invoiceId", example = "invoiceId")
	private String invoiceId;
	/**
	 * Text in the yyyy-MM-dd HH:mm:ss pattern of the example, already shifted to the account's
	 * timezone before it is stored here.
	 */
	@ApiModelProperty(position = 2, value = "paymentDate", example = "yyyy-MM-dd HH:mm:ss")
	private String paymentDate;
	@ApiModelProperty(position = 3, value = "ccType", example = "ccType")
	private String ccType;
	@ApiModelProperty(position = 4, value = "ccNumberLast4", example = "ccNumberLast4")
	private String ccNumberLast4;
	@ApiModelProperty(position = 5, value = "ccExpiry", example = "ccExpiry")
	private String ccExpiry;
	/**
	 * Amount as text with two decimals, so 10 arrives as "10.00"; being a string, it is not summed
	 * or compared numerically anywhere in this class.
	 */
	@ApiModelProperty(position = 6, value = "paidAmount", example = "10.00")
	private String paidAmount;
	@ApiModelProperty(position = 7, value = "transactionStatus", example = "transactionStatus")
	private String transactionStatus;
	/**
	 * Together with invoiceFilePath, this locates the invoice file. Both are empty strings on rows
	 * with no invoice, so a client should test for emptiness, not for null.
	 */
	@ApiModelProperty(position = 8, value = "invoiceFileName", example = "invoiceFileName")
	private String invoiceFileName;
	@ApiModelProperty(position = 9, value = "invoiceFilePath", example = "invoiceFilePath")
	private String invoiceFilePath;
	
	public BillingHistoryData() {
		super();
	}
	
	/**
	 * Takes nine String parameters in a fixed order: invoiceId, paymentDate, ccType,
	 * ccNumberLast4, ccExpiry, paidAmount, transactionStatus, invoiceFileName, invoiceFilePath.
	 * Passing two in the wrong order still compiles and silently swaps the displayed columns.
	 */
	public BillingHistoryData(String invoiceId, String paymentDate, String ccType, String ccNumberLast4,
			String ccExpiry, String paidAmount, String transactionStatus, String invoiceFileName,
			String invoiceFilePath) {
		super();
		this.invoiceId = invoiceId;
		this.paymentDate = paymentDate;
		this.ccType = ccType;
		this.ccNumberLast4 = ccNumberLast4;
		this.ccExpiry = ccExpiry;
		this.paidAmount = paidAmount;
		this.transactionStatus = transactionStatus;
		this.invoiceFileName = invoiceFileName;
		this.invoiceFilePath = invoiceFilePath;
	}
	
	public String getInvoiceId() {
		return invoiceId;
	}
	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
	}
	public String getPaymentDate() {
		return paymentDate;
	}
	public void setPaymentDate(String paymentDate) {
		this.paymentDate = paymentDate;
	}
	public String getCcType() {
		return ccType;
	}
	public void setCcType(String ccType) {
		this.ccType = ccType;
	}
	public String getCcNumberLast4() {
		return ccNumberLast4;
	}
	public void setCcNumberLast4(String ccNumberLast4) {
		this.ccNumberLast4 = ccNumberLast4;
	}
	public String getCcExpiry() {
		return ccExpiry;
	}
	public void setCcExpiry(String ccExpiry) {
		this.ccExpiry = ccExpiry;
	}
	public String getPaidAmount() {
		return paidAmount;
	}
	public void setPaidAmount(String paidAmount) {
		this.paidAmount = paidAmount;
	}
	public String getTransactionStatus() {
		return transactionStatus;
	}
	public void setTransactionStatus(String transactionStatus) {
		this.transactionStatus = transactionStatus;
	}
	public String getInvoiceFileName() {
		return invoiceFileName;
	}
	public void setInvoiceFileName(String invoiceFileName) {
		this.invoiceFileName = invoiceFileName;
	}
	public String getInvoiceFilePath() {
		return invoiceFilePath;
	}
	public void setInvoiceFilePath(String invoiceFilePath) {
		this.invoiceFilePath = invoiceFilePath;
	}
	
}

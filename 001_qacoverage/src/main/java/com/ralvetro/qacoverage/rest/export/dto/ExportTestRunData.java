/*
 * Request body for exporting test runs: the output format, the ids of the runs to export, and
 * which per-test-case columns to include. The format is a plain String, not the ExportTopicsFormat
 * enum, so this class accepts any value without checking it.
 */
package com.ralvetro.qacoverage.rest.export.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value="ExportTestRunData", description="Export TR Data Model")
public class ExportTestRunData {
	
	@ApiModelProperty(position=1
			,value="format",
			example="format")
	String format;
	
	@ApiModelProperty(position=2,
			value="trIds",
			example="trIds")
	List<String> trIds;

	/**
	 * Column names such as folder, executedBy or testResultStatus, as the example lists; the field
	 * is null when the two-argument constructor is used.
	 */
	@ApiModelProperty(position=3,
			value="testRunTestCaseFields",
			example="folder, executedBy, executedAt, testActualResult, testCaseId, testCaseTitle, testResultStatus")
	List<String> testRunTestCaseFields;
	
	public String getFormat() {
		return format;
	}

	/**
	 * Leaves testRunTestCaseFields null, so a caller must treat null as "no column list given".
	 */
	public ExportTestRunData(String format, List<String> trIds) {
		super();
		this.format = format;
		this.trIds = trIds;
	}

	public List<String> getTestRunTestCaseFields() {
		return testRunTestCaseFields;
	}

	public void setTestRunTestCaseFields(List<String> testRunTestCaseFields) {
		this.testRunTestCaseFields = testRunTestCaseFields;
	}

	public ExportTestRunData(String format, List<String> trIds, List<String> testRunTestCaseFields) {
		super();
		this.format = format;
		this.trIds = trIds;
		this.testRunTestCaseFields = testRunTestCaseFields;
	}
	
	public List<String> getTrIds() {
		return trIds;
	}
	public void setTrIds(List<String> trIds) {
		this.trIds = trIds;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Leaves all three fields null.
	 */
	public ExportTestRunData() {
		super();
	}

	
}

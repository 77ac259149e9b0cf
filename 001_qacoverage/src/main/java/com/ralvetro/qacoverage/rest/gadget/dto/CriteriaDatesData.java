/*
 * Holds a start and an end timestamp as a mutable bean with getters, setters and a toString that
 * prints both.
 */
package com.ralvetro.qacoverage.rest.gadget.dto;

import java.sql.Timestamp;

public class CriteriaDatesData {
	Timestamp criteriaStartDate;
	Timestamp criteriaEndDate;
	
	/**
	 * Both dates stay null until their setters run; neither setter rejects null or checks that the
	 * start precedes the end.
	 */
	public CriteriaDatesData() {
		
	}
	public Timestamp getCriteriaStartDate() {
		return criteriaStartDate;
	}
	public void setCriteriaStartDate(Timestamp criteriaStartDate) {
		this.criteriaStartDate = criteriaStartDate;
	}
	public Timestamp getCriteriaEndDate() {
		return criteriaEndDate;
	}
	public void setCriteriaEndDate(Timestamp criteriaEndDate) {
		this.criteriaEndDate = criteriaEndDate;
	}
	@Override
	public String toString() {
		return "CriteriaDatesData [criteriaStartDate=" + criteriaStartDate + ", criteriaEndDate=" + criteriaEndDate
				+ "]";
	}
	
}

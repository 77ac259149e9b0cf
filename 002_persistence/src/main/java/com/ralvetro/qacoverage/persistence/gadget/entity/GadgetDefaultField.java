/*
 * A named default field for gadgets, flagged by whether it relates to a test run; Gadget points to
 * one through gadgetDefaultFieldValue.
 */
package com.ralvetro.qacoverage.persistence.gadget.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Entity;

@Entity(name = "qacoverage_gadget_default_field")
public class GadgetDefaultField extends AbstractEntity {
	private String name;
	private boolean isRelatedToTestRun;
	
	public GadgetDefaultField() {
		
	}
	
	public GadgetDefaultField(String name,boolean isRelatedToTestRun) {
		this.name = name;
		this.isRelatedToTestRun = isRelatedToTestRun;
		
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isRelatedToTestRun() {
		return isRelatedToTestRun;
	}
	public void setRelatedToTestRun(boolean isRelatedToTestRun) {
		this.isRelatedToTestRun = isRelatedToTestRun;
	}
	
	
}

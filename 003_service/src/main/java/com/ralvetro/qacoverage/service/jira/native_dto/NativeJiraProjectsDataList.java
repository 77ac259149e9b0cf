/*
 * Builds a list of projects from a paged project result, keeping the page's total count alongside
 * the converted entries.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

import java.util.ArrayList;
import java.util.List;

public class NativeJiraProjectsDataList {
	
	private int total;
	private List<NativeJiraProjectData> projects;
	
	/**
	 * Each project in the page's values is wrapped in a NativeJiraProjectData, in page order. A
	 * null page or a null values list throws NullPointerException.
	 */
	public NativeJiraProjectsDataList(PageBeanProject pageBeanProject) {
		projects = new ArrayList<NativeJiraProjectData>();
		total = pageBeanProject.getTotal();
		for (NativeJiraProject p : pageBeanProject.getValues()) {
			projects.add(new NativeJiraProjectData(p));
		}
	}
	
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public List<NativeJiraProjectData> getProjects() {
		return projects;
	}
	public void setProjects(List<NativeJiraProjectData> projects) {
		this.projects = projects;
	}
	

}

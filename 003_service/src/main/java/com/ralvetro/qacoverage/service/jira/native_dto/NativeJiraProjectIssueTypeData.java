/*
 * Holds one project's list of issue types; the field is public and also has a getter and setter.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

import java.util.List;

public class NativeJiraProjectIssueTypeData {
	
	public List<NativeJiraIssueType> issuetypes;

	public List<NativeJiraIssueType> getIssuetypes() {
		return issuetypes;
	}

	public void setIssuetypes(List<NativeJiraIssueType> issuetypes) {
		this.issuetypes = issuetypes;
	}
		
}

/*
 * Jackson target for one entry of the process list. Unknown keys are dropped, and each nested
 * project uses the same project type as the project endpoints.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A work process. projects is only filled when the list is requested with $expand=projects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevopsProcessItemNativeDTO {

	private String typeId;
	/**
	 * Null, not empty, when the response has no projects key.
	 */
	private List<AzureDevopsProjectNativeDTO> projects;

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public List<AzureDevopsProjectNativeDTO> getProjects() {
		return projects;
	}

	public void setProjects(List<AzureDevopsProjectNativeDTO> projects) {
		this.projects = projects;
	}

}

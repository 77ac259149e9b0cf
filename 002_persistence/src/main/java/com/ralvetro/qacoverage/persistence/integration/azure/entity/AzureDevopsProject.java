/*
 * JPA entity that records one Azure DevOps project id under an AzureDevopsConnectionProject.
 */
package com.ralvetro.qacoverage.persistence.integration.azure.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_integration_azure_project")
public class AzureDevopsProject extends AbstractEntity {

	/**
	 * Text id of the project on the Azure side, kept in its own column apart from the entity's own
	 * key.
	 */
	@Column(name = "azure_project_id")
	private String projectId;

	/**
	 * Owning side of the parent's azureProjects list. This field decides which foreign key is
	 * written, so it must be set for the child to be stored under its parent.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="FK_integration_azure_connection_project_Id", nullable = true, insertable = true, updatable = true)
	AzureDevopsConnectionProject azureConnectionProject;

	public AzureDevopsProject(final String projectId) {
		super();
		this.projectId = projectId;
	}

	public AzureDevopsProject(){

	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(final String projectId) {
		this.projectId = projectId;
	}

	public AzureDevopsConnectionProject getAzureConnectionProject() {
		return azureConnectionProject;
	}

	public void setAzureConnectionProject(final AzureDevopsConnectionProject azureConnectionProject) {
		this.azureConnectionProject = azureConnectionProject;
	}

}

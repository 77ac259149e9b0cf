/*
 * JPA entity that ties one Project to an AzureDevopsConnection and holds the AzureDevopsProject
 * rows for that pairing. The child list is the inverse side of the association. A child is linked
 * only once its azureConnectionProject field points back here, and addAzureProjects sets that
 * field before adding the child.
 */
package com.ralvetro.qacoverage.persistence.integration.azure.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.project.entity.Project;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_integration_azure_connection_project")
public class AzureDevopsConnectionProject extends AbstractEntity {

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="FK_integration_azure_connection_Id", nullable = true, insertable = true, updatable = true)
	private AzureDevopsConnection azureConnection;

	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="FK_project_Id", nullable = true, insertable = true, updatable = true)
	private Project project;

	/**
	 * Cascade ALL with orphanRemoval: children are saved along with this entity, and a child
	 * dropped from the list is deleted on flush.
	 */
	@OneToMany(mappedBy = "azureConnectionProject",cascade = CascadeType.ALL,orphanRemoval = true)
	private List<AzureDevopsProject> azureProjects = new ArrayList<>();

	/**
	 * Stores the given list as is and does not set each child's back-reference; use
	 * addAzureProjects when the children must point back here.
	 */
	public AzureDevopsConnectionProject(final AzureDevopsConnection azureConnection, final Project project, final List<AzureDevopsProject> azureProjects) {
		super();
		this.azureConnection = azureConnection;
		this.project = project;
		this.azureProjects = azureProjects;
	}

	public AzureDevopsConnectionProject(){

	}

	public AzureDevopsConnection getAzureConnection() {
		return azureConnection;
	}

	public void setAzureConnection(final AzureDevopsConnection azureConnection) {
		this.azureConnection = azureConnection;
	}

	public Project getProject() {
		return project;
	}


	public void addAzureProjects(final List<AzureDevopsProject> azureProjects) {
		azureProjects.forEach(azureProject -> azureProject.setAzureConnectionProject(this));
		this.azureProjects.addAll(azureProjects);
	}

	public void setProject(final Project project) {
		this.project = project;
	}

	public List<AzureDevopsProject> getAzureProjects() {
		return azureProjects;
	}

	public void setAzureProjects(final List<AzureDevopsProject> azureProjects) {
		this.azureProjects = azureProjects;
	}

	/**
	 * Matches by id rather than by identity, so any instance with the same id removes the held
	 * one. Every child in the list needs a non-null id.
	 */
	public void removeAzureProject(final AzureDevopsProject azureProject) {
		azureProjects.removeIf(el -> el.getId().equals(azureProject.getId()));
	}

	public void delete(final AzureDevopsConnectionProject azureConnectionProject){

	}
}

/*
 * Ties a Jira connection to one project and holds the Jira projects picked for it. The Jira
 * projects own their foreign key, so setJiraProjects and addJiraProjects point each one back here
 * before adding it. Cascade ALL with orphan removal then saves new entries and deletes those
 * removed from the list.
 */
package com.ralvetro.qacoverage.persistence.integration.jira.entity;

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

@Entity(name = "qacoverage_integration_jira_connection_project")
public class JiraConnectionProject extends AbstractEntity {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_integration_jira_connection_Id", nullable = true, insertable = true, updatable = true)
    private JiraConnection jiraConnection;

    /**
     * One-to-one owned here: FK_project_Id is written from this field and may be null.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_project_Id", nullable = true, insertable = true, updatable = true)
    private Project project;

    @OneToMany(mappedBy = "jiraConnectionProject", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<JiraProject> jiraProjects = new ArrayList<JiraProject>();

    public JiraConnectionProject() {

    }

    /**
     * Takes the list as given and does not set each Jira project's back-reference.
     */
    public JiraConnectionProject(Project project, List<JiraProject> jiraProjects) {
        this.project = project;
        this.jiraProjects = jiraProjects;
    }

    public JiraConnection getJiraConnection() {
        return jiraConnection;
    }

    public void setJiraConnection(JiraConnection jiraConnection) {
        this.jiraConnection = jiraConnection;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public List<JiraProject> getJiraProjects() {
        return jiraProjects;
    }

    /**
     * Refills the existing list instead of replacing it, so removed entries are treated as
     * orphans. Passing the list returned by getJiraProjects empties it, because that list is
     * cleared before the add.
     */
    public void setJiraProjects(List<JiraProject> jiraProjects) {
        this.jiraProjects.clear();
        jiraProjects.forEach(jiraProject -> jiraProject.setJiraConnectionProject(this));
        this.jiraProjects.addAll(jiraProjects);
    }

    public void addJiraProjects(List<JiraProject> jiraProjects) {
        jiraProjects.forEach(jiraProject -> jiraProject.setJiraConnectionProject(this));
        this.jiraProjects.addAll(jiraProjects);
    }

    /**
     * Matches by id rather than by reference and removes every match; the removed rows are deleted
     * on flush.
     */
    public void removeJiraProject(JiraProject jiraProject) {
        this.jiraProjects.removeIf(el -> el.getId().equals(jiraProject.getId()));
    }
}

/*
 * Stores a Jira connection for an account: its name, description and authorization type, the
 * project mappings attached to it, and a credential record that is either 3LO or basic auth. The
 * child entities own the foreign keys through mappedBy, so a link is written only when the child's
 * jiraConnection field points here. The auth constructors and setters set that back-reference
 * before they store the child. Cascade ALL with orphan removal means saving or deleting a
 * connection also saves or deletes its children, and a child dropped from this side has its row
 * deleted.
 */
package com.ralvetro.qacoverage.persistence.integration.jira.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_integration_jira_connection")
public class JiraConnection extends AbstractEntity {

    @Column(name = "name")
    private String name;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "authorization_type")
    private String authorizationType;

    /**
     * Lazy, nullable foreign key to the owning account; unlike the child links, this column is
     * written from this side.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_account_Id", nullable = true, insertable = true, updatable = true)
    private Account account;

    /**
     * Removing an element from this list deletes its row on flush, because orphanRemoval is set.
     */
    @OneToMany(mappedBy = "jiraConnection", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<JiraConnectionProject> jiraConnectionProject = new ArrayList<JiraConnectionProject>();

    /**
     * Both auth fields start null, and each constructor fills at most one of them.
     */
    @OneToOne(mappedBy = "jiraConnection", cascade = CascadeType.ALL, orphanRemoval = true)
    private JiraConnection3LOAuth jiraConnection3LOAuth = null;

    @OneToOne(mappedBy = "jiraConnection", cascade = CascadeType.ALL, orphanRemoval = true)
    private JiraConnectionBasicAuth jiraConnectionBasicAuth = null;


    public JiraConnection() {

    }

    /**
     * Leaves both auth records null and takes the project list as given; each project's own
     * jiraConnection field decides the stored link.
     */
    public JiraConnection(String name, String description, Account account, List<JiraConnectionProject> jiraConnectionProject, String authorizationType) {
        this.name = name;
        this.authorizationType = authorizationType;
        this.description = description;
        this.account = account;
        this.jiraConnectionProject = jiraConnectionProject;
    }

    /**
     * The back-reference is set before the record is stored, so a null jiraConnection3LOAuth
     * throws NullPointerException.
     */
    public JiraConnection(String name, String description, Account account, String authorizationType, JiraConnection3LOAuth jiraConnection3LOAuth) {
        this.name = name;
        this.description = description;
        this.authorizationType = authorizationType;
        this.account = account;
        jiraConnection3LOAuth.setJiraConnection(this);
        this.jiraConnection3LOAuth = jiraConnection3LOAuth;
    }

    public JiraConnection(String name, String description, Account account, String authorizationType, JiraConnectionBasicAuth jiraConnectionBasicAuth) {
        this.name = name;
        this.description = description;
        this.authorizationType = authorizationType;
        this.account = account;
        jiraConnectionBasicAuth.setJiraConnection(this);
        this.jiraConnectionBasicAuth = jiraConnectionBasicAuth;
    }

    public JiraConnection3LOAuth getJiraConnection3LOAuth() {
        return jiraConnection3LOAuth;
    }

    /**
     * The argument must be non-null, as in the constructor; a record it replaces becomes an orphan
     * and is deleted on flush.
     */
    public void setJiraConnection3LOAuth(JiraConnection3LOAuth jiraConnection3LOAuth) {
        jiraConnection3LOAuth.setJiraConnection(this);
        this.jiraConnection3LOAuth = jiraConnection3LOAuth;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthorizationType() {
        return authorizationType;
    }

    public void setAuthorizationType(String authorizationType) {
        this.authorizationType = authorizationType;
    }

    public JiraConnectionBasicAuth getJiraConnectionBasicAuth() {
        return jiraConnectionBasicAuth;
    }

    public void setJiraConnectionBasicAuth(JiraConnectionBasicAuth jiraConnectionBasicAuth) {
        jiraConnectionBasicAuth.setJiraConnection(this);
        this.jiraConnectionBasicAuth = jiraConnectionBasicAuth;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public List<JiraConnectionProject> getJiraConnectionProject() {
        return jiraConnectionProject;
    }

    /**
     * Replaces the list object itself, while JiraConnectionProject.setJiraProjects refills its
     * existing list.
     */
    public void setJiraConnectionProject(List<JiraConnectionProject> jiraConnectionProject) {
        this.jiraConnectionProject = jiraConnectionProject;
    }

}

/*
 * JPA entity for a project within an account: its descriptive columns, lazy links to media, menu
 * schema and avatar, and the collections and integration links attached to it. For collections
 * mapped with cascade and orphan removal, adding or removing entries here is what creates or
 * deletes rows on flush, while the foreign key itself lives on the child. Sprints and packages are
 * mapped without cascade, and packages is the inverse of AccountPackage.projects. The three
 * connection flags sit beside the integration links and nothing here keeps the two in step.
 */
package com.ralvetro.qacoverage.persistence.project.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnectionProject;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnectionProject;
import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.entity.TestRunWebhookConnectionProject;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_project")
public class Project extends AbstractEntity {

    @Column(name = "name")
    private String name;

    @Column(name = "project_key")
    private String projectKey;

    /**
     * Mapped as TEXT so long descriptions are not limited to the default column length.
     */
    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    /**
     * Optional icon media, lazy like the other single links, so first access needs an open
     * persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Media_Id", nullable = true, insertable = true, updatable = true)
    private Media icon;

    /**
     * The join column is non-nullable, so a project must have an account before it is saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id", nullable = false)
    private Account account;

    /**
     * Also non-nullable; the nine-argument constructor does not set it, so callers using that one
     * must call setProjectMenuSchema before saving.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Project_Menu_Schema_Id", nullable = false, insertable = true, updatable = true)
    private ProjectMenuSchema projectMenuSchema;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Avatar_Id", nullable = true, insertable = true, updatable = true)
    private Avatar avatar;

    /**
     * ProjectMedia.project owns the foreign key, so addProjectMedia only updates this list and the
     * ProjectMedia must already point at this project; removing an entry deletes its row on flush.
     */
    @OneToMany(mappedBy = "project",
            cascade = CascadeType.ALL,
            orphanRemoval = true)
    private List<ProjectMedia> projectMedias = new ArrayList<>();

    /**
     * Entries are ProjectUser rows kept in a list, so duplicates are allowed and iteration order
     * is what getCreatedBy uses when picking the first owner.
     */
    @OneToMany(
            mappedBy = "project",
            cascade = CascadeType.ALL,
            orphanRemoval = true
    )
    private Collection<ProjectUser> assignedUsers = new ArrayList<>();

    @OneToMany(
            mappedBy = "project",
            cascade = CascadeType.ALL,
            orphanRemoval = true
    )
    private List<RecentUsedProject> recentUsedProjects = new ArrayList<>();

    /**
     * Each TopicFolder holds the project foreign key; with orphan removal, this list decides which
     * folders survive a flush.
     */
    @OneToMany(
            mappedBy = "project",
            cascade = CascadeType.ALL,
            orphanRemoval = true
    )
    private List<TopicFolder> topicFolders = new ArrayList<>();

    /**
     * No cascade or orphan removal: sprints must be saved and deleted on their own, and dropping
     * one from this list changes nothing in the database.
     */
    @OneToMany(
            mappedBy = "project"
    )
    private List<Sprint> sprints = new ArrayList<>();


    /**
     * Inverse side of AccountPackage.projects, which owns the join table, so changes made only to
     * this collection are not persisted.
     */
    @ManyToMany(
            mappedBy = "projects"
    )
    private Collection<AccountPackage> packages = new ArrayList<>();

    /**
     * Stored as a bit that defaults to 0; the flag is kept apart from jiraConnectionProject and is
     * not derived from it.
     */
    @Column(name = "hasJiraProjectConnection", columnDefinition = "bit default 0")
    private boolean hasJiraProjectConnection = false;

    @Column(name = "hasAzureProjectConnection", columnDefinition = "bit default 0")
    private boolean hasAzureProjectConnection = false;

    /**
     * Neither multi-argument constructor sets this flag, so it stays false until
     * setHasTestRunWebhookProjectConnection is called.
     */
    @Column(name = "hasTestRunWebhookProjectConnection", columnDefinition = "bit default 0")
    private boolean hasTestRunWebhookProjectConnection = false;

    /**
     * Project owns this link through its own join column; cascade saves or deletes the link with
     * the project, and replacing it or setting it to null deletes the old link row on flush.
     */
    @OneToOne(
            fetch = FetchType.LAZY,
            cascade = CascadeType.ALL,
            orphanRemoval = true
    )
    @JoinColumn(name = "FK_integration_jira_connection_project_Id", nullable = true, insertable = true, updatable = true)
    private JiraConnectionProject jiraConnectionProject;

    /**
     * The link row also stores its own project column, which
     * TestRunWebhookConnectionProjectRepository.findByProjectId reads, so set both sides when
     * attaching a connection.
     */
    @OneToOne(
            fetch = FetchType.LAZY,
            cascade = CascadeType.ALL,
            orphanRemoval = true
    )
    @JoinColumn(name = "FK_integration_test_run_webhook_connection_project_Id", nullable = true, insertable = true, updatable = true)
    private TestRunWebhookConnectionProject testRunWebhookConnectionProject;

    /**
     * Same ownership, cascade and orphan-removal rules as the Jira link above.
     */
    @OneToOne(
            fetch = FetchType.LAZY,
            cascade = CascadeType.ALL,
            orphanRemoval = true
    )
    @JoinColumn(name = "FK_integration_azure_connection_project_Id", nullable = true, insertable = true, updatable = true)
    private AzureDevopsConnectionProject azureConnectionProject;


    /**
     * No-argument constructor that JPA needs; collections start empty and all flags false.
     */
    public Project() {
    }

    public List<Sprint> getSprints() {
        return sprints;
    }

    public void setSprints(List<Sprint> sprints) {
        this.sprints = sprints;
    }

    public boolean isHasTestRunWebhookProjectConnection() {
        return hasTestRunWebhookProjectConnection;
    }

    public void setHasTestRunWebhookProjectConnection(boolean hasTestRunWebhookProjectConnection) {
        this.hasTestRunWebhookProjectConnection = hasTestRunWebhookProjectConnection;
    }

    public TestRunWebhookConnectionProject getTestRunWebhookConnectionProject() {
        return testRunWebhookConnectionProject;
    }

    public void setTestRunWebhookConnectionProject(TestRunWebhookConnectionProject testRunWebhookConnectionProject) {
        this.testRunWebhookConnectionProject = testRunWebhookConnectionProject;
    }

    /**
     * Leaves icon null and assignedUsers as its initial empty list.
     */
    public Project(String name, String projectKey, String description, Account account, ProjectMenuSchema projectMenuSchema, Avatar avatar, boolean hasJiraProjectConnection, boolean hasAzureProjectConnection) {
        this.name = name;
        this.projectKey = projectKey;
        this.description = description;
        this.account = account;
        this.projectMenuSchema = projectMenuSchema;
        this.avatar = avatar;
        this.hasJiraProjectConnection = hasJiraProjectConnection;
        this.hasAzureProjectConnection = hasAzureProjectConnection;
    }

    public ProjectMenuSchema getProjectMenuSchema() {
        return projectMenuSchema;
    }

    public List<ProjectMedia> getProjectMedias() {
        return projectMedias;
    }

    public void setProjectMedias(List<ProjectMedia> projectMedias) {
        this.projectMedias = projectMedias;
    }

    public void setProjectMenuSchema(ProjectMenuSchema projectMenuSchema) {
        this.projectMenuSchema = projectMenuSchema;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    public boolean isHasJiraProjectConnection() {
        return hasJiraProjectConnection;
    }

    public void setHasJiraProjectConnection(boolean hasJiraProjectConnection) {
        this.hasJiraProjectConnection = hasJiraProjectConnection;
    }

    public JiraConnectionProject getJiraConnectionProject() {
        return jiraConnectionProject;
    }

    public void setJiraConnectionProject(JiraConnectionProject jiraConnectionProject) {
        this.jiraConnectionProject = jiraConnectionProject;
    }

    public String getName() {
        return name;
    }

    public Collection<AccountPackage> getPackages() {
        return packages;
    }

    public void setPackages(Collection<AccountPackage> packages) {
        this.packages = packages;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public Media getIcon() {
        return icon;
    }

    public void setIcon(Media icon) {
        this.icon = icon;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public boolean isHasAzureProjectConnection() {
        return hasAzureProjectConnection;
    }

    public void setHasAzureProjectConnection(boolean hasAzureProjectConnection) {
        this.hasAzureProjectConnection = hasAzureProjectConnection;
    }

    public AzureDevopsConnectionProject getAzureConnectionProject() {
        return azureConnectionProject;
    }

    public void setAzureConnectionProject(AzureDevopsConnectionProject azureConnectionProject) {
        this.azureConnectionProject = azureConnectionProject;
    }

    /**
     * Replaces the initial empty list with the caller's collection, which the user helpers then
     * iterate and modify, so it must be non-null and mutable; projectMenuSchema is left null.
     */
    public Project(String name, String projectKey, String description, Media icon, Account account, Avatar avatar, Collection<ProjectUser> assignedUsers, boolean hasJiraProjectConnection, boolean hasAzureProjectConnection) {
        this.name = name;
        this.projectKey = projectKey;
        this.description = description;
        this.icon = icon;
        this.account = account;
        this.avatar = avatar;
        this.assignedUsers = assignedUsers;
        this.hasJiraProjectConnection = hasJiraProjectConnection;
        this.hasAzureProjectConnection = hasAzureProjectConnection;
    }

    public void setAssignedUsers(Collection<ProjectUser> assignedUsers) {
        this.assignedUsers = assignedUsers;
    }

    /**
     * Maps every assignment to its user in iteration order, so a user assigned twice appears
     * twice.
     */
    public List<User> getUsers() {
        return assignedUsers.stream().map(ProjectUser::getUser).collect(Collectors.toList());
    }

    public Collection<ProjectUser> getAssignedUsers() {
        return assignedUsers;
    }

    /**
     * Collects into a Set, so each role appears once: users holding roles R1, R1 and R2 give two
     * roles.
     */
    public Collection<UserProjectRole> getUsedProjectRoles() {
        return assignedUsers.stream().map(ProjectUser::getUserProjectRole).collect(Collectors.toSet());
    }

    /**
     * Returns the user of the first assignment flagged owner, or null when none is; with entries A
     * (not owner), B (owner), C (owner) it returns B's user.
     */
    public User getCreatedBy() {
        return assignedUsers.stream().filter(ProjectUser::isOwner).map(ProjectUser::getUser).findFirst().orElse(null);
    }


    /**
     * The new ProjectUser is built with the project argument rather than this, and that argument
     * becomes its stored foreign key; pass this same project so the row belongs to the list it is
     * added to.
     */
    public void addAssignedUser(Project project, User user, boolean isOwner, UserProjectRole role) {
        assignedUsers.add(new ProjectUser(user, project, isOwner, role));
    }

    /**
     * Removes the first entry equal to the argument; orphan removal then deletes that row on
     * flush.
     */
    public void removeAssignedUser(ProjectUser projectUser) {
        assignedUsers.remove(projectUser);
    }

    public void addProjectMedia(ProjectMedia media) {
        projectMedias.add(media);
    }

    public void removeProjectMedia(ProjectMedia media) {
        projectMedias.remove(media);
    }

    /**
     * As with media, RecentUsedProject.project owns the foreign key, so the added entry must
     * already reference this project.
     */
    public void addRecentUsedProject(RecentUsedProject recentUsedProject) {
        recentUsedProjects.add(recentUsedProject);
    }

    public void removeRecentUsedProject(RecentUsedProject recentUsedProject) {
        recentUsedProjects.remove(recentUsedProject);
    }

    public List<RecentUsedProject> getRecentUsedProjects() {
        return recentUsedProjects;
    }

    public void setRecentUsedProjects(List<RecentUsedProject> recentUsedProjects) {
        this.recentUsedProjects = recentUsedProjects;
    }

    public List<TopicFolder> getTopicFolders() {
        return topicFolders;
    }

    /**
     * Swapping in a new list on a loaded project breaks Hibernate's tracking of this
     * orphan-removal collection and fails at flush; changing the list in place, as
     * removeAllFolders does, avoids that.
     */
    public void setTopicFolders(List<TopicFolder> topicFolders) {
        this.topicFolders = topicFolders;
    }

    /**
     * Empties the list in place, so orphan removal deletes every folder row on the next flush.
     */
    public void removeAllFolders() {
        topicFolders.clear();
    }
}

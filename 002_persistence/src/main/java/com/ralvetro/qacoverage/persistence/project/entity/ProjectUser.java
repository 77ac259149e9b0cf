/*
 * JPA entity linking a user to a project, with an owner flag and an optional project role; each
 * link is loaded lazily. It also owns the recent-selection records that point back at it. Those
 * records are saved and deleted together with this row.
 */
package com.ralvetro.qacoverage.persistence.project.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_project_user")
public class ProjectUser extends AbstractEntity {

    /**
     * The join column is nullable, so a row can be stored without a user; the user is only loaded
     * from the database when first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            name = "FK_User_Id",
            nullable = true,
            insertable = true,
            updatable = true
    )
    private User user;

    /**
     * Also nullable, so a membership row may exist with no project attached.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            name = "FK_Project_Id",
            nullable = true,
            insertable = true,
            updatable = true
    )
    private Project project;

    /**
     * Defaults to true, so an instance made with the no-argument constructor counts as an owner
     * until setOwner(false) is called.
     */
    @Column(name = "is_Owner")
    private boolean isOwner = true;

    @ManyToOne(
            fetch = FetchType.LAZY
    )
    @JoinColumn(
            name = "FK_User_Project_Role_Id",
            nullable = true,
            insertable = true,
            updatable = true
    )
    private UserProjectRole userProjectRole;

    /**
     * The projectUser field on the child holds the foreign key, so a record added here without its
     * projectUser set is not linked on save. With cascade ALL and orphan removal, deleting this
     * row deletes its records, and dropping one from the list deletes it on flush.
     */
    @OneToMany(
            mappedBy = "projectUser",
            cascade = CascadeType.ALL,
            orphanRemoval = true
    )
    private List<RecentSelectedProjectUser> recentSelectedProjectUsers = new ArrayList<>();

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public List<RecentSelectedProjectUser> getRecentSelectedProjectUsers() {
        return recentSelectedProjectUsers;
    }

    public void setRecentSelectedProjectUsers(List<RecentSelectedProjectUser> recentSelectedProjectUsers) {
        this.recentSelectedProjectUsers = recentSelectedProjectUsers;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean owner) {
        isOwner = owner;
    }

    public ProjectUser(User user, Project project, boolean isOwner, UserProjectRole userProjectRole) {
        this.user = user;
        this.project = project;
        this.isOwner = isOwner;
        this.userProjectRole = userProjectRole;
    }

    public UserProjectRole getUserProjectRole() {
        return userProjectRole;
    }

    public void setUserProjectRole(UserProjectRole userProjectRole) {
        this.userProjectRole = userProjectRole;
    }

    /**
     * No-argument constructor needed by JPA to build instances when loading rows.
     */
    public ProjectUser() {
    }
}

/*
 * JPA entity recording that a user selected a particular project membership; both links are
 * required columns, and it is created, saved and deleted through the owning ProjectUser's cascaded
 * list.
 */
package com.ralvetro.qacoverage.persistence.project.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_recent_selected_project_user")
public class RecentSelectedProjectUser extends AbstractEntity {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            name = "FK_User_Id",
            nullable = false,
            insertable = true,
            updatable = true
    )
    private User selectedBy;

    /**
     * Owning side of ProjectUser.recentSelectedProjectUsers; only this field writes the foreign
     * key, so it must be set before saving or the non-null constraint fails.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            name = "FK_Project_User_Id",
            nullable = false,
            insertable = true,
            updatable = true
    )
    private ProjectUser projectUser;

    public User getSelectedBy() {
        return selectedBy;
    }

    public void setSelectedBy(User selectedBy) {
        this.selectedBy = selectedBy;
    }

    public ProjectUser getProjectUser() {
        return projectUser;
    }

    public void setProjectUser(ProjectUser projectUser) {
        this.projectUser = projectUser;
    }

    public RecentSelectedProjectUser(User selectedBy, ProjectUser projectUser) {
        this.selectedBy = selectedBy;
        this.projectUser = projectUser;
    }

    /**
     * No-argument constructor for JPA; it leaves both required links null.
     */
    public RecentSelectedProjectUser() {
    }
}

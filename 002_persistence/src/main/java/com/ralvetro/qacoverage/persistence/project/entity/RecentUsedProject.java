/*
 * JPA entity storing when a user used a project, as a full timestamp plus required lazy links to
 * the user and the project. The repository can look up the row for a given project and user.
 */
package com.ralvetro.qacoverage.persistence.project.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity(name = "qacoverage_recent_used_project")
public class RecentUsedProject extends AbstractEntity {

    public Date getUsedAt() {
        return usedAt;
    }

    /**
     * TIMESTAMP keeps both date and time; the column is non-null, so saving without a time fails
     * at the database.
     */
    @Column(name = "used_at", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date usedAt;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            name = "FK_User_Id",
            nullable = false,
            insertable = true,
            updatable = true
    )
    private User user;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            name = "FK_Project_Id",
            nullable = false,
            insertable = true,
            updatable = true
    )
    private Project project;

    /**
     * JPA constructor; usedAt stays null here and must be set before persisting.
     */
    public RecentUsedProject() {
    }

    public RecentUsedProject(Date usedAt, User user, Project project) {
        this.usedAt = usedAt;
        this.user = user;
        this.project = project;
    }

    /**
     * Together with the repository lookup by project and user, lets an existing row get a new time
     * instead of a second row being inserted.
     */
    public void setUsedAt(Date usedAt) {
        this.usedAt = usedAt;
    }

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
}

/*
 * JPA entity for one link row between a User and a Dashboard, mapped to qacoverage_dashboard_user,
 * with an is_owner flag on the row. Both foreign keys are not null, so user and dashboard must be
 * set before the row is flushed.
 */
package com.ralvetro.qacoverage.persistence.dashboard.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A user a dashboard is shared with; the flag marks the dashboard's owner.
 */
@Entity(name = "qacoverage_dashboard_user")
public class DashboardUser extends AbstractEntity {

    /**
     * Lazy many-to-one, so one user can appear in many dashboard rows and is fetched only on
     * access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_User_Id", nullable = false)
    private User user;

    /**
     * Owning side of Dashboard.assignedUsers.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Dashboard_Id", nullable = false)
    private Dashboard dashboard;

    /**
     * A primitive boolean, so it defaults to false and a row built without it is a non-owner.
     */
    @Column(name = "is_owner")
    private boolean isOwner;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public DashboardUser() {
    }

    public DashboardUser(User user, Dashboard dashboard, boolean isOwner) {
        this.user = user;
        this.dashboard = dashboard;
        this.isOwner = isOwner;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Dashboard getDashboard() {
        return dashboard;
    }

    public void setDashboard(Dashboard dashboard) {
        this.dashboard = dashboard;
    }

    public boolean isOwner() {
        return isOwner;
    }

    /**
     * Together with isOwner this forms the bean accessor pair for a boolean property named owner.
     */
    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }
}

/*
 * JPA entity for a named, keyed dashboard that belongs to one account and owns its gadgets and its
 * user assignments. Both child collections cascade every operation and remove orphans. Their
 * setters therefore refill the existing collections in place instead of replacing them, so the
 * persistence provider keeps tracking the same instances. User assignments are DashboardUser
 * links, and the owner is found by scanning those links.
 */
package com.ralvetro.qacoverage.persistence.dashboard.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.gadget.entity.Gadget;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_dashboard")
public class Dashboard extends AbstractEntity {

    @Column(name = "name")
    private String name;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "dashboard_key")
    private String dashboardKey;

    /**
     * Gadgets are owned by this dashboard: saving or deleting the dashboard cascades to them, and
     * a gadget taken out of this list is deleted as an orphan.
     */
    @OneToMany(mappedBy = "dashboard", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<Gadget> gadgets = new ArrayList<>();

    @OneToMany(mappedBy = "dashboard", cascade = CascadeType.ALL, orphanRemoval = true)
    private Collection<DashboardUser> assignedUsers = new ArrayList<>(); //includes the owner

    /**
     * Required, lazily loaded owning account; because the column is not nullable, a dashboard
     * built with the three-argument constructor needs setAccount before it is saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id", nullable = false)
    private Account account;

    /**
     * No-argument constructor required by JPA.
     */
    public Dashboard() {
    }

    public Dashboard(String name, String description, String dashboardKey) {
        this.name = name;
        this.description = description;
        this.dashboardKey = dashboardKey;
    }

    /**
     * Each given user becomes a new DashboardUser built with this dashboard and a true flag. An
     * empty collection leaves no assignments, and a null collection throws NullPointerException in
     * the loop.
     */
    public Dashboard(String name, String description, String dashboardKey, Collection<User> assignedUsers, Account account) {
        this.name = name;
        this.description = description;
        this.dashboardKey = dashboardKey;
        for (User user : assignedUsers) {
            this.assignedUsers.add(new DashboardUser(user, this, true));
        }
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDashboardKey() {
        return dashboardKey;
    }

    public void setDashboardKey(String dashboardKey) {
        this.dashboardKey = dashboardKey;
    }

    public Collection<DashboardUser> getAssignedUsers() {
        return assignedUsers;
    }

    /**
     * Clears and refills the existing collection instead of swapping the reference, so orphan
     * removal sees dropped links. Each added link is then pointed back at this dashboard, which
     * keeps the owning side of the mappedBy relation in step.
     */
    public void setAssignedUsers(Collection<DashboardUser> assignedUsers) {
        this.assignedUsers.clear();
        this.assignedUsers.addAll(assignedUsers);
        this.assignedUsers.forEach(assignedUser -> assignedUser.setDashboard(this));
    }

    /**
     * Returns the first assignment, in iteration order, whose isOwner is true, or null when the
     * collection is empty or no link is flagged.
     */
    public DashboardUser getDashboardOwner() {
        for (DashboardUser dashboardUser : this.assignedUsers) {
            if (dashboardUser.isOwner()) {
                return dashboardUser;
            }
        }
        return null;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public List<Gadget> getGadgets() {
        return gadgets;
    }

    /**
     * Refills the same list so Hibernate's orphan tracking keeps working, like setAssignedUsers.
     */
    public void setGadgets(List<Gadget> gadgets) {
        // The argument is copied before clearing, so passing the list returned by getGadgets still
        // works. Without the copy, clear would empty the source as well, and addAll would then add
        // nothing.
        List<Gadget> newGadgets = new ArrayList<>(gadgets);
        this.gadgets.clear();
        this.gadgets.addAll(newGadgets);
    }
}

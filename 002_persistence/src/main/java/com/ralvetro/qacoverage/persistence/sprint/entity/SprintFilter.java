/*
 * A JPA entity for a named sprint filter with an optional owner and project, a public flag, and
 * two link lists naming the users and topic types it covers. Each link entity holds a back
 * reference to the filter. The list setters, the six-argument constructor and the add methods set
 * that reference, so the owning side is right before saving. Both lists cascade every operation
 * and remove orphans, so saving or deleting the filter saves or deletes its links, and dropping a
 * link from a list deletes its row.
 */
package com.ralvetro.qacoverage.persistence.sprint.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * The entity name also serves as the default table name, and queries refer to the entity by it.
 */
@Entity(
        name = "qacoverage_sprint_filter"
)
public class SprintFilter extends AbstractEntity {

    @Column(
            name = "name"
    )
    private String name;

    @ManyToOne(
            fetch = FetchType.LAZY
    )
    @JoinColumn(
            name = "FK_User_Id",
            nullable = true,
            insertable = true,
            updatable = true
    )
    private User owner;

    /**
     * Defaults to public both in new Java objects and, through the column default, in rows
     * inserted without a value.
     */
    @Column(
            name = "is_public",
            columnDefinition = "bit default 1"
    )
    private boolean isPublic = true;

    @ManyToOne(
            fetch = FetchType.LAZY
    )
    @JoinColumn(
            name = "FK_Project_Id",
            nullable = true,
            insertable = true,
            updatable = true
    )
    private Project project;

    /**
     * The link's sprintFilter field owns the join column, so a link is stored against this filter
     * only when that field points here.
     */
    @OneToMany(
            mappedBy = "sprintFilter",
            cascade = CascadeType.ALL,
            orphanRemoval = true
    )
    private List<SprintFilterUser> sprintFilterUsers = new ArrayList<>();

    @OneToMany(
            mappedBy = "sprintFilter",
            cascade = CascadeType.ALL,
            orphanRemoval = true
    )
    private List<SprintFilterTopicType> sprintFilterTopicTypes = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public Project getProject() {
        return project;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public List<SprintFilterUser> getSprintFilterUsers() {
        return sprintFilterUsers;
    }

    /**
     * Sets the back reference on every element, then adopts the list as it is. A null list throws
     * in the loop.
     */
    public void setSprintFilterUsers(List<SprintFilterUser> sprintFilterUsers) {
        for (SprintFilterUser sprintFilterUser : sprintFilterUsers) {
            sprintFilterUser.setSprintFilter(this);
        }
        this.sprintFilterUsers = sprintFilterUsers;
    }

    public List<SprintFilterTopicType> getSprintFilterTopicTypes() {
        return sprintFilterTopicTypes;
    }

    public void setSprintFilterTopicTypes(List<SprintFilterTopicType> sprintFilterTopicTypes) {
        for (SprintFilterTopicType sprintFilterTopicType : sprintFilterTopicTypes) {
            sprintFilterTopicType.setSprintFilter(this);
        }
        this.sprintFilterTopicTypes = sprintFilterTopicTypes;
    }

    /**
     * Stores both lists as given and points each link's sprintFilter back reference at this filter.
     * Passing null replaces the empty default lists.
     */
    public SprintFilter(String name, User owner, boolean isPublic, Project project, List<SprintFilterUser> sprintFilterUsers, List<SprintFilterTopicType> sprintFilterTopicTypes) {
        this.name = name;
        this.owner = owner;
        this.isPublic = isPublic;
        this.project = project;
        this.sprintFilterUsers = sprintFilterUsers;
        this.sprintFilterTopicTypes = sprintFilterTopicTypes;
        if (sprintFilterUsers != null) {
            sprintFilterUsers.forEach(sprintFilterUser -> sprintFilterUser.setSprintFilter(this));
        }
        if (sprintFilterTopicTypes != null) {
            sprintFilterTopicTypes.forEach(sprintFilterTopicType -> sprintFilterTopicType.setSprintFilter(this));
        }
    }

    /**
     * Keeps the empty default lists, so the add methods work right after construction.
     */
    public SprintFilter(String name, User owner, boolean isPublic, Project project) {
        this.name = name;
        this.owner = owner;
        this.isPublic = isPublic;
        this.project = project;
    }

    public SprintFilter() {}

    /**
     * There is no duplicate check: adding the same user twice gives two links.
     */
    public void addUser(User user) {
        sprintFilterUsers.add(new SprintFilterUser(user, this));
    }

    public void addTopicType(TopicType topicType) {
        sprintFilterTopicTypes.add(new SprintFilterTopicType(this, topicType));
    }

    /**
     * Adds one link per user, in list order. A null list throws; an empty one changes nothing.
     */
    public void addAllUsers(List<User> users) {
        users.forEach(user -> sprintFilterUsers.add(new SprintFilterUser(user, this)));
    }

    public void addAllTopicTypes(List<TopicType> topicTypes) {
        topicTypes.forEach(topicType -> sprintFilterTopicTypes.add(new SprintFilterTopicType(this, topicType)));
    }
}

/*
 * Maps a project sprint: name, ordering, key, time span, goal and status as plain columns, its
 * project and creator as lazy references, and two inverse lists of rows that point back at it.
 * SprintTopic and SprintTopicHistorization own those lists, so adding to a list alone writes
 * nothing, and those rows need their own sprint reference set. Removing a sprint through the
 * entity manager also removes every row in both lists. The constructor sets every column and
 * reference but leaves both lists empty.
 */
package com.ralvetro.qacoverage.persistence.sprint.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A sprint of a project, with its board items and their history. Deleting a sprint deletes both.
 */
@Entity(name = "qacoverage_sprint")
public class Sprint extends AbstractEntity {

    /**
     * Free text; nothing here requires it to be unique.
     */
    @Column(name = "name")
    private String name;

    /**
     * The column is sprint_order because ORDER is a reserved word in SQL.
     */
    @Column(name = "sprint_order")
    private int order;

    /**
     * The column is sprint_key because KEY is a reserved word in SQL.
     */
    @Column(name = "sprint_key")
    private String key;

    /**
     * Stored with date and time; SprintSpecification compares it against Timestamp values for date
     * ranges and as text for likeDate.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_date")
    private Date startDate;

    /**
     * Same TIMESTAMP mapping as startDate; no ordering between the two is enforced here.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date")
    private Date endDate;

    /**
     * TEXT rather than the provider's default string column, so a long goal fits.
     */
    @Column(name = "goal", columnDefinition = "TEXT")
    private String goal;

    /**
     * A SprintStatuses name.
     */
    @Column(name = "status")
    private String status;

    /**
     * Owning side of Project.sprints.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Project_Id", nullable = false)
    private Project project;

    /**
     * The user who created the sprint.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_User_Id")
    private User user;

    /**
     * Rows are saved through their own repository (or through Topic); removal cascades only.
     */
    @OneToMany(mappedBy = "sprint", cascade = CascadeType.REMOVE)
    private List<SprintTopic> topics = new ArrayList<>();

    /**
     * Entries removed from this list are deleted on flush.
     */
    @OneToMany(mappedBy = "sprint", cascade = CascadeType.REMOVE, orphanRemoval = true)
    private List<SprintTopicHistorization> sprintTopicHistorizations = new ArrayList<>();

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public Sprint() {
    }

    /**
     * Sets every column and both references. The two lists start empty and are filled through the
     * child entities, which own the foreign keys.
     */
    public Sprint(String name, int order, String key, Date startDate, Date endDate, String goal, String status,
            Project project, User user) {
        this.name = name;
        this.order = order;
        this.key = key;
        this.startDate = startDate;
        this.endDate = endDate;
        this.goal = goal;
        this.status = status;
        this.project = project;
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns 0 for a sprint built by the no-argument constructor, because the field is a
     * primitive int.
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getGoal() {
        return goal;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Takes any string; callers must pass a SprintStatuses name.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public Project getProject() {
        return project;
    }

    /**
     * This side owns the relation, so the change reaches FK_Project_Id on flush; the project's own
     * sprint list is not updated in memory.
     */
    public void setProject(Project project) {
        this.project = project;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Returns the live list, not a copy. Adding to it does not persist a SprintTopic, but removing
     * the sprint deletes the rows linked to it.
     */
    public List<SprintTopic> getTopics() {
        return topics;
    }

    /**
     * Returns the live list rather than a copy, so the orphan rule applies to every change callers
     * make through it; there is no setter to replace the list object.
     */
    public List<SprintTopicHistorization> getSprintTopicHistorizations() {
        return sprintTopicHistorizations;
    }
}

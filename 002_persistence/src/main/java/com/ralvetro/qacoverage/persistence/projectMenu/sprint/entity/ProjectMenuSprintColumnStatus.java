/*
 * JPA entity that places one TopicFieldStatus at a given position inside a sprint column. It is
 * the owning side of the column's status list: its projectMenuSprintColumn field holds the
 * non-null foreign key. That field is set either by the three-argument constructor or when the
 * instance is passed to ProjectMenuSprintColumn's full constructor, which fills it in.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_project_menu_sprint_column_status")
public class ProjectMenuSprintColumnStatus extends AbstractEntity {

    /**
     * Sort key for ProjectMenuSprintColumn.getProjectMenuSprintColumnStatuses, compared in
     * ascending order.
     */
    @Column(name = "status_order")
    private int order;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Project_Menu_Sprint_Column_Id", nullable = false, insertable = true, updatable = true)
    private ProjectMenuSprintColumn projectMenuSprintColumn;

    /**
     * Lazily loaded link to the status this entry shows; its join column is non-null, so it is
     * required.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Field_Status_Id", nullable = false, insertable = true, updatable = true)
    private TopicFieldStatus topicFieldStatus;


    public ProjectMenuSprintColumnStatus(int order, ProjectMenuSprintColumn projectMenuSprintColumn, TopicFieldStatus topicFieldStatus) {
        this.order = order;
        this.projectMenuSprintColumn = projectMenuSprintColumn;
        this.topicFieldStatus = topicFieldStatus;
    }

    /**
     * Leaves the column unset; the ProjectMenuSprintColumn full constructor fills it in, otherwise
     * setProjectMenuSprintColumn has to be called before the row is saved.
     */
    public ProjectMenuSprintColumnStatus(int order, TopicFieldStatus topicFieldStatus) {
        this.order = order;
        this.topicFieldStatus = topicFieldStatus;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public ProjectMenuSprintColumn getProjectMenuSprintColumn() {
        return projectMenuSprintColumn;
    }

    public void setProjectMenuSprintColumn(ProjectMenuSprintColumn projectMenuSprintColumn) {
        this.projectMenuSprintColumn = projectMenuSprintColumn;
    }

    public TopicFieldStatus getTopicFieldStatus() {
        return topicFieldStatus;
    }

    public void setTopicFieldStatus(TopicFieldStatus topicFieldStatus) {
        this.topicFieldStatus = topicFieldStatus;
    }

    /**
     * No-argument constructor that JPA uses when loading rows.
     */
    public ProjectMenuSprintColumnStatus() {
    }
}

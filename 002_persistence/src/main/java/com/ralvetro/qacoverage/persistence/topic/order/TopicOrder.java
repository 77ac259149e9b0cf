/*
 * JPA entity storing one sort preference, a direction and a field name, for a combination of
 * owner, topic category and project. Both values are free-form strings that nothing here checks.
 * Each relation is optional and loaded lazily, so reading owner, category or project outside an
 * open session can raise a lazy initialisation error.
 */
package com.ralvetro.qacoverage.persistence.topic.order;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_order")
public class TopicOrder extends AbstractEntity {

    @Column(name = "order_direction")
    private String orderDirection;

    @Column(name = "order_field")
    private String orderField;

    /**
     * Joined on FK_User_Id, but the Java name is owner, not user as in the list view entities, so
     * derived queries must use Owner.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_User_Id", nullable = true, insertable = true, updatable = true)
    private User owner;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Category_Id", nullable = true, insertable = true, updatable = true)
    private TopicCategory topicCategory;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Project_Id", nullable = true, insertable = true, updatable = true)
    private Project project;

    public String getOrderDirection() {
        return orderDirection;
    }

    public void setOrderDirection(String orderDirection) {
        this.orderDirection = orderDirection;
    }

    public String getOrderField() {
        return orderField;
    }

    public void setOrderField(String orderField) {
        this.orderField = orderField;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public TopicCategory getTopicCategory() {
        return topicCategory;
    }

    public void setTopicCategory(TopicCategory topicCategory) {
        this.topicCategory = topicCategory;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Direction comes before field and both are Strings, so swapping them still compiles but
     * stores each value in the other's column.
     */
    public TopicOrder(String orderDirection, String orderField, User owner, TopicCategory topicCategory, Project project) {
        this.orderDirection = orderDirection;
        this.orderField = orderField;
        this.owner = owner;
        this.topicCategory = topicCategory;
        this.project = project;
    }

    /**
     * Needed by JPA to build instances when loading rows.
     */
    public TopicOrder() {
    }
}

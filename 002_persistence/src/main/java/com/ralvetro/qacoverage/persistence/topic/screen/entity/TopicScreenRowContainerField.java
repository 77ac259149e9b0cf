/*
 * Maps one slot in a container that places a TopicField at an order, with a visibility flag.
 * TopicScreen.getVisibleTopicFields filters on that flag, and the containers sort on the order.
 */
package com.ralvetro.qacoverage.persistence.topic.screen.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_screen_container_field")
public class TopicScreenRowContainerField  extends AbstractEntity{
    @Column(name = "field_order")
    private int order;
    /**
     * The database default applies only to inserts that leave the column out. An instance from the
     * no-argument constructor holds false until setVisible is called.
     */
    @Column(name = "is_visible", columnDefinition="bit default 1 ")
    private boolean isVisible;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Screen_Row_Container_Id", nullable = false)
    private TopicScreenRowContainer topicScreenRowContainer;

    /**
     * This join column is nullable, so a slot may hold no topic field, and the flattened field
     * lists then contain null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Field_Id")
    private TopicField topicField;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public TopicScreenRowContainer getTopicScreenRowContainer() {
        return topicScreenRowContainer;
    }

    public void setTopicScreenRowContainer(TopicScreenRowContainer topicScreenRowContainer) {
        this.topicScreenRowContainer = topicScreenRowContainer;
    }

    public TopicField getTopicField() {
        return topicField;
    }

    public void setTopicField(TopicField topicField) {
        this.topicField = topicField;
    }

    /**
     * The isActive argument becomes the visible flag.
     */
    public TopicScreenRowContainerField(boolean isActive, int order, TopicScreenRowContainer topicScreenRowContainer, TopicField topicField) {
        this.isVisible = isActive;
        this.order = order;
        this.topicScreenRowContainer = topicScreenRowContainer;
        this.topicField = topicField;
    }

    /**
     * The container reference stays null until a TopicScreenRowContainer constructor that takes a
     * field list sets it.
     */
    public TopicScreenRowContainerField(boolean isActive, int order, TopicField topicField) {
        this.isVisible = isActive;
        this.order = order;
        this.topicField = topicField;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    /**
     * Required by JPA for loading. All fields keep their Java defaults: order 0, not visible, no
     * references.
     */
    public TopicScreenRowContainerField() {}
}

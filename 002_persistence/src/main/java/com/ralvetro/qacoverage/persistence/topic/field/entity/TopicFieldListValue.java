/*
 * Holds one selectable value of a list-type TopicField, with a display position. Each value must
 * belong to exactly one field through a non-null foreign key.
 */
package com.ralvetro.qacoverage.persistence.topic.field.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_field_list_value")
public class TopicFieldListValue extends AbstractEntity implements Serializable {

    @Column(name = "value")
    private String value;

    @Column(name = "value_order")
    private int order;

    /**
     * This side stores the link for TopicField.topicFieldListValue. TopicField's constructors and
     * setTopicFieldListValue fill it in.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Field_Id", nullable = false, insertable = true, updatable = true)
    private TopicField topicField;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public TopicField getTopicField() {
        return topicField;
    }

    public void setTopicField(TopicField fieldId) {
        this.topicField = fieldId;
    }

    /**
     * order stays 0 and topicField stays null. The field must be set before persisting, because
     * FK_Field_Id is non-nullable.
     */
    public TopicFieldListValue(String value) {
        this.value = value;
    }

    public TopicFieldListValue(String value, int order) {
        this.value = value;
        this.order = order;
    }

    public TopicFieldListValue(String value, int order, TopicField fieldId) {
        this.value = value;
        this.order = order;
        this.topicField = fieldId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public TopicFieldListValue() {
        super();
    }
}

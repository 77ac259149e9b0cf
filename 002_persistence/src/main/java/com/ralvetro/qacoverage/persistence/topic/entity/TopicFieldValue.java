/*
 * JPA entity mapped to "qacoverage_topic_field_value" that holds the value a topic has for one
 * field. The value comes either from free text, a selected list entry or a selected status list
 * entry. Only the field reference is required; the list entry, status entry, topic and text may
 * each be null. getFieldValue resolves what to show by preferring the list entry's value over the
 * stored text.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

/**
 * Entity that keeps the value of topic item.
 *
 */
@Entity(name = "qacoverage_topic_field_value")
public class TopicFieldValue extends AbstractEntity {

    /**
     * Required, lazily loaded field definition this value belongs to.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Field_Id", nullable = false)
    private TopicField topicField;

    /**
     * Optional list entry; when present, it overrides the text in getFieldValue.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Field_List_Value_Id", nullable = true)
    private TopicFieldListValue topicFieldListValue;

    /**
     * Optional status entry; getFieldValue does not consult it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Field_Status_List_Value_Id", nullable = true)
    private TopicFieldStatusListValue topicFieldStatusListValue;

    /**
     * The topic link is nullable, so a value row can exist without a topic.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Id", nullable = true)
    private Topic topic;

    /**
     * Free-text value in a MEDIUMTEXT large-object column.
     */
    @Column(name = "value", columnDefinition = "MEDIUMTEXT")
    @Lob
    private String value;


    public TopicField getTopicField() {
        return this.topicField;
    }

    public void setTopicField(TopicField topicField) {
        this.topicField = topicField;
    }

    public TopicFieldListValue getTopicFieldListValue() {
        return this.topicFieldListValue;
    }

    public void setTopicFieldListValue(TopicFieldListValue topicFieldListValue) {
        this.topicFieldListValue = topicFieldListValue;
    }

    public Topic getTopic() {
        return this.topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    /**
     * Returns only the stored text, even when a list entry is selected; use getFieldValue for the
     * resolved value.
     */
    public String getValue() {
        return this.value;
    }

    /**
     * If a list entry is selected, its value wins. For example, with a list entry whose value is
     * "High" and stored text "x", the result is "High"; with no list entry, the result is "x".
     * Touching the list entry may load the lazy association, so this needs an open persistence
     * context.
     */
    public String getFieldValue() {
        if (this.topicFieldListValue != null) {
            return this.topicFieldListValue.getValue();
        }
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Sets every association and the text in one call; each argument may be null except as the
     * field's non-null join column requires.
     */
    public TopicFieldValue(TopicField topicField,
            TopicFieldListValue topicFieldListValue,
            TopicFieldStatusListValue topicFieldStatusListValue,
            Topic topic,
            String value) {
        this.topicField = topicField;
        this.topicFieldListValue = topicFieldListValue;
        this.topicFieldStatusListValue= topicFieldStatusListValue;
        this.topic = topic;
        this.value = value;
    }

	public TopicFieldStatusListValue getTopicFieldStatusListValue() {
		return topicFieldStatusListValue;
	}

	public void setTopicFieldStatusListValue(TopicFieldStatusListValue topicFieldStatusListValue) {
		this.topicFieldStatusListValue = topicFieldStatusListValue;
	}

	/**
	 * No-argument constructor for JPA instantiation.
	 */
	public TopicFieldValue() {
	}

}

/*
 * Places a TopicFieldStatus among the status options of a TopicField at a given position. Both
 * references are required non-null foreign keys, so this row joins one field to one status.
 */
package com.ralvetro.qacoverage.persistence.topic.field.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_field_status_list_value")
public class TopicFieldStatusListValue extends AbstractEntity {

	/**
	 * Position of this status within its field's status options.
	 */
	@Column(name = "value_order")
	private int order;

	/**
	 * This side stores the link for TopicField.topicFieldStatusListValue. The TopicField
	 * constructor that takes status values, and setTopicFieldStatusListValue, assign it.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Field_Id", nullable = false, insertable = true, updatable = true)
	private TopicField topicField;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Field_Status_Id", nullable = false, insertable = true, updatable = true)
	private TopicFieldStatus topicFieldStatus;

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public TopicField getTopicField() {
		return topicField;
	}

	public void setTopicField(TopicField topicField) {
		this.topicField = topicField;
	}

	public TopicFieldStatus getTopicFieldStatus() {
		return topicFieldStatus;
	}

	public void setTopicFieldStatus(TopicFieldStatus topicFieldStatus) {
		this.topicFieldStatus = topicFieldStatus;
	}

	public TopicFieldStatusListValue(int order, TopicField topicField, TopicFieldStatus topicFieldStatus) {
		super();
		this.order = order;
		this.topicField = topicField;
		this.topicFieldStatus = topicFieldStatus;
	}

	/**
	 * Leaves topicField null. It must be filled in, for example by passing this value to a
	 * TopicField constructor or setter, before persisting.
	 */
	public TopicFieldStatusListValue(TopicFieldStatus topicFieldStatus, int order) {
		super();
		this.order = order;
		this.topicFieldStatus = topicFieldStatus;
	}

	/**
	 * Used by the persistence provider. Both references are null and order is 0.
	 */
	public TopicFieldStatusListValue() {
		super();
	}

}

/*
 * A colour assigned to one list value or status list value within a gadget, stored as a child row
 * of Gadget. Gadget cascades all operations to these rows and orders them by the order of
 * whichever kind of value its first entry carries.
 */
package com.ralvetro.qacoverage.persistence.gadget.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_gadget_topic_field_value")
public class GadgetTopicFieldValue extends AbstractEntity {

	/**
	 * Owning side of Gadget.gadgetTopicFieldValues: this field writes FK_Gadget_id, so it must be
	 * set before persisting, which the four-argument constructor does.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Gadget_id", nullable = true, insertable = true, updatable = true)
	Gadget gadget;

	@Column(name = "color")
	String color;

	/**
	 * Gadget sorts its values by this value's order when its first entry has one, so all entries
	 * of one gadget should carry the same kind of value.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_topic_Field_List_Value_Id", nullable = true, insertable = true, updatable = true)
	TopicFieldListValue topicFieldListValue;
	
	/**
	 * Used for sorting only when the first entry of the gadget has no list value.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_topic_Field_Status_List_Value_Id", nullable = true, insertable = true, updatable = true)
	TopicFieldStatusListValue topicFieldStatusListValue;
	

	public GadgetTopicFieldValue() {

	}

	public GadgetTopicFieldValue(Gadget gadget, String color, TopicFieldListValue topicFieldListValue,
			TopicFieldStatusListValue topicFieldStatusListValue) {
		super();
		this.gadget = gadget;
		this.color = color;
		this.topicFieldListValue = topicFieldListValue;
		this.topicFieldStatusListValue = topicFieldStatusListValue;
	}

	public Gadget getGadget() {
		return gadget;
	}

	public void setGadget(Gadget gadget) {
		this.gadget = gadget;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public TopicFieldListValue getTopicFieldListValue() {
		return topicFieldListValue;
	}

	public void setTopicFieldListValue(TopicFieldListValue topicFieldListValue) {
		this.topicFieldListValue = topicFieldListValue;
	}

	public TopicFieldStatusListValue getTopicFieldStatusListValue() {
		return topicFieldStatusListValue;
	}

	public void setTopicFieldStatusListValue(TopicFieldStatusListValue topicFieldStatusListValue) {
		this.topicFieldStatusListValue = topicFieldStatusListValue;
	}
	

}

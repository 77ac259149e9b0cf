/*
 * Join entity marking one TopicFieldType as required for one TopicTypeCategory. Both references
 * are lazily loaded, non-null foreign keys. This side owns the relationship that the category's
 * topicTypeCategoryMandatoryFields list maps by.
 */
package com.ralvetro.qacoverage.persistence.topic.type.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldType;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_type_category_mandatory_field")
public class TopicTypeCategoryMandatoryField extends AbstractEntity {

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Type_Category_Id", nullable = false, insertable = true, updatable = true)
	private TopicTypeCategory topicTypeCategory;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Field_Type_Id", nullable = false, insertable = true, updatable = true)
	private TopicFieldType fieldType;

	public TopicTypeCategory getTopicTypeCategory() {
		return topicTypeCategory;
	}

	public void setTopicTypeCategory(TopicTypeCategory topicTypeCategory) {
		this.topicTypeCategory = topicTypeCategory;
	}

	public TopicFieldType getFieldType() {
		return fieldType;
	}

	public void setFieldType(TopicFieldType fieldType) {
		this.fieldType = fieldType;
	}

	/**
	 * Only sets the two references. It does not add this link to the category's in-memory list,
	 * which reflects the new row only once the link is saved and the category is reloaded.
	 */
	public TopicTypeCategoryMandatoryField(TopicTypeCategory topicTypeCategory, TopicFieldType fieldType) {
		super();
		this.topicTypeCategory = topicTypeCategory;
		this.fieldType = fieldType;
	}

	public TopicTypeCategoryMandatoryField() {
		super();
	}
}

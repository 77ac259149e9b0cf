/*
 * JPA entity for a named category that belongs to one topic category and lists the field types
 * that are mandatory for it. The link rows in TopicTypeCategoryMandatoryField hold the foreign
 * key, so this side only reads those links. getMandatoryTopicFieldTypes flattens the links into
 * their field types for callers.
 */
package com.ralvetro.qacoverage.persistence.topic.type.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldType;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_topic_type_category")
public class TopicTypeCategory extends AbstractEntity {

	/**
	 * The unique constraint lets TopicTypeCategoryRepository.findByName return a single entity per
	 * name.
	 */
	@Column(name = "name", unique = true)
	private String name;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Category_Id", nullable = false, insertable = true, updatable = true)
	private TopicCategory topicCategory;

	/**
	 * mappedBy puts the foreign key on the link entity, so changing this list alone writes
	 * nothing. orphanRemoval is false, so dropping a link from the list does not delete its row.
	 */
	@OneToMany(mappedBy = "topicTypeCategory", orphanRemoval = false)
	private List<TopicTypeCategoryMandatoryField> topicTypeCategoryMandatoryFields;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TopicTypeCategory(String name, TopicCategory topicCategory) {
		super();
		this.name = name;
		this.topicCategory = topicCategory;
	}

	public TopicCategory getTopicCategory() {
		return topicCategory;
	}

	public void setTopicCategory(TopicCategory topicCategory) {
		this.topicCategory = topicCategory;
	}

	public TopicTypeCategory() {
		super();
	}
	
	public List<TopicTypeCategoryMandatoryField> getTopicTypeCategoryMandatoryFields() {
		return topicTypeCategoryMandatoryFields;
	}

	/**
	 * Keeps list order and duplicates. On an instance built with either constructor and never
	 * given a list, the field is null and this call throws NullPointerException.
	 */
	public List<TopicFieldType> getMandatoryTopicFieldTypes() {
		return topicTypeCategoryMandatoryFields.stream().map(TopicTypeCategoryMandatoryField::getFieldType)
				.collect(Collectors.toList());
	}

	public void setTopicTypeCategoryMandatoryFields(
			List<TopicTypeCategoryMandatoryField> topicTypeCategoryMandatoryFields) {
		this.topicTypeCategoryMandatoryFields = topicTypeCategoryMandatoryFields;
	}

}

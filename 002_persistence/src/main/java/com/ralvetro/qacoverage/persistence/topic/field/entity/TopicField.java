/*
 * Defines a configurable field owned by an account. It has a field type, a required flag, ordered
 * list values, ordered status values, localized titles, and the screen row container fields that
 * place it on screens. Each child's foreign key decides the stored link, so the constructors and
 * collection setters call setTopicField(this) on every child. The setters merge into the existing
 * list instead of replacing it, so the same list object stays in place.
 */
package com.ralvetro.qacoverage.persistence.topic.field.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainerField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_topic_field")
public class TopicField extends AbstractEntity implements Serializable {

	@Column(name = "is_required")
	private boolean isRequired;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Account_Id", nullable = false, insertable = true, updatable = true)
	private Account account;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Field_Type_Id", nullable = false, insertable = true, updatable = true)
	private TopicFieldType fieldType;

	/**
	 * Cascades every operation but has no orphan removal. A value dropped from this list is not
	 * deleted and still stores this field's id.
	 */
	@OneToMany(mappedBy = "topicField", cascade = CascadeType.ALL)
	private List<TopicFieldListValue> topicFieldListValue = new ArrayList<TopicFieldListValue>();

	@OneToMany(mappedBy = "topicField", cascade = CascadeType.ALL)
	private List<TopicFieldStatusListValue> topicFieldStatusListValue = new ArrayList<TopicFieldStatusListValue>();

	@OneToMany(mappedBy = "topicField", cascade = CascadeType.ALL)
	private List<TopicFieldTitle> topicFieldTitles = new ArrayList<TopicFieldTitle>();
	
	/**
	 * Not cascaded, so removing a container field here changes nothing in storage. getTopicScreens
	 * reads through this list.
	 */
	@OneToMany(mappedBy = "topicField", orphanRemoval = false)
    private List<TopicScreenRowContainerField> topicScreenRowContainerFields = new ArrayList<TopicScreenRowContainerField>();
	
	public TopicField(boolean isRequired, Account account, TopicFieldType fieldType) {
		super();
		this.isRequired = isRequired;
		this.account = account;
		this.fieldType = fieldType;
	}

	/**
	 * Adopts the given lists themselves, after setting their back-references. The caller's lists
	 * become the mapped collections, and a null list throws NullPointerException in its loop.
	 */
	public TopicField(boolean isRequired, Account account, TopicFieldType fieldType, List<TopicFieldListValue> topicFieldListValues,
			List<TopicFieldStatusListValue> topicFieldStatusListValue, List<TopicFieldTitle> topicFieldTitles) {
		super();
		this.isRequired = isRequired;
		this.account = account;
		this.fieldType = fieldType;
		for (TopicFieldListValue value : topicFieldListValues) {
			value.setTopicField(this);
		}
		for (TopicFieldStatusListValue value : topicFieldStatusListValue) {
			value.setTopicField(this);
		}
		for (TopicFieldTitle topicFieldTitle : topicFieldTitles) {
			topicFieldTitle.setTopicField(this);
		}
		this.topicFieldTitles = topicFieldTitles;
		this.topicFieldListValue = topicFieldListValues;
		this.topicFieldStatusListValue = topicFieldStatusListValue;
	}

	/**
	 * Same as above without status values, which stay an empty list.
	 */
	public TopicField(boolean isRequired, Account account, TopicFieldType fieldType, List<TopicFieldListValue> topicFieldListValues,
			List<TopicFieldTitle> topicFieldTitles) {
		super();
		this.isRequired = isRequired;
		this.account = account;
		this.fieldType = fieldType;
		for (TopicFieldListValue value : topicFieldListValues) {
			value.setTopicField(this);
		}
		for (TopicFieldTitle topicFieldTitle : topicFieldTitles) {
			topicFieldTitle.setTopicField(this);
		}
		this.topicFieldTitles = topicFieldTitles;
		this.topicFieldListValue = topicFieldListValues;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public TopicFieldType getFieldType() {
		return fieldType;
	}

	public void setFieldType(TopicFieldType fieldType) {
		this.fieldType = fieldType;
	}

	public TopicField() {
		super();
	}

	public List<TopicFieldListValue> getTopicFieldListValue() {
		return topicFieldListValue;
	}

	/**
	 * When a list is already held, it is merged. Example: current [a, b] and new [b, c]: retainAll
	 * leaves [b], then c is appended, giving [b, c]. Kept entries stay ahead of new ones, whatever
	 * order the argument has.
	 */
	public void setTopicFieldListValue(List<TopicFieldListValue> topicFieldListValues) {
		if (this.topicFieldListValue == null) {
			this.topicFieldListValue = topicFieldListValues;
		} else {
			this.topicFieldListValue.retainAll(topicFieldListValues);
			this.topicFieldListValue.addAll(topicFieldListValues.stream()
					.filter(value -> !this.topicFieldListValue.contains(value)).collect(Collectors.toList()));
		}
		// Sets the back-reference on every incoming value, including those already present.
		for (TopicFieldListValue value : topicFieldListValues) {
			value.setTopicField(this);
		}
	}

	public List<TopicFieldStatusListValue> getTopicFieldStatusListValue() {
		return topicFieldStatusListValue;
	}
	
	public List<TopicScreenRowContainerField> getTopicScreenRowContainerFields() {
		return topicScreenRowContainerFields;
	}

	public void setTopicScreenRowContainerFields(List<TopicScreenRowContainerField> topicScreenRowContainerFields) {
		this.topicScreenRowContainerFields = topicScreenRowContainerFields;
	}

	/**
	 * Uses the same merge as setTopicFieldListValue: keep common entries, append new ones, then
	 * point each incoming value to this field.
	 */
	public void setTopicFieldStatusListValue(List<TopicFieldStatusListValue> topicFieldStatusListValue) {
		if (this.topicFieldStatusListValue == null) {
			this.topicFieldStatusListValue = topicFieldStatusListValue;
		} else {
			this.topicFieldStatusListValue.retainAll(topicFieldStatusListValue);
			this.topicFieldStatusListValue.addAll(topicFieldStatusListValue.stream()
					.filter(value -> !this.topicFieldStatusListValue.contains(value)).collect(Collectors.toList()));
		}
		for (TopicFieldStatusListValue value : topicFieldStatusListValue) {
			value.setTopicField(this);
		}
	}

	public List<TopicFieldTitle> getTopicFieldTitles() {
		return topicFieldTitles;
	}

	/**
	 * Matches the language code ignoring case, and falls back to the first title. Example: titles
	 * [en, fr] with "FR" give fr, and with "de" give en. An empty title list throws
	 * IndexOutOfBoundsException.
	 */
	public TopicFieldTitle getTopicFieldTitle(String langCode) {
		Optional<TopicFieldTitle> titleByLang = this.topicFieldTitles.stream()
				.filter(title -> title.getLanguage().getCode().equalsIgnoreCase(langCode)).findFirst();
		return titleByLang.isPresent() ? titleByLang.get() : this.topicFieldTitles.get(0);
	}

	/**
	 * Uses the same merge as setTopicFieldListValue, applied to the localized titles.
	 */
	public void setTopicFieldTitles(List<TopicFieldTitle> topicFieldTitles) {
		if (this.topicFieldTitles == null) {
			this.topicFieldTitles = topicFieldTitles;
		} else {
			this.topicFieldTitles.retainAll(topicFieldTitles);
			this.topicFieldTitles.addAll(topicFieldTitles.stream()
					.filter(title -> !this.topicFieldTitles.contains(title)).collect(Collectors.toList()));
		}
		for (TopicFieldTitle topicFieldTitle : topicFieldTitles) {
			topicFieldTitle.setTopicField(this);
		}
	}
	
	/**
	 * Climbs from each container field to its row and then to its screen. The result holds one
	 * entry for each container field, so a screen appears more than once when the field sits in
	 * several of its containers.
	 */
	public List<TopicScreen> getTopicScreens() {
		return this.topicScreenRowContainerFields.stream().map(item -> item.getTopicScreenRowContainer().getTopicScreenRow().getTopicScreen()).collect(Collectors.toList());
    }

}

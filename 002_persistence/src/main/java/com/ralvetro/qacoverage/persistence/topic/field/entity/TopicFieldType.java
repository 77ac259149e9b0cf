/*
 * Maps a named kind of topic field. Its flags mark whether values form a list, whether a field
 * must be unique per account or per screen, and whether it uses an application resource. It also
 * owns the fields of that kind. The fields collection cascades all operations and removes orphans,
 * so setFields keeps one list instance and links each field back to this type.
 */
package com.ralvetro.qacoverage.persistence.topic.field.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_topic_field_type")
public class TopicFieldType extends AbstractEntity{

	@Column(name = "name", unique = true)
	private String name;

	/**
	 * flag to decide if the type is a list
	 */
	@Column(name = "is_list")
	private boolean isList;

	/**
	 * If true, only one field of this type can be created by account.
	 */
	@Column(name = "is_unique_per_account")
	private boolean isUniquePerAccount;

	/**
	 * If true, only one field of this type can be created by screen.
	 */
	@Column(name = "is_unique_per_screen")
	private boolean isUniquePerScreen;

	/**
	 * If true, the field will use a resource of the application.
	 */
	@Column(name = "is_application_datasource")
	private boolean isApplicationDatasource;


	/**
	 * Mapped by the field's fieldType, so the owning side is on TopicField. Removing a field from
	 * this list deletes it on flush.
	 */
	@OneToMany(mappedBy = "fieldType", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<TopicField> fields;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isList() {
		return isList;
	}

	public void setList(boolean aList) {
		isList = aList;
	}

	public boolean isUniquePerAccount() {
		return isUniquePerAccount;
	}

	public void setUniquePerAccount(boolean uniquePerAccount) {
		isUniquePerAccount = uniquePerAccount;
	}

	public boolean isUniquePerScreen() {
		return isUniquePerScreen;
	}

	public void setUniquePerScreen(boolean uniquePerScreen) {
		isUniquePerScreen = uniquePerScreen;
	}

	/**
	 * The argument order differs from the field order: the datasource flag comes before the two
	 * uniqueness flags.
	 */
	public TopicFieldType(String name, boolean isList, boolean isApplicationDatasource, boolean isUniquePerAccount, boolean isUniquePerScreen){
		this.name = name;
		this.isList = isList;
		this.isApplicationDatasource = isApplicationDatasource;
		this.isUniquePerAccount = isUniquePerAccount;
		this.isUniquePerScreen = isUniquePerScreen;
	}

	/**
	 * JPA uses this constructor to instantiate loaded rows.
	 */
	public TopicFieldType() {

	}

    public List<TopicField> getFields() {
        return fields;
    }

    /**
     * The argument must not be null, since the loop dereferences it. An existing list is cleared
     * and refilled rather than replaced, so the persistence provider keeps tracking it for orphan
     * removal. The identity check skips this when the same list is passed, because clearing it
     * would empty it before addAll.
     */
    public void setFields(List<TopicField> fields) {
        if (this.fields == null) {
            this.fields = fields;
        } else if (this.fields != fields) {
            this.fields.clear();
            this.fields.addAll(fields);
        }
        for (TopicField topicField: fields) {
            topicField.setFieldType(this);
        }
    }

	public boolean isApplicationDatasource() {
		return isApplicationDatasource;
	}

	public void setApplicationDatasource(boolean applicationDatasource) {
		isApplicationDatasource = applicationDatasource;
	}
}

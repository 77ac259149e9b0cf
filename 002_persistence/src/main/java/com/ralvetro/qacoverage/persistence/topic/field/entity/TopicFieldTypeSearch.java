/*
 * Maps per-field-type search settings keyed by a unique type name, with a searchable flag and a
 * second flag exposed through isDefault. Both flags are set only through the three-argument
 * constructor, since there are no setters for them.
 */
package com.ralvetro.qacoverage.persistence.topic.field.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity(name = "qacoverage_topic_field_type_search")
public class TopicFieldTypeSearch extends AbstractEntity{
    @Column(name = "field_type_name", unique = true)
    private String name;

    @Column(name = "is_searchable")
    private boolean isSearchable;

    //flag to decide if this field is not in topic screen
    @Column(name = "is_not_in_screen")
    private boolean isDefault;

    public TopicFieldTypeSearch() {

    }

    public TopicFieldTypeSearch(String name, boolean isSearchable, boolean isDefault) {
        this.name = name;
        this.isSearchable = isSearchable;
        this.isDefault = isDefault;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * TopicFieldTypeSearchRepository.findByIsSearchableTrue filters on this property.
     */
    public boolean isSearchable() {
        return isSearchable;
    }

    public boolean isDefault() {
        return isDefault;
    }

}

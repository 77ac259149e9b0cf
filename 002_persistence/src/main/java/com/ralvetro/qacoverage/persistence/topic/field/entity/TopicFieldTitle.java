/*
 * Stores one translated title and description of a custom TopicField as its own row, tied to its
 * language and to the field it belongs to. Both references are required foreign keys that load
 * lazily, only when first read. The three-argument constructor builds a title before its field is
 * known, and the four-argument one sets everything at once.
 */
package com.ralvetro.qacoverage.persistence.topic.field.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Language;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * One language's title and description of a custom topic field.
 */
@Entity(name = "qacoverage_topic_field_title")
public class TopicFieldTitle extends AbstractEntity {

    @Column(name = "title")
    private String title;

    /**
     * TEXT rather than the provider's default string column, so long descriptions fit.
     */
    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    /**
     * Required: a title row cannot be stored without its language.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Language_Id", nullable = false)
    private Language language;

    /**
     * Owning side of the parent's title list: only this reference writes the foreign key.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Field_Id", nullable = false)
    private TopicField topicField;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public TopicFieldTitle() {
    }

    /**
     * Leaves the parent unset; it must be set (for example by the parent's constructor or setter)
     * before the title is saved.
     */
    public TopicFieldTitle(String title, String description, Language language) {
        this.title = title;
        this.description = description;
        this.language = language;
    }

    /**
     * Sets the field directly but does not add this title to the field's list, so that in-memory
     * list shows it only after the caller adds it or the field is reloaded.
     */
    public TopicFieldTitle(String title, String description, Language language, TopicField topicField) {
        this.title = title;
        this.description = description;
        this.language = language;
        this.topicField = topicField;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public TopicField getTopicField() {
        return topicField;
    }

    /**
     * Because this side writes the foreign key, changing the field here moves the row to another
     * field on flush.
     */
    public void setTopicField(TopicField topicField) {
        this.topicField = topicField;
    }
}

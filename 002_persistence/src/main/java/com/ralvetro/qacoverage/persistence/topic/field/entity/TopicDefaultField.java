/*
 * Maps a row holding only the name of one built-in topic field. JPA uses the empty constructor and
 * code uses the one taking the name.
 */
package com.ralvetro.qacoverage.persistence.topic.field.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * A built-in topic field (a DefaultTopicFields name) that list views can show as a column.
 */
@Entity(name = "qacoverage_topic_default_field")
public class TopicDefaultField extends AbstractEntity {

    /**
     * Free text; nothing here checks it against DefaultTopicFields.
     */
    @Column(name = "name")
    private String name;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public TopicDefaultField() {
    }

    public TopicDefaultField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

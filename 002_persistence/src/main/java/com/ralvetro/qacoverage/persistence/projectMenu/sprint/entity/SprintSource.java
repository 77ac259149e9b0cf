/*
 * Maps a sprint source row: a name plus a required link to one TopicCategory, which is fetched
 * lazily only when first read. JPA builds instances through the empty constructor and code through
 * the two-argument one, and both fields stay changeable through setters.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A kind of topic a sprint board can take its items from (a SprintSources name), tied to the
 * topic category it reads.
 */
@Entity(name = "qacoverage_sprint_source")
public class SprintSource extends AbstractEntity {

    /**
     * Stored as free text; nothing here checks it against SprintSources, so callers must pass a
     * valid name.
     */
    @Column(name = "name")
    private String name;

    /**
     * Required: a source cannot be stored without its topic category.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Category_Id", nullable = false)
    private TopicCategory topicCategory;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public SprintSource() {
    }

    public SprintSource(String name, TopicCategory topicCategory) {
        this.name = name;
        this.topicCategory = topicCategory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TopicCategory getTopicCategory() {
        return topicCategory;
    }

    public void setTopicCategory(TopicCategory topicCategory) {
        this.topicCategory = topicCategory;
    }
}

/*
 * A JPA link entity tying one sprint filter to one topic type. It owns the filter relation through
 * the filter id column.
 */
package com.ralvetro.qacoverage.persistence.sprint.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(
        name = "qacoverage_sprint_filter_topic_type_category"
)
public class SprintFilterTopicType extends AbstractEntity {

    @ManyToOne(
            fetch = FetchType.LAZY
    )
    @JoinColumn(
            name = "FK_Sprint_Filter_Id",
            nullable = true,
            insertable = true,
            updatable = true
    )
    private SprintFilter sprintFilter;

    /**
     * The topic type column is not nullable, so a link must have a topic type before it is
     * inserted.
     */
    @ManyToOne(
            fetch = FetchType.LAZY
    )
    @JoinColumn(
            name = "FK_Topic_Type_Id",
            nullable = false,
            insertable = true,
            updatable = true
    )
    private TopicType topicType;

    public SprintFilter getSprintFilter() {
        return sprintFilter;
    }

    public void setSprintFilter(SprintFilter sprintFilter) {
        this.sprintFilter = sprintFilter;
    }

    public TopicType getTopicType() {
        return topicType;
    }

    public void setTopicType(TopicType topicType) {
        this.topicType = topicType;
    }

    /**
     * Sets both references but does not add itself to the filter's list; SprintFilter.addTopicType
     * does both.
     */
    public SprintFilterTopicType(SprintFilter sprintFilter, TopicType topicType) {
        this.sprintFilter = sprintFilter;
        this.topicType = topicType;
    }

    /**
     * JPA needs this constructor to build instances from rows.
     */
    public SprintFilterTopicType() {}
}

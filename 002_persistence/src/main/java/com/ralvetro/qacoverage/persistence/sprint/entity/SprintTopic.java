/*
 * A JPA entity that places a topic in a sprint at a numbered position. Both references are lazy
 * and nullable.
 */
package com.ralvetro.qacoverage.persistence.sprint.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(
        name = "qacoverage_sprint_topic"
)
public class SprintTopic extends AbstractEntity {

    /**
     * Stored in topic_order, because a column named order would clash with the SQL ORDER keyword.
     */
    @Column(
            name = "topic_order"
    )
    private int order;

    @ManyToOne(
            fetch = FetchType.LAZY
    )
    @JoinColumn(
            name = "FK_Topic_Id",
            nullable = true,
            insertable = true,
            updatable = true
    )
    private Topic topic;

    @ManyToOne(
            fetch = FetchType.LAZY
    )
    @JoinColumn(
            name = "FK_Sprint_Id",
            nullable = true,
            insertable = true,
            updatable = true
    )
    private Sprint sprint;

    /**
     * Takes the position first, then the topic and the sprint. Nothing here checks that the order
     * is unique within a sprint.
     */
    public SprintTopic(int order, Topic topic, Sprint sprint) {
        this.order = order;
        this.topic = topic;
        this.sprint = sprint;
    }

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    public Sprint getSprint() {
        return sprint;
    }

    public void setSprint(Sprint sprint) {
        this.sprint = sprint;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * No-argument constructor that JPA needs to build instances from rows; order starts at 0.
     */
    public SprintTopic() {}
}

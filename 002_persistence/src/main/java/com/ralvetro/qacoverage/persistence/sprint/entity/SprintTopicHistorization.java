/*
 * A JPA entity recording one action on a topic within a sprint: who acted, the topic field status
 * involved, and an action label stored as free text. All references load lazily, and the mapping
 * requires only the status.
 */
package com.ralvetro.qacoverage.persistence.sprint.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * Represents an entry for the sprint topic historization.
 */
@Entity(
        name = "qacoverage_sprint_topic_historization"
)
public class SprintTopicHistorization extends AbstractEntity {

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
     * Stored as given, with no check against a fixed set of values.
     */
    @Column(
            name = "action"
    )
    private String action;

    /**
     * The join column is not nullable, so a row without a status is rejected on insert.
     */
    @ManyToOne(
            fetch = FetchType.LAZY
    )
    @JoinColumn(
            name = "FK_Topic_Field_Status_Id",
            nullable = false,
            insertable = true,
            updatable = true
    )
    private TopicFieldStatus topicStatus;

    /**
     * Nullable, so an entry can be stored without an acting user.
     */
    @ManyToOne(
            fetch = FetchType.LAZY
    )
    @JoinColumn(
            name = "FK_User_Id",
            nullable = true,
            insertable = true,
            updatable = true
    )
    private User user;

    /**
     * The parameters put user before status, while the fields declare status before user. The two
     * have different types, so passing them in the wrong order does not compile.
     */
    public SprintTopicHistorization(Topic topic, Sprint sprint, String action, User user, TopicFieldStatus topicStatus) {
        this.topic = topic;
        this.sprint = sprint;
        this.action = action;
        this.user = user;
        this.topicStatus = topicStatus;
    }

    /**
     * Used by JPA when reading rows; it leaves every field null.
     */
    public SprintTopicHistorization() {}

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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public TopicFieldStatus getTopicStatus() {
        return topicStatus;
    }

    public void setTopicStatus(TopicFieldStatus topicStatus) {
        this.topicStatus = topicStatus;
    }
}

/*
 * JPA entity mapped to "qacoverage_topic_field_private_user" that links a topic field, a selected
 * user and a topic in one row. All three associations are lazy and nullable, so a row can be saved
 * with any of them left empty. Its columns match TopicFieldUser, but it is stored in its own
 * table.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_field_private_user")
public class TopicFieldPrivateUser extends AbstractEntity {

    /**
     * Nullable foreign key, so the field reference is optional at the database level.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Field_Id", nullable = true)
    private TopicField topicField;

    /**
     * The user is loaded lazily, only when getSelectedUser's result is first used.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_User_Id", nullable = true)
    private User selectedUser;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Id", nullable = true)
    private Topic topic;

    public TopicField getTopicField() {
        return this.topicField;
    }

    public void setTopicField(TopicField topicField) {
        this.topicField = topicField;
    }

    public User getSelectedUser() {
        return this.selectedUser;
    }

    public void setSelectedUser(User selectedUser) {
        this.selectedUser = selectedUser;
    }

    public Topic getTopic() {
        return this.topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    /**
     * Sets all three links in one call; passing null for any of them is allowed by the mapping.
     */
    public TopicFieldPrivateUser(TopicField topicField,
            User selectedUser,
            Topic topic) {
        this.topicField = topicField;
        this.selectedUser = selectedUser;
        this.topic = topic;
    }

    /**
     * No-argument constructor for JPA instantiation.
     */
    public TopicFieldPrivateUser() {
    }

}

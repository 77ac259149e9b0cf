/*
 * JPA entity mapped to "qacoverage_topic_field_user" that records which user is selected in a
 * topic field for a given topic. All three associations are lazy, and their join columns are
 * nullable, so any of them may be absent. Its columns mirror TopicFieldPrivateUser, but it is
 * stored in a separate table.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_field_user")
public class TopicFieldUser extends AbstractEntity {

    /**
     * Nullable, lazily loaded reference to the field definition.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Field_Id", nullable = true)
    private TopicField topicField;

    /**
     * The selected user is fetched only when first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_User_Id", nullable = true)
    private User selectedUser;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Id", nullable = true)
    private Topic topic;

    /**
     * Sets all three links in one call; null is allowed for each by the mapping.
     */
    public TopicFieldUser(
    		TopicField topicField,
            User selectedUser,
            Topic topic) {

        this.topicField = topicField;
        this.selectedUser = selectedUser;
        this.topic = topic;
    }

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
     * No-argument constructor for JPA instantiation.
     */
    public TopicFieldUser() {
    }

}

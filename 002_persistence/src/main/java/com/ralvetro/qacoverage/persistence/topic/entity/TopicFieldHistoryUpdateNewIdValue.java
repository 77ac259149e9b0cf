/*
 * JPA entity mapped to "qacoverage_topic_field_history_update_new_id_value" that stores one new id
 * (a UUID in a 16-byte binary column) for a TopicFieldHistory record. The parent is attached
 * through setTopicHistory, and its join column is declared non-nullable.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_field_history_update_new_id_value")
public class TopicFieldHistoryUpdateNewIdValue extends AbstractEntity {

    /**
     * Lazy association to the owning history; several new id rows can share one history.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_History_Id", nullable = false)
    private TopicFieldHistory topicHistory;

    /**
     * The column is nullable, so a row may be saved with no id value.
     */
    @Column(name = "new_id_value", columnDefinition = "BINARY(16)")
    private UUID newIdValue;

    public TopicFieldHistory getTopicHistory() {
        return this.topicHistory;
    }

    public void setTopicHistory(TopicFieldHistory topicHistory) {
        this.topicHistory = topicHistory;
    }

    public UUID getNewIdValue() {
        return this.newIdValue;
    }

    public void setNewIdValue(UUID newIdValue) {
        this.newIdValue = newIdValue;
    }

    /**
     * No-argument constructor for JPA instantiation.
     */
    public TopicFieldHistoryUpdateNewIdValue() {
    }

    /**
     * Sets only the id; the parent history is left null until setTopicHistory is called.
     */
    public TopicFieldHistoryUpdateNewIdValue(UUID newIdValue) {
        this.newIdValue = newIdValue;
    }

}

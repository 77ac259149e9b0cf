/*
 * JPA entity mapped to "qacoverage_topic_field_history_update_old_id_value" that stores one
 * previous id (a UUID in a 16-byte binary column) for a TopicFieldHistory record. The parent is
 * attached through setTopicHistory, and its join column is declared non-nullable.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_field_history_update_old_id_value")
public class TopicFieldHistoryUpdateOldIdValue extends AbstractEntity {

    /**
     * Lazy association to the owning history; several old id rows can share one history.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_History_Id", nullable = false)
    private TopicFieldHistory topicHistory;

    /**
     * The column is nullable, so a row may be saved with no id value.
     */
    @Column(name = "old_id_value", columnDefinition = "BINARY(16)")
    private UUID oldIdValue;

    public TopicFieldHistory getTopicHistory() {
        return this.topicHistory;
    }

    public void setTopicHistory(TopicFieldHistory topicHistory) {
        this.topicHistory = topicHistory;
    }

    public UUID getOldIdValue() {
        return this.oldIdValue;
    }

    public void setOldIdValue(UUID oldIdValue) {
        this.oldIdValue = oldIdValue;
    }

    /**
     * No-argument constructor for JPA instantiation.
     */
    public TopicFieldHistoryUpdateOldIdValue() {
    }

    /**
     * Sets only the old id; the parent history is left null until setTopicHistory is called.
     */
    public TopicFieldHistoryUpdateOldIdValue(UUID oldIdValue) {
        this.oldIdValue = oldIdValue;
    }

}

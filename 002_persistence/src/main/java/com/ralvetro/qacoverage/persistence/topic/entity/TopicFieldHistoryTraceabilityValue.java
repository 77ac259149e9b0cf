/*
 * JPA entity mapped to "qacoverage_topic_field_history_traceability_value" that records a change
 * in a link between topics, under a TopicFieldHistory. It stores the old and new link type ids and
 * the id of the linked topic, each as a 16-byte binary UUID column. The parent history is assigned
 * separately through setTopicHistory, and its join column is declared non-nullable.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_field_history_traceability_value")
public class TopicFieldHistoryTraceabilityValue extends AbstractEntity {
    /**
     * Lazy many-to-one association: many traceability rows can point at one history record, which
     * is loaded on demand.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_History_Id", nullable = false)
    private TopicFieldHistory topicHistory;
    
    /**
     * A null value here can stand for an absent old link type, since the column has no non-null
     * constraint.
     */
    @Column(name = "old_link_type_id",columnDefinition = "BINARY(16)")
    private UUID oldLinkTypeId;
    
    @Column(name = "new_link_type_id",columnDefinition = "BINARY(16)")
    private UUID newLinkTypeId;

    /**
     * The Java name differs from the column: linkedTopicId is stored in column "new_id_value", so
     * queries written against the table must use that column name.
     */
    @Column(name = "new_id_value",columnDefinition = "BINARY(16)")
    private UUID linkedTopicId;

    public TopicFieldHistory getTopicHistory() {
        return this.topicHistory;
    }

    public void setTopicHistory(TopicFieldHistory topicHistory) {
        this.topicHistory = topicHistory;
    }

    public UUID getOldLinkTypeId() {
        return this.oldLinkTypeId;
    }

    public void setOldLinkTypeId(UUID oldLinkTypeId) {
        this.oldLinkTypeId = oldLinkTypeId;
    }

    public UUID getNewLinkTypeId() {
        return this.newLinkTypeId;
    }

    public void setNewLinkTypeId(UUID newLinkTypeId) {
        this.newLinkTypeId = newLinkTypeId;
    }

    public UUID getLinkedTopicId() {
        return this.linkedTopicId;
    }

    public void setLinkedTopicId(UUID linkedTopicId) {
        this.linkedTopicId = linkedTopicId;
    }

    /**
     * No-argument constructor for JPA instantiation.
     */
    public TopicFieldHistoryTraceabilityValue() {
    }

    /**
     * Sets all three ids but not the parent history, which must be attached separately before
     * saving.
     */
    public TopicFieldHistoryTraceabilityValue(UUID oldLinkTypeId, UUID newLinkTypeId, UUID linkedTopicId) {
        this.oldLinkTypeId = oldLinkTypeId;
        this.newLinkTypeId = newLinkTypeId;
        this.linkedTopicId = linkedTopicId;
    }

}

/*
 * JPA entity mapped to "qacoverage_topic_field_history_update_text_value" that stores the before
 * and after text of a field change under a TopicFieldHistory. Both texts are large-object
 * MEDIUMTEXT columns. One constructor attaches the parent history directly; the other leaves it
 * for setTopicHistory.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_field_history_update_text_value")
public class TopicFieldHistoryUpdateTextValue extends AbstractEntity {

    /**
     * Lazy, non-nullable link to the owning history record.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_History_Id", nullable = false)
    private TopicFieldHistory topicHistory;

    @Column(name = "old_text_value", columnDefinition = "MEDIUMTEXT")
    @Lob
    private String oldTextValue;

    @Column(name = "new_text_value", columnDefinition = "MEDIUMTEXT")
    @Lob
    private String newTextValue;

    /**
     * Full constructor: the row is ready to save once the history is non-null.
     */
    public TopicFieldHistoryUpdateTextValue(TopicFieldHistory topicHistory, String oldTextValue, String newTextValue) {
        this.topicHistory = topicHistory;
        this.oldTextValue = oldTextValue;
        this.newTextValue = newTextValue;
    }

    /**
     * Text-only constructor; the parent history must be set afterwards, because its join column is
     * declared non-nullable.
     */
    public TopicFieldHistoryUpdateTextValue(String oldTextValue, String newTextValue) {
        this.oldTextValue = oldTextValue;
        this.newTextValue = newTextValue;
    }

    public TopicFieldHistory getTopicHistory() {
        return this.topicHistory;
    }

    public void setTopicHistory(TopicFieldHistory topicHistory) {
        this.topicHistory = topicHistory;
    }

    public String getOldTextValue() {
        return this.oldTextValue;
    }

    public void setOldTextValue(String oldTextValue) {
        this.oldTextValue = oldTextValue;
    }

    public String getNewTextValue() {
        return this.newTextValue;
    }

    public void setNewTextValue(String newTextValue) {
        this.newTextValue = newTextValue;
    }

    /**
     * No-argument constructor for JPA instantiation.
     */
    public TopicFieldHistoryUpdateTextValue() {
    }

}

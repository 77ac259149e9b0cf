/*
 * JPA entity for one column of a topic list view, recording which topic field it shows, whether
 * that field is a default one, and its position. The column holds the foreign key to its view, so
 * the link is set either through the four-argument constructor or when a TopicListView adds or
 * sets its columns.
 */
package com.ralvetro.qacoverage.persistence.topic.list.view.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_list_view_column")
public class TopicListViewColumn extends AbstractEntity {

    /**
     * Kept as a plain UUID in a 16-byte binary column rather than a mapped relation.
     */
    @Column(name = "topic_field_id", columnDefinition = "BINARY(16)")
    private UUID topicFieldId;

    @Column(name = "is_default_field")
    private boolean isDefaultField;

    /**
     * Mapped to column_order because ORDER is a reserved word in SQL.
     */
    @Column(name = "column_order")
    private int order;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_List_View_Id", nullable = true, insertable = true, updatable = true)
    private TopicListView topicListView;

    public boolean isDefaultField() {
        return isDefaultField;
    }

    public void setDefaultField(boolean defaultField) {
        isDefaultField = defaultField;
    }

    public UUID getTopicFieldId() {
        return topicFieldId;
    }

    public void setTopicFieldId(UUID topicFieldId) {
        this.topicFieldId = topicFieldId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public TopicListView getTopicListView() {
        return topicListView;
    }

    public void setTopicListView(TopicListView topicListView) {
        this.topicListView = topicListView;
    }

    public TopicListViewColumn(UUID topicFieldId, int order, boolean isDefaultField, TopicListView topicListView) {
        this.topicFieldId = topicFieldId;
        this.order = order;
        this.isDefaultField = isDefaultField;
        this.topicListView = topicListView;
    }

    /**
     * Leaves topicListView null, so the column has no view until a TopicListView takes it in.
     */
    public TopicListViewColumn(UUID topicFieldId, int order, boolean isDefaultField) {
        this.isDefaultField = isDefaultField;
        this.topicFieldId = topicFieldId;
        this.order = order;
    }

    public TopicListViewColumn() {
    }
}

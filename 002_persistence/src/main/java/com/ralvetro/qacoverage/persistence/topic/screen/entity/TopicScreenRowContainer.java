/*
 * Maps a container inside a row, with an order and a width, holding the fields placed in it.
 * Fields come back sorted by field order in a new list each call, so edits must use the setter or
 * constructors. The setter keeps the managed collection instance and swaps its contents.
 * Constructors that take fields point each one back at this container. The row side is set either
 * directly or later by the owning row.
 */
package com.ralvetro.qacoverage.persistence.topic.screen.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

// in order to add a field, there should be a container
@Entity(name = "qacoverage_topic_screen_container")
public class TopicScreenRowContainer extends AbstractEntity {
    @Column(name = "container_order")
    private int order;

    @Column(name = "width")
    private int width;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Screen_Row_Id", nullable = false, insertable = true, updatable = true)
    private TopicScreenRow topicScreenRow;

    @OneToMany(mappedBy = "topicScreenRowContainer", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<TopicScreenRowContainerField> topicScreenRowContainerFields = new ArrayList<>();

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public TopicScreenRow getTopicScreenRow() {
        return topicScreenRow;
    }

    public void setTopicScreenRow(TopicScreenRow topicScreenRow) {
        this.topicScreenRow = topicScreenRow;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Sorted copy. Equal field orders keep their list order, because the sort is stable.
     */
    public List<TopicScreenRowContainerField> getTopicScreenRowContainerFields() {
        Comparator<TopicScreenRowContainerField> ascendingComparator = Comparator.comparing(TopicScreenRowContainerField::getOrder);

        return topicScreenRowContainerFields.stream().sorted(ascendingComparator)
                .collect(Collectors.toList());
    }

    /**
     * Copying before clear() protects against being handed this container's own list. Keeping the
     * instance lets orphan removal delete fields that are missing from the new list. The new
     * fields' container references are not set here.
     */
    public void setTopicScreenRowContainerFields(List<TopicScreenRowContainerField> topicScreenRowContainerFields) {
        List<TopicScreenRowContainerField> newFields = new ArrayList<>(topicScreenRowContainerFields);
        this.topicScreenRowContainerFields.clear();
        this.topicScreenRowContainerFields.addAll(newFields);
    }

    public TopicScreenRowContainer(int order, int width, TopicScreenRow topicScreenRow) {
        this.order = order;
        this.width = width;
        this.topicScreenRow = topicScreenRow;
    }

    /**
     * Points each field at this container, then adopts the caller's list itself as the field
     * collection.
     */
    public TopicScreenRowContainer(int order, int width, TopicScreenRow topicScreenRow,
                                   List<TopicScreenRowContainerField> topicScreenRowContainerFields) {
        this.order = order;
        this.width = width;
        this.topicScreenRow = topicScreenRow;
        for(TopicScreenRowContainerField topicScreenRowContainerField: topicScreenRowContainerFields) {
            topicScreenRowContainerField.setTopicScreenRowContainer(this);
        }
        this.topicScreenRowContainerFields = topicScreenRowContainerFields;
    }

    /**
     * topicScreenRow stays null, so the owning row must set it, as the TopicScreenRow list
     * constructor and addTopicScreenRowContainer do.
     */
    public TopicScreenRowContainer(int order, int width, List<TopicScreenRowContainerField> topicScreenRowContainerFields) {
        this.order = order;
        this.width = width;
        for(TopicScreenRowContainerField topicScreenRowContainerField: topicScreenRowContainerFields) {
            topicScreenRowContainerField.setTopicScreenRowContainer(this);
        }
        this.topicScreenRowContainerFields = topicScreenRowContainerFields;
    }

    public TopicScreenRowContainer() {}
}

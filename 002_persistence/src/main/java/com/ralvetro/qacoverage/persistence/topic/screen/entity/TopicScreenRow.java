/*
 * Maps one row of a screen, holding a layout string, a stored order and a list of containers. Its
 * getters hand out new lists, sorted by container order or flattened, so changes to a returned
 * list never reach the entity. Membership changes must go through the add, remove and set methods.
 * The set method keeps the same collection instance.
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

/**
 * A row of a topic screen; its TopicScreenRowContainers are ordered within the row.
 */
@Entity(name = "qacoverage_topic_screen_row")
public class TopicScreenRow  extends AbstractEntity {
    @Column(name = "layout")
    private String layout;

    /**
     * The order value is stored in row_order. TopicScreen's flattening getters use the list order
     * of rows, not this value.
     */
    @Column(name = "row_order")
    private int order;

    // a row belongs to one screen and one screen has multiple rows
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Screen_Id", nullable = false, insertable = true, updatable = true)
    private TopicScreen topicScreen;

    @OneToMany(mappedBy = "topicScreenRow", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<TopicScreenRowContainer> topicScreenRowContainers = new ArrayList<>();

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public TopicScreen getTopicScreen() {
        return topicScreen;
    }

    public void setTopicScreen(TopicScreen topicScreen) {
        this.topicScreen = topicScreen;
    }

    /**
     * Sets the container's back reference before adding, because its row join column is non-null.
     */
    public void addTopicScreenRowContainer(TopicScreenRowContainer topicScreenRowContainer) {
        topicScreenRowContainer.setTopicScreenRow(this);
        this.topicScreenRowContainers.add(topicScreenRowContainer);
    }

    /**
     * Orphan removal deletes the container, and through its cascade its fields, on flush. The
     * container's row reference is not cleared.
     */
    public void removeTopicScreenRowContainer(TopicScreenRowContainer topicScreenRowContainer) {
        this.topicScreenRowContainers.remove(topicScreenRowContainer);
    }


    /**
     * Stream.sorted is stable on a list, so containers with equal order keep their list order. For
     * example, orders [2, 0, 2′] come back as [0, 2, 2′].
     */
    public List<TopicScreenRowContainer> getTopicScreenRowContainers() {
        Comparator<TopicScreenRowContainer> containerOrderASC = Comparator.comparing(TopicScreenRowContainer::getOrder);

        return this.topicScreenRowContainers.stream()
                .sorted(containerOrderASC).collect(Collectors.toList());
    }

    /**
     * Containers are taken in list order, not sorted, while each container's own fields come back
     * sorted by field order.
     */
    public List<TopicScreenRowContainerField> getTopicScreenRowContainerFields() {
        List<TopicScreenRowContainerField> containerFields = new ArrayList<>();

        this.topicScreenRowContainers.stream()
                .map(TopicScreenRowContainer::getTopicScreenRowContainerFields)
                .forEach(fields -> containerFields.addAll(fields));
        return containerFields;
    }

    /**
     * Copies the argument first so that passing this row's own list does not get emptied by
     * clear(). Refilling the same instance lets orphan removal see which containers were dropped.
     * The new containers' back references are not set here.
     */
    public void setTopicScreenRowContainers(List<TopicScreenRowContainer> topicScreenRowContainers) {
        List<TopicScreenRowContainer> newContainers = new ArrayList<>(topicScreenRowContainers);
        this.topicScreenRowContainers.clear();
        this.topicScreenRowContainers.addAll(newContainers);
    }

    /**
     * topicScreen stays null until a screen adopts the row, through addTopicScreenRow or the
     * TopicScreen list constructor.
     */
    public TopicScreenRow(String layout, int order, List<TopicScreenRowContainer> topicScreenRowContainers) {
        this.layout = layout;
        this.order = order;
        for(TopicScreenRowContainer topicScreenRowContainer: topicScreenRowContainers) {
            topicScreenRowContainer.setTopicScreenRow(this);
        }
        this.topicScreenRowContainers = topicScreenRowContainers;
    }

    /**
     * Sets only this side, and the row is not added to the screen's list.
     */
    public TopicScreenRow(String layout, int order, TopicScreen topicScreen) {
        this.layout = layout;
        this.order = order;
        this.topicScreen = topicScreen;
    }
    public TopicScreenRow() {}
}

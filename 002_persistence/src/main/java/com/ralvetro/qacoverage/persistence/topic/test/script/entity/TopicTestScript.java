/*
 * A JPA entity that holds a test script tied to exactly one Topic and owns its list of steps.
 * Steps are mapped by their topicTestScript field, so each step row carries the foreign key.
 * addTopicTestScriptStep and setTopicTestScriptSteps set that back-reference. Cascade ALL carries
 * persist, merge and remove from the script to its steps. Reads go through a getter that returns
 * the steps ordered by their order value.
 */
package com.ralvetro.qacoverage.persistence.topic.test.script.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_topic_test_script")
public class TopicTestScript extends AbstractEntity {

    @Column(name = "script_type")
    private String scriptType;

    /**
     * Loaded lazily; the join column is NOT NULL, so a script cannot be saved without a topic.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Id", nullable = false, insertable = true, updatable = true)
    private Topic topic;

    /**
     * Because the step side owns the mapping, a step is linked in the database only when its
     * topicTestScript field points back here.
     */
    @OneToMany(mappedBy = "topicTestScript", cascade = CascadeType.ALL)
    private List<TopicTestScriptStep> topicTestScriptSteps = new ArrayList<>();

    public String getScriptType() {
        return scriptType;
    }

    public void setScriptType(String scriptType) {
        this.scriptType = scriptType;
    }

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    public TopicTestScript(String scriptType, Topic topic) {
        this.scriptType = scriptType;
        this.topic = topic;
    }

    public TopicTestScript(String scriptType, Topic topic, List<TopicTestScriptStep> topicTestScriptSteps) {
        this.scriptType = scriptType;
        this.topic = topic;
        // Unlike setTopicTestScriptSteps, this stores the caller's list as given and does not set
        // each step's back-reference.
        this.topicTestScriptSteps = topicTestScriptSteps;
    }

    // Returns a sorted copy; changes to it do not affect the mapped collection
    public List<TopicTestScriptStep> getTopicTestScriptSteps() {
        // Steps with orders 3, 1, 2 come back as 1, 2, 3; steps with equal order keep their list
        // order.
        Comparator<TopicTestScriptStep> ascendingComparator = Comparator.comparing(TopicTestScriptStep::getOrder);
        return topicTestScriptSteps.stream().sorted(ascendingComparator).collect(Collectors.toList());
    }

    public void setTopicTestScriptSteps(List<TopicTestScriptStep> topicTestScriptSteps) {
        // Each step is pointed at this script before the list is stored; a null list throws
        // NullPointerException here.
        for (TopicTestScriptStep topicTestScriptStep : topicTestScriptSteps) {
            topicTestScriptStep.setTopicTestScript(this);
        }
        this.topicTestScriptSteps = topicTestScriptSteps;
    }

    public void addTopicTestScriptStep(TopicTestScriptStep topicTestScriptStep) {
        this.topicTestScriptSteps.add(topicTestScriptStep);
        topicTestScriptStep.setTopicTestScript(this);
    }

    public void removeTopicTestScriptStep(TopicTestScriptStep topicTestScriptStep) {
        // The step keeps its reference to this script, and the mapping has no orphanRemoval
        // setting, so this call alone does not delete the step row.
        this.topicTestScriptSteps.remove(topicTestScriptStep);
    }

    /**
     * No-argument constructor used by JPA when loading rows; the step list starts empty.
     */
    public TopicTestScript() {
    }

    public void removeAllTopicTestScriptStep() {
        // As with single removal, the cleared steps keep their back-references to this script.
        this.topicTestScriptSteps.clear();
    }
}

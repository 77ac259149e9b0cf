/*
 * JPA entity mapped to "qacoverage_topic_field_history_test_case_update_value" that stores one
 * detail row under a TopicFieldHistory record. The row holds either an old/new test script type
 * pair or a step number, depending on which constructor builds it. No constructor sets the parent
 * history, and its join column is declared non-nullable, so setTopicHistory is expected to be
 * called before the row is saved.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_field_history_test_case_update_value")
public class TopicFieldHistoryTestCaseUpdateValue  extends AbstractEntity {

    /**
     * Lazy fetch means the parent history is only read from the database on first access, so that
     * access needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_History_Id", nullable = false)
    private TopicFieldHistory topicHistory;

    @Column(name = "old_test_script_type")
    private String oldTestScriptType;

    @Column(name = "new_test_script_type")
    private String newTestScriptType;

    /**
     * The step number is kept as text, not as a numeric column.
     */
    @Column(name = "step_number")
    private String stepNumber;

    public TopicFieldHistory getTopicHistory() {
        return this.topicHistory;
    }

    public void setTopicHistory(TopicFieldHistory topicHistory) {
        this.topicHistory = topicHistory;
    }

    public String getOldTestScriptType() {
        return this.oldTestScriptType;
    }

    public void setOldTestScriptType(String oldTestScriptType) {
        this.oldTestScriptType = oldTestScriptType;
    }

    public String getNewTestScriptType() {
        return this.newTestScriptType;
    }

    public void setNewTestScriptType(String newTestScriptType) {
        this.newTestScriptType = newTestScriptType;
    }

    public String getStepNumber() {
        return this.stepNumber;
    }

    public void setStepNumber(String stepNumber) {
        this.stepNumber = stepNumber;
    }

    /**
     * Builds the script type change variant; stepNumber stays null.
     */
    public TopicFieldHistoryTestCaseUpdateValue(String oldTestScriptType, String newTestScriptType) {
        this.oldTestScriptType = oldTestScriptType;
        this.newTestScriptType = newTestScriptType;
    }

    /**
     * Builds the step number variant; both script type fields stay null.
     */
    public TopicFieldHistoryTestCaseUpdateValue(String stepNumber) {
        this.stepNumber = stepNumber;
    }

    /**
     * No-argument constructor that JPA uses to instantiate rows it loads.
     */
    public TopicFieldHistoryTestCaseUpdateValue() {
    }

}

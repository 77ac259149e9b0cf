/*
 * A JPA entity for one step of a test script. A step can hold a description, data and expected
 * result, Gherkin text, or plain text with an expected result, plus a position stored as
 * step_order. The three argument constructors each fill one of those subsets and leave the other
 * text fields null. The step owns the lazily loaded foreign key to its script. getTopic reaches
 * the topic through that script.
 */
package com.ralvetro.qacoverage.persistence.topic.test.script.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_test_script_step")
public class TopicTestScriptStep extends AbstractEntity {

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "data", columnDefinition = "TEXT")
    private String data;

    @Column(name = "expected_result", columnDefinition = "TEXT")
    private String expectedResult;

    /**
     * Sort key used by TopicTestScript.getTopicTestScriptSteps; as a primitive int it defaults to
     * 0 when never set.
     */
    @Column(name = "step_order")
    private int order;

    @Column(name = "gherkin_text", columnDefinition = "TEXT")
    private String gherkinText;

    @Column(name = "plain_text", columnDefinition = "TEXT")
    private String plainText;

    /**
     * The foreign key column is nullable, so a step row can exist without a script;
     * TopicTestScript's step list is mapped by this field.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Test_Script_Id", nullable = true, insertable = true, updatable = true)
    private TopicTestScript topicTestScript;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGherkinText() {
        return gherkinText;
    }

    public void setGherkinText(String gherkinText) {
        this.gherkinText = gherkinText;
    }

    public String getPlainText() {
        return plainText;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getExpectedResult() {
        return expectedResult;
    }

    public void setExpectedResult(String expectedResult) {
        this.expectedResult = expectedResult;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public TopicTestScript getTopicTestScript() {
        return topicTestScript;
    }

    public void setTopicTestScript(TopicTestScript topicTestScript) {
        this.topicTestScript = topicTestScript;
    }

    /**
     * Fills the description, data and expected result form; the gherkin and plain text fields stay
     * null.
     */
    public TopicTestScriptStep(String description, String data, String expectedResult, int order, TopicTestScript topicTestScript) {
        this.description = description;
        this.data = data;
        this.expectedResult = expectedResult;
        this.order = order;
        this.topicTestScript = topicTestScript;
    }

    /**
     * Gherkin form: only order, gherkin text and the script are set.
     */
    public TopicTestScriptStep(int order, String gherkinText, TopicTestScript topicTestScript) {
        this.order = order;
        this.gherkinText = gherkinText;
        this.topicTestScript = topicTestScript;
    }

    /**
     * Plain text form with an expected result; description and data stay null.
     */
    public TopicTestScriptStep(int order, String plainText, String expectedResult, TopicTestScript topicTestScript) {
        this.expectedResult = expectedResult;
        this.order = order;
        this.plainText = plainText;
        this.topicTestScript = topicTestScript;
    }

    /**
     * No-argument constructor used by JPA when loading rows.
     */
    public TopicTestScriptStep() {
    }

    public Topic getTopic() {
        // Throws NullPointerException when no script is set; otherwise it may load the lazy script
        // and return its lazily loaded topic.
        return this.topicTestScript.getTopic();
    }
}

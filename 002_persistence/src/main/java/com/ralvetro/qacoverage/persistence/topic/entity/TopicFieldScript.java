/*
 * JPA entity mapped to "qacoverage_topic_field_script" that stores script text for a topic field,
 * together with the script language and a height. The field and topic join columns are both
 * declared non-nullable. One constructor sets both of them; the other leaves the topic for
 * setTopic before the row is saved.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_field_script")
public class TopicFieldScript extends AbstractEntity {

    /**
     * Required, lazily loaded reference to the field definition.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Field_Id", nullable = false)
    private TopicField topicField;

    /**
     * Required topic link, declared non-nullable like the field link.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Id", nullable = false)
    private Topic topic;

    @Column(name = "script", columnDefinition = "MEDIUMTEXT")
    private String script;

    /**
     * The field is boxed, but both constructors take a primitive int, so rows built through them
     * always have a height. Rows built with the no-argument constructor, or given setHeight(null),
     * keep null.
     */
    @Column(name = "height")
    private Integer height;

    @Column(name = "script_language")
    private String scriptLanguage;

    /**
     * Full constructor; for example, a height of 300 is autoboxed to Integer 300.
     */
    public TopicFieldScript(
    		TopicField topicField,
            Topic topic,
            String script,
            String scriptLanguage,
            int height) {

        this.topicField = topicField;
        this.topic = topic;
        this.script = script;
        this.scriptLanguage = scriptLanguage;
        this.height=height;
    }

    /**
     * Omits the topic, which must be set with setTopic before saving.
     */
    public TopicFieldScript(
    		TopicField topicField,
            String script,
            String scriptLanguage,
            int height) {

        this.topicField = topicField;
        this.script = script;
        this.scriptLanguage = scriptLanguage;
        this.height=height;
    }

    public TopicField getTopicField() {
        return this.topicField;
    }

    public void setTopicField(TopicField topicField) {
        this.topicField = topicField;
    }

    public Topic getTopic() {
        return this.topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    public String getScript() {
        return this.script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getScriptLanguage() {
        return this.scriptLanguage;
    }

    public void setScriptLanguage(String scriptLanguage) {
        this.scriptLanguage = scriptLanguage;
    }

    /**
     * No-argument constructor for JPA instantiation.
     */
    public TopicFieldScript() {
    }

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

}

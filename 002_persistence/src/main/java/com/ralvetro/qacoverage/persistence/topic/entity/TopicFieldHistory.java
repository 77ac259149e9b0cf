/*
 * Logs one change made to a topic: who made it, an action string, and optionally a sub-topic key
 * or the edited field. The detail rows live in six child lists. Each list is the inverse side of a
 * relation owned by the child's topicHistory field and uses cascade ALL with orphan removal, so
 * children are saved and deleted with this record. Constructors and most setters point every child
 * at this history before storing the list, which is what gives each child its foreign key. A
 * constructor fills only the lists it takes and leaves the rest as empty lists.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_topic_field_history")
public class TopicFieldHistory extends AbstractEntity {

	/**
	 * createdBy and topic map to required join columns. editedTopicField may stay null, as it does
	 * in every constructor that does not take it.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_User_Id", nullable = false, insertable = true, updatable = true)
	private User createdBy;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Id", nullable = false, insertable = true, updatable = true)
	private Topic topic;

	/**
	 * A free string: nothing here checks it against a fixed set of values.
	 */
	@Column(name = "action")
	private String action;

	@Column(name = "sub_topic_key")
	private String subTopicKey;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Edited_Topic_Field_Id", nullable = true, insertable = true, updatable = true)
	private TopicField editedTopicField;

	/**
	 * mappedBy refers to the topicHistory field on each child type, so only the children write the
	 * foreign key and they need setTopicHistory(this) to be called.
	 */
	@OneToMany(mappedBy = "topicHistory", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<TopicFieldHistoryUpdateTextValue> topicHistoryUpdateTextValues = new ArrayList<>();

	@OneToMany(mappedBy = "topicHistory", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues = new ArrayList<>();

	@OneToMany(mappedBy = "topicHistory", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues = new ArrayList<>();

	@OneToMany(mappedBy = "topicHistory", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<TopicFieldHistoryTestCaseUpdateValue> topicHistoryTestCaseUpdateValues = new ArrayList<>();

	@OneToMany(mappedBy = "topicHistory", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<TopicFieldHistoryTestRunTestCaseUpdateValue> topicFieldHistoryTestRunTestCaseUpdateValues = new ArrayList<>();
	
	@OneToMany(mappedBy = "topicHistory", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<TopicFieldHistoryTraceabilityValue> topicFieldHistoryTraceabilityValues = new ArrayList<>();

	public User getCreatedBy() {
		return this.createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public String getSubTopicKey() {
		return this.subTopicKey;
	}

	public void setSubTopicKey(String subTopicKey) {
		this.subTopicKey = subTopicKey;
	}

	public Topic getTopic() {
		return this.topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public TopicField getEditedTopicField() {
		return this.editedTopicField;
	}

	public void setEditedTopicField(TopicField editedTopicField) {
		this.editedTopicField = editedTopicField;
	}

	public List<TopicFieldHistoryUpdateTextValue> getTopicHistoryUpdateTextValues() {
		return this.topicHistoryUpdateTextValues;
	}

	public List<TopicFieldHistoryTestCaseUpdateValue> getTopicHistoryTestCaseUpdateValues() {
		return this.topicHistoryTestCaseUpdateValues;
	}

	/**
	 * Each child gets its back-reference before the list object is replaced. A null list throws
	 * NullPointerException in the loop.
	 */
	public void setTopicHistoryTestCaseUpdateValues(
			List<TopicFieldHistoryTestCaseUpdateValue> topicHistoryTestCaseUpdateValues) {
		for (TopicFieldHistoryTestCaseUpdateValue topicFieldHistoryTestCaseUpdateValue : topicHistoryTestCaseUpdateValues) {
			topicFieldHistoryTestCaseUpdateValue.setTopicHistory(this);
		}
		this.topicHistoryTestCaseUpdateValues = topicHistoryTestCaseUpdateValues;
	}

	/**
	 * Sets the back-reference on every element each time the list is read, so children added
	 * straight to the returned list get their parent on the next read. The matching setter below
	 * stores the list without this step.
	 */
	public List<TopicFieldHistoryTestRunTestCaseUpdateValue> getTopicFieldHistoryTestRunTestCaseUpdateValues() {
		for (TopicFieldHistoryTestRunTestCaseUpdateValue testRunTestCaseUpdateValue : this.topicFieldHistoryTestRunTestCaseUpdateValues) {
			testRunTestCaseUpdateValue.setTopicHistory(this);
		}
		return this.topicFieldHistoryTestRunTestCaseUpdateValues;
	}


	public void setTopicFieldHistoryTestRunTestCaseUpdateValues(
			List<TopicFieldHistoryTestRunTestCaseUpdateValue> topicFieldHistoryTestRunTestCaseUpdateValues) {
		this.topicFieldHistoryTestRunTestCaseUpdateValues = topicFieldHistoryTestRunTestCaseUpdateValues;
	}

	public void setTopicHistoryUpdateTextValues(List<TopicFieldHistoryUpdateTextValue> topicHistoryUpdateTextValues) {
		for (TopicFieldHistoryUpdateTextValue topicFieldHistoryUpdateTextValue : topicHistoryUpdateTextValues) {
			topicFieldHistoryUpdateTextValue.setTopicHistory(this);
		}
		this.topicHistoryUpdateTextValues = topicHistoryUpdateTextValues;
	}

	public List<TopicFieldHistoryUpdateOldIdValue> getTopicHistoryUpdateOldIdValues() {
		return this.topicHistoryUpdateOldIdValues;
	}

	public void setTopicHistoryUpdateOldIdValues(
			List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues) {
		for (TopicFieldHistoryUpdateOldIdValue topicFieldHistoryUpdateOldIdValue : topicHistoryUpdateOldIdValues) {
			topicFieldHistoryUpdateOldIdValue.setTopicHistory(this);
		}
		this.topicHistoryUpdateOldIdValues = topicHistoryUpdateOldIdValues;
	}

	public List<TopicFieldHistoryUpdateNewIdValue> getTopicHistoryUpdateNewIdValues() {
		return this.topicHistoryUpdateNewIdValues;
	}

	public void setTopicHistoryUpdateNewIdValues(
			List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues) {
		for (TopicFieldHistoryUpdateNewIdValue topicFieldHistoryUpdateNewIdValue : topicHistoryUpdateNewIdValues) {
			topicFieldHistoryUpdateNewIdValue.setTopicHistory(this);
		}
		this.topicHistoryUpdateNewIdValues = topicHistoryUpdateNewIdValues;
	}

	public String getAction() {
		return this.action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public TopicFieldHistory(User createdBy, Topic topic, String action) {
		this.createdBy = createdBy;
		this.topic = topic;
		this.action = action;
	}

	/**
	 * Fills both id lists for a change to editedTopicField. Old and new ids are kept in separate
	 * lists with no pairing between them: for example, two old ids and one new id are stored as
	 * two plus one rows.
	 */
	public TopicFieldHistory(User createdBy, Topic topic, String action, TopicField editedTopicField,
			List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues,
			List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues) {
		for (TopicFieldHistoryUpdateNewIdValue topicFieldHistoryUpdateNewIdValue : topicHistoryUpdateNewIdValues) {
			topicFieldHistoryUpdateNewIdValue.setTopicHistory(this);
		}
		for (TopicFieldHistoryUpdateOldIdValue topicFieldHistoryUpdateOldIdValue : topicHistoryUpdateOldIdValues) {
			topicFieldHistoryUpdateOldIdValue.setTopicHistory(this);
		}
		this.createdBy = createdBy;
		this.topic = topic;
		this.action = action;
		this.editedTopicField = editedTopicField;
		this.topicHistoryUpdateOldIdValues = topicHistoryUpdateOldIdValues;
		this.topicHistoryUpdateNewIdValues = topicHistoryUpdateNewIdValues;
	}

	/**
	 * Text-change variant: only topicHistoryUpdateTextValues is filled, while the id, test-case,
	 * test-run and traceability lists stay empty.
	 */
	public TopicFieldHistory(User createdBy, Topic topic, String action, TopicField editedTopicField,
			List<TopicFieldHistoryUpdateTextValue> topicHistoryUpdateTextValues) {
		for (TopicFieldHistoryUpdateTextValue topicFieldHistoryUpdateTextValue : topicHistoryUpdateTextValues) {
			topicFieldHistoryUpdateTextValue.setTopicHistory(this);
		}
		this.createdBy = createdBy;
		this.topic = topic;
		this.action = action;
		this.editedTopicField = editedTopicField;
		this.topicHistoryUpdateTextValues = topicHistoryUpdateTextValues;
	}

	/**
	 * Adds no detail rows; subTopicKey is the only extra context, and editedTopicField stays null.
	 */
	public TopicFieldHistory(User createdBy, Topic topic, String action, String subTopicKey) {
		this.createdBy = createdBy;
		this.topic = topic;
		this.action = action;
		this.subTopicKey = subTopicKey;
	}

	public TopicFieldHistory() {
	}

	/**
	 * Same as the id-list constructor above, but without an edited field, so editedTopicField
	 * stays null.
	 */
	public TopicFieldHistory(User createdBy, Topic topic, String action,
			List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues,
			List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues) {
		for (TopicFieldHistoryUpdateNewIdValue topicFieldHistoryUpdateNewIdValue : topicHistoryUpdateNewIdValues) {
			topicFieldHistoryUpdateNewIdValue.setTopicHistory(this);
		}
		for (TopicFieldHistoryUpdateOldIdValue topicFieldHistoryUpdateOldIdValue : topicHistoryUpdateOldIdValues) {
			topicFieldHistoryUpdateOldIdValue.setTopicHistory(this);
		}
		this.createdBy = createdBy;
		this.topic = topic;
		this.action = action;
		this.topicHistoryUpdateOldIdValues = topicHistoryUpdateOldIdValues;
		this.topicHistoryUpdateNewIdValues = topicHistoryUpdateNewIdValues;
	}

	/**
	 * Only the test-case list is filled, and its children are pointed at this history before it is
	 * stored.
	 */
	public TopicFieldHistory(User createdBy, Topic topic, String action,
			List<TopicFieldHistoryTestCaseUpdateValue> topicHistoryTestCaseUpdateValues) {
		for (TopicFieldHistoryTestCaseUpdateValue topicFieldHistoryTestCaseUpdateValue : topicHistoryTestCaseUpdateValues) {
			topicFieldHistoryTestCaseUpdateValue.setTopicHistory(this);
		}
		this.createdBy = createdBy;
		this.topic = topic;
		this.action = action;
		this.topicHistoryTestCaseUpdateValues = topicHistoryTestCaseUpdateValues;
	}
	/**
	 * Takes (User, String, Topic) instead of (User, Topic, String). Both List parameters erase to
	 * the same type, so keeping the order of the test-case constructor above would clash with its
	 * signature.
	 */
	public TopicFieldHistory(User createdBy, String action, Topic topic, List<TopicFieldHistoryTestRunTestCaseUpdateValue> topicFieldHistoryTestRunTestCaseUpdateValues) {
		for(TopicFieldHistoryTestRunTestCaseUpdateValue testRunTestCaseUpdateValue: topicFieldHistoryTestRunTestCaseUpdateValues) {
			testRunTestCaseUpdateValue.setTopicHistory(this);
		}
		this.createdBy = createdBy;
		this.topic = topic;
		this.action = action;
		this.topicFieldHistoryTestRunTestCaseUpdateValues = topicFieldHistoryTestRunTestCaseUpdateValues;
	}
	/**
	 * Topic comes first for the same erasure reason, and the user argument is stored as createdBy.
	 * Only the traceability list is filled.
	 */
	public TopicFieldHistory(Topic topic, User user, String action, List<TopicFieldHistoryTraceabilityValue> abstractLinkFieldHistoryValues) {
		for (TopicFieldHistoryTraceabilityValue topicFieldHistoryTraceabilityValue : abstractLinkFieldHistoryValues) {
			topicFieldHistoryTraceabilityValue.setTopicHistory(this);
		}
		this.createdBy = user;
		this.topic = topic;
		this.action = action;
		this.topicFieldHistoryTraceabilityValues = abstractLinkFieldHistoryValues;
		
	}

	public List<TopicFieldHistoryTraceabilityValue> getTopicFieldHistoryTraceabilityValues() {
		return topicFieldHistoryTraceabilityValues;
	}

	/**
	 * Like the other setters, it points each child here before replacing the list, and a null
	 * argument throws NullPointerException.
	 */
	public void setTopicFieldHistoryTraceabilityValues(
			List<TopicFieldHistoryTraceabilityValue> topicFieldHistoryTraceabilityValues) {
		for (TopicFieldHistoryTraceabilityValue topicFieldHistoryTraceabilityValue : topicFieldHistoryTraceabilityValues) {
			topicFieldHistoryTraceabilityValue.setTopicHistory(this);
		}
		this.topicFieldHistoryTraceabilityValues = topicFieldHistoryTraceabilityValues;
	}

}

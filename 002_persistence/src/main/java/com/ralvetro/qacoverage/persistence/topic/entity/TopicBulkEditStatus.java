/*
 * JPA entity tracking a bulk topic edit for an account: its status, stored by enum constant name,
 * and how many topics have been edited so far. The two-argument constructor leaves the count at
 * zero, and the full constructor sets it directly.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.TopicEditStatuses;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_bulk_edit_status")
public class TopicBulkEditStatus extends AbstractEntity {
	
	/**
	 * EnumType.STRING stores the constant's name, so renaming a TopicEditStatuses constant stops
	 * existing rows from loading, while reordering the constants does not affect them.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "edit_status")
	private TopicEditStatuses status;

	/**
	 * Both the int field and the column default to 0, so a status created without a count starts
	 * at zero.
	 */
	@Column(name = "edited_topics_number", columnDefinition = "int default 0")
	private int editedTopicsNumber;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Account_Id", nullable = true, insertable = true, updatable = true)
	private Account account;

	public TopicEditStatuses getStatus() {
		return status;
	}

	public void setStatus(TopicEditStatuses status) {
		this.status = status;
	}

	public int getEditedTopicsNumber() {
		return editedTopicsNumber;
	}

	public void setEditedTopicsNumber(int editedTopicsNumber) {
		this.editedTopicsNumber = editedTopicsNumber;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public TopicBulkEditStatus(TopicEditStatuses status, int editedTopicsNumber, Account account) {
		super();
		this.status = status;
		this.editedTopicsNumber = editedTopicsNumber;
		this.account = account;
	}

	public TopicBulkEditStatus(TopicEditStatuses status, Account account) {
		super();
		this.status = status;
		this.account = account;
	}

	public TopicBulkEditStatus() {
		super();
	};
	
}

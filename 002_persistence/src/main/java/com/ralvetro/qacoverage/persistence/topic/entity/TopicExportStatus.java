/*
 * Persists one topic export: its state, how many topics it exported, the produced Media file and
 * an associated Account. Both links are lazy many-to-one relations with nullable join columns. A
 * status row can therefore be saved before any file exists, with the file attached later through
 * setExportedFile. Neither constructor touches the count, so it starts at the Java default of 0.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.TopicExportStatuses;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_export_status")
public class TopicExportStatus extends AbstractEntity {

	/**
	 * The enum is stored by name, so existing rows depend on the spelling of the
	 * TopicExportStatuses constants.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "export_status")
	private TopicExportStatuses status;

	/**
	 * The default in columnDefinition only takes effect when the schema is generated from this
	 * mapping. The Java field already starts at 0, because no constructor sets it.
	 */
	@Column(name = "exported_topics_number", columnDefinition = "int default 0")
	private int exportedTopicsNumber;

	/**
	 * Lazy fetching loads the Media only when it is first accessed, which needs an open
	 * persistence context at that point.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Media_Exported_Id", nullable = true, insertable = true, updatable = true)
	private Media exportedFile;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Account_Id", nullable = true, insertable = true, updatable = true)
	private Account account;

	public TopicExportStatuses getStatus() {
		return this.status;
	}

	public void setStatus(TopicExportStatuses status) {
		this.status = status;
	}

	public int getExportedTopicsNumber() {
		return this.exportedTopicsNumber;
	}

	public void setExportedTopicsNumber(int exportedTopicsNumber) {
		this.exportedTopicsNumber = exportedTopicsNumber;
	}

	public Account getAccount() {
		return this.account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public Media getExportedFile() {
		return this.exportedFile;
	}

	public void setExportedFile(Media exportedFile) {
		this.exportedFile = exportedFile;
	}

	/**
	 * Sets status, file and account; the exported count stays 0 until setExportedTopicsNumber is
	 * called.
	 */
	public TopicExportStatus(TopicExportStatuses status, Media exportedFile, Account account) {
		this.status = status;
		this.exportedFile = exportedFile;
		this.account = account;
	}

	/**
	 * Leaves exportedFile null, which the nullable FK_Media_Exported_Id column allows, for exports
	 * that have no file yet.
	 */
	public TopicExportStatus(TopicExportStatuses status, Account account) {
		this.status = status;
		this.account = account;
	}

	public TopicExportStatus() {
	}

}

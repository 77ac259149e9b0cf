/*
 * JPA entity for a named topic category. It is the inverse side of many-to-many links with
 * accounts, account packages and link types, and of a one-to-many link with topic folders. Because
 * each of these is mappedBy the other entity's field, changing only these collections here writes
 * nothing to the database.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_topic_category")
public class TopicCategory extends AbstractEntity {

	/**
	 * A unique constraint on name makes inserting a second category with the same name fail.
	 */
	@Column(name = "name", unique = true)
	private String name;
	
	@ManyToMany(mappedBy = "topicCategories")
	private Collection<Account> accounts = new ArrayList<>();
	
	@ManyToMany(mappedBy = "topicCategories")
	private Collection<AccountPackage> packages = new ArrayList<>();

	/**
	 * With orphanRemoval false, a folder removed from this list is not deleted; its own
	 * topicCategory field decides the stored link.
	 */
	@OneToMany(mappedBy = "topicCategory", orphanRemoval = false)
	private List<TopicFolder> topicFolders = new ArrayList<>();

	@ManyToMany(mappedBy = "topicCategories")
	private Collection<TopicLinkType> topicLinkTypes = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	

	public TopicCategory(String name) {
		this.name = name;
	}

	/**
	 * Adopts the caller's collection as is; join rows are only written when each Account's own
	 * topicCategories collection includes this category.
	 */
	public TopicCategory(String name, Collection<Account> accounts) {
		this.name = name;
		this.accounts = accounts;
	}

	public TopicCategory() {
	}

	public Collection<TopicLinkType> getTopicLinkTypes() {
		return topicLinkTypes;
	}

	public void setTopicLinkTypes(Collection<TopicLinkType> topicLinkTypes) {
		this.topicLinkTypes = topicLinkTypes;
	}

	public Collection<Account> getAccounts() {
		return accounts;
	}

	public void setAccounts(Collection<Account> accounts) {
		this.accounts = accounts;
	}

	public List<TopicFolder> getTopicFolders() {
		return topicFolders;
	}

	public void setTopicFolders(List<TopicFolder> topicFolders) {
		this.topicFolders = topicFolders;
	}

	public Collection<AccountPackage> getPackages() {
		return packages;
	}

	public void setPackages(Collection<AccountPackage> packages) {
		this.packages = packages;
	}
}

/*
 * Links a user to a gadget as a child row that Gadget manages through its assignedUsers list, with
 * cascade and orphan removal.
 */
package com.ralvetro.qacoverage.persistence.gadget.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_gadget_user")
public class GadgetUser extends AbstractEntity {


	/**
	 * Owning side: this column is what persists the assignment, which is why
	 * Gadget.setAssignedUsers sets it on every entry.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Gadget_Id", nullable = true, insertable = true, updatable = true)
	private Gadget gadget;
	
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_User_Id", nullable = true, insertable = true, updatable = true)
	private User user;
	
	
	

	public GadgetUser(Gadget gadget, User user) {
		super();
		this.gadget = gadget;
		this.user = user;
	}

	/**
	 * Leaves gadget null; it is filled in when the entry is passed to Gadget.setAssignedUsers.
	 */
	public GadgetUser(User user) {
		super();
		this.user = user;
	}


	public GadgetUser() {
		super();
	}

	public Gadget getGadget() {
		return gadget;
	}

	public void setGadget(Gadget gadget) {
		this.gadget = gadget;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	
	
	

}

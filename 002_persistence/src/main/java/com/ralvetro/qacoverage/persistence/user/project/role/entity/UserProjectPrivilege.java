/*
 * Maps a named project privilege with JPA and exposes the inverse side of its many-to-many link
 * with project roles. No @Table is given, so the table takes the entity name. Role code keeps both
 * sides in step, because only the role side writes the join table.
 */
package com.ralvetro.qacoverage.persistence.user.project.role.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;

@Entity(name = "qacoverage_user_project_privileges")
public class UserProjectPrivilege extends AbstractEntity implements Serializable {

	@Column(name = "name", unique = true)
	private String name;

	/**
	 * This is the inverse side, so filling only this collection writes no join-table rows.
	 */
	@ManyToMany(mappedBy = "projectPrivileges")
	private Collection<UserProjectRole> userProjectRoles = new ArrayList();

	public UserProjectPrivilege() {
	}

	public UserProjectPrivilege(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Collection<UserProjectRole> getUserProjectRoles() {
		return userProjectRoles;
	}

	public void setUserProjectRoles(Collection<UserProjectRole> userProjectRoles) {
		this.userProjectRoles = userProjectRoles;
	}

}

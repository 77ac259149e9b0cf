/*
 * Persists a project role that belongs to one account, owns its link to project privileges and
 * parents the project users assigned to it. The privilege setter and the three-argument
 * constructor also add this role to each privilege's inverse collection, creating that collection
 * when it is null. addProjectPrivilege changes only this side.
 */
package com.ralvetro.qacoverage.persistence.user.project.role.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "qacoverage_user_project_role")
public class UserProjectRole extends AbstractEntity implements Serializable {

	@Column(name = "name")
	private String name;

	/**
	 * The account is loaded lazily and is non-null in the schema, so a role built with the
	 * no-argument constructor needs setAccount before it is flushed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Account_Id", nullable = false, insertable = true, updatable = true)
	private Account account;

	/**
	 * This is the owning side, so join-table rows follow this list and not the privileges'
	 * userProjectRoles.
	 */
	@ManyToMany
	@JoinTable(name = "qacoverage_user_role_project_privileges", joinColumns = @JoinColumn(name = "user_project_role_id", referencedColumnName = "id"), inverseJoinColumns = @JoinColumn(name = "project_privilege_id", referencedColumnName = "id"))
	private List<UserProjectPrivilege> projectPrivileges = new ArrayList<>();
	
	/**
	 * Persist, merge and remove cascade to the project users, so deleting a role deletes its
	 * assignments. With orphanRemoval off, dropping a user from the list leaves its row.
	 */
	@OneToMany(mappedBy = "userProjectRole", cascade = CascadeType.ALL, orphanRemoval = false)
	private List<ProjectUser> projectUsers = new ArrayList<>();
	
	@ManyToMany(mappedBy = "projectRoles")
	private Collection<AccountPackage> packages = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<UserProjectPrivilege> getProjectPrivileges() {
		return projectPrivileges;
	}

	/**
	 * Old privileges keep this role in their collections, and a second call with the same
	 * privileges appends the role to each of them again.
	 */
	public void setProjectPrivileges(List<UserProjectPrivilege> projectPrivileges) {
		this.projectPrivileges = projectPrivileges;
		for (UserProjectPrivilege privi : projectPrivileges) {
			if (privi.getUserProjectRoles() != null)
				privi.getUserProjectRoles().add(this);
			else {
				List<UserProjectRole> list = new ArrayList<>();
				list.add(this);
				privi.setUserProjectRoles(list);
			}
		}
	}

	public Collection<AccountPackage> getPackages() {
		return packages;
	}

	public void setPackages(Collection<AccountPackage> packages) {
		this.packages = packages;
	}

	public UserProjectRole(String name, Account account) {
		this.name = name;
		this.account = account;
	}
	
		
	public List<ProjectUser> getProjectUsers() {
		return projectUsers;
	}

	/**
	 * Points each project user at this role, because the user side holds the mapped foreign key
	 * and decides what is stored.
	 */
	public void setProjectUsers(List<ProjectUser> projectUsers) {
		this.projectUsers = projectUsers;
		for (ProjectUser projectUser : projectUsers) {
			projectUser.setUserProjectRole(this);
		}
	}

	public UserProjectRole() {

	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public UserProjectRole(String name, Account account, List<UserProjectPrivilege> privileges) {
		this.name = name;
		this.account = account;
		this.projectPrivileges = privileges;
		for (UserProjectPrivilege privi : privileges) {
			if (privi.getUserProjectRoles() != null)
				privi.getUserProjectRoles().add(this);
			else {
				List<UserProjectRole> list = new ArrayList<>();
				list.add(this);
				privi.setUserProjectRoles(list);
			}
		}
	}
	
	/**
	 * Copies the privileges, then maps them to names in list order; for example, privileges READ
	 * and WRITE give [READ, WRITE].
	 */
	public List<String> getProjectPrivilegesStr () {
		List<String> projectPrivilegesStr = new ArrayList<>();
		List<UserProjectPrivilege> privilages = new ArrayList<>();
		privilages.addAll(this.getProjectPrivileges());
		for (UserProjectPrivilege privilage : privilages) {
			projectPrivilegesStr.add(privilage.getName());
		}
		return projectPrivilegesStr;
	}

	/**
	 * Only the owning list grows; the privilege's own collection is left unchanged.
	 */
	public void addProjectPrivilege(UserProjectPrivilege priv) {
		this.projectPrivileges.add(priv);
	}
}

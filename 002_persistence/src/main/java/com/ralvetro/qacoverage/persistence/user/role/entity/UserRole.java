/*
 * Persists an account-scoped user role that owns its link to account privileges and parents the
 * users holding it. setAccountPrivileges adds this role to each privilege's roles list. The
 * three-argument constructor and addAccountPrivilege change only the owning list.
 */
package com.ralvetro.qacoverage.persistence.user.role.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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
@Table(name = "qacoverage_user_role")
public class UserRole extends AbstractEntity implements Serializable {
	
	
	@Column(name = "name")
	private String name;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Account_Id", nullable = false, insertable = true, updatable = true)
	private Account account;
	
	/**
	 * This is the owning side, so the join table is written from this list.
	 */
	@ManyToMany
	@JoinTable(name = "qacoverage_user_role_account_privileges",
	joinColumns = @JoinColumn(name = "user_role_id", referencedColumnName = "id"),
	inverseJoinColumns = @JoinColumn(name = "account_privilege_id", referencedColumnName = "id"))
	private List<UserAccountPrivilege> accountPrivileges = new ArrayList<>();
	
	/**
	 * This field has no initializer, so getUsers returns null on a new role until setUsers runs or
	 * the list is loaded. Cascade removes the users along with the role.
	 */
	@OneToMany(mappedBy = "userRole", cascade = CascadeType.ALL, orphanRemoval = false)
	private List<User> users;

	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<UserAccountPrivilege> getAccountPrivileges() {
		return accountPrivileges;
	}
	
	public List<String> getAccountPrivilegesStr() {
		// Keeps list order, and an empty privilege list gives an empty result.
		return accountPrivileges.stream().map(priv -> priv.getName()).collect(Collectors.toList());
	}

	/**
	 * Old privileges keep this role in their lists, and repeating a privilege appends the role to
	 * its list again.
	 */
	public void setAccountPrivileges(List<UserAccountPrivilege> accountPrivileges) {
		this.accountPrivileges = accountPrivileges;
		for(UserAccountPrivilege privi : accountPrivileges) {
			if(privi.getRoles()!=null)
				privi.getRoles().add(this);
			else {
				List<UserRole> list = new ArrayList<>();
				list.add(this);
				privi.setRoles(list);
			}
		}
	}
	
	public void addAccountPrivilege(UserAccountPrivilege privi) {
		this.accountPrivileges.add(privi);;
	}

	public UserRole(String name, Account account) {
		this.name = name;
		this.account = account;
	}
	
	public UserRole() {
		
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}
	
	/**
	 * Unlike setAccountPrivileges, this constructor does not add the role to the privileges' roles
	 * lists.
	 */
	public UserRole(String name,Account account, List<UserAccountPrivilege> privileges) {
		this.name = name;
		this.account = account;
		this.accountPrivileges = privileges;
	}

	public List<User> getUsers() {
		return users;
	}

	/**
	 * Sets each user's role because User holds the foreign key; a null list throws
	 * NullPointerException in the loop.
	 */
	public void setUsers(List<User> users) {
		this.users = users;
		for (User user : users) {
			user.setUserRole(this);
		}
	}

}

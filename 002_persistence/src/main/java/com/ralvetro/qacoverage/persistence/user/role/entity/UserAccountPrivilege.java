/*
 * JPA entity for an account-level privilege, holding only its name and the roles that grant it.
 * The link table belongs to UserRole, so granting or withdrawing a privilege must be done on the
 * role's list for it to reach the database.
 */
package com.ralvetro.qacoverage.persistence.user.role.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;

/**
 * An account-level privilege; its name is the authority checked by the endpoints ("**", "***" or a
 * UserAccountPrivileges name).
 */
@Entity(name = "qacoverage_user_account_privilege")
public class UserAccountPrivilege extends AbstractEntity {

    @Column(name = "name")
    private String name;

    /**
     * Inverse side of UserRole.accountPrivileges; changes made only here are not stored.
     */
    @ManyToMany(mappedBy = "accountPrivileges")
    private List<UserRole> roles = new ArrayList<>();

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public UserAccountPrivilege() {
    }

    /**
     * Creates a privilege with only its name set; the roles list starts empty.
     */
    public UserAccountPrivilege(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, not a copy; because this side is inverse, adding to it changes only
     * the object in memory.
     */
    public List<UserRole> getRoles() {
        return roles;
    }

    public void setRoles(List<UserRole> roles) {
        this.roles = roles;
    }
}

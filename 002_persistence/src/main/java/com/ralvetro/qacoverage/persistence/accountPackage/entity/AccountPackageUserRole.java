/*
 * JPA entity that joins one account package to one user role and flags whether that role is the
 * package default. Both associations are loaded lazily and both join columns are declared
 * non-null, so the mapping expects every row to reference an existing role and package.
 */
package com.ralvetro.qacoverage.persistence.accountPackage.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_account_package_user_role")
public class AccountPackageUserRole extends AbstractEntity {

    /**
     * A primitive boolean, so the no-arg constructor leaves it false until setDefault is called.
     */
    @Column(name = "is_default")
    private boolean isDefault;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_UserRole_Id", nullable = false, insertable = true, updatable = true)
    private UserRole userRole;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Package_Id", nullable = false, insertable = true, updatable = true)
    private AccountPackage accountPackage;

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public UserRole getUserRole() {
        return userRole;
    }

    public void setUserRole(UserRole userRole) {
        this.userRole = userRole;
    }

    public AccountPackage getAccountPackage() {
        return accountPackage;
    }

    public void setAccountPackage(AccountPackage accountPackage) {
        this.accountPackage = accountPackage;
    }

    public AccountPackageUserRole(boolean isDefault, UserRole userRole, AccountPackage accountPackage) {
        this.isDefault = isDefault;
        this.userRole = userRole;
        this.accountPackage = accountPackage;
    }

    /**
     * No-arg constructor required by JPA to instantiate the entity when loading rows.
     */
    public AccountPackageUserRole() {
    }
}

/*
 * Pairs a UserRoleData with its own id and a flag marking it as the default choice. Nothing here
 * ensures that only one entry in a list is the default; that rule, if any, lies with the code that
 * builds the list.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import com.ralvetro.qacoverage.rest.user.role.dto.UserRoleData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "AccountPackageSelectedUserRoleData", description = "AccountPackageSelectedUserRoleData   Model")
public class AccountPackageSelectedUserRoleData {
    @ApiModelProperty(position = 1, value = "UUID ", example = "UUID ")
    private String id;
    /**
     * A primitive boolean, so it reads false rather than null when never set.
     */
    @ApiModelProperty(position = 2, value = "isDefault ", example = "isDefault ")
    private boolean isDefault;
    @ApiModelProperty(position = 3, value = "userRole ", example = "userRole ")
    private UserRoleData userRole;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Under JavaBeans naming, isDefault() and setDefault() describe a property called default, not
     * isDefault. Property-based tools see that name.
     */
    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public UserRoleData getUserRole() {
        return userRole;
    }

    public void setUserRole(UserRoleData userRole) {
        this.userRole = userRole;
    }

    /**
     * Stores the role object by reference, so changes to that UserRoleData are visible through
     * this wrapper.
     */
    public AccountPackageSelectedUserRoleData(String id, boolean isDefault, UserRoleData userRole) {
        this.id = id;
        this.isDefault = isDefault;
        this.userRole = userRole;
    }

    /**
     * Leaves id and userRole null and isDefault false.
     */
    public AccountPackageSelectedUserRoleData() {

    }

}

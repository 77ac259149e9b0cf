/*
 * Reports where an account upgrade stands, as a status text, a status id and a support contact,
 * all plain strings with no validation.
 */
package com.ralvetro.qacoverage.rest.account.upgrade.dto;

import io.swagger.annotations.ApiModelProperty;

public class AccountUpgradeStatusData {
    /**
     * Marked read-only in the API documentation, yet the setters below still change these fields.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "upgradeStatus", example = "upgradeStatus")
    private String upgradeStatus;
    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "upgradeStatusId", example = "upgradeStatusId")
    private String upgradeStatusId;
    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "supportTeamContact", example = "supportTeamContact")
    private String supportTeamContact;

    /**
     * Arguments map in order to status, status id, then support contact; swapping the first two
     * would compile silently, since all are strings.
     */
    public AccountUpgradeStatusData(String upgradeStatus, String upgradeStatusId, String supportTeamContact) {
        this.upgradeStatus = upgradeStatus;
        this.upgradeStatusId = upgradeStatusId;
        this.supportTeamContact = supportTeamContact;
    }



    public String getSupportTeamContact() {
        return supportTeamContact;
    }

    public void setSupportTeamContact(String supportTeamContact) {
        this.supportTeamContact = supportTeamContact;
    }

    public String getUpgradeStatus() {
        return upgradeStatus;
    }

    public void setUpgradeStatus(String upgradeStatus) {
        this.upgradeStatus = upgradeStatus;
    }

    public String getUpgradeStatusId() {
        return upgradeStatusId;
    }

    public void setUpgradeStatusId(String upgradeStatusId) {
        this.upgradeStatusId = upgradeStatusId;
    }

    /**
     * Leaves all three fields null until set.
     */
    public AccountUpgradeStatusData() {
    }
}

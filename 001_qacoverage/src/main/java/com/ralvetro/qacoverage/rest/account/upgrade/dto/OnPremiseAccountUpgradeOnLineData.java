/*
 * Wraps one access token string for an on-premise account upgrading online, held exactly as given
 * with no checks.
 */
package com.ralvetro.qacoverage.rest.account.upgrade.dto;

import io.swagger.annotations.ApiModelProperty;

public class OnPremiseAccountUpgradeOnLineData {
    @ApiModelProperty(position = 2, value = "onlineUserAccessToken", example = "onlineUserAccessToken")
    String onlineUserAccessToken;

    public String getOnlineUserAccessToken() {
        return onlineUserAccessToken;
    }

    public void setOnlineUserAccessToken(String onlineUserAccessToken) {
        this.onlineUserAccessToken = onlineUserAccessToken;
    }
}

/*
 * Carries the url, avatar url and id of one accessible Jira instance as a plain bean. Swagger
 * annotations mark all three fields read-only in the generated API docs, and the only code is
 * getters and setters.
 */
package com.ralvetro.qacoverage.rest.integration.jira.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "JiraAccessibleResourceData", description = "Contains the url & the avatar of the accessible instance")
public class JiraAccessibleResourceData {

    /**
     * The fields are package-private, not private, so classes in this package can read them
     * without going through the getters.
     */
    @ApiModelProperty(position = 1,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY,
            value = "instance url ; READ ONLY",
            example = "https://jira-instance.example ; READ ONLY ")
    String url;

    @ApiModelProperty(position = 2,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY,
            value = "avatarUrl ; READ ONLY",
            example = "https://site-admin-avatar-cdn.prod.public.atl-paas.net/avatars/240/rocket.png ; READ ONLY ")
    String avatarUrl;

    /**
     * Documented at position 3, so the API model lists it after url and avatarUrl, even though its
     * accessors come first below.
     */
    @ApiModelProperty(position = 3,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY,
            value = "instanceId ; READ ONLY",
            example = "00000000-0000-0000-0000-000000000000 ; READ ONLY ")
    String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}

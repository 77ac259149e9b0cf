/*
 * Describes one history entry of a sprint report: an action, a snapshot of the affected topic, and
 * the user with their avatar path. The topic nests as a SprintHistorizationTopicData, so
 * serializing this entry also serializes that topic and its field values. Swagger marks action and
 * topic read-only, and the descriptions of user and userAvatarPath say the same.
 */
package com.ralvetro.qacoverage.rest.sprint.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "SprintHistorizationData", description = "Sprint Report Data Model")

public class SprintHistorizationData {

    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "action", example = "action")
    String action;
    @ApiModelProperty(position = 2,  accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "topic", example = "topic")
    SprintHistorizationTopicData topic;
    @ApiModelProperty(position = 3, value = "createdBy ;  READ_ONLY", example = "createdBy ;  READ_ONLY")
    String user;
    @ApiModelProperty(position = 4, value = "createdByAvatarPath ;  READ_ONLY", example = "createdByAvatarPath ;  READ_ONLY")
    String userAvatarPath;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Sets all four fields at once; the topic object is stored by reference, so later changes to
     * it show in this entry too.
     */
    public SprintHistorizationData(String action, SprintHistorizationTopicData topic, String user, String userAvatarPath) {
        this.action = action;
        this.topic = topic;
        this.user = user;
        this.userAvatarPath = userAvatarPath;
    }

    public SprintHistorizationTopicData getTopic() {
        return topic;
    }

    public void setTopic(SprintHistorizationTopicData topic) {
        this.topic = topic;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUserAvatarPath() {
        return userAvatarPath;
    }

    public void setUserAvatarPath(String userAvatarPath) {
        this.userAvatarPath = userAvatarPath;
    }

    public SprintHistorizationData() {
    }
}

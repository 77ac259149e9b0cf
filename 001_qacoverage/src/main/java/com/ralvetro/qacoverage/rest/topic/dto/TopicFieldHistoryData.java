/*
 * Holds one history entry for a topic field: who acted (full name and avatar path), the action
 * type, the action date as text, and an optional map of action details. The generated docs mark
 * all five properties read-only. The four-argument constructor leaves the detail map unset, and
 * the five-argument one fills it as well.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;

public class TopicFieldHistoryData {

    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "actionUserFullName", example = "actionUserFullName ; READ ONLY")
    String actionUserFullName;
    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "actionUserAvatarPath", example = "actionUserAvatarPath; READ ONLY")
    String actionUserAvatarPath;
    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "actionType ; READ ONLY", example = "actionType ; READ ONLY")
    String actionType;
    /**
     * The date is a plain String; nothing in this class parses it or enforces a format.
     */
    @ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "actionDate ; READ ONLY", example = "actionDate ; READ ONLY")
    String actionDate;
    /**
     * Map values are typed Object, so each entry can hold a different type. Because the field and
     * setter use the concrete HashMap type, callers must pass a HashMap rather than any other Map.
     */
    @ApiModelProperty(position = 5, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "actionData ; READ ONLY", example = "actionData ; READ ONLY")
    HashMap<String, Object> actionData;

    public String getActionUserFullName() {
        return actionUserFullName;
    }

    public HashMap<String, Object> getActionData() {
        return actionData;
    }

    public void setActionData(HashMap<String, Object> actionData) {
        this.actionData = actionData;
    }

    public void setActionUserFullName(String actionUserFullName) {
        this.actionUserFullName = actionUserFullName;
    }

    public String getActionUserAvatarPath() {
        return actionUserAvatarPath;
    }

    public void setActionUserAvatarPath(String actionUserAvatarPath) {
        this.actionUserAvatarPath = actionUserAvatarPath;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionDate() {
        return actionDate;
    }

    public void setActionDate(String actionDate) {
        this.actionDate = actionDate;
    }

    /**
     * Leaves actionData null, so code that reads getActionData on such an entry must handle null.
     */
    public TopicFieldHistoryData(String actionUserFullName, String actionUserAvatarPath, String actionType, String actionDate) {
        this.actionUserFullName = actionUserFullName;
        this.actionUserAvatarPath = actionUserAvatarPath;
        this.actionType = actionType;
        this.actionDate = actionDate;
    }

    /**
     * Stores the caller's map reference as given, without copying it.
     */
    public TopicFieldHistoryData(String actionUserFullName, String actionUserAvatarPath, String actionType, String actionDate, HashMap<String, Object> actionData) {
        this.actionUserFullName = actionUserFullName;
        this.actionUserAvatarPath = actionUserAvatarPath;
        this.actionType = actionType;
        this.actionDate = actionDate;
        this.actionData = actionData;
    }

    public TopicFieldHistoryData() {
    }
}

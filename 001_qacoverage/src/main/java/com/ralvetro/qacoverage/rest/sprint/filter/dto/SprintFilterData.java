/*
 * Carries a saved sprint filter out to API clients: its id, name, public flag, and the users and
 * topic types it selects. The two lists hold SprintFilterUserData and SprintFilterTopicTypeData
 * entries. Objects are filled either through the all-fields constructor or through the empty
 * constructor and setters. The annotations only shape the generated API documentation.
 */
package com.ralvetro.qacoverage.rest.sprint.filter.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class SprintFilterData {

    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
    String id;

    @ApiModelProperty(position = 2, value = "name", example = "name")
    String name;

    /**
     * A primitive field, so an object built with the empty constructor reports false until it is
     * set.
     */
    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "isPublic", example = "isPublic")
    boolean isPublic;

    @ApiModelProperty(position = 4, value = "selectedUsers", example = "selectedUsers")
    List<SprintFilterUserData> selectedUsers;

    @ApiModelProperty(position = 4, value = "selectedTopicTypes", example = "selectedUsers")
    List<SprintFilterTopicTypeData> selectedTopicTypes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Autoboxes the primitive field, so this never returns null.
     */
    public Boolean getIsPublic() {
        return isPublic;
    }

    /**
     * Unboxes on assignment, so passing null throws NullPointerException.
     */
    public void setIsPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    public List<SprintFilterUserData> getSelectedUsers() {
        return selectedUsers;
    }

    public void setSelectedUsers(List<SprintFilterUserData> selectedUsers) {
        this.selectedUsers = selectedUsers;
    }

    public List<SprintFilterTopicTypeData> getSelectedTopicTypes() {
        return selectedTopicTypes;
    }

    public void setSelectedTopicTypes(List<SprintFilterTopicTypeData> selectedTopicTypes) {
        this.selectedTopicTypes = selectedTopicTypes;
    }

    /**
     * Keeps the given lists by reference, so later changes to them show through this object.
     */
    public SprintFilterData(String id, String name, boolean isPublic, List<SprintFilterUserData> selectedUsers, List<SprintFilterTopicTypeData> selectedTopicTypes) {
        this.id = id;
        this.name = name;
        this.isPublic = isPublic;
        this.selectedUsers = selectedUsers;
        this.selectedTopicTypes = selectedTopicTypes;
    }

    public SprintFilterData() {
    }

}

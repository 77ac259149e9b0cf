/*
 * Holds a client's request body for a sprint filter: a name, a public flag, and the ids of the
 * users and topic types to select. The selections arrive as plain id strings rather than as nested
 * objects.
 */
package com.ralvetro.qacoverage.rest.sprint.filter.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class SprintFilterPostData {

    @ApiModelProperty(position = 1, value = "name", example = "name")
    String name;

    /**
     * Pins the JSON key to isPublic, since the isPublic/setPublic accessor pair would not by
     * itself produce that name.
     */
    @ApiModelProperty(position = 2, value = "isPublic", example = "isPublic")
    @JsonProperty("isPublic")
    Boolean isPublic;

    @ApiModelProperty(position = 3, value = "usersIds", example = "usersIds")
    List<String> usersIds;

    @ApiModelProperty(position = 4, value = "topicTypesIds", example = "topicTypesIds")
    List<String> topicTypesIds;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The field is boxed, so this returns null when nothing set it, for example when the request
     * omitted the key.
     */
    public Boolean isPublic() {
        return isPublic;
    }

    /**
     * Takes a primitive, so a call here can never store null; the constructor can.
     */
    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public SprintFilterPostData(String name, Boolean isPublic, List<String> usersIds, List<String> topicTypesIds) {
        this.name = name;
        this.isPublic = isPublic;
        this.usersIds = usersIds;
        this.topicTypesIds = topicTypesIds;
    }

    public List<String> getUsersIds() {
        return usersIds;
    }

    public void setUsersIds(List<String> usersIds) {
        this.usersIds = usersIds;
    }

    public List<String> getTopicTypesIds() {
        return topicTypesIds;
    }

    public void setTopicTypesIds(List<String> topicTypesIds) {
        this.topicTypesIds = topicTypesIds;
    }

    public SprintFilterPostData() {
    }

}

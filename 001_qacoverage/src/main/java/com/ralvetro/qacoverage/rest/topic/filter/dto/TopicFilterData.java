/*
 * Carries one saved topic filter between the REST layer and its callers: an id, a display name, a
 * query string and three flags. Each field has a plain getter and setter, and the Swagger
 * annotations order the properties in the generated API docs by their position values.
 */
package com.ralvetro.qacoverage.rest.topic.filter.dto;

import io.swagger.annotations.ApiModelProperty;

public class TopicFilterData {
    @ApiModelProperty(position = 1  , value  = "name",example = "name")
    String id;

    @ApiModelProperty(position = 2  , value  = "name",example = "name")
    String name;

    /**
     * The flags are Boolean wrappers, so each one can be null when a request leaves it out, which
     * is not the same as false.
     */
    @ApiModelProperty(position = 3  , value  = "isPublic",example = "isPublic")
    Boolean isPublic;

    @ApiModelProperty(position = 4  , value  = "isVisible",example = "isVisible")
    Boolean isVisible;

    @ApiModelProperty(position = 5  , value  = "query",example = "query")
    String query;

    @ApiModelProperty(position = 3  , value  = "isConnectedUserOwner",example = "isConnectedUserOwner")
    Boolean isConnectedUserOwner;

    public String getId() {
        return id;
    }


    public Boolean getIsConnectedUserOwner() {
        return isConnectedUserOwner;
    }

    public void setIsConnectedUserOwner(Boolean isConnectedUserOwner) {
        this.isConnectedUserOwner = isConnectedUserOwner;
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

    public Boolean getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    public Boolean getIsVisible() {
        return isVisible;
    }

    public void setIsVisible(Boolean isVisible) {
        this.isVisible = isVisible;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Arguments are not in field order, because isConnectedUserOwner comes before query. A call
     * with (id, name, true, false, true, q) sets isPublic true, isVisible false,
     * isConnectedUserOwner true and query q.
     */
    public TopicFilterData(String id, String name, Boolean isPublic, Boolean isVisible, Boolean isConnectedUserOwner, String query) {
        this.id = id;
        this.name = name;
        this.isPublic = isPublic;
        this.isVisible = isVisible;
        this.query = query;
        this.isConnectedUserOwner = isConnectedUserOwner;
    }


    public TopicFilterData() {
    }
}

/*
 * Holds the four editable properties of a saved topic filter in a mutable bean, filled through
 * setters or the four-argument constructor. The flag accessors are named getIsPublic and
 * setIsPublic because boxed Booleans get no is-prefixed getter under bean rules. Those names make
 * the bean properties isPublic and isVisible, which match the field names.
 */
package com.ralvetro.qacoverage.rest.topic.filter.dto;

import io.swagger.annotations.ApiModelProperty;

/**
 * Body to add or edit a topic filter. The flags are boxed Booleans: null means "not sent" (a
 * patch keeps the stored value, an add is refused).
 */
public class TopicFilterPostData {
    @ApiModelProperty(position = 1  , value  = "name",example = "name")
    String name;

    @ApiModelProperty(position = 2  , value  = "isPublic",example = "isPublic")
    Boolean isPublic;

    @ApiModelProperty(position = 3  , value  = "isVisible",example = "isVisible")
    Boolean isVisible;

    /**
     * The query is kept as the raw text the client sends, and this class neither parses nor checks
     * it.
     */
    @ApiModelProperty(position = 4  , value  = "query",example = "query")
    String query;

    public TopicFilterPostData() {
    }

    /**
     * The parameters are boxed, so a caller can pass null for either flag and keep the meaning of
     * "not sent".
     */
    public TopicFilterPostData(String name, Boolean isPublic, Boolean isVisible, String query) {
        this.name = name;
        this.isPublic = isPublic;
        this.isVisible = isVisible;
        this.query = query;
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
}

/*
 * Carries one language's wording of a link type through the REST API as a mutable bean. It holds
 * two labels because a link reads differently from each end. The bean is filled through the empty
 * constructor and setters, or in one call with the four-argument constructor.
 */
package com.ralvetro.qacoverage.rest.topic.link.type.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * One translation of a link type: its title, reverse title and description in one language.
 */
@ApiModel(value = "TopicLinkTypeTitleData", description = "Topic Link Type Title Data Model")
public class TopicLinkTypeTitleData {

    @ApiModelProperty(position = 1, value = "title", example = "blocks")
    String title;

    /**
     * This is the label seen from the target's side of the link, as in the documented pair
     * "blocks" and "is blocked by".
     */
    @ApiModelProperty(position = 2, value = "reverseTitle", example = "is blocked by")
    String reverseTitle;

    @ApiModelProperty(position = 3, value = "language", example = "en / fr")
    String language;

    @ApiModelProperty(position = 4, value = "description", example = "description")
    String description;

    public TopicLinkTypeTitleData() {
    }

    /**
     * The order is title, reverseTitle, language, description. Both leading parameters are
     * Strings, so swapping them compiles without error but flips the direction shown to users.
     */
    public TopicLinkTypeTitleData(String title, String reverseTitle, String language, String description) {
        this.title = title;
        this.reverseTitle = reverseTitle;
        this.language = language;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getReverseTitle() {
        return reverseTitle;
    }

    public void setReverseTitle(String reverseTitle) {
        this.reverseTitle = reverseTitle;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

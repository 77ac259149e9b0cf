/*
 * Carries one language's title and description for a menu schema category; the three strings are
 * stored as given, with no check on the language code or on empty values.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * One translation of a menu schema category: its title and description in one language.
 */
@ApiModel(value = "ProjectMenuSchemaCategoryTitleData", description = "ProjectMenuSchema TopicCategory Title Data Model")
public class ProjectMenuSchemaCategoryTitleData {

    @ApiModelProperty(position = 1, value = "title", example = "title")
    String title;

    /**
     * Free text; the example suggests codes such as "en" or "fr", but any string is accepted.
     */
    @ApiModelProperty(position = 2, value = "language", example = "en / fr")
    String language;

    @ApiModelProperty(position = 3, value = "description", example = "description")
    String description;

    /**
     * Lets a binder create an empty instance and fill it through the setters.
     */
    public ProjectMenuSchemaCategoryTitleData() {
    }

    /**
     * All three parameters are Strings in the order title, language, description, so a swap
     * compiles silently.
     */
    public ProjectMenuSchemaCategoryTitleData(String title, String language, String description) {
        this.title = title;
        this.language = language;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

/*
 * Pairs a related topic category value with its title, both strings; ProjectData holds a list of
 * these in relatedTopicCategories. Both properties are marked read only in the Swagger model, at
 * positions 1 and 2, and the class has no logic beyond accessors.
 */
package com.ralvetro.qacoverage.rest.project.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

@ApiModel(value = "ProjectRelatedTopicCategory", description = "ProjectRelatedTopicCategory Model")
public class ProjectRelatedTopicCategory {

  @ApiModelProperty(position = 1, accessMode = AccessMode.READ_ONLY, value = "relatedTopicCategory ; READ ONLY", example = "relatedTopicCategory ; READ ONLY")
  private String relatedTopicCategory;

  @ApiModelProperty(position = 2, accessMode = AccessMode.READ_ONLY, value = "relatedTopicCategoryTitle ; READ ONLY", example = "relatedTopicCategoryTitle ; READ ONLY")
  private String relatedTopicCategoryTitle;

  /**
   * Sets both fields directly; a null for either is kept as is.
   */
  public ProjectRelatedTopicCategory(String relatedTopicCategory, String relatedTopicCategoryTitle) {
    this.relatedTopicCategory = relatedTopicCategory;
    this.relatedTopicCategoryTitle = relatedTopicCategoryTitle;
  }

  public String getRelatedTopicCategory() {
    return relatedTopicCategory;
  }

  public void setRelatedTopicCategory(String relatedTopicCategory) {
    this.relatedTopicCategory = relatedTopicCategory;
  }

  public String getRelatedTopicCategoryTitle() {
    return relatedTopicCategoryTitle;
  }

  public void setRelatedTopicCategoryTitle(String relatedTopicCategoryTitle) {
    this.relatedTopicCategoryTitle = relatedTopicCategoryTitle;
  }

  /**
   * Leaves both fields null for filling through setters.
   */
  public ProjectRelatedTopicCategory() {}

}

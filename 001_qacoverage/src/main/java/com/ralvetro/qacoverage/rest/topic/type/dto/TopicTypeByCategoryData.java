/*
 * Groups topic types under one topic category, which it identifies by id and name. The name and
 * the type list are marked read-only in the generated API documentation, so a client is documented
 * to supply only the category id.
 */
package com.ralvetro.qacoverage.rest.topic.type.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@ApiModel(value = "ProjectMenuSchemaCategoryData",
    description = "ProjectMenuSchema TopicCategory Data  Model")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class TopicTypeByCategoryData {

  @ApiModelProperty(position = 2, value = "topicCategoryId : UUID ", example = "UUID ")
  String topicCategoryId;

  @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "topicCategoryName; READ ONLY", example = "topicCategoryName; READ ONLY")
  String topicCategoryName;

  @ApiModelProperty(position = 5, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "TopicTypes ; READ ONLY", example = "topicTypeScreens ; READ ONLY")
  List<TopicTypeData> topicTypes;

  /**
   * Fills only the category id and name. topicTypes stays null until its setter runs, so code
   * reading it must not assume a list is present.
   */
  public TopicTypeByCategoryData(String topicCategoryId, String topicCategoryName) {
    this.topicCategoryId = topicCategoryId;
    this.topicCategoryName = topicCategoryName;
  }

}

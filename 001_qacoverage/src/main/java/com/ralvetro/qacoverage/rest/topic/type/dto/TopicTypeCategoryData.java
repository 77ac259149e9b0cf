/*
 * Holds only the name of a topic type category and has no id field. Its accessors and constructors
 * come from Lombok.
 */
package com.ralvetro.qacoverage.rest.topic.type.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@ApiModel(value = "TopicTypeCategoryData", description = " Topic Type Category Data Model")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class TopicTypeCategoryData {

  @ApiModelProperty(position = 1, value = "topicTypeCategoryName", example = "topicTypeCategoryName")
  String topicTypeCategoryName;

}

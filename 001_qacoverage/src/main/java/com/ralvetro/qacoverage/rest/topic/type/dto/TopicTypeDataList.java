/*
 * Wraps a list of topic types with a total count. The two values are set independently and nothing
 * here ties them together, so total need not match the list's size.
 */
package com.ralvetro.qacoverage.rest.topic.type.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@ApiModel(value = "TopicTypeDataList", description = " Topic Type Data List Model")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class TopicTypeDataList {

  @ApiModelProperty(position = 1, value = "total", example = "total")
  int total;
  @ApiModelProperty(position = 2, value = "topicTypes", example = "topicTypes")
  List<TopicTypeData> topicTypes;

}

/*
 * Wraps topic type screens with a total count, in the same shape as TopicTypeDataList. Lombok
 * supplies the accessors and constructors, and total defaults to 0 when the no-args constructor is
 * used.
 */
package com.ralvetro.qacoverage.rest.topic.type.screen.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@ApiModel(value = "TopicTypeDataList", description = " Topic Type Data List Model")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TopicTypeScreenDataList {

  @ApiModelProperty(position = 1, value = "total", example = "total")
  int total;

  @ApiModelProperty(position = 2, value = "topicTypeScreens", example = "topicTypeScreens")
  List<TopicTypeScreenData> topicTypeScreens;

}

/*
 * Pairs one topic screen id with the topic type items related to it. Both fields are marked
 * read-only in the API documentation, which points to use as output data.
 */
package com.ralvetro.qacoverage.rest.topic.type.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@ApiModel(value = "TopicTypeByTopicScreenData",
    description = "TopicTypeByTopicScreenData     Model")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class TopicTypeByTopicScreenDataList {

  @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "relatedTopicScreenId ; READ ONLY", example = "relatedTopicScreenId ; READ ONLY")
  String relatedTopicScreenId;

  /**
   * Each item carries a topic type's id, name and avatar. The list is null after the no-args
   * constructor.
   */
  @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "relatedTopicScreenId ; READ ONLY", example = "relatedTopicScreenId ; READ ONLY")
  List<TopicTypeByTopicScreenDataListItem> topicTypeDataList;

}

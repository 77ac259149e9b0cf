/*
 * Describes one entry of a topic type list: a topic type id with its name and avatar. The name and
 * avatar are marked read-only in the API documentation, and Lombok provides the accessors and
 * constructors.
 */
package com.ralvetro.qacoverage.rest.topic.type.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@ApiModel(value = "ProjectMenuSchemaTopicTypeData",
    description = "ProjectMenuSchema TopicType  Data  Model")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class TopicTypeByTopicScreenDataListItem {

  /**
   * This is the only field not marked read-only, so it is the one value a client is documented to
   * supply.
   */
  @ApiModelProperty(position = 1, value = "topicTypeId : UUID ", example = "UUID ")
  String topicTypeId;

  @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "topicTypeName; READ ONLY", example = "topicTypeName; READ ONLY")
  String topicTypeName;

  @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "topicTypeAvatar ; READ ONLY", example = "topicTypeAvatar ; READ ONLY")
  String topicTypeAvatar;
}

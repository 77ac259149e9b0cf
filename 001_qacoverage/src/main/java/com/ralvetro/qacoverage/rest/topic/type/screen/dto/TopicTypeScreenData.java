/*
 * Describes a topic type screen: a named record tied by id to one topic screen and one topic type,
 * with each of their names carried alongside. The fields marked read-only in the API documentation
 * are the id, account name, both names, avatar path and creation time, and they are output values.
 * name, topicScreenId and topicTypeId are the fields a client supplies. Lombok generates the
 * accessors and constructors.
 */
package com.ralvetro.qacoverage.rest.topic.type.screen.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@ApiModel(value = "TopicTypeScreenData", description = " Topic Type Screen Data Model")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class TopicTypeScreenData {

  @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
  String id;

  @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "accountName ;  READ_ONLY", example = "accountName ;  READ_ONLY")
  String accountName;

  @ApiModelProperty(position = 3, value = "name", example = "name")
  String name;

  @ApiModelProperty(position = 4, value = "UUID", example = "UUID")
  String topicScreenId;

  @ApiModelProperty(position = 5, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "topicScreenName ;  READ_ONLY", example = "topicScreenName ;  READ_ONLY")
  String topicScreenName;

  @ApiModelProperty(position = 6, value = "UUID", example = "UUID")
  String topicTypeId;

  @ApiModelProperty(position = 7, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "topicTypeName ;  READ_ONLY", example = "topicTypeName ;  READ_ONLY")
  String topicTypeName;

  @ApiModelProperty(position = 8, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "topicTypeAvatarPath ;  READ_ONLY", example = "topicTypeAvatarPath ;  READ_ONLY")
  String topicTypeAvatarPath;

  @ApiModelProperty(position = 9, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "createdAt ;  READ_ONLY", example = "createdAt ;  READ_ONLY")
  String createdAt;

}

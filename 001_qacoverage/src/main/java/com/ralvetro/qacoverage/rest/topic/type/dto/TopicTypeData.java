/*
 * Carries a topic type through the REST API. Lombok generates every getter and setter, an empty
 * constructor, and a constructor taking all nine fields in declaration order. A hand-written
 * four-field constructor builds the short menu form.
 */
package com.ralvetro.qacoverage.rest.topic.type.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A topic type. The all-args constructor follows the field order (id, accountName, name,
 * description, category, avatarKey, avatarPath, screensNumber, createdAt); avatarPath is "" when
 * the type has no avatar.
 */
@ApiModel(value = "TopicTypeData", description = " Topic Type Data Model")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class TopicTypeData {

  /**
   * Marked read-only in the docs, like avatarPath, screensNumber and createdAt. The other five
   * fields are documented as writable.
   */
  @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "id : UUID ; READ ONLY", example = "UUID ; READ ONLY")
  String id;

  @ApiModelProperty(position = 2, value = "accountName", example = "accountName")
  String accountName;

  @ApiModelProperty(position = 3, value = "name", example = "name")
  String name;

  @ApiModelProperty(position = 4, value = "description", example = "description")
  String description;

  /**
   * The category travels by its name, not by an id.
   */
  @ApiModelProperty(position = 5, value = "category : topic type category name", example = "category")
  String category;

  @ApiModelProperty(position = 6, value = "avatarKey", example = "avatarKey")
  String avatarKey;

  @ApiModelProperty(position = 7, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "avatarPath ; READ ONLY", example = "avatarPath ; READ ONLY")
  String avatarPath;

  /**
   * Primitive, so the value is 0 both for a type with no screens and for a bean where it was never
   * set.
   */
  @ApiModelProperty(position = 8, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "screensNumber ; READ ONLY", example = "screensNumber ; READ ONLY")
  int screensNumber;

  /**
   * This is a formatted String, not a date type, following the documented pattern yyyy-MM-dd
   * HH:mm:ss.
   */
  @ApiModelProperty(position = 9, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
      value = "createdAt ; READ ONLY", example = "yyyy-MM-dd HH:mm:ss")
  String createdAt;

  /**
   * Short form used in menu schema screens: id, name and avatar only.
   */
  public TopicTypeData(String id, String name, String avatarKey, String avatarPath) {
    // Fields not set here keep Java defaults: accountName, description, category and createdAt
    // stay null, and screensNumber stays 0.
    this.id = id;
    this.name = name;
    this.avatarKey = avatarKey;
    this.avatarPath = avatarPath;
  }

}

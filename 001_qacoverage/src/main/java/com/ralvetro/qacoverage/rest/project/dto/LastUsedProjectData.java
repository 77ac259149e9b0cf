/*
 * Flat carrier for a project's id, name, account name, key, last-use time and avatar path, all
 * kept as strings, with no logic beyond accessors and two ways to build it. The Swagger position
 * values 1 to 6 fix the order the properties appear in generated docs, and id and usedAt are
 * marked read only there.
 */
package com.ralvetro.qacoverage.rest.project.dto;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

public class LastUsedProjectData {

  @ApiModelProperty(position = 1, accessMode = AccessMode.READ_ONLY, value = "id : UUID", example = "UUID ; READ ONLY")
  String id;

  @ApiModelProperty(position = 2, value = "name", example = "name")
  String name;

  @ApiModelProperty(position = 3, value = "accountName", example = "accountName")
  String accountName;

  @ApiModelProperty(position = 4, value = "key", example = "key")
  String key;

  /**
   * usedAt is a plain string, so no date format or parsing is enforced here; whatever text the
   * caller passes is returned unchanged.
   */
  @ApiModelProperty(position = 5, accessMode = AccessMode.READ_ONLY, value = "usedAt", example = "usedAt")
  String usedAt;

  @ApiModelProperty(position = 6, value = "avatarPath", example = "avatarPath")
  String avatarPath;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAccountName() {
    return accountName;
  }

  public void setAccountName(String accountName) {
    this.accountName = accountName;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getUsedAt() {
    return usedAt;
  }

  public void setUsedAt(String usedAt) {
    this.usedAt = usedAt;
  }

  public String getAvatarPath() {
    return avatarPath;
  }

  public void setAvatarPath(String avatarPath) {
    this.avatarPath = avatarPath;
  }

  public LastUsedProjectData(String id, String name, String accountName, String key, String usedAt, String avatarPath) {
    super();
    this.id = id;
    this.name = name;
    this.accountName = accountName;
    this.key = key;
    this.usedAt = usedAt;
    this.avatarPath = avatarPath;
  }

  /**
   * Leaves every field null so the object can be filled through setters.
   */
  public LastUsedProjectData() {}
}

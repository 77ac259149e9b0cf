/*
 * Describes one project for the API: identity, naming, menu schema, avatar and media references,
 * creation details, related topic categories and sprint sources, the connected user's access and
 * privileges, and flags for Jira and Azure project connections. Three constructors fill different
 * subsets of these fields and setters cover the rest, so which fields are null depends on which
 * constructor built the object. The Swagger position values, 1 through 20, set the order of
 * properties in generated docs regardless of where the fields sit in the class, and READ_ONLY
 * marks the values the docs show as output only.
 */
package com.ralvetro.qacoverage.rest.project.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

import java.util.List;

@ApiModel(value = "ProjectData", description = "Project Data Model")
public class ProjectData {

  @ApiModelProperty(position = 1, accessMode = AccessMode.READ_ONLY, value = "id : UUID ; READ ONLY", example = "UUID ; READ ONLY")
  String id;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Set only through setAvatarKey; no constructor assigns it.
   */
  @ApiModelProperty(position = 9, value = "avatarKey", example = "avatarKey")
  String avatarKey;

  public String getAvatarKey() {
    return avatarKey;
  }

  public void setAvatarKey(String avatarKey) {
    this.avatarKey = avatarKey;
  }

  /**
   * Each entry pairs a category value with its title; only the first constructor or the setter
   * fills this list, so objects built otherwise hold null here.
   */
  @ApiModelProperty(position = 15, accessMode = AccessMode.READ_ONLY, value = "relatedTopicCategories ; READ ONLY", example = "relatedTopicCategories ; READ ONLY")
  List<ProjectRelatedTopicCategory> relatedTopicCategories;

  /**
   * Filled only by the first constructor or setRelatedSprintSources; the other constructors leave
   * it null.
   */
  @ApiModelProperty(position = 16, accessMode = AccessMode.READ_ONLY, value = "relatedSprintSources ; READ ONLY", example = "relatedSprintSources ; READ ONLY")
  List<String> relatedSprintSources;

  public List<ProjectRelatedTopicCategory> getRelatedTopicCategories() {
    return relatedTopicCategories;
  }

  public List<String> getRelatedSprintSources() {
    return this.relatedSprintSources;
  }

  public void setRelatedSprintSources(List<String> relatedSprintSources) {
    this.relatedSprintSources = relatedSprintSources;
  }

  public void setRelatedTopicCategories(List<ProjectRelatedTopicCategory> relatedTopicCategories) {
    this.relatedTopicCategories = relatedTopicCategories;

  }

  @ApiModelProperty(position = 10, value = "mediaId", example = "mediaId")
  String mediaId;

  public String getMediaId() {
    return mediaId;
  }

  public void setMediaId(String mediaId) {
    this.mediaId = mediaId;
  }

  @ApiModelProperty(position = 2, value = "name", example = "name")
  String name;

  /**
   * A Boolean wrapper, so it stays null unless the first constructor or the setter supplies a
   * value; the first constructor autoboxes its primitive argument into it.
   */
  @ApiModelProperty(position = 17, value = "connectedUserHasAccess ; READ ONLY", example = "connectedUserHasAccess ; READ ONLY")
  Boolean connectedUserHasAccess;

  public String getName() {
    return name;
  }

  /**
   * Privilege names as plain strings, set only by the first constructor or the setter.
   */
  @ApiModelProperty(position = 18, accessMode = AccessMode.READ_ONLY, value = "userProjectPrivileges  ; READ ONLY", example = "userProjectPrivileges  ; READ ONLY")
  List<String> userProjectPrivileges;

  public List<String> getUserProjectPrivileges() {
    return userProjectPrivileges;
  }

  public void setUserProjectPrivileges(List<String> userProjectPrivileges) {
    this.userProjectPrivileges = userProjectPrivileges;
  }

  public Boolean getConnectedUserHasAccess() {
    return connectedUserHasAccess;
  }

  public void setConnectedUserHasAccess(Boolean connectedUserHasAccess) {
    this.connectedUserHasAccess = connectedUserHasAccess;
  }

  public void setName(String name) {
    this.name = name;
  }

  @ApiModelProperty(position = 3, value = "accountName", example = "accountName")
  String accountName;

  public String getAccountName() {
    return accountName;
  }

  public void setAccountName(String accountName) {
    this.accountName = accountName;
  }

  @ApiModelProperty(position = 4, value = "key", example = "key")
  String key;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  @ApiModelProperty(position = 5, value = "description", example = "description")
  String description;

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @ApiModelProperty(position = 6, value = "projectMenuSchemaId", example = "projectMenuSchemaId")
  String projectMenuSchemaId;

  public String getProjectMenuSchemaId() {
    return projectMenuSchemaId;
  }

  public void setProjectMenuSchemaId(String projectMenuSchemaId) {
    this.projectMenuSchemaId = projectMenuSchemaId;
  }

  @ApiModelProperty(position = 8, value = "avatarPath ; READ ONLY", example = "avatarPath ; READ ONLY")
  String avatarPath;

  public String getAvatarPath() {
    return avatarPath;
  }

  public void setAvatarPath(String avatarPath) {
    this.avatarPath = avatarPath;
  }

  /**
   * Kept as text; no date format is checked here.
   */
  @ApiModelProperty(position = 11, accessMode = AccessMode.READ_ONLY, value = "createdAt ; READ ONLY", example = "createdAt ; READ ONLY")
  String createdAt;

  public String getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(String createdAt) {
    this.createdAt = createdAt;
  }

  /**
   * Companion to projectMenuSchemaId; the two are set independently, so nothing here keeps the
   * name matching the id.
   */
  @ApiModelProperty(position = 7, accessMode = AccessMode.READ_ONLY, value = "projectMenuSchemaName ; READ ONLY", example = "projectMenuSchemaName ; READ ONLY")
  String projectMenuSchemaName;

  public String getProjectMenuSchemaName() {
    return projectMenuSchemaName;
  }

  public void setProjectMenuSchemaName(String projectMenuSchemaName) {
    this.projectMenuSchemaName = projectMenuSchemaName;
  }

  /**
   * createdBy and createdByAvatarPath are separate strings; nothing here ties the avatar path to
   * the creator.
   */
  @ApiModelProperty(position = 12, value = "createdBy ; READ ONLY", example = "createdBy ; READ ONLY")
  String createdBy;

  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  @ApiModelProperty(position = 13, value = "createdByAvatarPath ; READ ONLY", example = "createdByAvatarPath ; READ ONLY")
  String createdByAvatarPath;

  public String getCreatedByAvatarPath() {
    return createdByAvatarPath;
  }

  public void setCreatedByAvatarPath(String createdByAvatarPath) {
    this.createdByAvatarPath = createdByAvatarPath;
  }

  /**
   * Fullest constructor: sets every field except avatarKey, which only setAvatarKey fills. The
   * primitive isUsed and connectedUserHasAccess arguments are boxed into their Boolean fields, so
   * after this call both are non-null. Lists are stored as given, not copied.
   */
  public ProjectData(String id, String name, String accountName, String key, String description,
      String projectMenuSchemaId, String projectMenuSchemaName, String avatarPath,
      String mediaId, String createdAt, String createdBy, String createdByAvatarPath,
      boolean isUsed, List<ProjectRelatedTopicCategory> relatedTopicCategories,
      List<String> relatedSprintSources, boolean connectedUserHasAccess,
      List<String> userProjectPrivileges, boolean hasJiraProjectConnection,
      boolean hasAzureProjectConnection) {
    super();
    this.id = id;
    this.name = name;
    this.accountName = accountName;
    this.key = key;
    this.description = description;
    this.projectMenuSchemaId = projectMenuSchemaId;
    this.projectMenuSchemaName = projectMenuSchemaName;
    this.avatarPath = avatarPath;
    this.createdAt = createdAt;
    this.createdBy = createdBy;
    this.createdByAvatarPath = createdByAvatarPath;
    this.isUsed = isUsed;
    this.mediaId = mediaId;
    this.relatedTopicCategories = relatedTopicCategories;
    this.connectedUserHasAccess = connectedUserHasAccess;
    this.userProjectPrivileges = userProjectPrivileges;
    this.relatedSprintSources = relatedSprintSources;
    this.hasJiraProjectConnection = hasJiraProjectConnection;
    this.hasAzureProjectConnection = hasAzureProjectConnection;
  }

  /**
   * Same as the fuller constructor minus the two related lists, connectedUserHasAccess and
   * userProjectPrivileges, which stay null along with avatarKey; isUsed is boxed, so it is
   * non-null.
   */
  public ProjectData(String id, String name, String accountName, String key, String description,
      String projectMenuSchemaId, String projectMenuSchemaName, String avatarPath,
      String mediaId, String createdAt, String createdBy, String createdByAvatarPath,
      boolean isUsed, boolean hasJiraProjectConnection, boolean hasAzureProjectConnection) {
    super();
    this.id = id;
    this.name = name;
    this.accountName = accountName;
    this.key = key;
    this.description = description;
    this.projectMenuSchemaId = projectMenuSchemaId;
    this.projectMenuSchemaName = projectMenuSchemaName;
    this.avatarPath = avatarPath;
    this.createdAt = createdAt;
    this.createdBy = createdBy;
    this.createdByAvatarPath = createdByAvatarPath;
    this.isUsed = isUsed;
    this.mediaId = mediaId;
    this.hasJiraProjectConnection = hasJiraProjectConnection;
    this.hasAzureProjectConnection = hasAzureProjectConnection;
  }

  /**
   * Minimal form: only id, name and key are set; every wrapper and list field stays null and both
   * connection flags stay false, the primitive default.
   */
  public ProjectData(String id, String name, String key) {
    super();
    this.id = id;
    this.name = name;
    this.key = key;
  }

  /**
   * Boolean wrapper whose getter is named getIsUsed, which under JavaBeans naming exposes the
   * property as isUsed.
   */
  @ApiModelProperty(position = 14, value = "isUsed ; READ ONLY", example = "isUsed ; READ ONLY")
  Boolean isUsed;

  public Boolean getIsUsed() {
    return isUsed;
  }

  public void setIsUsed(Boolean isUsed) {
    this.isUsed = isUsed;
  }

  /**
   * Primitive boolean, so it defaults to false rather than null; its getter
   * isHasJiraProjectConnection follows the JavaBeans is-prefix rule, giving the property name
   * hasJiraProjectConnection.
   */
  @ApiModelProperty(position = 19, value = "hasJiraProjectConnection", example = "false")
  boolean hasJiraProjectConnection;

  public boolean isHasJiraProjectConnection() {
    return hasJiraProjectConnection;
  }

  public void setHasJiraProjectConnection(boolean hasJiraProjectConnection) {
    this.hasJiraProjectConnection = hasJiraProjectConnection;
  }

  /**
   * Same primitive default of false as the Jira flag, set through the two longer constructors or
   * the setter.
   */
  @ApiModelProperty(position = 20, value = "hasAzureProjectConnection", example = "false")
  boolean hasAzureProjectConnection;

  public boolean isHasAzureProjectConnection() {
    return hasAzureProjectConnection;
  }

  public void setHasAzureProjectConnection(boolean hasAzureProjectConnection) {
    this.hasAzureProjectConnection = hasAzureProjectConnection;
  }

  /**
   * Builds an empty object: strings, wrappers and lists are null, the two connection flags false.
   */
  public ProjectData() {}

}

/*
 * Describes a topic as returned to clients: its identity and version, type name and avatar,
 * creator, display order, a list of field values, a folder path, and three flags. The flags cover
 * test-run association, privacy for the connected user and public visibility. The two full
 * constructors differ only in whether the test-run flag is passed, and the no-argument one leaves
 * references null, ints 0 and flags false. The class holds values only and computes none of them.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import com.ralvetro.qacoverage.rest.topic.dto.TopicItemFieldValueData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.LinkedHashMap;
import java.util.List;

@ApiModel(value = "TopicData", description = "Topic Data Model")
public class TopicData {
	
	/**
	 * Marked read-only through accessMode, which only affects the generated documentation; setId
	 * still writes it.
	 */
	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String id;

	/**
	 * A primitive int, so an unset version reads 0.
	 */
	@ApiModelProperty(position = 2, value = "version", example = "version")
	int version;

	@ApiModelProperty(position = 3, value = "key", example = "key")
	String key;

	@ApiModelProperty(position = 4, value = "topicTypeId", example = "topicTypeId")
	String topicTypeId;

	@ApiModelProperty(position = 5, value = "topicTypeName", example = "topicTypeName")
	String topicTypeName;

	@ApiModelProperty(position = 6, value = "topicTypeAvatarPath", example = "topicTypeAvatarPath")
	String topicTypeAvatarPath;

	/**
	 * Position 8 is also used by isPublic below, and no field uses position 7, so position does
	 * not fix the documentation order between these two.
	 */
	@ApiModelProperty(position = 8, value = "createdBy ;  READ_ONLY", example = "createdBy ;  READ_ONLY")
	String createdBy;

	@ApiModelProperty(position = 9, value = "createdByAvatarPath ;  READ_ONLY", example = "createdByAvatarPath ;  READ_ONLY")
	String createdByAvatarPath;

	@ApiModelProperty(position = 10, value = "order ;  READ_ONLY", example = "order ;  READ_ONLY")
	int order;

	@ApiModelProperty(position = 11, value = "topicItemFieldValueData", example = "topicItemFieldValueData")
	List<TopicItemFieldValueData> topicItemFieldValueDataList;

	/**
	 * Under JavaBeans naming, the isAssociatedToTestRun/setAssociatedToTestRun pair exposes a
	 * property called associatedToTestRun rather than the field name. The same holds for the other
	 * two flags, which become privateForConnectedUser and public.
	 */
	@ApiModelProperty(position = 12, value = "isAssociatedToTestRun ;  READ_ONLY", example = "isAssociatedToTestRun ;  READ_ONLY")
	boolean isAssociatedToTestRun;
	
	/**
	 * Each element is a string-to-string map that keeps its keys in insertion order; the class
	 * neither builds nor checks these entries.
	 */
	@ApiModelProperty(position = 13, value = "folderPath", example = "folderPath")
	List<LinkedHashMap<String, String>> folderPath;
	
	@ApiModelProperty(position = 14, value = "isPrivateForConnectedUser", example = "isPrivateForConnectedUser")
	boolean isPrivateForConnectedUser;
	
	
    @ApiModelProperty(position = 8, value = "isPublic", example = "isPublic")
	boolean isPublic;

	public String getTopicTypeId() {
		return topicTypeId;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public boolean isPrivateForConnectedUser() {
		return isPrivateForConnectedUser;
	}

	public void setPrivateForConnectedUser(boolean isPrivateForConnectedUser) {
		this.isPrivateForConnectedUser = isPrivateForConnectedUser;
	}

	public void setTopicTypeId(String topicTypeId) {
		this.topicTypeId = topicTypeId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getVersion() {
		return version;
	}

	public String getCreatedByAvatarPath() {
		return createdByAvatarPath;
	}

	public void setCreatedByAvatarPath(String createdByAvatarPath) {
		this.createdByAvatarPath = createdByAvatarPath;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this object.
	 */
	public List<TopicItemFieldValueData> getTopicItemFieldValueDataList() {
		return topicItemFieldValueDataList;
	}

	public void setTopicItemFieldValueDataList(List<TopicItemFieldValueData> topicItemFieldValueDataList) {
		this.topicItemFieldValueDataList = topicItemFieldValueDataList;
	}

	public List<LinkedHashMap<String, String>> getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(List<LinkedHashMap<String, String>> folderPath) {
		this.folderPath = folderPath;
	}

	/**
	 * Sets every field except isAssociatedToTestRun, which stays false; use the fourteen-argument
	 * constructor when the topic is tied to a test run.
	 */
	public TopicData(String id, int version, String key, String topicTypeId, String topicTypeName,
			String topicTypeAvatarPath, String createdBy, String createdByAvatarPath, int order,
			List<TopicItemFieldValueData> topicItemFieldValueDataList, List<LinkedHashMap<String, String>> folderPath,
			boolean isPrivateForConnectedUser, boolean isPublic) {
		super();
		this.id = id;
		this.version = version;
		this.key = key;
		this.topicTypeId = topicTypeId;
		this.topicTypeName = topicTypeName;
		this.topicTypeAvatarPath = topicTypeAvatarPath;
		this.createdBy = createdBy;
		this.createdByAvatarPath = createdByAvatarPath;
		this.order = order;
		this.topicItemFieldValueDataList = topicItemFieldValueDataList;
		this.folderPath = folderPath;
		this.isPrivateForConnectedUser = isPrivateForConnectedUser;
		this.isPublic = isPublic;
	}

	public boolean isAssociatedToTestRun() {
		return isAssociatedToTestRun;
	}

	public void setAssociatedToTestRun(boolean isAssociatedToTestRun) {
		this.isAssociatedToTestRun = isAssociatedToTestRun;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getTopicTypeName() {
		return topicTypeName;
	}

	public void setTopicTypeName(String topicTypeName) {
		this.topicTypeName = topicTypeName;
	}

	public String getTopicTypeAvatarPath() {
		return topicTypeAvatarPath;
	}

	public void setTopicTypeAvatarPath(String topicTypeAvatarPath) {
		this.topicTypeAvatarPath = topicTypeAvatarPath;
	}

	/**
	 * Leaves all strings and lists null, version and order at 0, and every flag false.
	 */
	public TopicData() {
		super();
	}

	/**
	 * Takes isAssociatedToTestRun between the field value list and folderPath, and has one more
	 * parameter than the other full constructor, so the compiler picks between them by argument
	 * count.
	 */
	public TopicData(String id, int version, String key, String topicTypeId, String topicTypeName,
			String topicTypeAvatarPath, String createdBy, String createdByAvatarPath, int order,
			List<TopicItemFieldValueData> topicItemFieldValueDataList, boolean isAssociatedToTestRun,
			List<LinkedHashMap<String, String>> folderPath, boolean isPrivateForConnectedUser, boolean isPublic) {
		super();
		this.id = id;
		this.version = version;
		this.key = key;
		this.topicTypeId = topicTypeId;
		this.topicTypeName = topicTypeName;
		this.topicTypeAvatarPath = topicTypeAvatarPath;
		this.createdBy = createdBy;
		this.createdByAvatarPath = createdByAvatarPath;
		this.order = order;
		// These assignments run in a different order from the parameter list, which has no effect
		// because each line sets a separate field.
		this.folderPath = folderPath;
		this.topicItemFieldValueDataList = topicItemFieldValueDataList;
		this.isAssociatedToTestRun = isAssociatedToTestRun;
		this.isPrivateForConnectedUser = isPrivateForConnectedUser;
		this.isPublic = isPublic;
	}
	
	
	
	

}

/*
 * Moves dashboard gadget settings between client and server, and adds the computed chart series on
 * the way out. The two short constructors build test run mail graphs from ready series. The
 * Gadget-based constructor copies the stored entity, turning ids into UUID strings, dates into
 * yyyy-MM-dd text in a given timezone and the avatar into a key and a full path. The last
 * constructor runs that copy first and then adds the series from a GadgetTopicFieldData. Requests
 * bind through the no-argument constructor and the setters.
 */
package com.ralvetro.qacoverage.rest.gadget.dto;

import com.ralvetro.qacoverage.persistence.gadget.entity.Gadget;
import com.ralvetro.qacoverage.rest.avatar.dto.AvatarData;
import com.ralvetro.qacoverage.rest.user.dto.UserInfosData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

/**
 * A dashboard gadget: its settings (request and response) and, in responses, the chart series
 * (values, colors and labels pair up by position). The same shape carries the test run mail graphs,
 * which fill only name and the series.
 */
@ApiModel(value="GadgetData",description="Gadget Data Model")
public class GadgetData {
	/**
	 * Filled only from a stored gadget's UUID; the constructors that take ready series leave it
	 * null.
	 */
	@ApiModelProperty(position=1, accessMode=ApiModelProperty.AccessMode.READ_ONLY,
			value="id : UUID ; READ ONLY", example="UUID ; READ ONLY")
	String id;
	@ApiModelProperty(position=2, value="name", example="name")
	String name;
	@NotNull
	@ApiModelProperty(position=3, value="chartType", example="chartType")
	String chartType;
	@ApiModelProperty(position=4, value="resultType : SINGLE_RESULT / MULTIPLE_RESULT", example="SINGLE_RESULT")
	String resultType;
	@ApiModelProperty(position=5, value="color", example="#26e0ed")
	String color;
	@ApiModelProperty(position=6, value="refreshFrequency", example="refreshFrequency")
	String refreshFrequency;
	/**
	 * Paired with isStatic() and setStatic(), this is exposed under the bean property name static,
	 * which matches the documented value.
	 */
	@ApiModelProperty(position=7, value="static", example="false")
	boolean isStatic;
	/**
	 * Height, width and their minima are copied as given; nothing here keeps height at or above
	 * minHeight, or width at or above minWidth.
	 */
	@ApiModelProperty(position=8, value="height", example="2")
	int height;
	@ApiModelProperty(position=9, value="width", example="2")
	int width;
	@ApiModelProperty(position=10, value="minHeight", example="1")
	int minHeight;
	@ApiModelProperty(position=11, value="minWidth", example="1")
	int minWidth;
	@ApiModelProperty(position=12, value="xPosition", example="0")
	int xPosition;
	@ApiModelProperty(position=13, value="yPosition", example="0")
	int yPosition;
	@ApiModelProperty(position=14, value="xAxis", example="xAxis")
	String xAxis;
	@ApiModelProperty(position=15, value="yAxis", example="yAxis")
	String yAxis;
	@ApiModelProperty(position=16, value="intervalReference", example="NO_CONSTRAINT")
	String intervalReference;
	/**
	 * Dates travel as yyyy-MM-dd text. On output they are formatted in the caller's timezone, so
	 * one stored instant can read as different days for users in different timezones.
	 */
	@ApiModelProperty(position=17, value="criteriaStartDate", example="yyyy-MM-dd")
	String criteriaStartDate;
	@ApiModelProperty(position=18, value="criteriaEndDate", example="yyyy-MM-dd")
	String criteriaEndDate;
	@ApiModelProperty(position=19, value="dateReference", example="dateReference")
	String dateReference;
	/**
	 * Holds the sprint's key, not an id, unlike project and topicTypes, which carry UUIDs.
	 */
	@ApiModelProperty(position=20, value="sprint : sprint key", example="sprint key")
	String sprint;
	@NotNull
	@ApiModelProperty(position=21, value="project : UUID", example="UUID")
	String project;
	@NotNull
	@ApiModelProperty(position=22, value="topicCategory", example="topicCategory")
	String topicCategory;
	@NotNull
	@ApiModelProperty(position=23, value="topicTypes : [UUID]", example="[UUID]")
	List<String> topicTypes;
	@ApiModelProperty(position=24, value="topicField : UUID or default field name", example="topicField")
	String topicField;
	/**
	 * No constructor fills this, so it is set only from requests and stays null in responses built
	 * here.
	 */
	@ApiModelProperty(position=25, value="listValueIds : [UUID], paired with colors", example="[UUID]")
	List<String> listValueIds;
	@ApiModelProperty(position=26, value="colors", example="[color]")
	List<String> colors;
	@ApiModelProperty(position=27, accessMode=ApiModelProperty.AccessMode.READ_ONLY,
			value="labels ; READ ONLY", example="[label]")
	List<String> labels;
	@ApiModelProperty(position=28, accessMode=ApiModelProperty.AccessMode.READ_ONLY,
			value="values ; READ ONLY", example="[0]")
	List<Integer> values;
	/**
	 * In responses this carries the avatar key and a full file path built from avatarPath.
	 */
	@ApiModelProperty(position=29, value="avatar", example="{<avatarData>}")
	AvatarData avatar;
	@ApiModelProperty(position=30, accessMode=ApiModelProperty.AccessMode.READ_ONLY,
			value="users ; READ ONLY", example="[{<userInfosData>}]")
	List<UserInfosData> users;

	/**
	 * Leaves every field unset, for request binding.
	 */
	public GadgetData() {

	}

	/**
	 * Test run mail graph with its series.
	 */
	public GadgetData(String name, List<Integer> values, List<String> colors, List<String> labels) {
		this.name = name;
		this.values = values;
		this.colors = colors;
		this.labels = labels;
	}

	/**
	 * Test run mail graph with values and labels only (used for empty graphs).
	 */
	public GadgetData(String name, List<Integer> values, List<String> labels) {
		// colors stays null here, unlike the four-argument form.
		this.name = name;
		this.values = values;
		this.labels = labels;
	}

	/**
	 * Maps the gadget's settings. topicCategory is the category name as the client knows it;
	 * the criteria dates are written as yyyy-MM-dd in the given timezone; avatarPath is the folder
	 * URL the avatar file name is appended to. The series are left for the caller to set.
	 */
	public GadgetData(Gadget gadget, String topicCategory, List<UserInfosData> users, String timezone,
			String avatarPath) {
		// A new formatter is made for each construction and set to the caller's timezone.
		// TimeZone.getTimeZone falls back to GMT for an unknown id, so a bad timezone string gives
		// GMT dates, not an error.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		dateFormatter.setTimeZone(TimeZone.getTimeZone(timezone));
		// Requires a persisted gadget: a null id throws NullPointerException here.
		this.id = gadget.getId().toString();
		this.name = gadget.getName();
		this.chartType = gadget.getChartType();
		this.resultType = gadget.getResultType();
		this.color = gadget.getColor();
		this.refreshFrequency = gadget.getRefreshFrequency();
		this.isStatic = gadget.isStatic();
		this.height = gadget.getHeight();
		this.width = gadget.getWidth();
		this.minHeight = gadget.getMinHeight();
		this.minWidth = gadget.getMinWidth();
		this.xPosition = gadget.getxPosition();
		this.yPosition = gadget.getyPosition();
		this.xAxis = gadget.getxAxis();
		this.yAxis = gadget.getyAxis();
		this.intervalReference = gadget.getIntervalReference();
		// A missing criteria date stays null instead of being formatted, so open-ended ranges
		// survive the mapping.
		this.criteriaStartDate = gadget.getCriteriaStartDate() != null
				? dateFormatter.format(gadget.getCriteriaStartDate()) : null;
		this.criteriaEndDate = gadget.getCriteriaEndDate() != null
				? dateFormatter.format(gadget.getCriteriaEndDate()) : null;
		this.dateReference = gadget.getDateReference();
		// Sprint and project are optional on the gadget; each maps to null when absent.
		this.sprint = gadget.getSprint() != null ? gadget.getSprint().getKey() : null;
		this.project = gadget.getProject() != null ? gadget.getProject().getId().toString() : null;
		this.topicCategory = topicCategory;
		// Each topic type is reduced to its UUID string. gadget.getTopicTypes() must not be null;
		// an empty collection gives an empty list.
		this.topicTypes = gadget.getTopicTypes().stream().map(topicType -> topicType.getId().toString())
				.collect(Collectors.toList());
		// The path is plain concatenation, so avatarPath must end with a separator: "avatars/"
		// plus "a.png" gives "avatars/a.png", while "avatars" would give "avatarsa.png".
		this.avatar = gadget.getAvatar() != null
				? new AvatarData(gadget.getAvatar().getKey(), avatarPath + gadget.getAvatar().getFileName()) : null;
		this.users = users;
	}

	/**
	 * Maps the gadget's settings as above and takes the series from topicFieldData; topicField
	 * is the field id or the default field name the gadget counts by.
	 */
	public GadgetData(Gadget gadget, String topicCategory, GadgetTopicFieldData topicFieldData, String timezone,
			String avatarPath, String topicField, List<UserInfosData> users) {
		// Runs the settings mapping first, so only the topic field and the series remain to add;
		// topicFieldData must not be null.
		this(gadget, topicCategory, users, timezone, avatarPath);
		this.topicField = topicField;
		// The three list references are shared with topicFieldData, not copied, so a later change
		// to those lists changes this gadget's series too.
		this.colors = topicFieldData.getColors();
		this.labels = topicFieldData.getLabels();
		this.values = topicFieldData.getValues();
	}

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

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getRefreshFrequency() {
		return refreshFrequency;
	}

	public void setRefreshFrequency(String refreshFrequency) {
		this.refreshFrequency = refreshFrequency;
	}

	public boolean isStatic() {
		return isStatic;
	}

	public void setStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getMinHeight() {
		return minHeight;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	public int getMinWidth() {
		return minWidth;
	}

	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

	/**
	 * The lower-case x in getxPosition keeps the derived property name xPosition. Renaming it
	 * getXPosition would make Jackson derive xposition instead; the same holds for the y and axis
	 * accessors.
	 */
	public int getxPosition() {
		return xPosition;
	}

	public void setxPosition(int xPosition) {
		this.xPosition = xPosition;
	}

	public int getyPosition() {
		return yPosition;
	}

	public void setyPosition(int yPosition) {
		this.yPosition = yPosition;
	}

	public String getxAxis() {
		return xAxis;
	}

	public void setxAxis(String xAxis) {
		this.xAxis = xAxis;
	}

	public String getyAxis() {
		return yAxis;
	}

	public void setyAxis(String yAxis) {
		this.yAxis = yAxis;
	}

	public String getIntervalReference() {
		return intervalReference;
	}

	public void setIntervalReference(String intervalReference) {
		this.intervalReference = intervalReference;
	}

	public String getCriteriaStartDate() {
		return criteriaStartDate;
	}

	public void setCriteriaStartDate(String criteriaStartDate) {
		this.criteriaStartDate = criteriaStartDate;
	}

	public String getCriteriaEndDate() {
		return criteriaEndDate;
	}

	public void setCriteriaEndDate(String criteriaEndDate) {
		this.criteriaEndDate = criteriaEndDate;
	}

	public String getDateReference() {
		return dateReference;
	}

	public void setDateReference(String dateReference) {
		this.dateReference = dateReference;
	}

	public String getSprint() {
		return sprint;
	}

	public void setSprint(String sprint) {
		this.sprint = sprint;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getTopicCategory() {
		return topicCategory;
	}

	public void setTopicCategory(String topicCategory) {
		this.topicCategory = topicCategory;
	}

	public List<String> getTopicTypes() {
		return topicTypes;
	}

	public void setTopicTypes(List<String> topicTypes) {
		this.topicTypes = topicTypes;
	}

	public String getTopicField() {
		return topicField;
	}

	public void setTopicField(String topicField) {
		this.topicField = topicField;
	}

	public List<String> getListValueIds() {
		return listValueIds;
	}

	public void setListValueIds(List<String> listValueIds) {
		this.listValueIds = listValueIds;
	}

	public List<String> getColors() {
		return colors;
	}

	public void setColors(List<String> colors) {
		this.colors = colors;
	}

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public List<Integer> getValues() {
		return values;
	}

	public void setValues(List<Integer> values) {
		this.values = values;
	}

	public AvatarData getAvatar() {
		return avatar;
	}

	public void setAvatar(AvatarData avatar) {
		this.avatar = avatar;
	}

	public List<UserInfosData> getUsers() {
		return users;
	}

	public void setUsers(List<UserInfosData> users) {
		this.users = users;
	}
}

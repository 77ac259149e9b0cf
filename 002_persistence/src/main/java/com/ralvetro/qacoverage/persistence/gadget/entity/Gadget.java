/*
 * A persisted dashboard chart. It stores the chart's look, its grid size and position, the date
 * window used to pick data, and links to the sprint, project, topic category, creator, dashboard
 * and avatar it belongs to. Both constructors copy their arguments into the fields, but keep the
 * criteria dates only when the interval reference is BETWEEN. Per-value colours and assigned users
 * live in child rows that point back to the gadget. The gadget cascades every operation to those
 * rows and deletes rows dropped from its lists. The getter for the colour values returns a sorted
 * copy, so changes must go through the add and set methods.
 */
package com.ralvetro.qacoverage.persistence.gadget.entity;

import com.ralvetro.qacoverage.persistence.dashboard.entity.Dashboard;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.IntervalReferenceType;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity(name = "qacoverage_gadget")
public class Gadget extends AbstractEntity {

	@Column(name = "name")
	private String name;

	@Column(name = "chart_type")
	private String chartType;

	@Column(name = "result_type")
	private String resultType;

	@Column(name = "color")
	private String color;

	@Column(name = "refresh_frequency")
	private String refreshFrequency;

	@Column(name = "has_static_size")
	private boolean isStatic;

	@Column(name = "min_width")
	private int minWidth;

	@Column(name = "min_height")
	private int minHeight;

	@Column(name = "position_x")
	private int xPosition;

	@Column(name = "position_y")
	private int yPosition;

	@Column(name = "axis_x_name")
	private String xAxis;

	@Column(name = "axis_y_name")
	private String yAxis;

	@Column(name = "width")
	private int width;

	@Column(name = "height")
	private int height;

	/**
	 * Holds an IntervalReferenceType constant name as a string; the constructors compare it with
	 * BETWEEN.name(), so the text must match the enum constant exactly, including case.
	 */
	@Column(name = "interval_reference")
	private String intervalReference;

	/**
	 * Only the constructors tie this to intervalReference being BETWEEN; the setters store any
	 * value regardless.
	 */
	@Column(name = "criteria_start_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date criteriaStartDate;

	@Column(name = "criteria_end_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date criteriaEndDate;

	@Column(name = "criteria_date_reference")
	private String dateReference;

	/**
	 * Loaded lazily on first access, like most associations here; null means no sprint is linked.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_sprint_Id", nullable = true, insertable = true, updatable = true)
	private Sprint sprint;

	/**
	 * Unlike the other single associations, this one uses the default eager fetch and package
	 * access, so loading a gadget also loads its project.
	 */
	@ManyToOne
	@JoinColumn(name = "FK_Project_Id", nullable = true, insertable = true, updatable = true)
	Project project;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Category_ID", nullable = true, insertable = true, updatable = true)
	TopicCategory topicCategory;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_User_Id", nullable = true, insertable = true, updatable = true)
	private User creator;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Dashboard_Id", nullable = true, insertable = true, updatable = true)
	private Dashboard dashboard;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Avatar_Id", nullable = true, insertable = true, updatable = true)
	private Avatar avatar;

	/**
	 * The gadget owns this association through the join table, so adding or removing types here
	 * changes rows in qacoverage_gadget_topic_types, with no cascade to the types themselves.
	 */
	@ManyToMany
	@JoinTable(name = "qacoverage_gadget_topic_types", joinColumns = {
			@JoinColumn(name = "gadget_id", referencedColumnName = "id") }, inverseJoinColumns = {
					@JoinColumn(name = "topic_type_id", referencedColumnName = "id") })
	private List<TopicType> topicTypes = new ArrayList<TopicType>();

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_TopicField_Id", nullable = true, insertable = true, updatable = true)
	private TopicField topicField;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_GadgetDefaultField_Id", nullable = true, insertable = true, updatable = true)
	private GadgetDefaultField gadgetDefaultFieldValue;

	/**
	 * GadgetTopicFieldValue.gadget owns this relation, so each child must point to this gadget for
	 * its foreign key to be written; cascade ALL with orphan removal deletes children dropped from
	 * the list.
	 */
	@OneToMany(mappedBy = "gadget", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<GadgetTopicFieldValue> gadgetTopicFieldValues = new ArrayList<GadgetTopicFieldValue>();

	/**
	 * Same ownership as the colour values: GadgetUser.gadget holds the foreign key, and users
	 * dropped from this list are deleted on flush.
	 */
	@OneToMany(mappedBy = "gadget", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<GadgetUser> assignedUsers = new ArrayList<GadgetUser>();

	/**
	 * Takes sizes in the order height, width, minHeight, minWidth, unlike the second constructor;
	 * it leaves the axis names, topic field and default field null and the topic type list empty.
	 */
	public Gadget(String name, String chartType, String resultType, String color, String refreshFrequency,
			boolean isStatic, int height, int width, int minHeight, int minWidth, int xPosition, int yPosition,
			String intervalReference, Date criteriaStartDate, Date criteriaEndDate, String dateReference, Sprint sprint,
			Project project, TopicCategory topicCategory, User creator, Dashboard dashboard, Avatar avatar)
			throws ParseException {
		super();
		this.name = name;
		this.chartType = chartType;
		this.resultType = resultType;
		this.color = color;
		this.refreshFrequency = refreshFrequency;
		this.isStatic = isStatic;
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.sprint = sprint;

		this.height = (Integer) height != null ? height : minHeight;
		this.width = (Integer) height != null ? width : minWidth;

		// criteria dates only apply to an explicit interval
		if (intervalReference.equals(IntervalReferenceType.BETWEEN.name())) {
			// For any other interval reference both dates stay null, whatever was passed;
			// intervalReference must be non-null, or the equals call above throws
			// NullPointerException.
			this.criteriaStartDate = criteriaStartDate;

			this.criteriaEndDate = criteriaEndDate;

		}

		this.xPosition = xPosition;
		this.yPosition = yPosition;
		this.intervalReference = intervalReference;
		this.dateReference = dateReference;
		this.project = project;
		this.topicCategory = topicCategory;
		this.creator = creator;
		this.dashboard = dashboard;
		this.avatar = avatar;

	}

	/**
	 * Full constructor that also sets the axis names, topic types and default field; its size
	 * order is minWidth, minHeight, then width and height after the axis names.
	 */
	public Gadget(String name, String chartType, String resultType, String color, String refreshFrequency,
			boolean isStatic, int minWidth, int minHeight, int xPosition, int yPosition, String xAxis, String yAxis,
			int width, int height, String intervalReference, Date criteriaStartDate, Date criteriaEndDate,
			String dateReference, Sprint sprint, Project project, TopicCategory topicCategory, User creator,
			Dashboard dashboard, Avatar avatar, List<TopicType> topicTypes,
			GadgetDefaultField gadgetDefaultFieldValue) {
		super();
		this.name = name;
		this.chartType = chartType;
		this.resultType = resultType;
		this.color = color;
		this.refreshFrequency = refreshFrequency;
		this.isStatic = isStatic;
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.xPosition = xPosition;
		this.yPosition = yPosition;
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		this.intervalReference = intervalReference;

		this.height = (Integer) height != null ? height : minHeight;
		this.width = (Integer) height != null ? width : minWidth;

		// Same rule as the first constructor: the criteria dates are kept only for BETWEEN, and a
		// null intervalReference throws NullPointerException here.
		if (intervalReference.equals(IntervalReferenceType.BETWEEN.name())) {
			this.criteriaStartDate = criteriaStartDate;

			this.criteriaEndDate = criteriaEndDate;

		}
		this.dateReference = dateReference;
		this.sprint = sprint;
		this.project = project;
		this.topicCategory = topicCategory;
		this.creator = creator;
		this.dashboard = dashboard;
		this.avatar = avatar;
		// Stores the caller's list itself, replacing the empty list the field starts with; a null
		// argument leaves the field null.
		this.topicTypes = topicTypes;
		this.gadgetDefaultFieldValue = gadgetDefaultFieldValue;
	}

	public String getChartType() {
		return chartType;
	}

	/**
	 * No-argument constructor for the persistence provider; the three association lists start
	 * empty and every other field starts at its default.
	 */
	public Gadget() {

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

	public TopicField getTopicField() {
		return topicField;
	}

	public void setTopicField(TopicField topicField) {
		this.topicField = topicField;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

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

	public Date getCriteriaStartDate() {
		return criteriaStartDate;
	}

	public void setCriteriaStartDate(Date criteriaStartDate) {
		this.criteriaStartDate = criteriaStartDate;
	}

	public Date getCriteriaEndDate() {
		return criteriaEndDate;
	}

	public void setCriteriaEndDate(Date criteriaEndDate) {
		this.criteriaEndDate = criteriaEndDate;
	}

	public String getDateReference() {
		return dateReference;
	}

	public void setDateReference(String dateReference) {
		this.dateReference = dateReference;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public TopicCategory getTopicCategory() {
		return topicCategory;
	}

	public void setTopicCategory(TopicCategory topicCategory) {
		this.topicCategory = topicCategory;
	}

	public User getCreator() {
		return creator;
	}

	public void setCreator(User creator) {
		this.creator = creator;
	}

	public Dashboard getDashboard() {
		return dashboard;
	}

	public void setDashboard(Dashboard dashboard) {
		this.dashboard = dashboard;
	}

	public Avatar getAvatar() {
		return avatar;
	}

	public void setAvatar(Avatar avatar) {
		this.avatar = avatar;
	}

	public List<TopicType> getTopicTypes() {
		return topicTypes;
	}

	public void setTopicTypes(List<TopicType> topicTypes) {
		this.topicTypes = topicTypes;
	}

	public String getIntervalReference() {
		return intervalReference;
	}

	/**
	 * Changing the interval reference here neither clears nor sets the criteria dates; only the
	 * constructors apply the BETWEEN rule.
	 */
	public void setIntervalReference(String intervalReference) {
		this.intervalReference = intervalReference;
	}

	public int getMinWidth() {
		return minWidth;
	}

	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

	public int getMinHeight() {
		return minHeight;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	// sorted by the order of the list value, or of the status list value when the first entry has none
	public List<GadgetTopicFieldValue> getGadgetTopicFieldValues() {
		// The comparator is picked from the first entry only, so every entry must carry the same
		// kind of value as the first: a null key would reach the lambda, where getOrder throws
		// NullPointerException.
		Comparator<GadgetTopicFieldValue> orderComp;
		// An empty list takes the else branch; the comparator is then never called, and an empty
		// list is returned.
		if (!gadgetTopicFieldValues.isEmpty() && gadgetTopicFieldValues.get(0).getTopicFieldListValue() != null) {
			orderComp = Comparator.comparing(GadgetTopicFieldValue::getTopicFieldListValue,
					(s1, s2) -> ((Integer) s1.getOrder()).compareTo(s2.getOrder()));
		} else {
			orderComp = Comparator.comparing(GadgetTopicFieldValue::getTopicFieldStatusListValue,
					(s1, s2) -> ((Integer) s1.getOrder()).compareTo(s2.getOrder()));
		}
		// Returns a new list, so adding to or removing from the result leaves the mapped
		// collection untouched. The sort is stable: for orders 3, 1, 3 the result is 1, 3, 3, with
		// the two 3s kept in their stored order.
		return gadgetTopicFieldValues.stream().sorted(orderComp).collect(Collectors.toList());
	}

	/**
	 * Replaces the list instance and, unlike setAssignedUsers, sets no back-references on the
	 * children.
	 */
	public void setGadgetTopicFieldValues(List<GadgetTopicFieldValue> gadgetTopicFieldValues) {
		this.gadgetTopicFieldValues = gadgetTopicFieldValues;
	}

	/**
	 * Appends to the mapped list without setting the child's gadget; the child must already
	 * reference this gadget, for example through its constructor, or no foreign key is written.
	 */
	public void addTopicFieldValues(GadgetTopicFieldValue gadgetTopicFieldValue) {
		this.gadgetTopicFieldValues.add(gadgetTopicFieldValue);

	}

	public Sprint getSprint() {
		return sprint;
	}

	public void setSprint(Sprint sprint) {
		this.sprint = sprint;
	}

	public GadgetDefaultField getGadgetDefaultFieldValue() {
		return gadgetDefaultFieldValue;
	}

	public void setGadgetDefaultFieldValue(GadgetDefaultField gadgetDefaultFieldValue) {
		this.gadgetDefaultFieldValue = gadgetDefaultFieldValue;
	}

	public List<GadgetUser> getAssignedUsers() {
		return assignedUsers;
	}

	public void setAssignedUsers(List<GadgetUser> assignedUsers) {
		// Clearing and refilling the existing list keeps the collection the provider tracks, so
		// removed users become orphan deletions. The argument must not be this same list, since
		// clear would empty it before addAll, and a null argument throws after the clear.
		this.assignedUsers.clear();
		this.assignedUsers.addAll(assignedUsers);
		// Sets each child's back-reference, because GadgetUser.gadget is the side that writes the
		// foreign key.
		this.assignedUsers.forEach(item -> item.setGadget(this));
	}

	@Override
	public String toString() {
		return "Gadget [name=" + name + ", chartType=" + chartType + ", resultType=" + resultType + ", color=" + color
				+ ", refreshFrequency=" + refreshFrequency + ", isStatic=" + isStatic + ", minWidth=" + minWidth
				+ ", minHeight=" + minHeight + ", xPosition=" + xPosition + ", yPosition=" + yPosition + ", xAxis="
				+ xAxis + ", yAxis=" + yAxis + ", width=" + width + ", height=" + height + ", intervalReference="
				+ intervalReference + ", criteriaStartDate=" + criteriaStartDate + ", criteriaEndDate="
				+ criteriaEndDate + ", dateReference=" + dateReference + ", sprint=" + sprint + ", project=" + project
				+ ", topicCategory=" + topicCategory + ", creator=" + creator + ", dashboard=" + dashboard + ", avatar="
				+ avatar + ", topicTypes=" + topicTypes + ", topicField=" + topicField + ", gadgetTopicFieldValues="
				+ gadgetTopicFieldValues + "]";
	}

}

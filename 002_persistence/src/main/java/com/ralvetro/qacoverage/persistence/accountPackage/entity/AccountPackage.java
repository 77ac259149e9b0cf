/*
 * Defines a package that can be assigned to accounts. It holds limits, a discount, a sort order
 * and a web tag, along with the topic categories, features, projects, project roles and project
 * menus it includes, each kept in a join table this entity owns. User roles and the two kinds of
 * price ranges are child rows pointing back to the package, so their add and set methods write
 * that back-reference first. Removing one from its list deletes the row through orphan removal.
 * Price range getters return a fresh list sorted by minimum user count instead of the managed
 * collection.
 */
package com.ralvetro.qacoverage.persistence.accountPackage.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.feature.entity.Feature;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_account_package")
public class AccountPackage extends AbstractEntity {

    @Column(name = "name")
    private String name;

    @Column(name = "type")
    private String type;

    /**
     * The property is named order but mapped to package_order, since ORDER is a reserved SQL word.
     */
    @Column(name = "package_order")
    private int order;

    @Column(name = "description",columnDefinition="TEXT")
    private String description;

    /**
     * Kept as text, not a number, so any day arithmetic needs parsing by the caller.
     */
    @Column(name = "trial_days")
    private String trialDays;

    /**
     * Boxed Integer, so the column can hold null, unlike status or order, which default to 0.
     */
    @Column(name = "projects_nb")
    private Integer projectsNb;

    @Column(name = "topics_nb")
    private Integer topicsNb;

    @Column(name = "status")
    private int status;

    /**
     * Unique across packages; the second constructor does not set it and leaves it null.
     */
    @Column(name = "web_tag", unique = true)
    private String webTag;

    /**
     * Zero both in Java and in the column default when no discount is given.
     */
    @Column(name = "annual_discount",columnDefinition = "INT DEFAULT 0")
    private int annualDiscount = 0;

    /**
     * The column default of 100 applies only to inserts that omit the column, and a package built
     * with the no-argument constructor holds 0 until setAttachmentLimitMb is called.
     */
    @Column(name = "attachment_limit_mb", nullable = false, columnDefinition = "int default 100")
    private int attachmentLimitMb;

    /**
     * This side owns the join table, so adding or removing categories here changes
     * qacoverage_account_package_topic_category rows on flush; with no cascade, the categories
     * themselves must already be persisted.
     */
    @ManyToMany
    @JoinTable(
            name = "qacoverage_account_package_topic_category",
            joinColumns = @JoinColumn(name = "account_package_id", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "topic_category_id", referencedColumnName = "id"))
    private List<TopicCategory> topicCategories = new ArrayList<>();

    @ManyToMany
    @JoinTable(
            name = "qacoverage_account_package_feature",
            joinColumns = @JoinColumn(name = "account_package_id", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "feature_id", referencedColumnName = "id"))
    private List<Feature> packageFeatures = new ArrayList<>();

    /**
     * Child rows are linked through their accountPackage field. Cascade ALL saves and deletes them
     * with the package, and orphanRemoval deletes a row once it leaves this list.
     */
    @OneToMany(mappedBy = "accountPackage", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<AccountPackageUserRole> userRoles = new ArrayList<>();

    /**
     * Removing a project here drops only the join row, not the project.
     */
    @ManyToMany
    @JoinTable(
            name = "qacoverage_account_package_project",
            joinColumns = @JoinColumn(name = "account_package_id", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "project_id", referencedColumnName = "id"))
    private List<Project> projects = new ArrayList<>();

    @ManyToMany
    @JoinTable(
            name = "qacoverage_account_package_user_project_role",
            joinColumns = @JoinColumn(name = "account_package_id", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "project_role_id", referencedColumnName = "id"))
    private List<UserProjectRole> projectRoles = new ArrayList<>();

    /**
     * Both price range lists are mapped by the child's accountPackage field, so a range links to
     * this package only when its back-reference is set.
     */
    @OneToMany(mappedBy = "accountPackage", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<AccountPackageOnPremisePriceRange> onPremisePriceRanges = new ArrayList<>();

    @OneToMany(mappedBy = "accountPackage", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<AccountPackagePriceRange> priceRanges = new ArrayList<>();

    @ManyToMany
    @JoinTable(
            name = "qacoverage_account_package_project_menu_schema",
            joinColumns = @JoinColumn(name = "account_package_id", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "project_menu_id", referencedColumnName = "id"))
    private List<ProjectMenuSchema> projectMenus = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<UserProjectRole> getProjectRoles() {
        return projectRoles;
    }

    public int getAnnualDiscount() {
        return annualDiscount;
    }

    public void setAnnualDiscount(int annualDiscount) {
        this.annualDiscount = annualDiscount;
    }

    public void setProjectRoles(List<UserProjectRole> projectRoles) {
        this.projectRoles = projectRoles;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getAttachmentLimitMb() {
        return attachmentLimitMb;
    }

    public void setAttachmentLimitMb(int attachmentLimitMb) {
        this.attachmentLimitMb = attachmentLimitMb;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTrialDays() {
        return trialDays;
    }

    public Integer getTopicsNb() {
        return topicsNb;
    }

    public void setTopicsNb(Integer topicsNb) {
        this.topicsNb = topicsNb;
    }

    public void setTrialDays(String trialDays) {
        this.trialDays = trialDays;
    }

    public Integer getProjectsNb() {
        return projectsNb;
    }

    public void setProjectsNb(Integer projectsNb) {
        this.projectsNb = projectsNb;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getWebTag() {
        return webTag;
    }

    public void setWebTag(String webTag) {
        this.webTag = webTag;
    }

    public List<Project> getProjects() {
        return projects;
    }

    public void setProjects(List<Project> projects) {
        this.projects = projects;
    }

    /**
     * Sets the web tag but leaves every collection at its empty initial list.
     */
    public AccountPackage(String name, String type, String description, int annualDiscount, String trialDays,
                          Integer projectsNb, Integer topicsNb, int attachmentLimit, int status, String webTag, int order) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.trialDays = trialDays;
        this.projectsNb = projectsNb;
        this.status = status;
        this.webTag = webTag;
        this.topicsNb = topicsNb;
        this.annualDiscount = annualDiscount;
        this.order = order;
        this.attachmentLimitMb = attachmentLimit;
    }

    /**
     * Stores the given category and feature lists themselves, not copies, and leaves webTag null.
     */
    public AccountPackage(String name, String type, String description, int annualDiscount, String trialDays,
                          Integer projectsNb, Integer topicsNb, int attachmentLimit, List<TopicCategory> topicCategories, List<Feature> packageFeatures, int status, int order) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.trialDays = trialDays;
        this.topicsNb = topicsNb;
        this.topicCategories = topicCategories;
        this.projectsNb = projectsNb;
        this.annualDiscount = annualDiscount;
        this.status = status;
        this.order = order;
        this.attachmentLimitMb = attachmentLimit;
        this.packageFeatures = packageFeatures;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<AccountPackageUserRole> getUserRoles() {
        return userRoles;
    }

    /**
     * Replaces the list, then points each element back at this package; a null list throws in the
     * loop after the field has already been replaced.
     */
    public void setUserRoles(List<AccountPackageUserRole> userRoles) {
        this.userRoles = userRoles;
        for (AccountPackageUserRole accountPackageUserRole: userRoles) {
            accountPackageUserRole.setAccountPackage(this);
        }
    }

    public List<TopicCategory> getTopicCategories() {
        return topicCategories;
    }

    public void setTopicCategories(List<TopicCategory> topicCategories) {
        this.topicCategories = topicCategories;
    }

    public List<Feature> getPackageFeatures() {
        return packageFeatures;
    }

    /**
     * Feature names in list order, one per feature, duplicates kept.
     */
    public List<String> getPackageFeaturesStr() {
        return packageFeatures.stream()
                .map(Feature::getName)
                .collect(Collectors.toList());
    }

    public void setPackageFeatures(List<Feature> packageFeatures) {
        this.packageFeatures = packageFeatures;
    }

    public AccountPackage(){

    }

    /**
     * Does not check whether the project is already in the list.
     */
    public void addProject(Project project) {
        this.projects.add(project);
    }

    public void deleteProject(Project project) {
        this.projects.remove(project);
    }

    /**
     * Wraps the role in a new AccountPackageUserRole linked to this package, so the cascade saves
     * it; nothing stops adding the same role twice or marking several as default.
     */
    public void addUserRole(UserRole userRole, boolean isDefault) {
        this.userRoles.add(new AccountPackageUserRole(isDefault, userRole, this));
    }

    /**
     * Matches by equals on AccountPackageUserRole; once removed, orphanRemoval deletes the row on
     * flush.
     */
    public void deleteUserRole(AccountPackageUserRole accountPackageUserRole) {
        this.userRoles.remove(accountPackageUserRole);
    }

    public void addUserProjectRole(UserProjectRole projectRole) {
        this.projectRoles.add(projectRole);
    }

    public void deleteUserProjectRole(UserProjectRole projectRole) {
        this.projectRoles.remove(projectRole);
    }

    public void addTopicCategories(TopicCategory topicCategory) {
        this.topicCategories.add(topicCategory);
    }

    public List<ProjectMenuSchema> getProjectMenus() {
        return projectMenus;
    }

    public void setProjectMenus(List<ProjectMenuSchema> projectMenus) {
        this.projectMenus = projectMenus;
    }

    public void addProjectMenu(ProjectMenuSchema projectMenu) {
        this.projectMenus.add(projectMenu);
    }

    public void deleteProjectMenu(ProjectMenuSchema projectMenu) {
        this.projectMenus.remove(projectMenu);
    }

    /**
     * Returns the role of the first entry flagged default in list order, or null when none is;
     * with two defaults, the earlier one wins.
     */
    public UserRole getDefaultUserRole() {
        return userRoles.stream()
                .filter(packageRole -> packageRole.isDefault())
                .map(AccountPackageUserRole::getUserRole)
                .findFirst()
                .orElse(null);
    }

    /**
     * Sorts a copy ascending by minUsersNb, so stored minimums 11, 1, 51 come back as 1, 11, 51.
     * Changes to the returned list do not reach the entity, so use addPriceRange and
     * deletePriceRange instead.
     */
    public List<AccountPackagePriceRange> getPriceRanges() {
        Comparator<AccountPackagePriceRange> orderBy = Comparator.comparing(AccountPackagePriceRange::getMinUsersNb);
        return priceRanges.stream().sorted(orderBy).collect(Collectors.toList());
    }

    /**
     * Sets every back-reference before swapping the list in, so the non-null FK_Account_Package_Id
     * can be written for each range; a null argument throws before anything changes.
     */
    public void setPriceRanges(List<AccountPackagePriceRange> priceRanges) {
        for (AccountPackagePriceRange accountPackagePriceRange : priceRanges) {
            accountPackagePriceRange.setAccountPackage(this);
        }
        this.priceRanges = priceRanges;
    }

    /**
     * Back-reference first, because the child side holds the foreign key and adding to the
     * collection alone would not write it.
     */
    public void addPriceRange(AccountPackagePriceRange priceRange) {
        priceRange.setAccountPackage(this);
        this.priceRanges.add(priceRange);
    }

    /**
     * Works on the managed list, not on the sorted copy from getPriceRanges; removal matches by
     * equals, and orphanRemoval then deletes the row.
     */
    public void deletePriceRange(AccountPackagePriceRange accountPackagePriceRange) {
        this.priceRanges.remove(accountPackagePriceRange);
    }

    /**
     * Same copy-and-sort by minUsersNb as getPriceRanges, applied to the on-premise ranges.
     */
    public List<AccountPackageOnPremisePriceRange> getOnPremisePriceRanges() {
        Comparator<AccountPackageOnPremisePriceRange> orderBy = Comparator.comparing(AccountPackageOnPremisePriceRange::getMinUsersNb);
        return onPremisePriceRanges.stream().sorted(orderBy).collect(Collectors.toList());
    }

    public void setOnPremisePriceRanges(List<AccountPackageOnPremisePriceRange> onPremisePriceRanges) {
        for (AccountPackageOnPremisePriceRange accountPackagePriceRange : onPremisePriceRanges) {
            accountPackagePriceRange.setAccountPackage(this);
        }
        this.onPremisePriceRanges = onPremisePriceRanges;
    }

    public void addOnPremisePriceRange(AccountPackageOnPremisePriceRange onPremisePriceRange) {
        onPremisePriceRange.setAccountPackage(this);
        this.onPremisePriceRanges.add(onPremisePriceRange);
    }

    public void deleteOnPremisePriceRange(AccountPackageOnPremisePriceRange accountPackageOnPremisePriceRange) {
        this.onPremisePriceRanges.remove(accountPackageOnPremisePriceRange);
    }
}

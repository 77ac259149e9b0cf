/*
 * JPA entity for an account's named menu schema, which projects and account packages refer to. It
 * owns its topic categories and sprint settings, so adding, removing or clearing them is persisted
 * on flush. Categories are read back sorted by their order and are added only when the name is
 * new. Only the child side of each link writes its foreign key, so callers must set each child's
 * schema.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_project_menu_schema")
public class ProjectMenuSchema extends AbstractEntity {

    @Column(name = "name")
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    /**
     * Flag marking the account's default schema; nothing here forces only one default per account.
     */
    @Column(name = "is_default")
    private boolean isDefault;

    /**
     * Required link to the owning account, loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            name = "FK_Account_Id",
            nullable = false,
            insertable = true,
            updatable = true
    )
    private Account account;

    /**
     * Inverse side only, with no cascade and no orphan removal, so removing a project from this
     * list neither deletes it nor changes its stored schema.
     */
    @OneToMany(
            mappedBy = "projectMenuSchema",
            orphanRemoval = false
    )
    private List<Project> projects = new ArrayList<>();

    /**
     * Cascade ALL with orphan removal: deleting the schema deletes its categories, and a category
     * dropped from this list is deleted on flush.
     */
    @OneToMany(
            mappedBy = "projectMenuSchema",
            cascade = CascadeType.ALL,
            orphanRemoval = true
    )
    private List<ProjectMenuTopicCategory> projectMenuTopicCategories = new ArrayList<>();

    /**
     * Inverse side of AccountPackage.projectMenus; changing only this list does not update the
     * join table.
     */
    @ManyToMany(mappedBy = "projectMenus")
    private List<AccountPackage> accountPackages = new ArrayList<>();

    /**
     * Same lifecycle as the categories: saved and deleted with the schema, and deleted on flush
     * when removed from the list.
     */
    @OneToMany(
            mappedBy = "projectMenuSchema",
            cascade = CascadeType.ALL,
            orphanRemoval = true
    )
    private List<ProjectMenuSprintSetting> projectMenuSprintSetting = new ArrayList<>();

    public ProjectMenuSchema(String name, String description, boolean isDefault, Account account) {
        this.name = name;
        this.description = description;
        this.isDefault = isDefault;
        this.account = account;
    }

    /**
     * Sets each category's back-reference first so the foreign key is written, then keeps the
     * passed list itself; a null list throws in the loop.
     */
    public ProjectMenuSchema(String name, String description, boolean isDefault, List<ProjectMenuTopicCategory> projectMenuTopicCategories, Account account) {
        this.name = name;
        this.description = description;
        this.isDefault = isDefault;
        this.account = account;
        for (ProjectMenuTopicCategory projectMenuTopicCategory : projectMenuTopicCategories) {
            projectMenuTopicCategory.setProjectMenuSchema(this);
        }
        this.projectMenuTopicCategories = projectMenuTopicCategories;
    }

    /**
     * No-argument constructor required by JPA.
     */
    public ProjectMenuSchema() {
    }

    public List<ProjectMenuSprintSetting> getProjectMenuSprintSetting() {
        return projectMenuSprintSetting;
    }

    public void setProjectMenuSprintSetting(List<ProjectMenuSprintSetting> projectMenuSprintSetting) {
        this.projectMenuSprintSetting = projectMenuSprintSetting;
    }

    /**
     * Does not set the setting's back-reference; the caller must set its schema, since that side
     * holds the foreign key.
     */
    public void addProjectMenuSprintSetting(ProjectMenuSprintSetting projectMenuSprintSetting) {
        this.projectMenuSprintSetting.add(projectMenuSprintSetting);
    }

    public void removeProjectMenuSprintSetting(ProjectMenuSprintSetting projectMenuSprintSetting) {
        // Through orphan removal, the removed setting is deleted on flush.
        this.projectMenuSprintSetting.remove(projectMenuSprintSetting);
    }

    public void removeProjectTopicCategory(ProjectMenuTopicCategory projectMenuTopicCategory) {
        this.projectMenuTopicCategories.remove(projectMenuTopicCategory);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Returns a new list sorted by ascending order, e.g. orders 3, 1, 2 come back as 1, 2, 3;
     * editing that list does not change the mapped collection.
     */
    public List<ProjectMenuTopicCategory> getProjectMenuTopicCategories() {
        Comparator<ProjectMenuTopicCategory> ascendingComparator = Comparator.comparing(ProjectMenuTopicCategory::getOrder);
        return this.projectMenuTopicCategories.stream().sorted(ascendingComparator).collect(Collectors.toList());
    }

    public ProjectMenuTopicCategory getProjectMenuTopicCategory(String name) {
        // Case-sensitive exact match returning the first hit or null, unlike the case-insensitive
        // check in addProjectMenuTopicCategory; "Login" will not find "login".
        return this.projectMenuTopicCategories.stream().filter(item -> item.getTopicCategory().getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Concatenates each category's screens, with categories in ascending order and each category's
     * screens in their own list order, into a fresh list.
     */
    public List<ProjectMenuTopicCategoryScreen> getProjectMenuTopicCategoryScreens() {
        List<ProjectMenuTopicCategoryScreen> screens = new ArrayList<>();
        Comparator<ProjectMenuTopicCategory> comparatorCategory = Comparator.comparing(ProjectMenuTopicCategory::getOrder);
        this.projectMenuTopicCategories.stream().sorted(comparatorCategory).forEach(item -> {
            screens.addAll(item.getProjectMenuTopicCategoryScreens());
        });
        return screens;
    }

    public void setProjectMenuTopicCategories(List<ProjectMenuTopicCategory> projectMenuTopicCategories) {
        // The copy comes first because the argument may be this same collection, which clear()
        // would otherwise empty before addAll. Clearing and refilling keeps the mapped collection
        // instance, so removed categories are still detected as orphans.
        List<ProjectMenuTopicCategory> replacement = new ArrayList<>(projectMenuTopicCategories);
        this.projectMenuTopicCategories.clear();
        this.projectMenuTopicCategories.addAll(replacement);
    }

    /**
     * Skips the add when any existing category has the same topic name ignoring case, e.g. "LOGIN"
     * is dropped if "Login" exists. The back-reference is not set here.
     */
    public void addProjectMenuTopicCategory(ProjectMenuTopicCategory projectMenuTopicCategory) {
        if (this.projectMenuTopicCategories.stream().filter((i) -> {
            return i.getTopicCategory().getName().equalsIgnoreCase(projectMenuTopicCategory.getTopicCategory().getName());
        }).count() == 0L) {
            this.projectMenuTopicCategories.add(projectMenuTopicCategory);
        }

    }

    public void removeProjectMenuTopicCategory(ProjectMenuTopicCategory projectMenuTopicCategories) {
        // The removed category is deleted on flush through orphan removal.
        this.projectMenuTopicCategories.remove(projectMenuTopicCategories);
    }

    public List<Project> getProjects() {
        return projects;
    }

    public void setProjects(List<Project> projects) {
        this.projects = projects;
    }

    public List<AccountPackage> getAccountPackages() {
        return accountPackages;
    }

    public void setAccountPackages(List<AccountPackage> accountPackages) {
        this.accountPackages = accountPackages;
    }

    public void removeAllProjectMenuSprintSetting() {
        // Clearing marks every sprint setting as an orphan, so all are deleted on flush.
        this.projectMenuSprintSetting.clear();
    }

    public void removeAllProjectMenuTopicCategories() {
        // Likewise deletes every topic category on flush.
        this.projectMenuTopicCategories.clear();
    }

    public ProjectMenuSchema getProjectMenuTopicCategoryByTopicCategoryNot(String name) {
        return null;
    }
}

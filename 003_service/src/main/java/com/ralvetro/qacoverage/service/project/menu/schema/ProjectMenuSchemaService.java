/*
 * Declares the service operations over project menu schemas and the entities that hang off them:
 * topic categories, the screens inside each category, per-language category titles, and sprint
 * settings and sprint sources. Schema listing is scoped by a User and an account name, and the
 * paged and keyword queries each have a count method taking the same filter arguments. Categories
 * and screens carry a position, so the contract pairs last-order lookups with before, between and
 * after queries around a selected item. Several deletes exist in both entity and UUID forms.
 */
package com.ralvetro.qacoverage.service.project.menu.schema;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Language;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategory;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryTitle;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSource;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

public interface ProjectMenuSchemaService {

    /**
     * Takes a zero-based or one-based page index and size as the implementation defines, plus a
     * search string, and filters by both the user and the account name; countAllByKeyword takes
     * the same keyword, user and account name.
     */
    List<ProjectMenuSchema> getAllPerPageAndKeyword(int page, int size, String search, User user, String accountName);

    int countAllByKeyword(String keyword, User user, String accountName);

    List<ProjectMenuSchema> getAllPerPage(int page, int size, User user, String accountName);

    int countAll(User user, String accountName);

    /**
     * Unlike the paged listing, this takes only the account name and no User.
     */
    List<ProjectMenuSchema> getAllByAccount(String accountName);

    ProjectMenuSchema get(UUID projectMenuSchemaId);

    ProjectMenuSchema getProjectMenuSchemaByNameAndAccountName(String name, String accountName);

    ProjectMenuSchema getDefaultMenuByAccountName(String accountName);

    ProjectMenuSchema save(ProjectMenuSchema projectMenuSchema);

    void delete(ProjectMenuSchema projectMenuSchema);

    ProjectMenuTopicCategory saveProjectMenuTopicCategory(ProjectMenuTopicCategory projectMenuTopicCategory);

    /**
     * Reads the highest screen position inside one category; getLastTopicCategoryOrder does the
     * same for categories inside one schema.
     */
    int getLastTopicTypeScreenOrder(ProjectMenuTopicCategory projectMenuTopicCategory);

    int getLastTopicCategoryOrder(ProjectMenuSchema projectMenuSchema);

    ProjectMenuTopicCategoryScreen getMenuTopicTypeScreen(UUID id);

    ProjectMenuTopicCategoryScreen saveProjectMenuTopicCategoryScreen(ProjectMenuTopicCategoryScreen projectMenuTopicCategoryScreen);

    /**
     * The three screen queries locate screens relative to a selected screen's position within its
     * category; the between form takes a second screen as the other end of the range.
     */
    List<ProjectMenuTopicCategoryScreen>  getMenuTopicCategoryScreenBeforeSelected(ProjectMenuTopicCategoryScreen selectedScreen);

    List<ProjectMenuTopicCategoryScreen>  getMenuTopicCategoryScreensBetweenSelected(ProjectMenuTopicCategoryScreen selectedScreen, ProjectMenuTopicCategoryScreen afterSelectedScreen);

    List<ProjectMenuTopicCategoryScreen> getMenuTopicCategoryScreensAfterSelected(ProjectMenuTopicCategoryScreen menuTopicCategoryScreen);

    ProjectMenuTopicCategory getMenuTopicCategory(UUID idCategory);

    List<ProjectMenuTopicCategory> getMenuTopicCategoryBeforeSelected(ProjectMenuTopicCategory selectedCategory);

    /**
     * Overloaded with deleteMenuCategoryScreen(UUID), so callers can delete by entity or by id.
     */
    void deleteMenuCategoryScreen(ProjectMenuTopicCategoryScreen projectMenuTopicCategoryScreen);

    List<ProjectMenuTopicCategory>  getMenuTopicCategoriesBetweenSelected(ProjectMenuTopicCategory selectedCategory, ProjectMenuTopicCategory afterSelectedCategory);

    ProjectMenuSprintSource saveProjectMenuSprintSource(ProjectMenuSprintSource projectMenuSprintSource);

    /**
     * Overloaded with getSprintSetting(UUID): one finds the setting through its schema, the other
     * by the setting's own id.
     */
    ProjectMenuSprintSetting getSprintSetting(ProjectMenuSchema projectMenuSchema);

    ProjectMenuSprintSetting saveSprintSetting(ProjectMenuSprintSetting projectMenuSprintSetting);

    ProjectMenuSprintSource getProjectMenuSprintSource(UUID id);

    void deleteProjectMenuSprintSource(ProjectMenuSprintSource projectMenuSprintSource);

    List<ProjectMenuTopicCategory> getMenuTopicCategoryAfterSelected(ProjectMenuTopicCategory menuTopicCategory);

    void deleteMenuCategory(ProjectMenuTopicCategory category);

    void deleteSprintSetting(ProjectMenuSprintSetting sprintSetting);

    void deleteMenuCategoryScreen(UUID id);

    List<ProjectMenuSchema> getProjectMenusByAccountNotIn(List<UUID> ids);

    /**
     * Takes an existing schema and the account that should receive the copy, and returns the
     * resulting schema.
     */
    ProjectMenuSchema cloneProjectMenuForNewAccount(ProjectMenuSchema projectMenuSchema, Account newAccount);

    /**
     * The parameter order is language before title, the reverse of the method name, so arguments
     * must be passed as (schema, language, title).
     */
    ProjectMenuTopicCategory getByProjectMenuSchemaAndTitleAndLanguage(ProjectMenuSchema projectMenuSchema, String language, String title);

    /**
     * Takes a Language entity here, whereas getByProjectMenuSchemaAndTitleAndLanguage takes the
     * language as a String.
     */
    ProjectMenuTopicCategoryTitle getTitleByProjectMenuTopicCategoryIdAndLanguage(UUID projectMenuTopicCategoryId, Language language);

    void saveProjectMenuTopicCategoryTitle(ProjectMenuTopicCategoryTitle projectMenuTopicCategoryTitle);

    ProjectMenuTopicCategory getMenuTopicCategoryByNameAndProjectMenuSchemaId(String name, UUID projectMenuSchemaId);

    ProjectMenuSprintSetting getSprintSetting(UUID id);

    void deleteMenuCategoryTitle(ProjectMenuTopicCategoryTitle projectMenuTopicCategoryTitle);

    /**
     * Returns a TopicScreen, not a menu category screen, chosen by the schema and topic type pair.
     */
    TopicScreen getTopicTypeScreenByMenuAndTopicType(ProjectMenuSchema projectMenuSchema, TopicType topicType);

    void deleteById(UUID id);

    void deleteSprintSettingById(ProjectMenuSprintSetting projectMenuSprintSetting);

    void deleteMenuCategoryById(ProjectMenuTopicCategory category);

    /**
     * Overload of deleteMenuCategoryTitle that takes only the title's UUID.
     */
    void deleteMenuCategoryTitle(UUID id);
}

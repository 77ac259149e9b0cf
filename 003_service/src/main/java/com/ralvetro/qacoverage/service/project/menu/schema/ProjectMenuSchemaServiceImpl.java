/*
 * Spring service for an account's project menu schemas. It lists and counts them by page and
 * keyword, looks up and saves schemas and their topic categories, category screens, category
 * titles, sprint settings and sprint sources, and deletes them. Order-range queries return the
 * siblings before, after or between two items so a caller can renumber them during a move.
 * cloneProjectMenuForNewAccount copies a schema into a new account, reusing or creating topic
 * types, screens, fields and statuses by name or first title in that account. It then copies the
 * active sprint setting and copies status media files on FTP through MediaService, using folder
 * parameters read from the default account.
 */
package com.ralvetro.qacoverage.service.project.menu.schema;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Language;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategory;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryTitle;
import com.ralvetro.qacoverage.persistence.projectMenu.repository.ProjectMenuSchemaRepository;
import com.ralvetro.qacoverage.persistence.projectMenu.repository.ProjectMenuTopicCategoryRepository;
import com.ralvetro.qacoverage.persistence.projectMenu.repository.ProjectMenuTopicCategoryScreenRepository;
import com.ralvetro.qacoverage.persistence.projectMenu.repository.ProjectMenuTopicCategoryTitleRepository;
import com.ralvetro.qacoverage.persistence.projectMenu.specification.ProjectMenuSchemaSpecification;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumn;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSource;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintSource;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository.ProjectMenuSprintColumnRepository;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository.ProjectMenuSprintSettingRepository;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository.ProjectMenuSprintSourceRepository;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldTitle;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatusTitle;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRow;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainer;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainerField;
import com.ralvetro.qacoverage.persistence.topic.screen.repository.TopicScreenRepository;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.repository.TopicTypeRepository;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.topic.type.screen.repository.TopicTypeScreenRepository;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.field.status.TopicFieldStatusService;
import com.ralvetro.qacoverage.service.topic.screen.TopicScreenService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.transaction.Transactional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from its injected collaborators. The clone path is the only part that calls the
 * other services and writes several entity types in a fixed parent-before-child order.
 */
@Service
public class ProjectMenuSchemaServiceImpl implements ProjectMenuSchemaService {

    private static final Logger LOGGER = LogManager.getLogger(ProjectMenuSchemaServiceImpl.class);

    @Autowired
    private ProjectMenuTopicCategoryRepository projectMenuTopicCategoryRepository;
    /**
     * Name of the default account, from the account.default property.
     * getProjectMenusByAccountNotIn lists menus under this account, and cloneStatusMedias reads
     * the FTP host and folder parameters from it, not from the account being created.
     */
    @Value("${account.default}")
    private String defaultAccountName;
    @Autowired
    private ProjectMenuTopicCategoryTitleRepository projectMenuTopicCategoryTitleRepository;
    @Autowired
    private ProjectMenuSprintSourceRepository projectMenuSprintSourceRepository;
    @Autowired
    private ProjectMenuSprintSettingRepository projectMenuSprintSettingRepository;
    @Autowired
    private ProjectMenuSchemaRepository projectMenuSchemaRepository;
    @Autowired
    private ProjectMenuTopicCategoryScreenRepository projectMenuTopicCategoryScreenRepository;
    @Autowired
    private TopicFieldStatusService topicFieldStatusService;
    @Autowired
    private TopicFieldService topicFieldService;
    @Autowired
    private TopicScreenService topicScreenService;
    @Autowired
    private TopicTypeRepository topicTypeRepository;
    @Autowired
    private TopicScreenRepository topicScreenRepository;
    @Autowired
    private TopicTypeScreenRepository topicTypeScreenRepository;
    @Autowired
    private MediaService mediaService;
    @Autowired
    private SystemParameterService systemParameterService;
    @Autowired
    private ProjectMenuSprintColumnRepository projectMenuSprintColumnRepository;


    /**
     * Returns one page of the account's schemas, newest createdAt first, keeping rows whose
     * account matches and whose name, description or related topic type screen matches the search
     * text. PageRequest.of takes a zero-based page, so selectedPage 2 with limit 10 returns rows
     * 20 to 29, and it rejects a negative page or a limit below 1 with IllegalArgumentException.
     */
    @Override
    public List<ProjectMenuSchema> getAllPerPageAndKeyword(int selectedPage, int limit, String search, User connectedUser, String accountName) {
        Pageable pagingResult = PageRequest.of(
                selectedPage,
                limit,
                Sort.by(Sort.Direction.DESC, "createdAt")
        );
        // All three keyword criteria take the same search string; the account criterion takes the
        // account name. What each operation string does is decided inside
        // ProjectMenuSchemaSpecification.
        ProjectMenuSchemaSpecification specLikeName = new ProjectMenuSchemaSpecification(new SearchCriteria("name", "like", search));
        ProjectMenuSchemaSpecification specLikeDesc = new ProjectMenuSchemaSpecification(new SearchCriteria("description", "like", search));
        ProjectMenuSchemaSpecification specEqualAccountName = new ProjectMenuSchemaSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        ProjectMenuSchemaSpecification specEqualLikeRelatedTopicTypeScreen = new ProjectMenuSchemaSpecification(new SearchCriteria("likeRelatedTopicTypeScreen", "likeRelatedTopicTypeScreen", search));
        // Nesting gives account AND (name OR description OR related screen), so a keyword match
        // never brings in another account's schemas.
        return  projectMenuSchemaRepository.findAll(
                Specification
                        .where(
                                specEqualAccountName.
                                        and(specLikeName
                                                .or(specLikeDesc)
                                                .or(specEqualLikeRelatedTopicTypeScreen)
                                        )
                        ),
                pagingResult).getContent();
    }


    /**
     * Uses exactly the same filter as getAllPerPageAndKeyword but without paging, so the two stay
     * consistent when a caller works out page counts. The long count from the repository is
     * narrowed to int by the cast.
     */
    @Override
    public int countAllByKeyword(String search, User connectedUser, String accountName) {
        ProjectMenuSchemaSpecification specLikeName = new ProjectMenuSchemaSpecification(new SearchCriteria("name", "like", search));
        ProjectMenuSchemaSpecification specLikeDesc = new ProjectMenuSchemaSpecification(new SearchCriteria("description", "like", search));
        ProjectMenuSchemaSpecification specEqualAccountName = new ProjectMenuSchemaSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        ProjectMenuSchemaSpecification specEqualLikeRelatedTopicTypeScreen = new ProjectMenuSchemaSpecification(new SearchCriteria("likeRelatedTopicTypeScreen", "likeRelatedTopicTypeScreen", search));

        return  (int) projectMenuSchemaRepository
                .count(
                        Specification
                                .where(specEqualAccountName
                                               .and(specLikeName
                                                       .or(specLikeDesc)
                                                       .or(specEqualLikeRelatedTopicTypeScreen)
                                               )
                                )
                );
    }

    /**
     * Unfiltered counterpart of getAllPerPageAndKeyword: same zero-based paging and createdAt
     * descending order, restricted only to the given account.
     */
    @Override
    public List<ProjectMenuSchema> getAllPerPage(int selectedPage, int limit, User connectedUser, String accountName) {
        Pageable pagingResult = PageRequest.of(
                selectedPage,
                limit,
                Sort.by(Sort.Direction.DESC, "createdAt")
        );
        ProjectMenuSchemaSpecification specEqualAccountName = new ProjectMenuSchemaSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        return  projectMenuSchemaRepository.findAll(
                Specification.where(specEqualAccountName),
                pagingResult).getContent();
    }

    /**
     * Total number of schemas for the account, matching the set paged by getAllPerPage; the long
     * count is narrowed to int.
     */
    @Override
    public int countAll(User connectedUser, String accountName) {
        ProjectMenuSchemaSpecification specEqualAccountName = new ProjectMenuSchemaSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        return  (int) projectMenuSchemaRepository
                .count(
                        Specification.where(specEqualAccountName)
                );
    }

    @Override
    public List<ProjectMenuSchema> getAllByAccount(String accountName) {
        return projectMenuSchemaRepository.findAllByAccountName(accountName);
    }

    /**
     * Returns null rather than an Optional when no schema has this id, so callers must check for
     * null.
     */
    @Override
    public ProjectMenuSchema get(UUID id) {
        return projectMenuSchemaRepository.findById(id).orElse(null);
    }

    @Override
    public ProjectMenuSchema getProjectMenuSchemaByNameAndAccountName(String name, String accountName) {
        return projectMenuSchemaRepository.findByNameAndAccountName(name, accountName);
    }

    /**
     * The account's schema flagged as default, found by the isDefault column being true.
     */
    @Override
    public ProjectMenuSchema getDefaultMenuByAccountName(String accountName) {
        return projectMenuSchemaRepository.findByAccountNameAndIsDefault(accountName, true);
    }

    @Override
    public ProjectMenuSchema save(ProjectMenuSchema projectMenuSchema) {
        return projectMenuSchemaRepository.save(projectMenuSchema);
    }

    /**
     * Calls the entity's helpers to drop its sprint settings and topic categories before the
     * repository delete, so the schema's collections are emptied first.
     */
    @Override
    public void delete(ProjectMenuSchema projectMenuSchema) {
        System.out.println("HERE");
        System.out.println(projectMenuSchema.getProjectMenuTopicCategories().size());
        projectMenuSchema.removeAllProjectMenuSprintSetting();
        projectMenuSchema.removeAllProjectMenuTopicCategories();
        System.out.println(projectMenuSchema.getProjectMenuTopicCategories().size());
        projectMenuSchemaRepository.delete(projectMenuSchema);
    }

    @Override
    public ProjectMenuTopicCategory saveProjectMenuTopicCategory(ProjectMenuTopicCategory projectMenuTopicCategory) {
        return projectMenuTopicCategoryRepository.save(projectMenuTopicCategory);
    }

    @Override
    public ProjectMenuSprintSource saveProjectMenuSprintSource(ProjectMenuSprintSource projectMenuSprintSource) {
        return projectMenuSprintSourceRepository.save(projectMenuSprintSource);
    }


    /**
     * Highest order among the screens of the category, or 0 when it has none. With screens ordered
     * 1, 2 and 5 the result is 5; an empty category gives 0.
     */
    @Override
    public int getLastTopicTypeScreenOrder(ProjectMenuTopicCategory projectMenuTopicCategory) {
        return projectMenuTopicCategoryScreenRepository.findTopByProjectMenuTopicCategoryIdOrderByOrderDesc(projectMenuTopicCategory.getId()) != null
                ? projectMenuTopicCategoryScreenRepository.findTopByProjectMenuTopicCategoryIdOrderByOrderDesc(projectMenuTopicCategory.getId()).getOrder()
                : 0;
    }

    /**
     * Highest order among the schema's topic categories, or 0 when the schema has none, read from
     * the top row of a descending order query.
     */
    @Override
    public int getLastTopicCategoryOrder(ProjectMenuSchema projectMenuSchema) {
        return projectMenuTopicCategoryRepository.findTopByProjectMenuSchemaIdOrderByOrderDesc(projectMenuSchema.getId()) != null
                ? projectMenuTopicCategoryRepository.findTopByProjectMenuSchemaIdOrderByOrderDesc(projectMenuSchema.getId()).getOrder()
                : 0;
    }

    /**
     * Returns null when no category screen has this id.
     */
    @Override
    public ProjectMenuTopicCategoryScreen getMenuTopicTypeScreen(UUID id) {
        return projectMenuTopicCategoryScreenRepository.findById(id).orElse(null);
    }

    @Override
    public ProjectMenuTopicCategoryScreen saveProjectMenuTopicCategoryScreen(ProjectMenuTopicCategoryScreen screen) {
        return projectMenuTopicCategoryScreenRepository.save(screen);
    }

    /**
     * Screens of the same category whose order is strictly lower than the selected one's, in
     * ascending order.
     */
    @Override
    public List<ProjectMenuTopicCategoryScreen> getMenuTopicCategoryScreenBeforeSelected(ProjectMenuTopicCategoryScreen menuTopicCategoryScreen) {
        return projectMenuTopicCategoryScreenRepository.findAllByProjectMenuTopicCategoryIdAndOrderLessThanOrderByOrderAsc(menuTopicCategoryScreen.getProjectMenuTopicCategory().getId(), menuTopicCategoryScreen.getOrder());
    }

    /**
     * Picks the siblings that sit between a screen and its target position, excluding the moved
     * screen itself. Moving down, from order 2 to 5, returns orders 3, 4 and 5, because the upper
     * bound is inclusive. Moving up, from 5 to 2, returns 3 and 4 with both bounds exclusive.
     * Equal orders take the second branch and return an empty list.
     */
    @Override
    public List<ProjectMenuTopicCategoryScreen> getMenuTopicCategoryScreensBetweenSelected(ProjectMenuTopicCategoryScreen menuTopicCategoryScreen, ProjectMenuTopicCategoryScreen afterMenuTopicCategoryScreen) {
        if(menuTopicCategoryScreen.getOrder() < afterMenuTopicCategoryScreen.getOrder())
            return projectMenuTopicCategoryScreenRepository
                    .findAllByProjectMenuTopicCategoryIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(
                            menuTopicCategoryScreen.getProjectMenuTopicCategory().getId(),
                            menuTopicCategoryScreen.getOrder(),
                            afterMenuTopicCategoryScreen.getOrder());
        // Reached when the selected order is greater than or equal to the target, so the target
        // order becomes the lower exclusive bound.
        return projectMenuTopicCategoryScreenRepository
                .findAllByProjectMenuTopicCategoryIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(
                                    menuTopicCategoryScreen.getProjectMenuTopicCategory().getId(),
                                    afterMenuTopicCategoryScreen.getOrder(), menuTopicCategoryScreen.getOrder());
    }

    /**
     * Screens of the same category with a strictly higher order than the selected one, in
     * ascending order.
     */
    @Override
    public List<ProjectMenuTopicCategoryScreen> getMenuTopicCategoryScreensAfterSelected(ProjectMenuTopicCategoryScreen menuTopicCategoryScreen) {
        return projectMenuTopicCategoryScreenRepository.findAllByProjectMenuTopicCategoryIdAndOrderGreaterThanOrderByOrderAsc(menuTopicCategoryScreen.getProjectMenuTopicCategory().getId(), menuTopicCategoryScreen.getOrder());
    }

    /**
     * Returns null when no topic category has this id.
     */
    @Override
    public ProjectMenuTopicCategory getMenuTopicCategory(UUID id) {
        return projectMenuTopicCategoryRepository.findById(id).orElse(null);
    }

    /**
     * Categories of the same schema ordered strictly before the given one, in ascending order.
     */
    @Override
    public List<ProjectMenuTopicCategory> getMenuTopicCategoryBeforeSelected(ProjectMenuTopicCategory menuTopicCategory) {
        return projectMenuTopicCategoryRepository.findAllByProjectMenuSchemaIdAndOrderLessThanOrderByOrderAsc(menuTopicCategory.getProjectMenuSchema().getId(), menuTopicCategory.getOrder());
    }

    /**
     * Deletes only the category screen row; the TopicTypeScreen it points to is left in place.
     */
    @Override
    public void deleteMenuCategoryScreen(ProjectMenuTopicCategoryScreen menuTopicCategoryScreen) {
        projectMenuTopicCategoryScreenRepository.delete(menuTopicCategoryScreen);
    }

    /**
     * Same range rules as getMenuTopicCategoryScreensBetweenSelected, applied to categories within
     * one schema. Moving from 1 to 4 returns 2, 3 and 4; moving from 4 to 1 returns 2 and 3.
     */
    @Override
    public List<ProjectMenuTopicCategory> getMenuTopicCategoriesBetweenSelected(ProjectMenuTopicCategory menuTopicCategory, ProjectMenuTopicCategory afterMenuTopicCategory) {
        if(menuTopicCategory.getOrder() < afterMenuTopicCategory.getOrder())
            return projectMenuTopicCategoryRepository
                    .findAllByProjectMenuSchemaIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(
                            menuTopicCategory.getProjectMenuSchema().getId(),
                            menuTopicCategory.getOrder(),
                            afterMenuTopicCategory.getOrder());
        // Target order is lower than or equal to the selected order here, so both bounds are
        // exclusive.
        return  projectMenuTopicCategoryRepository
                .findAllByProjectMenuSchemaIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(
                        menuTopicCategory.getProjectMenuSchema().getId(),
                        afterMenuTopicCategory.getOrder(),
                        menuTopicCategory.getOrder());

    }

    /**
     * Returns the schema's setting whose isActive flag is true, which is the one the clone copies;
     * the result is null when there is none.
     */
    @Override
    public ProjectMenuSprintSetting getSprintSetting(ProjectMenuSchema projectMenuSchema) {
        return projectMenuSprintSettingRepository.findByProjectMenuSchemaIdAndIsActive(projectMenuSchema.getId(), true);
    }

    /**
     * Lookup by the setting's own id, returning null when it is missing.
     */
    @Override
    public ProjectMenuSprintSetting getSprintSetting(UUID sprintSettingId) {
        return projectMenuSprintSettingRepository.findById(sprintSettingId).orElse(null);
    }

    @Override
    public ProjectMenuSprintSetting saveSprintSetting(ProjectMenuSprintSetting projectMenuSprintSetting) {
        return projectMenuSprintSettingRepository.save(projectMenuSprintSetting);
    }

    @Override
    public ProjectMenuSprintSource getProjectMenuSprintSource(UUID projectMenuSprintSourceId) {
        return projectMenuSprintSourceRepository.findById(projectMenuSprintSourceId).orElse(null);
    }

    /**
     * Deletes the given sprint source through its repository.
     */
    @Override
    public void deleteProjectMenuSprintSource(ProjectMenuSprintSource projectMenuSprintSource) {
        System.out.println("delete by id");
        this.projectMenuSprintSourceRepository.delete(projectMenuSprintSource);
    }

    /**
     * Categories of the same schema with a higher order than the given one, in ascending order.
     */
    @Override
    public List<ProjectMenuTopicCategory> getMenuTopicCategoryAfterSelected(ProjectMenuTopicCategory menuTopicCategory) {
        return projectMenuTopicCategoryRepository.findAllByProjectMenuSchemaIdAndOrderGreaterThanOrderByOrderAsc(menuTopicCategory.getProjectMenuSchema().getId(), menuTopicCategory.getOrder());
    }

    /**
     * Runs in one transaction, so the screen deletes and the category delete are committed
     * together or not at all. Each screen is deleted by id before the category row that owns it.
     */
    @Override
    @Transactional
    public void deleteMenuCategory(ProjectMenuTopicCategory menuTopicCategory) {
        if(!menuTopicCategory.getProjectMenuTopicCategoryScreens().isEmpty()) {
            menuTopicCategory.getProjectMenuTopicCategoryScreens().forEach(
                    catSc -> {
                        deleteMenuCategoryScreen(catSc.getId());
                    }
            );
        }
        projectMenuTopicCategoryRepository.delete(menuTopicCategory);
    }

    /**
     * Calls the entity helpers to drop columns and sources, saves that state, and only then
     * deletes the setting, so the children are detached in the database before the parent row
     * goes.
     */
    @Override
    public void deleteSprintSetting(ProjectMenuSprintSetting sprintSetting) {
        sprintSetting.removeAllProjectMenuSprintColumns();
        sprintSetting.removeAllProjectMenuSprintSources();
        projectMenuSprintSettingRepository.save(sprintSetting);
        projectMenuSprintSettingRepository.delete(sprintSetting);
    }

    /**
     * Removes a category screen by id without loading it first.
     */
    @Override
    public void deleteMenuCategoryScreen(UUID id) {
        projectMenuTopicCategoryScreenRepository.deleteById(id);
    }


    ////// CLONE PROJECT MENU

    @Transactional
    @Override
    public ProjectMenuSchema cloneProjectMenuForNewAccount(ProjectMenuSchema projectMenuSchema, Account createdAccount) {
        // Builds a new schema for the account with the source's name, description and default
        // flag. For every category it copies the titles and clones each screen's topic type screen
        // into the new account, while the topic category entity itself is shared, not copied. It
        // saves the schema, then clones the active sprint setting. The method is transactional, so
        // a failure rolls back the whole clone.
        LOGGER.debug(">> CLONE PROJECT MENU ");
        // Cloned menu schema
        ProjectMenuSchema projectMenuSchemaCloned = new ProjectMenuSchema(
                projectMenuSchema.getName(),
                projectMenuSchema.getDescription(),
                projectMenuSchema.isDefault(),
                createdAccount);

        // Sprint settings to clone
        ProjectMenuSprintSetting sprintSettingToClone = getSprintSetting(projectMenuSchema);

        // The active sprint setting is read from the source schema before any writes, so it is the
        // one that existed when cloning started.
        List<ProjectMenuTopicCategory> newCategories = new ArrayList<>();
        for (ProjectMenuTopicCategory category : projectMenuSchema.getProjectMenuTopicCategories()) {
            List<ProjectMenuTopicCategoryTitle> projectMenuTopicCategoryTitles = new ArrayList<>();
            // Titles are copied as new rows with the same text, description and Language, so the
            // two schemas do not share title rows.
            category.getProjectMenuTopicCategoryTitles().forEach(
                    title -> projectMenuTopicCategoryTitles.add(
                            new ProjectMenuTopicCategoryTitle(
                                    title.getTitle(),
                                    title.getDescription(),
                                    title.getLanguage())
                    )
            );

            List<ProjectMenuTopicCategoryScreen> projectMenuTopicCategoryScreens = new ArrayList<>();

            // Each cloneTopicTypeScreen call saves a TopicTypeScreen right away, before the schema
            // is saved, while the screen's order and visibility are copied unchanged.
            category.getProjectMenuTopicCategoryScreens().forEach(
                    sc -> projectMenuTopicCategoryScreens.add(
                            new ProjectMenuTopicCategoryScreen(
                                    cloneTopicTypeScreen(createdAccount, sc),
                                    sc.getOrder(),
                                    sc.isVisible())
                    )
            );

            // The new category points at the unsaved clone and keeps the source order, so the
            // categories keep their relative positions.
            newCategories.add(
                    new ProjectMenuTopicCategory(
                            category.getOrder(),
                            projectMenuSchemaCloned,
                            category.getTopicCategory(),
                            projectMenuTopicCategoryScreens,
                            projectMenuTopicCategoryTitles
                    )
            );
        }

        projectMenuSchemaCloned.setProjectMenuTopicCategories(newCategories);

        // The saved instance replaces the local one because it carries the generated id, which
        // cloneSprintSettings needs when it links the setting and builds media paths.
        projectMenuSchemaCloned = projectMenuSchemaRepository.save(projectMenuSchemaCloned);

        // Runs after the categories are saved, so topic field statuses created while cloning
        // fields already exist and the column status lookup can find them by title.
        cloneSprintSettings(projectMenuSchemaCloned, sprintSettingToClone, createdAccount);

        LOGGER.debug(">>  PROJECT MENU CLONED ");
        return projectMenuSchemaCloned;
    }

    /**
     * Does nothing when the source schema has no active setting. Sprint sources are not copied;
     * the new setting references the same SprintSource entities. The setting is saved first so the
     * columns can reference a persisted parent. It is saved again with its columns, attached to
     * the schema, and the schema is saved once more.
     */
    private void cloneSprintSettings(ProjectMenuSchema projectMenuSchemaCloned, ProjectMenuSprintSetting sprintSettingToClone, Account createdAccount) {
        if(sprintSettingToClone != null) {
            List<SprintSource> sprintSources = new ArrayList<>();
            sprintSettingToClone.getProjectMenuSprintSources().forEach(
                    source -> sprintSources.add(source.getSprintSource())
            );

            ProjectMenuSprintSetting sprintSettingCloned = saveSprintSetting(
                    new ProjectMenuSprintSetting(
                            sprintSettingToClone.getDefaultSprintLength(),
                            sprintSettingToClone.getWorkingDays(),
                            sprintSettingToClone.isActive(),
                            projectMenuSchemaCloned,
                            sprintSources));

            sprintSettingCloned.setProjectMenuSprintColumns(cloneProjectMenuSprintColumns(sprintSettingToClone, sprintSettingCloned, createdAccount));

            sprintSettingCloned = saveSprintSetting(sprintSettingCloned);
            projectMenuSchemaCloned.addProjectMenuSprintSetting(sprintSettingCloned);

            projectMenuSchemaRepository.save(projectMenuSchemaCloned);
        }
    }

    /**
     * Copies each column's name, order, deletable flag and column category onto a column owned by
     * the cloned setting. Each column is saved before its statuses are built so they reference a
     * persisted column, then saved again with the status list.
     */
    private List<ProjectMenuSprintColumn> cloneProjectMenuSprintColumns(ProjectMenuSprintSetting sprintSettingToClone, ProjectMenuSprintSetting sprintSettingCloned, Account createdAccount) {
        List<ProjectMenuSprintColumn> columns = new ArrayList<>();

        for(ProjectMenuSprintColumn sprintCol : sprintSettingToClone.getProjectMenuSprintColumns()) {
            List<ProjectMenuSprintColumnStatus> projectMenuSprintColumnStatuses = new ArrayList<>();

            ProjectMenuSprintColumn newCol = new ProjectMenuSprintColumn(
                    sprintCol.getName(),
                    sprintCol.getOrder(),
                    sprintCol.isCanBeDeleted(),
                    sprintSettingCloned,
                    sprintCol.getSprintColumnCategory()
            );

            newCol = projectMenuSprintColumnRepository.save(newCol);

            for(ProjectMenuSprintColumnStatus sprintColStatus : sprintCol.getProjectMenuSprintColumnStatuses()) {

                // The status is matched in the new account by the language code and text of its
                // first title only, so every source status must have at least one title or get(0)
                // throws. Which title counts as first follows the list's order.
                String langCode = sprintColStatus.getTopicFieldStatus().getTopicFieldStatusTitles().get(0).getLanguage().getCode();
                String title = sprintColStatus.getTopicFieldStatus().getTopicFieldStatusTitles().get(0).getTitle();
                // Whatever this lookup returns for the new account is stored on the new column
                // status, together with the source order.
                TopicFieldStatus titleStatus = topicFieldStatusService.getByAccountAndTitleAndLanguage(createdAccount, langCode, title);

                projectMenuSprintColumnStatuses.add(
                        new ProjectMenuSprintColumnStatus(
                                sprintColStatus.getOrder(),
                                newCol,
                                titleStatus
                        )
                );
            }
            newCol.setProjectMenuSprintColumnStatuses(projectMenuSprintColumnStatuses);
            newCol = projectMenuSprintColumnRepository.save(newCol);

            columns.add(newCol);
        }

        return columns;

    }

    /**
     * Always saves a new TopicTypeScreen with the source name. The topic type and topic screen it
     * links to are reused when the new account already has ones with the same names, so two
     * category screens built on the same type share a single cloned type.
     */
    private TopicTypeScreen cloneTopicTypeScreen(Account createdAccount, ProjectMenuTopicCategoryScreen sc) {
        TopicType clonedTopicType = cloneTopicType(createdAccount, sc.getTopicTypeScreen());

        TopicScreen clonedTopicScreen = cloneTopicScreen(createdAccount, sc.getTopicTypeScreen());

        return topicTypeScreenRepository.save(
                new TopicTypeScreen(
                        sc.getTopicTypeScreen().getName(),
                        clonedTopicType,
                        clonedTopicScreen,
                        createdAccount
                )
        );
    }

    /**
     * Reuses a screen that already has the same name in the target account. Otherwise it creates
     * one with the source name and description and deep-copies rows, then containers, then fields.
     * Each level is saved before its children so they can point at it.
     */
    private TopicScreen cloneTopicScreen(Account createdAccount, TopicTypeScreen topicTypeScreen) {
        TopicScreen existingTopicScreen = topicScreenRepository.findByNameAndAccountName(topicTypeScreen.getTopicScreen().getName(), createdAccount.getName());

        TopicScreen clonedTopicScreen = existingTopicScreen != null
                ? existingTopicScreen
                : topicScreenRepository.save(new TopicScreen(
                        topicTypeScreen.getTopicScreen().getName(),
                        topicTypeScreen.getTopicScreen().getDescription(),
                        createdAccount));

        // Rows are copied only for a newly created screen, so a second category screen that uses
        // the same screen name gets the existing layout and nothing is copied twice.
        if(existingTopicScreen == null) {
            topicTypeScreen.getTopicScreen().getTopicScreenRows().forEach(
                    topicScreenRow -> {
                        // Layout and order are copied from the source row. The saved row is
                        // captured so its containers can reference it.
                        TopicScreenRow topicScreenRowCloned = topicScreenService.saveTopicScreenRow(
                                new TopicScreenRow(
                                        topicScreenRow.getLayout(),
                                        topicScreenRow.getOrder(),
                                        clonedTopicScreen
                                )
                        );
                        topicScreenRow.getTopicScreenRowContainers().forEach(
                                container -> {
                                    // Order and width come from the source container, and the
                                    // container hangs under the cloned row.
                                    TopicScreenRowContainer rowContainerCloned = topicScreenService.saveTopicScreenRowContainer(
                                            new TopicScreenRowContainer(
                                                    container.getOrder(),
                                                    container.getWidth(),
                                                    topicScreenRowCloned
                                            )
                                    );
                                    // Each field placement keeps its visibility and order. The
                                    // field itself comes from cloneTopicField, which reuses a
                                    // field already present in the account.
                                    container.getTopicScreenRowContainerFields().forEach(
                                            field -> topicScreenService.saveTopicScreenRowContainerField(
                                                    new TopicScreenRowContainerField(
                                                            field.isVisible(),
                                                            field.getOrder(),
                                                            rowContainerCloned,
                                                            cloneTopicField(field, createdAccount)
                                                    )
                                            )
                                    );
                                }
                        );

                    }
            );
        }
        return clonedTopicScreen;
    }

    /**
     * Deduplicates fields within the target account by the language code and text of the first
     * title. A match is returned as is, statuses included. Otherwise it copies titles, list
     * values, the required flag and the field type into a new field.
     */
    private TopicField cloneTopicField(TopicScreenRowContainerField field, Account createdAccount) {
        TopicField topicFieldToClone = field.getTopicField();

        TopicField existingTopicField = topicFieldService.getByAccountAndTitleAndLanguage(
                createdAccount,
                topicFieldToClone.getTopicFieldTitles().get(0).getLanguage().getCode(),
                topicFieldToClone.getTopicFieldTitles().get(0).getTitle());

        if(existingTopicField == null) {
            List<TopicFieldTitle> titles = new ArrayList<>();
            topicFieldToClone.getTopicFieldTitles().forEach(
                    title -> titles.add(new TopicFieldTitle(title.getTitle(), title.getDescription(), title.getLanguage())));

            List<TopicFieldListValue> listValues = new ArrayList<>();
            topicFieldToClone.getTopicFieldListValue().forEach(
                    listValue -> listValues.add(new TopicFieldListValue(listValue.getValue(), listValue.getOrder())));

            TopicField topicFieldCloned = topicFieldService.save(
                    new TopicField(
                            topicFieldToClone.isRequired(),
                            createdAccount,
                            topicFieldToClone.getFieldType(),
                            listValues,
                            titles
                    )
            );
            // Statuses are cloned only after the field is saved, because each
            // TopicFieldStatusListValue references the cloned field.
            cloneTopicFieldStatuses(topicFieldToClone, topicFieldCloned, createdAccount);

            return topicFieldCloned;
        } else {
            return existingTopicField;
        }
    }

    /**
     * For every status linked to the source field it links a status in the new account to the
     * cloned field, keeping the source order. It reuses a status found by the first title's
     * language code and text. Otherwise it creates one with copied titles, avatar and color and
     * copies its media.
     */
    private void cloneTopicFieldStatuses(TopicField topicFieldToClone, TopicField topicFieldCloned, Account createdAccount) {
        topicFieldToClone.getTopicFieldStatusListValue().forEach(
                status ->  {
                    TopicFieldStatus statusToClone = status.getTopicFieldStatus();
                    TopicFieldStatus existingStatus = topicFieldStatusService.getByAccountAndTitleAndLanguage(
                            createdAccount, statusToClone.getTopicFieldStatusTitles().get(0).getLanguage().getCode(),
                            statusToClone.getTopicFieldStatusTitles().get(0).getTitle());
                    if(existingStatus == null) {
                        List<TopicFieldStatusTitle> topicFieldStatusTitles = new ArrayList<>();
                        statusToClone.getTopicFieldStatusTitles().forEach(
                                title -> topicFieldStatusTitles.add(
                                        new TopicFieldStatusTitle(
                                                title.getTitle(),
                                                title.getDescription(),
                                                title.getLanguage()
                                        )
                                )
                        );

                        TopicFieldStatus statusCloned = new TopicFieldStatus(
                                createdAccount,
                                topicFieldStatusTitles,
                                statusToClone.getAvatar(),
                                statusToClone.getColor()
                        );
                        // The status is saved before its media are copied because the destination
                        // folder path contains the cloned status id.
                        statusCloned = topicFieldStatusService.save(statusCloned);

                        // Skips the FTP work entirely when the source status has no media.
                        if(!statusToClone.getStatusMedias().isEmpty()) {
                            cloneStatusMedias(statusToClone, statusCloned, createdAccount);
                        }

                        topicFieldService.saveTopicFieldStatusValue(
                                new TopicFieldStatusListValue(
                                        status.getOrder(),
                                        topicFieldCloned,
                                        statusCloned
                                )
                        );
                    } else {

                        // An existing status is linked as found; its titles and media are left
                        // untouched.
                        topicFieldService.saveTopicFieldStatusValue(
                                new TopicFieldStatusListValue(
                                        status.getOrder(),
                                        topicFieldCloned,
                                        existingStatus
                                )
                        );
                    }
                }
        );

    }

    /**
     * Copies each media file of the source status into the new status's folder and repoints the
     * icon. Folders follow folder/attachments/accountId/status-field/statusId/, so with folder
     * /data, account A and status S the destination is /data/attachments/A/status-field/S/. An
     * IOException is caught and printed, which leaves the status saved without the remaining
     * media, and the clone carries on.
     */
    private void cloneStatusMedias(TopicFieldStatus statusToClone, TopicFieldStatus statusCloned, Account createdAccount) {
        try {
            // Host and folder come from the default account's system parameters even though files
            // are written for the new account.
            String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();

            String workingDirSource = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
                    + "/" + "attachments" + "/" + statusToClone.getAccount().getId().toString() + "/" + "status-field" + "/" + statusToClone.getId().toString() + "/";

            String workingDirDest = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
                    + "/" + "attachments" + "/" + createdAccount.getId().toString() + "/" + "status-field" + "/" + statusCloned.getId().toString() + "/";

            // The source file name is the media id followed by its extension, and the local File
            // used for name and size is prefixed with the host.
            for(Media media : statusToClone.getStatusMedias()) {
                Media createdMedia = this.createAndUploadMedia(
                        workingDirDest,
                        workingDirSource + media.getId() + media.getExtension(),
                        new File(host +  "/" + workingDirSource + media.getId() + media.getExtension()),
                        MediaTypes.STATUS_FIELD);
                statusCloned.addStatusMedia(createdMedia);
                // When this media is the source status's icon, as judged by isEqualTo, the new
                // copy becomes the cloned status's icon.
                if(media.isEqualTo(statusToClone.getIcon())) {
                    statusCloned.setIcon(createdMedia);
                }
            }

            // A second save persists the media list and the icon added after the first save.
            topicFieldStatusService.save(statusCloned);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Splits the name at its first dot, so abc.tar.gz gives name abc and extension .tar.gz. A name
     * without a dot makes indexOf return -1 and substring throw StringIndexOutOfBoundsException.
     * It creates the media record first, then copies the source file on FTP into the target folder
     * under the new media's id.
     */
    private Media createAndUploadMedia(String workingDirTarget, String workingDirSource, File file, MediaTypes mediaType) throws IOException {
        String extension = file.getName().substring(file.getName().indexOf('.'));
        String fileName = file.getName().substring(0, file.getName().indexOf('.'));

        // File.length returns 0 when the path does not name a readable local file, so that size is
        // what gets recorded in that case.
        Media createdMedia = mediaService.createMedia(
                fileName,
                extension,
                mediaType,
                file.length()
        );

        mediaService.copyFileOnFTP(createdMedia.getId(), workingDirSource, extension, workingDirTarget, mediaType);

        return createdMedia;
    }

    /**
     * Reuses a topic type with the same name in the target account, or else saves a new one. The
     * new type copies name and description and references the same type category and avatar
     * objects as the source.
     */
    private TopicType cloneTopicType(Account createdAccount, TopicTypeScreen topicTypeScreen) {
        TopicType topicType = topicTypeScreen.getTopicType();

        TopicType clonedTopicType = topicTypeRepository.findByNameAndAccountName(topicType.getName(), createdAccount.getName());

        if(clonedTopicType == null) {
            clonedTopicType = topicTypeRepository.save(
                    new TopicType(
                            topicType.getName(),
                            topicType.getDescription(),
                            createdAccount,
                            topicType.getTopicTypeCategory(),
                            topicType.getAvatar()
                    )
            );
        }

        return clonedTopicType;
    }


    /**
     * Menus of the default account whose id is not in the list; an empty list returns all of them
     * through the plain query. A null list throws NullPointerException at isEmpty.
     */
    @Override
    public List<ProjectMenuSchema> getProjectMenusByAccountNotIn(List<UUID> ids) {
        return ids.isEmpty()
                ? projectMenuSchemaRepository.findAllByAccountName(defaultAccountName)
                : projectMenuSchemaRepository.findAllByAccountNameAndIdNotIn(defaultAccountName, ids);
    }

    /**
     * Finds the category through its title: the title must belong to a category of this schema and
     * match both text and language code. The result is null when no title matches.
     */
    @Override
    public ProjectMenuTopicCategory getByProjectMenuSchemaAndTitleAndLanguage(ProjectMenuSchema projectMenuSchema, String language, String title) {
        ProjectMenuTopicCategoryTitle categoryTitle = projectMenuTopicCategoryTitleRepository
                .findByProjectMenuTopicCategoryProjectMenuSchemaIdAndTitleAndLanguageCode(projectMenuSchema.getId(), title, language);
        return categoryTitle != null ? categoryTitle.getProjectMenuTopicCategory() : null;
    }

    /**
     * Looks up the category's title in the given language by the language's code.
     */
    @Override
    public ProjectMenuTopicCategoryTitle getTitleByProjectMenuTopicCategoryIdAndLanguage(UUID id, Language language) {
        return projectMenuTopicCategoryTitleRepository.findByProjectMenuTopicCategoryIdAndLanguageCode(id, language.getCode());
    }

    @Override
    public void saveProjectMenuTopicCategoryTitle(ProjectMenuTopicCategoryTitle title) {
        projectMenuTopicCategoryTitleRepository.save(title);
    }

    /**
     * Matches the category by its topic category's name within the schema.
     */
    @Override
    public ProjectMenuTopicCategory getMenuTopicCategoryByNameAndProjectMenuSchemaId(String cat, UUID id) {
        return projectMenuTopicCategoryRepository.findByProjectMenuSchemaIdAndTopicCategoryName(id, cat);
    }

    @Override
    public void deleteMenuCategoryTitle(ProjectMenuTopicCategoryTitle item) {
        projectMenuTopicCategoryTitleRepository.delete(item);
    }

    /**
     * Walks from the matching category screen to its TopicTypeScreen and then to the TopicScreen.
     * When no category screen matches, the repository result is null and the chained call throws
     * NullPointerException.
     */
    @Override
    public TopicScreen getTopicTypeScreenByMenuAndTopicType(ProjectMenuSchema projectMenuSchema, TopicType topicType) {
        return projectMenuTopicCategoryScreenRepository.findByProjectMenuTopicCategoryProjectMenuSchemaIdAndTopicTypeScreenTopicTypeId(projectMenuSchema.getId(), topicType.getId()).getTopicTypeScreen().getTopicScreen();
    }

    /**
     * Deletes by id without the collection clearing that delete(ProjectMenuSchema) does first.
     */
    @Override
    public void deleteById(UUID id) {
        projectMenuSchemaRepository.deleteById(id);
    }

    /**
     * Deletes by id without clearing columns and sources the way deleteSprintSetting does.
     */
    @Override
    public void deleteSprintSettingById(ProjectMenuSprintSetting sprintSetting) {
        projectMenuSprintSettingRepository.deleteById(sprintSetting.getId());
    }

    /**
     * Deletes by id without first deleting the category's screens the way deleteMenuCategory does.
     */
    @Override
    public void deleteMenuCategoryById(ProjectMenuTopicCategory cat) {
        projectMenuTopicCategoryRepository.deleteById(cat.getId());
    }

    @Override
    public void deleteMenuCategoryTitle(UUID id) {
        // Removes a single category title row by its id.
        projectMenuTopicCategoryTitleRepository.deleteById(id);
    }
}

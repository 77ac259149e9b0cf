/*
 * Declares the sprint service: naming and keying new sprints per project, ordering sprints and the
 * sprint topics inside them, and recording topic history entries. Listing of sprint topics is
 * paged and narrowed by a keyword, a filter, or both, always together with a list of supported
 * topic category ids. Topic positions within a sprint are handled through a last-order lookup plus
 * before, between and after queries around a selected sprint topic.
 */
package com.ralvetro.qacoverage.service.sprint;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopicHistorization;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

public interface SprintService {

    /**
     * Both generators take only the project, so any uniqueness rule for names and keys lives in
     * the implementation.
     */
    String generateName(Project project);

    String generateSprintKey(Project project);

    int getLastOrderByProject(Project project);

    Sprint get(UUID id);

    void save(Sprint sprint);

    List<Sprint> getAllByProject(Project project);

    List<Sprint> getAllByProjectAndKeyword(Project project, String keyword);

    SprintTopic getTopicSprintBySprintAndTopic(Sprint sprint, Topic topic);

    /**
     * Looks up the sprint topic for a topic while excluding the given sprint, unlike
     * getTopicSprintBySprintAndTopic, which matches that sprint.
     */
    SprintTopic getTopicSprintByTopicAndNotSprint(Topic topic, Sprint sprint);

    /**
     * Returns the highest topic position inside one sprint; getLastOrderByProject does the same
     * for sprints inside a project.
     */
    int getLastTopicOrderBySprint(Sprint sprint);

    SprintTopic saveSprintTopic(SprintTopic sprintTopic);

    void deleteSprintTopic(SprintTopic sprintTopic);

    List<SprintTopic> getTopicsAfterSelected(SprintTopic selectedSprintTopic);

    /**
     * Takes a second sprint topic as the other end of the range.
     */
    List<SprintTopic> getTopicsBetweenSelected(SprintTopic selectedSprintTopic, SprintTopic afterSelectedSprintTopic);

    List<SprintTopic> getTopicsBeforeSelected(SprintTopic selectedSprintTopic);

    SprintTopic getTopicSprintById(UUID id);

    List<Sprint> getAllActiveByProjectAndKeyword(Project project, String keyword);

    List<Sprint> getAllActiveByProject(Project project);

    void saveSprintTopicHistorization(SprintTopicHistorization sprintTopicHistorization);

    void delete(Sprint sprint);

    List<SprintTopicHistorization> getAllSprintTopicsHistorization(Sprint sprint);

    /**
     * Takes an array of filters, while the paged topic queries further down take a single filter
     * String.
     */
    List<SprintTopicHistorization> getAllSprintTopicsHistorizationByFilter(Sprint sprint, String[] filters);

    List<Sprint> getSprintsAfterSelected(Sprint sprint);

    Sprint getByNameAndProject(String name, Project project);

    /**
     * Each count method takes the same sprint, keyword or filter and supported topic categories as
     * its paging counterpart, so a page and its total can be built from one set of criteria.
     */
    int countAllByKeyword(Sprint sprint, String keyword, List<UUID> supportedTopicCategories);

    List<SprintTopic> getAllPerPageAndKeyword(Sprint sprint, int page, int size, String keyword, List<UUID> supportedTopicCategories);

    int countAll(Sprint sprint, List<UUID> supportedTopicCategories);

    List<SprintTopic> getAllPerPage(Sprint sprint, int page, int size, List<UUID> supportedTopicCategories);

    SprintTopic getTopicSprintByTopic(Topic topic);

    int countAllSprintTopicsUsingFilterAndKeyword(Sprint sprint, String filter, String keyword, List<UUID> supportedTopicCategories);

    List<SprintTopic> getAllPerPageAndFilterAndKeyword(Sprint sprint, int page, int size, String filter, String keyword, List<UUID> supportedTopicCategories);

    int countAllUsingFilter(Sprint sprint, String filter, List<UUID> supportedTopicCategories);

    /**
     * The filter parameter is named filterId here but filter in the matching count method
     * countAllUsingFilter.
     */
    List<SprintTopic> getAllPerPageAndFilter(Sprint sprint, int page, int size, String filterId, List<UUID> supportedTopicCategories);

    SprintTopicHistorization getLastSprintTopicsHistorizationRemovedAction(Topic topic);

    void deleteSprintHistorizationByTopic(Topic topic);

    /**
     * Counts for one project by id within a from/to Timestamp window, with dateReference selecting
     * which date the window applies to in the implementation.
     */
    int getCount(UUID projectId, String dateReference, Timestamp from, Timestamp to);

    Sprint getByKeyAndProject(String key, Project project);

    List<Sprint> getAllInAccount(Account account);

    /**
     * The topic category trio returns the full list, a page of it, and its count for the same
     * sprint and category ids.
     */
    List<SprintTopic> getAllByTopicCategory(Sprint sprint, List<UUID> supportedTopicCategories);

    List<SprintTopic> getAllByTopicCategoryPerPage(Sprint sprint, List<UUID> supportedTopicCategories, int page, int size);

    int countAllByTopicCategory(Sprint sprint, List<UUID> supportedTopicCategories);

    List<SprintTopicHistorization> getSprintTopicsHistorizationByTopic(Topic topic);
}

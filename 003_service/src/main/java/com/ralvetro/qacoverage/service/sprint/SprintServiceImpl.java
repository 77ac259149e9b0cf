/*
 * Manages sprints, the links between a sprint and its topics, and the history of topic actions,
 * all through Spring Data repositories and JPA Specifications. Sprint keys and names come from the
 * numeric suffix of the most recently created sprint's key. Sprints and sprint topics carry an
 * integer order, and the range helpers return the neighbours of a given position. Each search
 * first loads the sprint topics whose own topic matches. It then runs a second query for sub-topic
 * matches that leaves out those ids, and merges both results. The paged variants sort the merged
 * list by order, highest first, and slice it in memory. Saved filters are resolved through the
 * sprint filter service into lists of user ids and topic type ids, which narrow both queries.
 */
package com.ralvetro.qacoverage.service.sprint;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.ReferenceType;
import com.ralvetro.qacoverage.persistence.enums.SprintTopicHistorizationActions;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilter;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilterTopicType;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilterUser;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopicHistorization;
import com.ralvetro.qacoverage.persistence.sprint.repository.SprintRepository;
import com.ralvetro.qacoverage.persistence.sprint.repository.SprintTopicHistorizationRepository;
import com.ralvetro.qacoverage.persistence.sprint.repository.SprintTopicRepository;
import com.ralvetro.qacoverage.persistence.sprint.specification.SprintSpecification;
import com.ralvetro.qacoverage.persistence.sprint.specification.SprintTopicSpecification;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.service.sprint.filter.SprintFilterService;

import java.sql.Timestamp;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Service Implementation for managing <code>Sprint</code>.
 */
@Service
public class SprintServiceImpl implements SprintService {

    /**
     * Injected by Spring. It serves every sprint lookup, save and delete here, along with the
     * specification counts and the key and name generation.
     */
    @Autowired
    private SprintRepository sprintRepository;

    /**
     * Serves the sprint-to-topic link rows, covering derived lookups by order range, specification
     * searches and paged queries.
     */
    @Autowired
    private SprintTopicRepository sprintTopicRepository;

    /**
     * Stores the history entries of topic actions and reads them back by sprint or by topic.
     */
    @Autowired
    private SprintTopicHistorizationRepository sprintTopicHistorizationRepository;

    /**
     * Only used to resolve a filter id into a SprintFilter, whose users and topic types then
     * restrict the filtered searches.
     */
    @Autowired
    private SprintFilterService sprintFilterService;

    /**
     * Generate sprint name automatically
     *
     * @param project project of the sprint
     * @return <code>String</code> the generated name
     */
    @Override
    public String generateName(Project project)
    {
        // The newest sprint of the project by creation time gives the last key, and the string "0"
        // stands in when the project has no sprint. The repository is queried twice, once for the
        // null check and once for the key.
        String lastSprintKey = ( sprintRepository.findTopByProjectIdOrderByCreatedAtDesc( project.getId() ) != null )
                        ? sprintRepository.findTopByProjectIdOrderByCreatedAtDesc( project.getId() ).getKey() : "0";

        // Stripping the same prefix that generateSprintKey adds leaves only the counter. For
        // example, with project key "QA" and last key "QA-SP4", the prefix "QA-SP" is removed,
        // leaving "4", and the counter becomes 5. If what remains is not a plain integer,
        // Integer.parseInt throws NumberFormatException.
        String keyPrefix = project.getProjectKey() + "-SP";
        int sprintKeyCounter =
                        Integer.parseInt( lastSprintKey.replace( keyPrefix, "" ) ) + 1;

        // The name holds only the counter, so it follows the key numbering: "QA-SP4" gives "Sprint
        // 5", and a project with no sprint gives "Sprint 1".
        return "Sprint " + sprintKeyCounter;
    }

    /**
     * Generate a sprint key automatically
     *
     * @param project project of the sprint
     * @return <code>String</code> the generated key
     */
    @Override
    public String generateSprintKey(Project project)
    {
        // Same derivation as generateName, also with two repository calls. String.replace removes
        // every occurrence of the prefix, not only the leading one.
        String lastSprintKey = ( sprintRepository.findTopByProjectIdOrderByCreatedAtDesc( project.getId() ) != null )
                ? sprintRepository.findTopByProjectIdOrderByCreatedAtDesc( project.getId() ).getKey() : "0";

        String keyPrefix = project.getProjectKey() + "-SP";
        int sprintKeyCounter =
                Integer.parseInt( lastSprintKey.replace( keyPrefix, "" ) ) + 1;

        // Worked through: last key "QA-SP4" gives "QA-SP5", and no sprint gives "QA-SP1". The next
        // call parses this value again. If the project key changes between calls, the old prefix
        // is not stripped and parsing throws.
        return project.getProjectKey() + "-SP" + sprintKeyCounter;
    }

    /**
     * Get last order by project
     *
     * @param project the project to inspect
     * @return <code>integer</code> the last sprint order
     */
    @Override
    public int getLastOrderByProject(Project project)
    {
        // Returns the highest order among the project's sprints, or 0 when the project has none.
        // The repository is called twice, once for the null check and once to read the order.
        return ( sprintRepository.findTopByProjectIdOrderByOrderDesc( project.getId() ) != null )
                ? sprintRepository.findTopByProjectIdOrderByOrderDesc( project.getId() ).getOrder() : 0;
    }

    /**
     * Get sprint by id
     *
     * @param id sprint id
     * @return <code>Sprint</code> the finded sprint
     */
    @Override
    public Sprint get(UUID id) {
        // An unknown id yields null rather than an exception, so callers must check the result.
        return sprintRepository.findById( id ).orElse( null );
    }

    /**
     * Save a sprint
     *
     * @param sprint the sprint to save
     */
    @Override
    public void save(Sprint sprint) {
        // The instance returned by save is discarded, and nothing is handed back to the caller.
        sprintRepository.save( sprint );
    }

    /**
     * Get all sprints by specific project
     *
     * @param project the project to inpsect
     * @return <code>List&lt;Sprint&gt;</code> the finded sprints
     */
    @Override
    public List<Sprint> getAllByProject(Project project) {
        // A derived OrderBy with no direction sorts ascending, so the oldest sprint comes first.
        return sprintRepository.findAllByProjectIdOrderByCreatedAt( project.getId() );
    }

    /**
     * Get all sprints by specific project and keyword
     *
     * @param project the project to inpsect
     * @param keyword the keyword to filter
     * @return <code>List&lt;Sprint&gt;</code> the finded sprints
     */
    @Override
    public List<Sprint> getAllByProjectAndKeyword(Project project, String keyword) {
        // Each SearchCriteria pairs a field name, an operation key interpreted by
        // SprintSpecification, and a value. The same keyword is tried against both dates, the
        // name, the key and the status.
        SprintSpecification specLikeEndDate = new SprintSpecification( new SearchCriteria( "endDate", "likeDate", keyword ) );
        SprintSpecification specLikeStartDate = new SprintSpecification( new SearchCriteria("startDate", "likeDate", keyword));
        SprintSpecification specEqualProject = new SprintSpecification( new SearchCriteria( "projectId", "equalProject", project.getId() ) );
        SprintSpecification specLikeName = new SprintSpecification(new SearchCriteria( "name", "like", keyword ));
        SprintSpecification specLikeKey = new SprintSpecification(new SearchCriteria( "key", "like", keyword ));
        // Status is matched against the upper-cased keyword, so "active" is searched as "ACTIVE".
        // A null keyword throws NullPointerException here.
        SprintSpecification specLikeStatus = new SprintSpecification(new SearchCriteria( "status", "like", keyword.toUpperCase() ));

        // The project criterion is ANDed with a single OR group, so a sprint is returned when it
        // belongs to the project and any one of the five fields matches. Results come newest
        // first.
        return sprintRepository.findAll( Specification.where(
                specEqualProject
                        .and(specLikeEndDate
                                .or(specLikeStatus)
                                .or(specLikeKey)
                                .or(specLikeName)
                                .or(specLikeStartDate)) ), Sort.by(Sort.Direction.DESC, "createdAt") );
    }

    /**
     * Get topic sprint by specific sprint and topic
     *
     * @param sprint th sprint to filter on
     * @param topic the topic to filter on
     * @return <code>SprintTopic</code> the fund sprint topic
     */
    @Override
    public SprintTopic getTopicSprintBySprintAndTopic(Sprint sprint, Topic topic) {
        // A derived single-result query returns null when no link exists for this sprint and topic
        // pair.
        return sprintTopicRepository.findBySprintIdAndTopicId(sprint.getId(), topic.getId());
    }

    /**
     * Get topic sprint by a topic and excepted a sprint
     *
     * @param topic the topic to filter on
     * @param sprint the sprint to filter on
     * @return <code>SprintTopic</code> the fund sprint topic
     */
    @Override
    public SprintTopic getTopicSprintByTopicAndNotSprint(Topic topic, Sprint sprint) {
        // Looks for the topic's link in any sprint other than the given one. The query returns a
        // single row.
        return sprintTopicRepository.findByTopicIdAndSprintIdNot( topic.getId(), sprint.getId() );
    }

    /**
     * Get last sprint topic order by a selected sprint
     * @param sprint the sprint to filter
     * @return <code>Integer</code> the last order
     */
    @Override
    public int getLastTopicOrderBySprint(Sprint sprint) {
        // Returns the highest topic order in the sprint, or 0 when the sprint has no topics. The
        // repository is queried twice.
        return ( sprintTopicRepository.findTopBySprintIdOrderByOrderDesc( sprint.getId() ) != null )
                ? sprintTopicRepository.findTopBySprintIdOrderByOrderDesc( sprint.getId() ).getOrder() : 0;
    }

    /**
     * Save sprint topic
     *
     * @param sprintTopic the sprint topic to save
     * @return <code>SprintTopic</code> the saved sprint topic
     */
    @Override
    public SprintTopic saveSprintTopic(SprintTopic sprintTopic) {
        // Returns the instance given back by the repository, which callers should use from here
        // on.
        return sprintTopicRepository.save( sprintTopic );
    }

    /**
     * Removed a selected sprint topic
     * @param existingSprintTopic the sprint topic to removed
     */
    @Override
    public void deleteSprintTopic(SprintTopic existingSprintTopic) {
        // Only the link row is removed. The orders of the remaining topics in the sprint are not
        // shifted by this method.
        sprintTopicRepository.delete( existingSprintTopic );
    }

    /**
     * Get sprint topics after a selected
     * @param sprintTopic the sprint topic to filter
     * @return <code>List&lt;SprintTopic&gt;</code> the fetched sprint topics
     */
    @Override
    public List<SprintTopic> getTopicsAfterSelected(SprintTopic sprintTopic) {
        // Returns topics of the same sprint with a strictly greater order, ascending, so the
        // selected topic is excluded. The sprint comes from the link itself.
        return sprintTopicRepository.findAllBySprintIdAndOrderGreaterThanOrderByOrderAsc(
                sprintTopic.getSprint().getId(),
                sprintTopic.getOrder() );
    }

    /**
     * Get sprint topics between two selected
     *
     * @param sprintTopic the sprint topic to get between
     * @param afterSprintTopic the sprint topic to get the between
     * @return <code>List&lt;SprintTopic&gt;</code> the fetched sprint topics
     */
    @Override
    public List<SprintTopic> getTopicsBetweenSelected(SprintTopic sprintTopic, SprintTopic afterSprintTopic) {
        // The two branches cover moves in each direction, and both use the first topic's sprint.
        // Moving down, with orders 2 then 5, selects (2, 5], giving 3, 4 and 5. Moving up, with
        // orders 5 then 2, selects [2, 5), giving 2, 3 and 4. Equal orders go to the else branch,
        // where [x, x) is empty.
        if (sprintTopic.getOrder() < afterSprintTopic.getOrder())
        {
            return sprintTopicRepository.findAllBySprintIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(
                    sprintTopic.getSprint().getId(),
                    sprintTopic.getOrder(), afterSprintTopic.getOrder() );
        }
        else
        {
            return sprintTopicRepository.findAllBySprintIdAndOrderGreaterThanEqualAndOrderLessThanOrderByOrderAsc(
                    sprintTopic.getSprint().getId(),
                    afterSprintTopic.getOrder(), sprintTopic.getOrder() );
        }
    }

    /**
     * Get sprint topics before a selected
     *
     * @param sprintTopic the sprint topic to get
     * @return <code>List&lt;SprintTopic&gt;</code> the fetched sprint topics
     */
    @Override
    public List<SprintTopic> getTopicsBeforeSelected(SprintTopic sprintTopic) {
        // Returns topics of the same sprint with a strictly smaller order, ascending.
        return sprintTopicRepository.findAllBySprintIdAndOrderLessThanOrderByOrderAsc(
                sprintTopic.getSprint().getId(),
                sprintTopic.getOrder() );
    }

    /**
     * Get sprint topic by id
     *
     * @param id sprint topic id
     * @return <code>SprintTopic</code> the fetched sprint topic
     */
    @Override
    public SprintTopic getTopicSprintById(UUID id)
    {
        // An unknown id gives null.
        return sprintTopicRepository.findById( id ).orElse( null );
    }

    /**
     * Get all active sprints by project and keyword
     *
     * @param project the project to inspect
     * @param keyword the keyword to filter
     * @return <code>List&lt;Sprint&gt;</code> the fetched sprints
     */
    @Override
    public List<Sprint> getAllActiveByProjectAndKeyword(Project project, String keyword) {
        // Same keyword OR group as getAllByProjectAndKeyword, with an extra status exclusion ANDed
        // outside the group.
        SprintSpecification specLikeEndDate = new SprintSpecification( new SearchCriteria( "endDate", "likeDate", keyword ) );
        SprintSpecification specLikeStartDate = new SprintSpecification( new SearchCriteria("startDate", "likeDate", keyword));
        SprintSpecification specEqualProject = new SprintSpecification(new SearchCriteria( "projectId", "equalProject", project.getId() ));
        SprintSpecification specLikeName = new SprintSpecification(new SearchCriteria( "name", "like", keyword ));
        SprintSpecification specLikeKey = new SprintSpecification(new SearchCriteria( "key", "like", keyword ));
        SprintSpecification specLikeStatus = new SprintSpecification( new SearchCriteria( "status", "like", keyword.toUpperCase() ) );
        // The "notLike" operation against "COMPLETED" drops completed sprints whatever the keyword
        // matched.
        SprintSpecification specNotLikeStatus = new SprintSpecification(new SearchCriteria( "status", "notLike", "COMPLETED" ) );

        // The project and not-completed criteria must both hold, and any one keyword field must
        // match. Results come newest first.
        return sprintRepository.findAll(Specification.where(
                specEqualProject
                        .and(specNotLikeStatus)
                        .and(specLikeEndDate
                                .or(specLikeStatus)
                                .or(specLikeKey)
                                .or(specLikeName)
                                .or(specLikeStartDate)) ), Sort.by(Sort.Direction.DESC, "createdAt"));
    }

    /**
     * Get all active sprints by project
     * @param project the project to inspect
     * @return <code>List&lt;Sprint&gt;</code> the fetched sprint
     */
    @Override
    public List<Sprint> getAllActiveByProject(Project project) {
        // The derived StatusNot compares for inequality with "COMPLETED". Results are ordered by
        // creation, oldest first.
        return sprintRepository.findAllByProjectIdAndStatusNotOrderByCreatedAt( project.getId(), "COMPLETED" );
    }

    /**
     * Save and historize actions on sprint topic
     *
     * @param sprintTopicHistorization the sprint topic historization to save
     */
    @Override
    public void saveSprintTopicHistorization(SprintTopicHistorization sprintTopicHistorization) {
        // Persists the entry as given. Its sprint, topic and action are set by the caller.
        sprintTopicHistorizationRepository.save( sprintTopicHistorization );
    }

    /**
     * Delete a sprint
     * @param sprint the sprint to delete
     */
    @Override
    public void delete(Sprint sprint) {
        // Deletes the sprint row through the repository. Nothing else is removed explicitly here.
        sprintRepository.delete( sprint );
    }

    /**
     * Get the whole sprint topic history of a sprint, oldest first
     *
     * @param sprint the sprint to inspect
     */
    @Override
    public List<SprintTopicHistorization> getAllSprintTopicsHistorization(Sprint sprint) {
        return sprintTopicHistorizationRepository.findAllBySprintIdOrderByCreatedAt(sprint.getId());
    }

    /**
     * Get the sprint topic history of a sprint restricted to the given actions
     */
    @Override
    public List<SprintTopicHistorization> getAllSprintTopicsHistorizationByFilter(Sprint sprint, String[] filters) {
        // The action must be one of the strings in filters, through an IN clause. Entries come
        // oldest first.
        return sprintTopicHistorizationRepository.findAllBySprintIdAndActionInOrderByCreatedAt( sprint.getId(), filters );
    }

    /**
     * Get the sprints of the same project ordered after the given one
     */
    @Override
    public List<Sprint> getSprintsAfterSelected(Sprint sprint) {
        // Returns sprints of the same project with a strictly greater order, ascending.
        return sprintRepository.findAllByProjectIdAndOrderGreaterThanOrderByOrderAsc(
                sprint.getProject().getId(),
                sprint.getOrder() );
    }

    /**
     * Exact name match within the project. A derived single-result query returns null when no
     * sprint matches.
     */
    @Override
    public Sprint getByNameAndProject(String name, Project project) {
        return sprintRepository.findByNameAndProjectId(name, project.getId());
    }

    /**
     * Exact key match within the project. Returns null when no sprint matches.
     */
    @Override
    public Sprint getByKeyAndProject(String key, Project project) {
        return sprintRepository.findByKeyAndProjectId(key, project.getId());
    }

    /**
     * Count sprint topics whose topic or sub topic matches the search, each sprint topic counted once
     */
    @Override
    public int countAllByKeyword(Sprint sprint, String search, List<UUID> supportedTopicCategories) {
        // Counts in two phases. Phase one loads the sprint topics of this sprint, in the supported
        // categories, whose topic key or title matches. Phase two counts sub-topic matches,
        // leaving out the phase-one ids so that no link is counted twice. For example, 3 topic
        // matches plus 2 sub-topic matches, one of which is already among the 3, gives 3 + 1 = 4.
        SprintTopicSpecification specSupportedTopicCategories = new SprintTopicSpecification(new SearchCriteria( "topicCategoryIn", "topicCategoryIn", supportedTopicCategories ));
        SprintTopicSpecification specEqualSprint = new SprintTopicSpecification(new SearchCriteria( "equalSprint", "equalSprint", sprint.getId() ));
        SprintTopicSpecification specEqualTopicKey = new SprintTopicSpecification(new SearchCriteria( "equalTopicKey", "equalTopicKey", search ));
        SprintTopicSpecification specEqualTopicTitle = new SprintTopicSpecification(new SearchCriteria( "equalTopicTitle", "equalTopicTitle", search ));
        SprintTopicSpecification specEqualSubTopicKey = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicKey", "equalSubTopicKey", search ));
        SprintTopicSpecification specEqualSubTopicTitle = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicTitle", "equalSubTopicTitle", search ));

        Specification<SprintTopic> topicFilterCondition = Specification.where(specEqualSprint)
                .and(specSupportedTopicCategories)
                .and(specEqualTopicKey.or(specEqualTopicTitle));
        Specification<SprintTopic> subTopicFilterCondition = Specification.where(specEqualSprint)
                .and(specSupportedTopicCategories)
                .and(specEqualSubTopicKey.or(specEqualSubTopicTitle));

        // The phase-one rows are loaded rather than counted because their ids are needed for the
        // exclusion below.
        List<SprintTopic> sprintTopics = sprintTopicRepository.findAll(Specification.where(topicFilterCondition));

        // The exclusion is added only when phase one found something. With no ids there is nothing
        // to exclude.
        if (!sprintTopics.isEmpty()) {
            subTopicFilterCondition = subTopicFilterCondition
                    .and(new SprintTopicSpecification( new SearchCriteria( "notEqualId", "notEqualId", sprintTopics.stream().map(AbstractEntity::getId).collect(Collectors.toList()))));
        }

        // Phase two runs as a count query, so its rows are never loaded.
        int sprintSubTopics = sprintTopicRepository.count(Specification.where(subTopicFilterCondition));

        // Because of the exclusion, the sum counts each matching link once.
        return sprintSubTopics + sprintTopics.size();
    }

    /**
     * Get one page of the sprint topics whose topic or sub topic matches the search, highest order first
     */
    @Override
    public List<SprintTopic> getAllPerPageAndKeyword(Sprint sprint, int selectedPage, int limit, String search, List<UUID> supportedTopicCategories) {
        // Builds the same two phases as countAllByKeyword, so page counts and page content stay
        // consistent. Here both phases are loaded in full, and the paging happens in memory.
        SprintTopicSpecification specSupportedTopicCategories = new SprintTopicSpecification(new SearchCriteria( "topicCategoryIn", "topicCategoryIn", supportedTopicCategories ));
        SprintTopicSpecification specEqualSprint = new SprintTopicSpecification(new SearchCriteria( "equalSprint", "equalSprint", sprint.getId() ));
        SprintTopicSpecification specEqualTopicKey = new SprintTopicSpecification(new SearchCriteria( "equalTopicKey", "equalTopicKey", search ));
        SprintTopicSpecification specEqualTopicTitle = new SprintTopicSpecification(new SearchCriteria( "equalTopicTitle", "equalTopicTitle", search ));
        SprintTopicSpecification specEqualSubTopicKey = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicKey", "equalSubTopicKey", search ));
        SprintTopicSpecification specEqualSubTopicTitle = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicTitle", "equalSubTopicTitle", search ));

        Specification<SprintTopic> topicFilterCondition = Specification.where(specEqualSprint)
                .and(specSupportedTopicCategories)
                .and(specEqualTopicKey.or(specEqualTopicTitle));
        Specification<SprintTopic> subTopicFilterCondition = Specification.where(specEqualSprint)
                .and(specSupportedTopicCategories)
                .and(specEqualSubTopicKey.or(specEqualSubTopicTitle));

        // Phase one is loaded first because its ids feed the exclusion added to phase two.
        List<SprintTopic> sprintTopics = sprintTopicRepository.findAll(Specification.where(topicFilterCondition));

        if (!sprintTopics.isEmpty()) {
            subTopicFilterCondition = subTopicFilterCondition
                    .and(new SprintTopicSpecification( new SearchCriteria( "notEqualId", "notEqualId", sprintTopics.stream().map(AbstractEntity::getId).collect(Collectors.toList()))));
        }

        List<SprintTopic> topicsCondition2 = sprintTopicRepository.findAll(Specification
                .where(subTopicFilterCondition));

        // Both lists are merged before sorting, so their order of concatenation only matters for
        // ties.
        sprintTopics.addAll( topicsCondition2 );

        // Sort by order
        Comparator<SprintTopic> orderSort = Comparator.comparing( SprintTopic::getOrder );
        // Stream.sorted is stable on an ordered stream. Links with equal order therefore keep
        // topic matches ahead of sub-topic matches.
        sprintTopics = sprintTopics.stream().sorted( orderSort.reversed() ).collect( Collectors.toList() );

        // Filter by page
        sprintTopics = sprintTopics.stream()
                .skip(selectedPage * limit )
                .limit(limit)
                .collect( Collectors.toList() );

        // Pages are zero-based. Page 1 with a limit of 10 skips 10 and returns items 11 to 20, and
        // a page past the end returns an empty list.
        return sprintTopics;
    }

    /**
     * Counts at the database the links of the sprint whose topic category id is in the given list.
     */
    @Override
    public int countAll(Sprint sprint, List<UUID> supportedTopicCategories) {
        return sprintTopicRepository.countAllBySprintIdAndTopicTopicCategoryIdIn(sprint.getId(), supportedTopicCategories);
    }

    @Override
    public List<SprintTopic> getAllPerPage(Sprint sprint, int selectedPage, int limit, List<UUID> supportedTopicCategories) {
        // The page index is zero-based, and sorting by order descending puts the highest order
        // first, matching the in-memory paged searches.
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "order"));
        return sprintTopicRepository.findAllBySprintIdAndTopicTopicCategoryIdIn(sprint.getId(), supportedTopicCategories, pagingResult);
    }

    @Override
    public SprintTopic getTopicSprintByTopic(Topic topic) {
        // Looks up a link by topic alone, whatever the sprint, as a single-result query.
        return sprintTopicRepository.findByTopicId(topic.getId());
    }

    /**
     * Count sprint topics matching the search and the saved sprint filter (users and topic types)
     */
    @Override
    public int countAllSprintTopicsUsingFilterAndKeyword(Sprint sprint, String filterId, String search, List<UUID> supportedTopicCategories) {
        // UUID.fromString throws IllegalArgumentException for a malformed id. The saved filter's
        // users are reduced to their ids for the assignment criteria.
        SprintFilter sprintFilter = sprintFilterService.getById(UUID.fromString(filterId));
        List<UUID> assignedUsers = sprintFilter
                .getSprintFilterUsers()
                .stream()
                .map(SprintFilterUser::getUser)
                .map(AbstractEntity::getId)
                .collect(Collectors.toList());

        // The saved filter's topic types are reduced to their ids in the same way.
        List<UUID> assignedTopicTypes = sprintFilter
                .getSprintFilterTopicTypes()
                .stream()
                .map(SprintFilterTopicType::getTopicType)
                .map(AbstractEntity::getId)
                .collect(Collectors.toList());
        // Sprint and category criteria are shared by both phases. The type and user criteria come
        // in topic and sub-topic forms.
        SprintTopicSpecification specEqualSprint = new SprintTopicSpecification(new SearchCriteria( "equalSprint", "equalSprint", sprint.getId() ));
        SprintTopicSpecification specSupportedTopicCategories = new SprintTopicSpecification(new SearchCriteria( "topicCategoryIn", "topicCategoryIn", supportedTopicCategories ));
        SprintTopicSpecification specEqualTopicType = new SprintTopicSpecification(new SearchCriteria( "equalTopicType", "equalTopicType", assignedTopicTypes ));
        SprintTopicSpecification specEqualAssigned = new SprintTopicSpecification(new SearchCriteria( "equalTopicAssignedUser", "equalTopicAssignedUser", assignedUsers ));
        SprintTopicSpecification specEqualSubTopicType = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicType", "equalSubTopicType", assignedTopicTypes ));
        SprintTopicSpecification specEqualSubTopicAssigned = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicAssignedUser", "equalSubTopicAssignedUser", assignedUsers ));
        SprintTopicSpecification specEqualTopicKey = new SprintTopicSpecification(new SearchCriteria( "equalTopicKey", "equalTopicKey", search ));
        SprintTopicSpecification specEqualTopicTitle = new SprintTopicSpecification(new SearchCriteria( "equalTopicTitle", "equalTopicTitle", search ));
        SprintTopicSpecification specEqualSubTopicKey = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicKey", "equalSubTopicKey", search ));
        SprintTopicSpecification specEqualSubTopicTitle = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicTitle", "equalSubTopicTitle", search ));

        // Phase one requires the sprint, a supported category and a topic key or title match.
        Specification<SprintTopic> topicFilterCondition = Specification.where(specEqualSprint)
                .and(specSupportedTopicCategories)
                .and(specEqualTopicKey.or(specEqualTopicTitle));

        // An empty topic-type list in the filter adds no criterion, so it means "any type" rather
        // than "no type".
        if (!assignedTopicTypes.isEmpty()) {
            topicFilterCondition = topicFilterCondition.and(specEqualTopicType);
        }

        // Likewise, a filter with no users leaves assignment unrestricted. A filter with two users
        // and no types therefore adds only the user criterion.
        if (!assignedUsers.isEmpty()) {
            topicFilterCondition = topicFilterCondition.and(specEqualAssigned);
        }

        Specification<SprintTopic> subTopicFilterCondition = Specification.where(specEqualSprint)
                .and(specSupportedTopicCategories)
                .and(specEqualSubTopicKey.or(specEqualSubTopicTitle));

        // Phase one is loaded now, before phase two is finished, because its ids are needed for
        // the exclusion.
        List<SprintTopic> sprintTopics = sprintTopicRepository.findAll(Specification.where(topicFilterCondition));

        // This leaves out links already found in phase one, so a link whose topic and sub topic
        // both match is counted once.
        if (!sprintTopics.isEmpty()) {
            subTopicFilterCondition = subTopicFilterCondition
                    .and(new SprintTopicSpecification( new SearchCriteria( "notEqualId", "notEqualId", sprintTopics.stream().map(AbstractEntity::getId).collect(Collectors.toList())) ));
        }

        // The sub-topic forms of the filter criteria apply here. Like phase one, they are skipped
        // when the filter list is empty.
        if (!assignedTopicTypes.isEmpty()) {
            subTopicFilterCondition = subTopicFilterCondition.and(specEqualSubTopicType);
        }

        if (!assignedUsers.isEmpty()) {
            subTopicFilterCondition = subTopicFilterCondition.and(specEqualSubTopicAssigned);
        }

        List<SprintTopic> topicsCondition2 = sprintTopicRepository.findAll(Specification
                .where(subTopicFilterCondition));

        // Unlike countAllByKeyword, both phases are loaded, and the count is the size of the
        // merged list.
        sprintTopics.addAll( topicsCondition2 );

        return sprintTopics.size();
    }

    /**
     * Get one page of the sprint topics matching the search and the saved sprint filter, highest order first
     */
    @Override
    public List<SprintTopic> getAllPerPageAndFilterAndKeyword(Sprint sprint, int selectedPage, int limit, String filterId, String search, List<UUID> supportedTopicCategories) {
        // Builds exactly the conditions of countAllSprintTopicsUsingFilterAndKeyword, then sorts
        // and pages the merged list in memory. The two methods must change together, or the
        // reported totals will not match the pages.
        SprintFilter sprintFilter = sprintFilterService.getById(UUID.fromString(filterId));
        List<UUID> assignedUsers = sprintFilter
                .getSprintFilterUsers()
                .stream()
                .map(SprintFilterUser::getUser)
                .map(AbstractEntity::getId)
                .collect(Collectors.toList());

        List<UUID> assignedTopicTypes = sprintFilter
                .getSprintFilterTopicTypes()
                .stream()
                .map(SprintFilterTopicType::getTopicType)
                .map(AbstractEntity::getId)
                .collect(Collectors.toList());

        SprintTopicSpecification specSupportedTopicCategories = new SprintTopicSpecification(new SearchCriteria( "topicCategoryIn", "topicCategoryIn", supportedTopicCategories ));
        SprintTopicSpecification specEqualSprint = new SprintTopicSpecification(new SearchCriteria( "equalSprint", "equalSprint", sprint.getId() ));
        SprintTopicSpecification specEqualTopicType = new SprintTopicSpecification(new SearchCriteria( "equalTopicType", "equalTopicType", assignedTopicTypes ));
        SprintTopicSpecification specEqualAssigned = new SprintTopicSpecification(new SearchCriteria( "equalTopicAssignedUser", "equalTopicAssignedUser", assignedUsers ));
        SprintTopicSpecification specEqualSubTopicType = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicType", "equalSubTopicType", assignedTopicTypes ));
        SprintTopicSpecification specEqualSubTopicAssigned = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicAssignedUser", "equalSubTopicAssignedUser", assignedUsers ));
        SprintTopicSpecification specEqualTopicKey = new SprintTopicSpecification(new SearchCriteria( "equalTopicKey", "equalTopicKey", search ));
        SprintTopicSpecification specEqualTopicTitle = new SprintTopicSpecification(new SearchCriteria( "equalTopicTitle", "equalTopicTitle", search ));
        SprintTopicSpecification specEqualSubTopicKey = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicKey", "equalSubTopicKey", search ));
        SprintTopicSpecification specEqualSubTopicTitle = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicTitle", "equalSubTopicTitle", search ));

        Specification<SprintTopic> topicFilterCondition = Specification.where(specEqualSprint)
                .and(specSupportedTopicCategories)
                .and(specEqualTopicKey.or(specEqualTopicTitle));

        if (!assignedTopicTypes.isEmpty()) {
            topicFilterCondition = topicFilterCondition.and(specEqualTopicType);
        }

        if (!assignedUsers.isEmpty()) {
            topicFilterCondition = topicFilterCondition.and(specEqualAssigned);
        }

        Specification<SprintTopic> subTopicFilterCondition = Specification.where(specEqualSprint)
                .and(specSupportedTopicCategories)
                .and(specEqualSubTopicKey.or(specEqualSubTopicTitle));

        // Phase one is loaded first because its ids feed the phase-two exclusion.
        List<SprintTopic> sprintTopics = sprintTopicRepository.findAll(Specification.where(topicFilterCondition));

        if (!sprintTopics.isEmpty()) {
            subTopicFilterCondition = subTopicFilterCondition
                    .and(new SprintTopicSpecification( new SearchCriteria( "notEqualId", "notEqualId", sprintTopics.stream().map(AbstractEntity::getId).collect(Collectors.toList())) ));
        }

        if (!assignedTopicTypes.isEmpty()) {
            subTopicFilterCondition = subTopicFilterCondition.and(specEqualSubTopicType);
        }

        if (!assignedUsers.isEmpty()) {
            subTopicFilterCondition = subTopicFilterCondition.and(specEqualSubTopicAssigned);
        }

        List<SprintTopic> topicsCondition2 = sprintTopicRepository.findAll(Specification
                .where(subTopicFilterCondition));
        // The sub-topic matches are appended to the topic matches, and the sort that follows
        // decides the final order.
        sprintTopics.addAll( topicsCondition2 );

        // Sort by order
        Comparator<SprintTopic> orderSort = Comparator.comparing( SprintTopic::getOrder );
        // Sorts highest order first. Because the sort is stable, ties keep topic matches ahead of
        // sub-topic matches.
        sprintTopics = sprintTopics.stream().sorted( orderSort.reversed() ).collect( Collectors.toList() );

        // Filter by page
        sprintTopics = sprintTopics.stream()
                .skip(selectedPage * limit )
                .limit(limit)
                .collect( Collectors.toList() );

        // Pages are zero-based slices of the sorted list, and a page beyond the end is empty.
        return sprintTopics;
    }

    /**
     * Count sprint topics matching the saved sprint filter (users and topic types)
     */
    @Override
    public int countAllUsingFilter(Sprint sprint, String filterId, List<UUID> supportedTopicCategories) {
        // Same as the keyword-and-filter count, but without any search text, so only the sprint,
        // the categories and the saved filter decide.
        SprintFilter sprintFilter = sprintFilterService.getById(UUID.fromString(filterId));
        List<UUID> assignedUsers = sprintFilter
                .getSprintFilterUsers()
                .stream()
                .map(SprintFilterUser::getUser)
                .map(AbstractEntity::getId)
                .collect(Collectors.toList());

        List<UUID> assignedTopicTypes = sprintFilter
                .getSprintFilterTopicTypes()
                .stream()
                .map(SprintFilterTopicType::getTopicType)
                .map(AbstractEntity::getId)
                .collect(Collectors.toList());

        SprintTopicSpecification specSupportedTopicCategories = new SprintTopicSpecification(new SearchCriteria( "topicCategoryIn", "topicCategoryIn", supportedTopicCategories ));
        SprintTopicSpecification specEqualSprint = new SprintTopicSpecification(new SearchCriteria( "equalSprint", "equalSprint", sprint.getId() ));
        SprintTopicSpecification specEqualTopicType = new SprintTopicSpecification(new SearchCriteria( "equalTopicType", "equalTopicType", assignedTopicTypes ));
        SprintTopicSpecification specEqualAssigned = new SprintTopicSpecification(new SearchCriteria( "equalTopicAssignedUser", "equalTopicAssignedUser", assignedUsers ));
        SprintTopicSpecification specEqualSubTopicType = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicType", "equalSubTopicType", assignedTopicTypes ));
        SprintTopicSpecification specEqualSubTopicAssigned = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicAssignedUser", "equalSubTopicAssignedUser", assignedUsers ));

        // Without search text, phase one starts from every link of the sprint in the supported
        // categories.
        Specification<SprintTopic> topicFilterCondition = Specification.where(specEqualSprint).and(specSupportedTopicCategories);

        if (!assignedTopicTypes.isEmpty()) {
            topicFilterCondition = topicFilterCondition.and(specEqualTopicType);
        }

        if (!assignedUsers.isEmpty()) {
            topicFilterCondition = topicFilterCondition.and(specEqualAssigned);
        }
        // Phase two has the same base as phase one. Before the exclusion it would match every link
        // again.
        Specification<SprintTopic> subTopicFilterCondition = Specification.where(specEqualSprint).and(specSupportedTopicCategories);

        // If the filter has no users and no types, phase one returns every link of the sprint in
        // the supported categories. The exclusion then leaves phase two empty.
        List<SprintTopic> sprintTopics = sprintTopicRepository.findAll(Specification.where(topicFilterCondition));

        // The exclusion is what stops phase two from repeating phase one. For example, 4 links
        // match by topic, and 2 of 3 sub-topic matches are new, giving 6.
        if (!sprintTopics.isEmpty()) {
            subTopicFilterCondition = subTopicFilterCondition
                    .and(new SprintTopicSpecification( new SearchCriteria( "notEqualId", "notEqualId", sprintTopics.stream().map(AbstractEntity::getId).collect(Collectors.toList())) ));
        }

        if (!assignedTopicTypes.isEmpty()) {
            subTopicFilterCondition = subTopicFilterCondition.and(specEqualSubTopicType);
        }

        if (!assignedUsers.isEmpty()) {
            subTopicFilterCondition = subTopicFilterCondition.and(specEqualSubTopicAssigned);
        }

        List<SprintTopic> topicsCondition2 = sprintTopicRepository.findAll(Specification
                .where(subTopicFilterCondition));
        // The merged list holds each matching link once, thanks to the exclusion.
        sprintTopics.addAll( topicsCondition2 );

        // The count comes from loaded rows, not a count query.
        return sprintTopics.size();
    }

    /**
     * Get one page of the sprint topics matching the saved sprint filter, highest order first
     */
    @Override
    public List<SprintTopic> getAllPerPageAndFilter(Sprint sprint, int selectedPage, int limit, String filterId, List<UUID> supportedTopicCategories) {
        // Mirrors countAllUsingFilter, adding the in-memory sort and page slice. The two should be
        // changed together.
        SprintFilter sprintFilter = sprintFilterService.getById(UUID.fromString(filterId));
        List<UUID> assignedUsers = sprintFilter
                .getSprintFilterUsers()
                .stream()
                .map(SprintFilterUser::getUser)
                .map(AbstractEntity::getId)
                .collect(Collectors.toList());

        List<UUID> assignedTopicTypes = sprintFilter
                .getSprintFilterTopicTypes()
                .stream()
                .map(SprintFilterTopicType::getTopicType)
                .map(AbstractEntity::getId)
                .collect(Collectors.toList());

        SprintTopicSpecification specSupportedTopicCategories = new SprintTopicSpecification(new SearchCriteria( "topicCategoryIn", "topicCategoryIn", supportedTopicCategories ));
        SprintTopicSpecification specEqualSprint = new SprintTopicSpecification(new SearchCriteria( "equalSprint", "equalSprint", sprint.getId() ));
        SprintTopicSpecification specEqualTopicType = new SprintTopicSpecification(new SearchCriteria( "equalTopicType", "equalTopicType", assignedTopicTypes ));
        SprintTopicSpecification specEqualAssigned = new SprintTopicSpecification(new SearchCriteria( "equalTopicAssignedUser", "equalTopicAssignedUser", assignedUsers ));
        SprintTopicSpecification specEqualSubTopicType = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicType", "equalSubTopicType", assignedTopicTypes ));
        SprintTopicSpecification specEqualSubTopicAssigned = new SprintTopicSpecification(new SearchCriteria( "equalSubTopicAssignedUser", "equalSubTopicAssignedUser", assignedUsers ));

        // Phase one has no text criterion, so only the sprint, the categories and any non-empty
        // filter lists restrict it.
        Specification<SprintTopic> topicFilterCondition = Specification.where(specEqualSprint).and(specSupportedTopicCategories);

        if (!assignedTopicTypes.isEmpty()) {
            topicFilterCondition = topicFilterCondition.and(specEqualTopicType);
        }

        if (!assignedUsers.isEmpty()) {
            topicFilterCondition = topicFilterCondition.and(specEqualAssigned);
        }
        // Phase two gets its exclusion and its sub-topic filter criteria below.
        Specification<SprintTopic> subTopicFilterCondition = Specification.where(specEqualSprint).and(specSupportedTopicCategories);

        // Loaded before phase two because its ids are needed for the exclusion.
        List<SprintTopic> sprintTopics = sprintTopicRepository.findAll(Specification.where(topicFilterCondition));

        if (!sprintTopics.isEmpty()) {
            subTopicFilterCondition = subTopicFilterCondition
                    .and(new SprintTopicSpecification( new SearchCriteria( "notEqualId", "notEqualId", sprintTopics.stream().map(AbstractEntity::getId).collect( Collectors.toList())) ));
        }

        if (!assignedTopicTypes.isEmpty()) {
            subTopicFilterCondition = subTopicFilterCondition.and(specEqualSubTopicType);
        }

        if (!assignedUsers.isEmpty()) {
            subTopicFilterCondition = subTopicFilterCondition.and(specEqualSubTopicAssigned);
        }

        List<SprintTopic> topicsCondition2 = sprintTopicRepository.findAll(Specification
                .where(subTopicFilterCondition));
        sprintTopics.addAll( topicsCondition2 );

        // Sort by order
        Comparator<SprintTopic> orderSort = Comparator.comparing( SprintTopic::getOrder );
        // Sorts highest order first, and stable ordering keeps phase-one links ahead on ties.
        sprintTopics = sprintTopics.stream().sorted( orderSort.reversed() ).collect( Collectors.toList() );

        // Filter by page
        sprintTopics = sprintTopics.stream()
                .skip(selectedPage * limit )
                .limit(limit)
                .collect( Collectors.toList() );

        // The returned list holds at most limit elements, starting at selectedPage * limit in the
        // sorted list.
        return sprintTopics;
    }

    /**
     * Get the topic history entry found for the topic, only when its action is a removal from sprint
     */
    @Override
    public SprintTopicHistorization getLastSprintTopicsHistorizationRemovedAction(Topic topic) {
        // The most recently created history entry of the topic is picked. The action is
        // compared case-insensitively with the enum name. The result is dereferenced
        // directly, so the topic must have at least one history entry.
        SprintTopicHistorization lastHistorization = sprintTopicHistorizationRepository.findTopByTopicIdOrderByCreatedAtDesc(topic.getId());
        // The entry is returned only if its action equals REMOVED_FROM_SPRINT ignoring case. Any
        // later entry with another action hides an earlier removal and yields null.
        return lastHistorization
                .getAction().equalsIgnoreCase( SprintTopicHistorizationActions.REMOVED_FROM_SPRINT.name() )
                ? lastHistorization : null;
    }

    /**
     * Loads every history entry of the topic and deletes them one at a time. A topic without
     * history leaves the loop with nothing to do.
     */
    @Override
    public void deleteSprintHistorizationByTopic(Topic topicItem) {
        List<SprintTopicHistorization> sprintTopicHistorization = sprintTopicHistorizationRepository.findByTopicId( topicItem.getId() );

        // Each entry is a separate repository delete call.
        for (SprintTopicHistorization item : sprintTopicHistorization) {
            sprintTopicHistorizationRepository.delete( item );
        }
    }

    /**
     * Counts the sprints of a project, optionally within a date window.
     */
    @Override
    public int getCount(UUID projectId, String dateReference, Timestamp criteriaStartDate, Timestamp criteriaEndDate)
    {
        SprintSpecification specStartDate;
        SprintSpecification specEndDate;
        // The operation key "equalProject" is what SprintSpecification reads. The field name here
        // differs from the keyword searches, where it is "projectId".
        SprintSpecification specProject = new SprintSpecification(new SearchCriteria( "equalProject", "equalProject", projectId ));

        // Apply filter on dates
        if (criteriaStartDate != null && criteriaEndDate != null)
        {
            // Only the exact name of CREATED_AT selects the creation date. Any other reference
            // string, including an unknown one, filters on updatedAt. A null dateReference throws
            // here when both bounds are set.
            if (dateReference.equals(ReferenceType.CREATED_AT.name()))
            {
                specStartDate = new SprintSpecification(new SearchCriteria( "createdAt", "greaterThan", criteriaStartDate ));
                specEndDate = new SprintSpecification(new SearchCriteria( "createdAt", "lesserThan", criteriaEndDate ));
            }
            else
            {
                specStartDate = new SprintSpecification(new SearchCriteria( "updatedAt", "greaterThan", criteriaStartDate ));
                specEndDate = new SprintSpecification(new SearchCriteria( "updatedAt", "lesserThan", criteriaEndDate ));
            }

            // The project, lower bound and upper bound are all ANDed. The greaterThan and
            // lesserThan operations are interpreted by SprintSpecification.
            return sprintRepository
                    .count( Specification.where( specProject.and( specStartDate ).and( specEndDate ) ) );
        }

        // Reached when either bound is null, so a half-open window counts every sprint of the
        // project.
        return sprintRepository.count( Specification.where( specProject ) );
    }

    @Override
    public List<Sprint> getAllInAccount(Account account)
    {
        // The derived property path follows each sprint's project to its account, so it returns
        // sprints across all of that account's projects.
        return sprintRepository.findAllByProjectAccountId( account.getId() );
    }

    @Override
    public List<SprintTopic> getAllByTopicCategory(Sprint sprint, List<UUID> supportedTopicCategories)
    {
        SprintTopicSpecification specEqualSprint = new SprintTopicSpecification( new SearchCriteria( "equalSprint", "equalSprint", sprint.getId() ) );
        SprintTopicSpecification specSupportedTopicCategories = new SprintTopicSpecification( new SearchCriteria( "topicCategoryIn", "topicCategoryIn", supportedTopicCategories ) );

        // Only the sprint and category criteria apply, and every matching link is loaded with no
        // paging.
        Specification<SprintTopic> topicsCondition = Specification.where( specEqualSprint.and( specSupportedTopicCategories )  );
        List<SprintTopic> sprintTopics = sprintTopicRepository.findAll( topicsCondition );

        // Sort by order
        Comparator<SprintTopic> orderSort = Comparator.comparing( SprintTopic::getOrder );
        // Sorted highest order first in memory.
        return sprintTopics.stream().sorted( orderSort.reversed() ).collect( Collectors.toList() );
    }

    @Override
    public List<SprintTopic> getAllByTopicCategoryPerPage(Sprint sprint, List<UUID> supportedTopicCategories, int page, int limit)
    {
        // Paged at the database by order ascending, the opposite direction from getAllPerPage and
        // the in-memory paged searches.
        Pageable pagingResult = PageRequest.of( page, limit, Sort.by( Sort.Direction.ASC, "order" ) );

        SprintTopicSpecification specEqualSprint = new SprintTopicSpecification( new SearchCriteria( "equalSprint", "equalSprint", sprint.getId() ) );
        SprintTopicSpecification specSupportedTopicCategories = new SprintTopicSpecification( new SearchCriteria( "topicCategoryIn", "topicCategoryIn", supportedTopicCategories ) );

        Specification<SprintTopic> topicsCondition = Specification.where( specEqualSprint.and( specSupportedTopicCategories )  );
        Page<SprintTopic> sprintTopics = sprintTopicRepository.findAll( topicsCondition, pagingResult );

        // Only the slice is returned, and the page total is dropped. countAllByTopicCategory gives
        // the total.
        return sprintTopics.getContent();
    }

    @Override
    public int countAllByTopicCategory(Sprint sprint, List<UUID> supportedTopicCategories)
    {
        // Runs the same repository count as countAll.
        return sprintTopicRepository.countAllBySprintIdAndTopicTopicCategoryIdIn( sprint.getId(), supportedTopicCategories );
    }

    @Override
    public List<SprintTopicHistorization> getSprintTopicsHistorizationByTopic(Topic topic)
    {
        // The derived query has no OrderBy, so the order of the entries is not defined.
        return sprintTopicHistorizationRepository.findByTopicId( topic.getId() );
    }
}

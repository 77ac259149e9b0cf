/*
 * Turns a parsed search query into JPA Specifications for topics and for test-run test cases, then
 * runs them as paged, sorted queries or counts. SearchUtils splits the query text into operations.
 * Each search object in one operation becomes a SearchCriteria, and those criteria are ANDed into
 * one Specification per operation. At query time the per-operation Specifications are ORed, and
 * each branch is also ANDed with fixed filters: project, topic category, not-sub-task and an
 * optional folder for topics, or the test run for test cases. Field names, list values, statuses,
 * sprints and topic types given as text are resolved to ids first, and any that cannot be resolved
 * ends in a generic "Invalid data" exception.
 */
package com.ralvetro.qacoverage.service.topic.search;

import com.ralvetro.qacoverage.persistence.enums.DefaultSearchTestRunTestCaseFields;
import com.ralvetro.qacoverage.persistence.enums.DefaultSearchTopicFields;
import com.ralvetro.qacoverage.persistence.enums.ReferenceType;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.sprint.repository.SprintRepository;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldTypeSearch;
import com.ralvetro.qacoverage.persistence.topic.field.repository.TopicFieldTypeSearchRepository;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicRepository;
import com.ralvetro.qacoverage.persistence.topic.specification.TopicSearchSpecification;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.topic.testRun.repository.TestRunTestCaseRepository;
import com.ralvetro.qacoverage.persistence.topic.testRun.specification.TestRunTestCaseSpecification;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.repository.TopicTypeRepository;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.service.test.result.status.TestResultStatusService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.search.dto.QueryRequestData;
import com.ralvetro.qacoverage.service.topic.search.dto.SearchOperators;
import com.ralvetro.qacoverage.service.topic.search.dto.SearchQueryObject;
import com.ralvetro.qacoverage.service.topic.search.dto.SearchQueryOperation;
import com.ralvetro.qacoverage.service.user.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service; the injected repositories and services below are used only for lookups
 * and for running the final Specification queries.
 */
@Service
public class TopicFieldTypeSearchServiceImpl implements TopicFieldTypeSearchService {

    /**
     * Stores the TopicFieldTypeSearch entries served by the three simple lookup/save methods
     * below.
     */
    @Autowired
    TopicFieldTypeSearchRepository topicFieldTypeSearchRepository;

    /**
     * Resolves a custom topic field from its title, type and language within an account.
     */
    @Autowired
    TopicFieldService topicFieldService;

    @Autowired
    SprintRepository sprintRepository;

    /**
     * Used only to check that a single test result status id given for TC_STATUS exists.
     */
    @Autowired
    private TestResultStatusService testResultStatusService;

    @Autowired
    TopicRepository topicRepository;

    @Autowired
    TopicTypeRepository topicTypeRepository;

    /**
     * Used only to check that a single assignee id given for TC_ASSIGNEE exists.
     */
    @Autowired
    private UserService userService;

    /**
     * Runs the test-run test case Specifications built by this service, both for paging and for
     * counting.
     */
    @Autowired
    private TestRunTestCaseRepository trTcRepository;

    @Override
    public TopicFieldTypeSearch getByName(String name)
    {
        return this.topicFieldTypeSearchRepository.findByName(name);
    }

    @Override
    public List<TopicFieldTypeSearch> getSearchableTypes() {
        // Only types whose searchable flag is true are returned.
        return this.topicFieldTypeSearchRepository.findByIsSearchableTrue();
    }

    @Override
    public void addTopicFieldTypeSearch(TopicFieldTypeSearch topicFieldTypeSearch)
    {
        this.topicFieldTypeSearchRepository.save(topicFieldTypeSearch);
    }

    @Override
    public List<Specification<Topic>> buildTopicsSearchSpecifications(Project project, User connectedUser, QueryRequestData queryRequestData) throws Exception
    {
        // Each parsed operation is one OR branch of the final search; all search objects inside it
        // are ANDed together.
        List<SearchQueryOperation> searchQueryOperations = SearchUtils.parseQuery(queryRequestData.getQuery());
        List<Specification<Topic>> specifications = new ArrayList<Specification<Topic>>();
        for(SearchQueryOperation searchQueryOperation : searchQueryOperations)
        {
            // Collects the ANDed criteria of the current operation; a custom field contributes two
            // entries (field presence plus value), a default field contributes one.
            List<SearchCriteria> searchCriterias = new ArrayList<>();
            for(SearchQueryObject searchObject : searchQueryOperation.getSearchQueryObjects())
            {
                SearchCriteria searchCriteria = null;
                // Names of the built-in topic search fields; any field type not in this list is
                // treated as a custom topic field and resolved through TopicFieldService.
                List<String> defaultSearchTopicFields = Stream.of(DefaultSearchTopicFields.values()).map(Enum::name).collect(Collectors.toList());
                if(!defaultSearchTopicFields.contains(searchObject.getFieldType()))
                {
                    // Looks the field up first with the connected user's own language code, so the
                    // name the user typed in their UI language is matched.
                    TopicField topicField = this.topicFieldService.getByAccountAndTitleAndLanguageAndType(project.getAccount(), connectedUser.getLanguage().getCode(), searchObject.getFieldName(), searchObject.getFieldType());
                    if(topicField == null)
                    {
                        // Falls back to the account's language code when the user's language has
                        // no field with that name and type; with neither match the search is
                        // rejected.
                        topicField = this.topicFieldService.getByAccountAndTitleAndLanguageAndType(project.getAccount(), connectedUser.getAccount().getLanguage().getCode(), searchObject.getFieldName(), searchObject.getFieldType());
                        if(topicField == null)
                        {
                            throw new Exception("Invalid data");
                        }
                    }
                    // Added before the value criterion so the topic must carry this field at all;
                    // the value criterion below is then ANDed with it.
                    searchCriterias.add(new SearchCriteria("topicField", "hasTopicField", topicField.getId(), true, "key"));

                    // Operators are compared as exact strings against the SearchOperators
                    // constants; an operator matching none of the three leaves searchCriteria null
                    // and ends in "Invalid data" below.
                    if(searchObject.getOperator().equals(SearchOperators.EQUAL.toString()))
                    {
                        searchCriteria = handleEqualOperator(project, connectedUser, searchObject, topicField);
                    }
                    else if(searchObject.getOperator().equals(SearchOperators.IN.toString()))
                    {
                        searchCriteria = handleInOperator(project, connectedUser, searchObject, topicField);
                    }
                    else if(searchObject.getOperator().equals(SearchOperators.CONTAINS.toString()))
                    {
                        // CONTAINS uses only the first option as the text and ignores any further
                        // options; an empty options list makes get(0) throw.
                        searchCriteria = new SearchCriteria("containsText", "containsText", searchObject.getOptions().get(0), true, "key", topicField.getId());
                    }
                }
                else if(searchObject.getFieldType().equals(DefaultSearchTopicFields.CREATED_BY.name()))
                {
                    // With two or more options the topic may be created by any of the listed
                    // users; with one option an exact match is used. UUID.fromString throws
                    // IllegalArgumentException on a malformed id.
                    if(searchObject.getOptions().size() > 1)
                    {
                        List<UUID> usersIds = getIdsFromStrings(searchObject.getOptions());
                        if(usersIds == null)
                        {
                            throw new Exception("Invalid data");
                        }
                        searchCriteria = new SearchCriteria("createdBy", "inCreatedBy", usersIds, true, "key");
                    }
                    else
                    {
                        UUID userId = getIdFromString(searchObject.getOptions().get(0));
                        searchCriteria = new SearchCriteria("createdBy", "hasCreatedBy", userId, true, "key");
                    }
                }
                else if(searchObject.getFieldType().equals(DefaultSearchTopicFields.TOPIC_KEY.name()))
                {
                    // Key search takes only the first option and matches it with the "containsKey"
                    // operation, so "QA-1" can match keys that contain it.
                    searchCriteria = new SearchCriteria("key", "containsKey", searchObject.getOptions().get(0), true, "key");
                }
                else if(searchObject.getFieldType().equals(DefaultSearchTopicFields.TOPIC_TYPE.name()))
                {
                    // Topic types are resolved by name inside the project's account, so a type
                    // name from another account is not found.
                    String accountName = project.getAccount().getName();
                    if(searchObject.getOptions().size() == 1)
                    {
                        TopicType topicType = this.topicTypeRepository.findByNameAndAccountName(searchObject.getOptions().get(0), accountName);
                        if(topicType == null)
                        {
                            throw new Exception("Invalid data");
                        }
                        // Built without the extra flag and "key" arguments that the other criteria
                        // pass.
                        searchCriteria = new SearchCriteria("topicType", "hasTopicType", topicType.getId());
                    }
                    else
                    {
                        // Every listed type name must resolve; one unknown name makes the helper
                        // return null and the whole search fail.
                        List<UUID> topicTypeIds = getTopicTypesIds(searchObject.getOptions(), accountName);
                        if(topicTypeIds == null)
                        {
                            throw new Exception("Invalid data");
                        }
                        searchCriteria = new SearchCriteria("topicType", "inTopicTypes", topicTypeIds);
                    }
                }
                // Reached with null when a default field type has no branch here or an operator is
                // not handled, so unsupported input is rejected rather than ignored.
                if(searchCriteria == null)
                {
                    throw new Exception("Invalid data");
                }
                searchCriterias.add(searchCriteria);
            }
            // For example, search objects TOPIC_KEY "QA" and CREATED_BY (one id) in one operation
            // give the Specification key-contains-QA AND created-by-that-user.
            specifications.add(buildSpecification(searchCriterias));
        }
        return specifications;
    }

    /**
     * Resolves each type name in order and stops at the first miss, returning null instead of a
     * partial list so the caller can reject the search.
     */
    private List<UUID> getTopicTypesIds(List<String> options, String accountName) throws Exception
    {
        List<UUID> returnedData = new ArrayList<UUID>();
        for (int i = 0; i < options.size(); i++) 
        {
            TopicType topicType = this.topicTypeRepository.findByNameAndAccountName(options.get(i), accountName);
            if(topicType == null)
            {
                return null;
            }
            returnedData.add(topicType.getId());
        }
        return returnedData;
    }

    @Override
    public Page<Topic> findBySpecificationAndPage(List<Specification<Topic>> specifications, int page, int limit, QueryRequestData queryRequestData, Project project, TopicFolder topicFolder, String topicCategory) throws Exception
    {
        // Sorting is required: an unsupported direction or field gives a null order and the search
        // is refused before any query runs.
        Sort.Order order = getSortingOrder(queryRequestData, false);
        if(order == null)
        {
            throw new Exception("Invalid Data");
        }
        // The page number is 1-based for callers, so page 1 maps to Spring's page index 0; page 0
        // gives index -1, which PageRequest.of rejects with IllegalArgumentException, as it does a
        // limit below 1.
        Pageable pagingResult = PageRequest.of(page - 1, limit, Sort.by(order));
        // Combines the per-operation Specifications with OR and restricts every branch to this
        // project, category and folder before querying.
        Specification<Topic> specification = linkSpecificationsWithOR(specifications, project, topicCategory, topicFolder);
        return topicRepository.findAll(specification, pagingResult);
    }

    /**
     * Maps the request's direction and field names to one entity sort property. Topics support
     * TOPIC_KEY to "key" and CREATED_AT to "createdAt"; test-run test cases use "testCaseKey" for
     * TOPIC_KEY, plus "createdAt" and TC_ORDER to "order". Anything else returns null. Example:
     * direction "DESC" and field TC_ORDER with forTrTc false match no topic branch and return
     * null.
     */
    private Sort.Order getSortingOrder(QueryRequestData queryRequestData, boolean forTrTc) 
    {
        Sort.Order order = null;
        if(!forTrTc)
        {
            // Direction strings must equal the enum names exactly, so "ASC" or "DESC"; lower-case
            // "asc" falls through and yields null.
            if(queryRequestData.getOrder().getDirection().equals(Direction.ASC.name()))
            {
                if(queryRequestData.getOrder().getField().equals(DefaultSearchTopicFields.TOPIC_KEY.name()))
                {
                    order = new Sort.Order(Direction.ASC, "key");
                }
                else if(queryRequestData.getOrder().getField().equals(ReferenceType.CREATED_AT.name()))
                {
                    order = new Sort.Order(Direction.ASC, "createdAt");
                }
            }
            else if(queryRequestData.getOrder().getDirection().equals(Direction.DESC.name()))
            {
                if(queryRequestData.getOrder().getField().equals(DefaultSearchTopicFields.TOPIC_KEY.name()))
                {
                    order = new Sort.Order(Direction.DESC, "key");
                }
                else if(queryRequestData.getOrder().getField().equals(ReferenceType.CREATED_AT.name()))
                {
                    order = new Sort.Order(Direction.DESC, "createdAt");
                }
            }
        }
        else
        {
            // Test-run test cases sort the key through "testCaseKey" rather than "key", and they
            // are the only ones that may sort by TC_ORDER.
            if(queryRequestData.getOrder().getDirection().equals(Direction.ASC.name()))
            {
                if(queryRequestData.getOrder().getField().equals(DefaultSearchTopicFields.TOPIC_KEY.name()))
                {
                    order = new Sort.Order(Direction.ASC, "testCaseKey");
                }
                else if(queryRequestData.getOrder().getField().equals(ReferenceType.CREATED_AT.name()))
                {
                    order = new Sort.Order(Direction.ASC, "createdAt");
                }
                else if(queryRequestData.getOrder().getField().equals(ReferenceType.TC_ORDER.name()))
                {
                    order = new Sort.Order(Direction.ASC, "order");
                }
            }
            else if(queryRequestData.getOrder().getDirection().equals(Direction.DESC.name()))
            {
                if(queryRequestData.getOrder().getField().equals(DefaultSearchTopicFields.TOPIC_KEY.name()))
                {
                    order = new Sort.Order(Direction.DESC, "testCaseKey");
                }
                else if(queryRequestData.getOrder().getField().equals(ReferenceType.CREATED_AT.name()))
                {
                    order = new Sort.Order(Direction.DESC, "createdAt");
                }
                else if(queryRequestData.getOrder().getField().equals(ReferenceType.TC_ORDER.name()))
                {
                    order = new Sort.Order(Direction.DESC, "order");
                }
            }
        }
        return order;
    }

    @Override
    public int getCountBySpecification(List<Specification<Topic>> specifications, Project project, TopicFolder topicFolder, String topicCategory) 
    {
        // Uses the same OR linking and fixed filters as findBySpecificationAndPage, so the count
        // matches the total of the paged topic results.
        Specification<Topic> specification = linkSpecificationsWithOR(specifications, project, topicCategory, topicFolder);
        return topicRepository.count(specification);
    }

    /**
     * Builds the single-value criterion for a custom field, choosing by field type: status lists
     * match the localized status title, sprint lists match the sprint key, project user lists take
     * a user id, and any other type matches a list value by its text. Each branch uses only the
     * first option and throws "Invalid data" when it cannot resolve.
     */
    private SearchCriteria handleEqualOperator(Project project, User connectedUser, SearchQueryObject searchObject, TopicField topicField) throws Exception
    {
        if(searchObject.getFieldType().equals(TopicFieldTypes.STATUS_LIST.name()))
        {
            // The status title is compared in the user's language first, then in the account's
            // language, mirroring the field lookup fallback above.
            UUID statusId = getStatusId(topicField.getTopicFieldStatusListValue(), searchObject.getOptions().get(0), connectedUser.getLanguage().getCode());
            if(statusId == null)
            {
                statusId = getStatusId(topicField.getTopicFieldStatusListValue(), searchObject.getOptions().get(0), connectedUser.getAccount().getLanguage().getCode());
                if(statusId == null)
                {
                    throw new Exception("Invalid data");
                }
            }
            // The criterion carries the status entity id, not the id of the list value that links
            // it to the field.
            return new SearchCriteria("status", "hasStatus", statusId, true, "key");
        }
        else if(searchObject.getFieldType().equals(TopicFieldTypes.SPRINT_LIST.name()))
        {
            // Sprint keys are looked up only within the current project.
            Sprint sprint = this.sprintRepository.findByKeyAndProjectId(searchObject.getOptions().get(0), project.getId());
            if(sprint == null)
            {
                throw new Exception("Invalid data");
            }
            return new SearchCriteria("sprint", "hasSprint", sprint.getId(), true, "key");
        }
        else if(searchObject.getFieldType().equals(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()) || searchObject.getFieldType().equals(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name()))
        {
            UUID userId = getIdFromString(searchObject.getOptions().get(0));
            if(userId == null)
            {
                throw new Exception("Invalid data");
            }
            // Carries the field id too, so the user must be set on this particular field and not
            // on any user field of the topic.
            return new SearchCriteria("user", "hasUser", userId, true, "key", topicField.getId());
        }
        else
        {
            // Falls through to list-value matching for every other custom field type; the text
            // must equal a defined value exactly, including case.
            UUID valueId = getValueIdFromName(topicField, searchObject.getOptions().get(0), project.getId());
            if(valueId == null)
            {
                throw new Exception("Invalid data");
            }
            return new SearchCriteria("value", "hasValue", valueId, true, "key", topicField.getId());
        }
    }

    private UUID getIdFromString(String string) 
    {
        // No null check is needed for a parsed result: UUID.fromString either returns a value or
        // throws IllegalArgumentException on a malformed string.
        return UUID.fromString(string);
    }

    /**
     * Multi-value counterpart of handleEqualOperator with the same type dispatch; each helper
     * returns null when any option fails to resolve, and that null becomes "Invalid data".
     */
    private SearchCriteria handleInOperator(Project project, User connectedUser, SearchQueryObject searchObject, TopicField topicField) throws Exception
    {
        if(searchObject.getFieldType().equals(TopicFieldTypes.STATUS_LIST.name()))
        {
            // Status titles here are matched only in the connected user's language, with no
            // account-language fallback as the EQUAL path has.
            List<UUID> statusIds = getStatusesIds(topicField.getTopicFieldStatusListValue(), searchObject.getOptions(), connectedUser.getLanguage().getCode());
            if(statusIds == null)
            {
                throw new Exception("Invalid data");
            }
            return new SearchCriteria("status", "inStatus", statusIds, true, "key");
        }
        else if(searchObject.getFieldType().equals(TopicFieldTypes.SPRINT_LIST.name()))
        {
            List<UUID> sprintsIds = getSprintsIdsFromKeys(searchObject.getOptions(), project.getId());
            if(sprintsIds == null)
            {
                throw new Exception("Invalid data");
            }
            return new SearchCriteria("sprint", "inSprints", sprintsIds, true, "key");
        }
        else if(searchObject.getFieldType().equals(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()) || searchObject.getFieldType().equals(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name()))
        {
            List<UUID> usersIds = getIdsFromStrings(searchObject.getOptions());
            if(usersIds == null)
            {
                throw new Exception("Invalid data");
            }
            return new SearchCriteria("user", "inUsers", usersIds, true, "key", topicField.getId());
        }
        else
        {
            List<UUID> valuesIds = getValuesIdsFromNames(topicField, searchObject.getOptions(), project.getId());
            if(valuesIds == null)
            {
                throw new Exception("Invalid data");
            }
            return new SearchCriteria("value", "inValues", valuesIds, true, "key", topicField.getId());
        }
    }

    /**
     * Parses every option as a UUID; a malformed one throws IllegalArgumentException from
     * UUID.fromString and stops the loop.
     */
    private List<UUID> getIdsFromStrings(List<String> options) 
    {
        List<UUID> returnedData = new ArrayList<UUID>();
        for(String option : options)
        {
            returnedData.add(UUID.fromString(option));
        }
        if(returnedData.size() != options.size())
        {
            return null;
        }
        return returnedData;
    }

    /**
     * Collects, for each option, the ids of all list values whose text equals it, then accepts the
     * result only if the id count equals the option count. Options ["A","B"] with values A, B, C
     * give 2 ids and pass; ["A","D"] give 1 id and return null; if two list values both read "A",
     * ["A"] gives 2 ids and also returns null.
     */
    private List<UUID> getValuesIdsFromNames(TopicField topicField, List<String> options, UUID id) 
    {
        List<UUID> returnedData = new ArrayList<UUID>();
        for(String string : options)
        {
            for(TopicFieldListValue listValue : topicField.getTopicFieldListValue())
            {
                if(listValue.getValue().equals(string))
                {
                    returnedData.add(listValue.getId());
                }
            }
        }
        if(returnedData.size() != options.size())
        {
            return null;
        }
        return returnedData;
    }

    /**
     * Returns the id of the first list value whose text equals the option, or null when none does.
     */
    private UUID getValueIdFromName(TopicField topicField, String option, UUID id) 
    {
        for(TopicFieldListValue listValue : topicField.getTopicFieldListValue())
            {
                if(listValue.getValue().equals(option))
                {
                    return listValue.getId();
                }
            }
        return null;
    }

    /**
     * Resolves sprint keys in order within the project and returns null at the first unknown key
     * instead of a partial list.
     */
    private List<UUID> getSprintsIdsFromKeys(List<String> options, UUID projectId) 
    {
        List<UUID> ids = new ArrayList<UUID>();
        for (String option : options) 
        {
            Sprint sprint = this.sprintRepository.findByKeyAndProjectId(option, projectId);
            if(sprint == null)
            {
                return null;
            }
            ids.add(sprint.getId());
        }
        return ids;
    }

    /**
     * Compares each status's title in the given language code with the option and returns the id
     * of the first matching status, or null when no title matches.
     */
    private UUID getStatusId(List<TopicFieldStatusListValue> topicFieldStatusListValue, String option, String code) 
    {
        for(TopicFieldStatusListValue listValue : topicFieldStatusListValue)
        {
            if(listValue.getTopicFieldStatus().getTopicFieldStatusTitle(code).getTitle().equals(option))
            {
                return listValue.getTopicFieldStatus().getId();
            }
        }
        return null;
    }

    /**
     * Same count rule as getValuesIdsFromNames: all statuses whose title matches each name are
     * collected, and the list is accepted only if its size equals the number of names.
     */
    private List<UUID> getStatusesIds(List<TopicFieldStatusListValue> topicFieldStatusListValue, List<String> options, String code) 
    {
        List<UUID> returnedData = new ArrayList<UUID>();
        for(String statusName : options)
        {
            for(TopicFieldStatusListValue listValue : topicFieldStatusListValue)
            {
                if(listValue.getTopicFieldStatus().getTopicFieldStatusTitle(code).getTitle().equals(statusName))
                {
                    returnedData.add(listValue.getTopicFieldStatus().getId());
                }
            }
        }
        if(returnedData.size() != options.size())
        {
            return null;
        }
        return returnedData;
    }

    /**
     * ANDs the criteria in list order: the first is wrapped with Specification.where and every
     * later one is added with and. An empty list returns null.
     */
    private Specification<Topic> buildSpecification(List<SearchCriteria> searchCriterias) 
    {
        Specification<Topic> returnedData = null;
        for(int i = 0; i < searchCriterias.size(); i++)
        {
            TopicSearchSpecification spec = new TopicSearchSpecification(searchCriterias.get(i));
            if(i == 0)
            {
                returnedData = Specification.where(spec);
            }
            else
            {
                returnedData = returnedData.and(spec);
            }
        }
        return returnedData;
    }

    /**
     * Builds (S1 AND common) OR (S2 AND common) OR ..., where common is topic category, project,
     * optional folder and not-sub-task. The fixed filters are repeated inside every branch so no
     * OR branch can reach topics outside the project or category. An empty list returns null.
     */
    private Specification<Topic> linkSpecificationsWithOR(List<Specification<Topic>> specifications, Project project, String topicCategory, TopicFolder folder) 
    {
        Specification<Topic> returnedData = null;
        TopicSearchSpecification topicSearchSpecification = new TopicSearchSpecification(new SearchCriteria("topicCategory", "hasTopicCategory", topicCategory));
        // Uses the same topicCategory value as the category filter, but through the separate
        // "notSubTask" operation.
        TopicSearchSpecification notSubCategory = new TopicSearchSpecification(new SearchCriteria("notSubTask", "notSubTask", topicCategory));
        TopicSearchSpecification projectSpec = new TopicSearchSpecification(new SearchCriteria("project", "hasProject", project.getId()));
        // Stays null when no folder is given; Spring Data's Specification composition skips a null
        // side, so the folder filter is then simply left out.
        TopicSearchSpecification folderSpec = null;
        if(folder != null)
        {
            folderSpec = new TopicSearchSpecification(new SearchCriteria("folder", "hasFolder", folder.getId()));
        }
        for(int i = 0; i < specifications.size(); i++)
        {
            if(i == 0)
            {
                returnedData = Specification.where(specifications.get(i).and(topicSearchSpecification).and(projectSpec).and(folderSpec).and(notSubCategory));
            }
            else
            {
                returnedData = returnedData.or(specifications.get(i).and(topicSearchSpecification).and(projectSpec).and(folderSpec).and(notSubCategory));
            }
        }
        return returnedData;
    }

    @Override
    public List<Specification<TestRunTestCase>> buildTestRunTestCasesSearchSpecifications(Topic testRun, User connectedUser, QueryRequestData queryRequestData) throws Exception
    {
        // Same operation and criteria structure as the topic search, but only the built-in
        // test-run test case fields are accepted; no custom field lookup happens here.
        List<SearchQueryOperation> searchQueryOperations = SearchUtils.parseQuery(queryRequestData.getQuery());
        List<Specification<TestRunTestCase>> specifications = new ArrayList<Specification<TestRunTestCase>>();
        for(SearchQueryOperation searchQueryOperation : searchQueryOperations)
        {
            List<SearchCriteria> searchCriterias = new ArrayList<>();
            for(SearchQueryObject searchObject : searchQueryOperation.getSearchQueryObjects())
            {
                SearchCriteria searchCriteria = null;
                List<String> defaultSearchTestRunTestCaseFields = Stream.of(DefaultSearchTestRunTestCaseFields.values()).map(Enum::name).collect(Collectors.toList());
                // Any field type outside DefaultSearchTestRunTestCaseFields leaves searchCriteria
                // null and is rejected below with "Invalid data".
                if(defaultSearchTestRunTestCaseFields.contains(searchObject.getFieldType()))
                {
                    if(searchObject.getFieldType().equals(DefaultSearchTestRunTestCaseFields.TOPIC_KEY.name()))
                    {
                        // Key and title searches use only the first option, through the
                        // "likeTopicKey" and "likeTopicTitle" operations.
                        searchCriteria = new SearchCriteria("key", "likeTopicKey", searchObject.getOptions().get(0), true, "key");
                    }
                    else if(searchObject.getFieldType().equals(DefaultSearchTestRunTestCaseFields.TOPIC_TITLE.name()))
                    {
                        searchCriteria = new SearchCriteria("title", "likeTopicTitle", searchObject.getOptions().get(0), true, "key");
                    }
                    else if (searchObject.getFieldType().equals(DefaultSearchTestRunTestCaseFields.TC_STATUS.name())) 
                    {
                        // A single status id is checked for existence through the service before
                        // it is used. Several ids are only parsed, so a malformed one throws
                        // IllegalArgumentException, while an unknown but well-formed id is passed
                        // on unchecked.
                        if(searchObject.getOptions().size() == 1)
                        {
                            TestResultStatus testResultStatus = testResultStatusService.get(UUID.fromString(searchObject.getOptions().get(0)));
                            if(testResultStatus == null)
                            {
                                throw new Exception("Invalid data");
                            }
                            searchCriteria = new SearchCriteria("testResultStatus", "equalTestResultStatus", UUID.fromString(searchObject.getOptions().get(0)), true, "key");
                        }
                        else
                        {
                            List<UUID> testResultStatuses = searchObject.getOptions().stream().map(option -> UUID.fromString(option)).collect(Collectors.toList());
                            if(testResultStatuses == null)
                            {
                                throw new Exception("Invalid data");
                            }
                            searchCriteria = new SearchCriteria("testResultStatus", "inTestResultStatuses", testResultStatuses);
                        }
                    }
                    else if(searchObject.getFieldType().equals(DefaultSearchTestRunTestCaseFields.TC_ASSIGNEE.name()))
                    {
                        // Same pattern as TC_STATUS: one assignee id is verified through
                        // UserService, while several ids are only parsed as UUIDs.
                        if(searchObject.getOptions().size() == 1)
                        {
                            User user = userService.get(UUID.fromString(searchObject.getOptions().get(0)));
                            if(user == null)
                            {
                                throw new Exception("Invalid data");
                            }
                            searchCriteria = new SearchCriteria("assignee", "assignedTo", UUID.fromString(searchObject.getOptions().get(0)), true, "key");
                        }
                        else
                        {
                            List<UUID> assignees = searchObject.getOptions().stream().map(option -> UUID.fromString(option)).collect(Collectors.toList());
                            if(assignees == null)
                            {
                                throw new Exception("Invalid data");
                            }
                            searchCriteria = new SearchCriteria("assignee", "inAssignees", assignees);
                        }
                    }
                }
                // Rejects unsupported field types, so a search never runs with one of its
                // conditions silently dropped.
                if(searchCriteria == null)
                {
                    throw new Exception("Invalid data");
                }
                searchCriterias.add(searchCriteria);
            }
            specifications.add(buildTrTcSpecification(searchCriterias, testRun));
        }
        return specifications;
    }

    /**
     * ANDs one operation's test-run test case criteria in list order, like buildSpecification; the
     * testRun argument is not read here, because the run filter is added when branches are linked.
     */
    private Specification<TestRunTestCase> buildTrTcSpecification(List<SearchCriteria> searchCriterias, Topic testRun) 
    {
        Specification<TestRunTestCase> returnedData = null;
        for(int i = 0; i < searchCriterias.size(); i++)
        {
            TestRunTestCaseSpecification spec = new TestRunTestCaseSpecification(searchCriterias.get(i));
            if(i == 0)
            {
                returnedData = Specification.where(spec);
            }
            else
            {
                returnedData = returnedData.and(spec);
            }
        }
        return returnedData;
    }

    @Override
    public Page<TestRunTestCase> findTestRunTestCaseBySpecificationAndPage(List<Specification<TestRunTestCase>> specifications, int page, int limit, QueryRequestData queryRequestData, Topic testRun) throws Exception 
    {
        // Passes forTrTc true so the key sorts through "testCaseKey" and TC_ORDER is allowed.
        Sort.Order order = getSortingOrder(queryRequestData, true);
        if(order == null)
        {
            throw new Exception("Invalid Data");
        }
        // Same 1-based page convention as the topic search: page 1 becomes Spring page index 0.
        Pageable pagingResult = PageRequest.of(page - 1, limit, Sort.by(order));
        Specification<TestRunTestCase> specification = linkTrTcSpecificationsWithOR(specifications, testRun);
        return trTcRepository.findAll(specification, pagingResult);
    }

    /**
     * ORs the operation Specifications and ANDs each branch with the test-run filter, so rows from
     * other test runs cannot match through any branch. An empty list returns null.
     */
    private Specification<TestRunTestCase> linkTrTcSpecificationsWithOR(List<Specification<TestRunTestCase>> specifications, Topic tr) 
    {
        Specification<TestRunTestCase> returnedData = null;
        TestRunTestCaseSpecification trspec = new TestRunTestCaseSpecification(new SearchCriteria("tr", "tr", tr.getId()));
        for(int i = 0; i < specifications.size(); i++)
        {
            if(i == 0)
            {
                returnedData = Specification.where(specifications.get(i).and(trspec));
            }
            else
            {
                returnedData = returnedData.or(specifications.get(i).and(trspec));
            }
        }
        return returnedData;
    }

    @Override
    public int getCountBySpecification(List<Specification<TestRunTestCase>> specifications, Topic testRun) 
    {
        // Uses the same linking as the paged test-run search, so this count matches the total of
        // findTestRunTestCaseBySpecificationAndPage for the same input.
        Specification<TestRunTestCase> specification = linkTrTcSpecificationsWithOR(specifications, testRun);
        return trTcRepository.count(specification);
    }
}

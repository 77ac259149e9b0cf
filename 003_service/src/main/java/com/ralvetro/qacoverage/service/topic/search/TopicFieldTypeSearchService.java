/*
 * Declares the searchable field types and two parallel search flows, one for topics and one for
 * the test cases of a test run. Each flow builds a list of JPA Specifications from a user's query
 * request, then fetches either a page or a count using that list. The build and find methods
 * declare Exception; the count methods do not.
 */
package com.ralvetro.qacoverage.service.topic.search;

import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldTypeSearch;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.service.topic.search.dto.QueryRequestData;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.jpa.domain.Specification;

public interface TopicFieldTypeSearchService {

	TopicFieldTypeSearch getByName(String name);

	List<TopicFieldTypeSearch> getSearchableTypes();

	void addTopicFieldTypeSearch(TopicFieldTypeSearch fieldTypeSearch);

	List<Specification<Topic>> buildTopicsSearchSpecifications(Project project, User user, QueryRequestData requestData) throws Exception;

	Page<Topic> findBySpecificationAndPage(List<Specification<Topic>> topicsSpecificationList, int page, int size, QueryRequestData requestData, Project project,
			TopicFolder folder, String topicCategory) throws Exception;

	int getCountBySpecification(List<Specification<Topic>> topicsSpecificationList, Project project,
			TopicFolder folder, String topicCategory);

	List<Specification<TestRunTestCase>> buildTestRunTestCasesSearchSpecifications(Topic testRun, User user,
			QueryRequestData requestData) throws Exception;

	Page<TestRunTestCase> findTestRunTestCaseBySpecificationAndPage(
			List<Specification<TestRunTestCase>> specifications, int page, int size,
			QueryRequestData requestData, Topic testRun) throws Exception;

	/**
	 * Overloads the topic count: both list parameters erase to List, so the two are told apart by
	 * their other parameters, a single Topic here versus project, folder and category.
	 */
	int getCountBySpecification(List<Specification<TestRunTestCase>> specifications, Topic testRun);


}

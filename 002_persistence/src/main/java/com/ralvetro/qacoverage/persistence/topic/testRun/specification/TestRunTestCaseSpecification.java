/*
 * Turns one SearchCriteria into a JPA Criteria predicate over test run test cases, for use with
 * the Specification methods of the test run test case repository. The operation string is compared
 * case-insensitively against a fixed chain of names, and the first match builds a predicate. Most
 * branches produce an equality or IN test on an id reached through joins to the test run,
 * assignee, executor, status or test case. Several branches also check the shape of the value and
 * fall through when it does not fit.
 */
package com.ralvetro.qacoverage.persistence.topic.testRun.specification;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

public class TestRunTestCaseSpecification implements Specification<TestRunTestCase> {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the key, operation and value for the one condition this specification builds; it is
     * set once in the constructor.
     */
    private SearchCriteria criteria;

    public TestRunTestCaseSpecification(SearchCriteria criteria){
        this.criteria = criteria;
    }

    /**
     * Branches are tried in order and each returns at once. When none matches, including a guarded
     * branch whose value fails its check, the method returns null.
     */
    @Override
    public Predicate toPredicate(Root<TestRunTestCase> root, CriteriaQuery<?> query,
                                 CriteriaBuilder builder) {
        if(criteria.getOperation().equalsIgnoreCase("hasProject")){
            Predicate forProject = builder.equal(root.join("testRun").join("project").get("id"), criteria.getValue());
            return forProject;
        }
        // The value must look like a UUID, so "assignedTo" with a non-UUID value matches no branch
        // and yields null.
        if(criteria.getOperation().equalsIgnoreCase("assignedTo") && isUUID(criteria.getValue().toString())){
            Predicate assignedTo = builder.equal(root.join("assignee").get("id"), criteria.getValue());
            return assignedTo;
        }
        if(criteria.getOperation().equalsIgnoreCase("totalAssigned")){
            Predicate assignedTo = builder.isNotNull(root.get("assignee"));
            return assignedTo;
        }
        if(criteria.getOperation().equalsIgnoreCase("executedBy")){
            Predicate executedBy = builder.equal(root.join("executedBy").get("id"), criteria.getValue());
            return executedBy;
        }
        if(criteria.getOperation().equalsIgnoreCase("totalExecuted")){
            Predicate assignedTo = builder.isNotNull(root.get("executedBy"));
            return assignedTo;
        }
        // IN needs a Collection value, so a single id here falls through and yields null.
        if(criteria.getOperation().equalsIgnoreCase("inTopicTypes") && criteria.getValue() instanceof Collection){
            Predicate inTopicTypes = root.join("testRun").join("topicType").get("id").in(criteria.getValue());
            return inTopicTypes;
        }
        if(criteria.getOperation().equalsIgnoreCase("inSprint")){
            Predicate inSprint = builder.equal(root.join("testRun").join("topicSelectedSprints").join("sprint").get("id"), criteria.getValue());
            return inSprint;
        }
        if(criteria.getOperation().equalsIgnoreCase("<")){
            // The "<" operation is inclusive. The key names a test run attribute, read as a
            // Timestamp, and a row is kept when that attribute is at or before the value, which
            // must itself be a Timestamp.
            Predicate smaller = builder.lessThanOrEqualTo(root.join("testRun").get(criteria.getKey()).as(Timestamp.class), (Timestamp)criteria.getValue());
            return smaller;
        }
        if(criteria.getOperation().equalsIgnoreCase(">")){
            Predicate bigger = builder.greaterThanOrEqualTo(root.join("testRun").get(criteria.getKey()).as(Timestamp.class), (Timestamp)criteria.getValue());
            return bigger;
        }
        if(criteria.getOperation().equalsIgnoreCase("inAssignees") && criteria.getValue() instanceof Collection){
            Predicate inAssignees = root.join("assignee").get("id").in(criteria.getValue());
            return inAssignees;
        }
        if(criteria.getOperation().equalsIgnoreCase("equalTestResultStatus") && isUUID(criteria.getValue().toString())){
            Predicate equalTestResultStatus = builder.equal(root.join("overallStatus").get("id"), criteria.getValue());
            return equalTestResultStatus;
        }
        if(criteria.getOperation().equalsIgnoreCase("inTestResultStatuses") && criteria.getValue() instanceof Collection){
            Predicate inTestResultStatuses = root.join("overallStatus").get("id").in(criteria.getValue());
            return inTestResultStatuses;
        }
        if(criteria.getOperation().equalsIgnoreCase("tr") && isUUID(criteria.getValue().toString())){
            Predicate byTr = builder.equal(root.join("testRun").get("id"), criteria.getValue());
            return byTr;
        }
        if(criteria.getOperation().equalsIgnoreCase("likeTopicTitle")){
            // Substring match on the test case's topic values: a value of login becomes the
            // pattern %login%.
            Predicate likeTopicTitle = builder.like(root.join("testCase").join("topicValues").get("value"), "%" + criteria.getValue().toString() + "%");
            // The join to topic values gives one row per matching value, so distinct stops a test
            // case that matches in two values from appearing twice.
            query.distinct(true);
            return likeTopicTitle;
        }
        if(criteria.getOperation().equalsIgnoreCase("likeTopicKey")){
            Predicate likeTopicKey = builder.like(root.join("testCase").get("key"), "%" + criteria.getValue().toString() + "%");
            return likeTopicKey;
        }
        return null;
    }

    /**
     * Accepts only the hyphenated 8-4-4-4-12 hex form whose version digit is 3 or 4 and whose
     * variant digit is 8, 9, a or b in lower case, so the string form of a random UUID matches.
     */
    private boolean isUUID(String string) {
        String regex = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[34][0-9a-fA-F]{3}-[89ab][0-9a-fA-F]{3}-[0-9a-fA-F]{12}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        return matcher.matches();
    }

}

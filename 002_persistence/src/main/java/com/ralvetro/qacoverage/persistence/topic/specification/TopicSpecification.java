/*
 * Turns one SearchCriteria into a JPA Criteria predicate over Topic rows, for use as a Spring Data
 * Specification. toPredicate may first add a GROUP BY to the query. It then compares the operation
 * string, ignoring case, against a chain of branches. The first branch that matches builds a
 * comparison, LIKE, IN, emptiness or subquery predicate, often after joining related entities.
 * Some branches also require the value to pass isUUID, isInteger or a Collection check, and when
 * no branch matches the method returns null.
 */
package com.ralvetro.qacoverage.persistence.topic.specification;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.data.jpa.domain.Specification;

public class TopicSpecification implements Specification<Topic> {

    private static final long serialVersionUID = 1L;

    private SearchCriteria criteria;

    public TopicSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    public Predicate toPredicate
            (Root<Topic> root, CriteriaQuery<?> query, CriteriaBuilder builder) {

        // The grouping is applied to the shared query before any operation is checked, so it stays
        // in effect even when no branch matches and null is returned; the group key is cast to
        // String.
        if (criteria.isWithGroupBy()) {
            query.groupBy(root.get(criteria.getGroupByKey()).as(String.class));
        }

        // The ">" operation builds an inclusive comparison against the value's string form, e.g.
        // key "version" with value 3 yields version >= "3".
        if (criteria.getOperation().equalsIgnoreCase(">")) {
            return builder.greaterThanOrEqualTo(
                    root.get(criteria.getKey()), criteria.getValue().toString());
        } else if (criteria.getOperation().equalsIgnoreCase("<")) {
            return builder.lessThanOrEqualTo(
                    root.get(criteria.getKey()), criteria.getValue().toString());
        } else if (criteria.getOperation().equalsIgnoreCase("like")) {
            // The value is wrapped in % on both sides for a substring match, e.g. "login" becomes
            // "%login%"; any % or _ inside the value also act as wildcards.
            return builder.like(
                    root.get(criteria.getKey()), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("notLike")) {
            return builder.notLike(
                    root.get(criteria.getKey()), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("equal")) {
            return builder.equal(root.get(criteria.getKey()), criteria.getValue().toString());
        } else if (criteria.getOperation().equalsIgnoreCase("notEqual")) {
            return builder.notEqual(root.get(criteria.getKey()), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("equalFolder") && isUUID(criteria.getValue().toString())) {
            return builder.equal(root.join("folder").get("id"), UUID.fromString(criteria.getValue().toString()));
        } else if (criteria.getOperation().equalsIgnoreCase("likeUserFullName")) {
            return builder.like(root.join("user").get("fullName"), "%" + criteria.getValue().toString() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("likeTopicTypeName")) {
            return builder.like(root.join("topicType").get("name"), "%" + criteria.getValue().toString() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("equalAccount")) {
            // Two inner joins, project then its account, compare the account name exactly with the
            // value's string form.
            return builder.equal(root.join("project").join("account").get("name"), criteria.getValue().toString());
        } else if (criteria.getOperation().equalsIgnoreCase("equalTopic") && isUUID(criteria.getValue().toString())) {
            return builder.equal(root.join("parentTopic").get("id"), UUID.fromString(criteria.getValue().toString()));
        } else if (criteria.getOperation().equalsIgnoreCase("notlikeTopicTypeCategory")) {
            // The pattern is fixed and the criteria value is ignored; "_" is itself a LIKE
            // wildcard, so the pattern matches "SUB" followed by any character.
            return builder.notLike(root.join("topicType").join("topicTypeCategory").get("name"), "%SUB_%");
        } else if (criteria.getOperation().equalsIgnoreCase("likeTopicTypeCategory")) {
            return builder.like(root.join("topicType").join("topicTypeCategory").get("name"),"%SUB_%");
        } else if (criteria.getOperation().equalsIgnoreCase("equalLastVersion")) {
            // The value is parsed ignoring case: "TRUE" gives Boolean.TRUE, "false" gives
            // Boolean.FALSE, and any other string gives null, which is then passed to equal.
            Boolean value = "true".equalsIgnoreCase(criteria.getValue().toString()) ? Boolean.TRUE : "false".equalsIgnoreCase(criteria.getValue().toString()) ? Boolean.FALSE : null;
            return builder.equal(root.get(criteria.getKey()), value);
        } else if (criteria.getOperation().equalsIgnoreCase("equalProject") && isUUID(criteria.getValue().toString())) {
            return builder.equal(root.join("project").get("id"), UUID.fromString(criteria.getValue().toString()));
        } else if (criteria.getOperation().equalsIgnoreCase("equalTopicCategory") && isUUID(criteria.getValue().toString())) {
            return builder.equal(root.join("topicCategory").get("id"), UUID.fromString(criteria.getValue().toString()));
        } else if (criteria.getOperation().equalsIgnoreCase("equalTopicCategoryName")) {
            return builder.equal(root.join("topicCategory").get("name"), criteria.getValue().toString());
        } else if (criteria.getOperation().equalsIgnoreCase("isLinkedToCompletedSprint")) {
            // This is an inner join on the sprint link collection, so a topic with two completed
            // sprints produces two joined rows unless the query is distinct.
            return builder.equal(root.join("topicSelectedSprints").get("sprint").get("status"), "COMPLETED");
        } else if (criteria.getOperation().equalsIgnoreCase("isNotLinkedToCompletedSprint")) {
            // Matches topics that have linked sprints, none of which has status COMPLETED. Topics
            // with no linked sprints drop out.
            Subquery<Topic> completedSprints = query.subquery(Topic.class);
            // The subquery is correlated by entity equality with the outer root, so it finds this
            // same topic joined to a sprint whose status is COMPLETED.
            Root<Topic> subRoot = completedSprints.from(Topic.class);
            completedSprints.select(subRoot).where(builder.equal(subRoot, root),
                    builder.equal(subRoot.join("topicSelectedSprints").get("sprint").get("status"), "COMPLETED"));
            return builder.and(builder.isNotEmpty(root.get("topicSelectedSprints")),
                    builder.not(builder.exists(completedSprints)));
        } else if (criteria.getOperation().equalsIgnoreCase("notInSprint")) {
            // No join is used here, so topics with no sprint links at all are the ones kept.
            return builder.isEmpty(root.get("topicSelectedSprints"));
        } else if (criteria.getOperation().equalsIgnoreCase("inSprint")) {
            // The raw value object is compared with the sprint id without any UUID check or
            // conversion, unlike equalProject, which parses the string first.
            return builder.equal(root.join("topicSelectedSprints").join("sprint").get("id"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("likeVersion") && isInteger(criteria.getValue().toString())) {
            // Despite the operation name this is exact equality on the version's string form,
            // reached only when isInteger accepts the value, e.g. "2" gives version = "2".
            return builder.equal(root.get("version"), criteria.getValue().toString());
        } else if (criteria.getOperation().equalsIgnoreCase("hasTopicFieldListValue") && isUUID(criteria.getValue().toString())) {
            // The UUID test runs on the string form, but the original value object is what gets
            // compared with the id.
            return builder.equal(root.join("topicValues").join("topicFieldListValue").get("id"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("hasTopicField") && isUUID(criteria.getValue().toString())) {
            return builder.equal(root.join("topicValues").join("topicField").get("id"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("inTopicTypes") && (criteria.getValue() instanceof Collection)) {
            // The Collection check is in the condition, so a single value skips this branch; a
            // collection value becomes an IN list of topic type ids.
            return root.join("topicType").get("id").in(criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("hasProject") && isUUID(criteria.getValue().toString())) {
            return builder.equal(root.join("project").get("id"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("hasTopicFieldStatusListValue") && isUUID(criteria.getValue().toString())) {
            return builder.equal(root.join("topicValues").join("topicFieldStatusListValue").get("id"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("beforeDate")) {
            // The value is cast to Timestamp, so any other type throws ClassCastException; the
            // bound is inclusive.
            return builder.lessThanOrEqualTo(root.get(criteria.getKey()).as(Timestamp.class), (Timestamp) criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("afterDate")) {
            return builder.greaterThanOrEqualTo(root.get(criteria.getKey()).as(java.sql.Timestamp.class), (Timestamp) criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("topicFieldValueTitle")) {
            return builder.equal(root.join("topicValues").join("topicField").join("fieldType").get("name"), criteria.getValue().toString());
        } else if (criteria.getOperation().equalsIgnoreCase("equalTopicTitle")) {
            // Substring match against the value of any joined topic value row, so a topic matches
            // if any one of its values contains the text.
            return builder.like(root.join("topicValues").get("value"), "%" + criteria.getValue().toString() + "%");
        }
        return null;
    }

    private boolean isInteger(String value) {
        // NumberUtils.toInt returns 0 when parsing fails, so "abc", "" and "12a" are rejected; "0"
        // is rejected too, while "-5" passes.
        return NumberUtils.toInt(value) != 0;
    }

    private boolean isUUID(String string) {
        // The third group must start with 3 or 4 and the fourth with lowercase 8, 9, a or b, so an
        // uppercase "A" in that spot fails the match; the pattern is compiled on every call.
        String regex = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[34][0-9a-fA-F]{3}"
                + "-[89ab][0-9a-fA-F]{3}-[0-9a-fA-F]{12}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(string);
        return m.matches();
    }
}

/*
 * Turns one SearchCriteria into a JPA predicate on TopicFieldValue, picking the branch by the
 * case-insensitive operation name and reaching related entities through inner joins. The criteria
 * can also add a GROUP BY on a root attribute. An unknown operation, or a UUID-only operation
 * given a non-UUID value, yields null.
 */
package com.ralvetro.qacoverage.persistence.topic.specification;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

public class TopicFieldValueSpecification implements Specification<TopicFieldValue> {

	private static final long serialVersionUID = 1L;
	private SearchCriteria criteria;

	public TopicFieldValueSpecification(SearchCriteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Predicate toPredicate(Root<TopicFieldValue> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
		
		// Grouping is set on the shared query, so it applies to the whole query and not only to
		// this predicate.
		if(criteria.isWithGroupBy())
			query.groupBy(root.get(criteria.getGroupByKey()).as(String.class));
		
		// Value must be non-null, since toString is called before the UUID check; a failed check
		// falls through to the later branches.
		if (criteria.getOperation().equalsIgnoreCase("hasTopicFieldStatusListValue") && isUUID(criteria.getValue().toString())) {
			return builder.equal(root.join("topicFieldStatusListValue").get("id"), criteria.getValue());
		} else if (criteria.getOperation().equalsIgnoreCase("equalTopicCategory") && isUUID(criteria.getValue().toString())) {
			// This is the only branch that converts the value to a UUID; the others pass it
			// unchanged.
			return builder.equal(root.join("topic").join("topicCategory").get("id"), UUID.fromString(criteria.getValue().toString()));
		} else if (criteria.getOperation().equalsIgnoreCase("hasProject") && isUUID(criteria.getValue().toString())) {
			return builder.equal(root.join("topic").join("project").get("id"), criteria.getValue());
		} else if (criteria.getOperation().equalsIgnoreCase("inSprint")) {
			return builder.equal(root.join("topic").join("topicSelectedSprints").join("sprint").get("id"), criteria.getValue());
		} else if (criteria.getOperation().equalsIgnoreCase("inTopicTypes") && criteria.getValue() instanceof Collection) {
			// Value must be a Collection of ids; IN matches any of them.
			return root.join("topic").join("topicType").get("id").in(criteria.getValue());
		}  else if (criteria.getOperation().equalsIgnoreCase("topicFieldValueTitle")) {
			return builder.equal(root.join("topicField").join("fieldType").get("name"), criteria.getValue().toString());
		} else if (criteria.getOperation().equalsIgnoreCase("beforeDate")) {
			// Key names a Topic attribute, and the value must be a Timestamp or the cast throws;
			// the bound is inclusive.
			return builder.lessThanOrEqualTo(root.join("topic").<java.sql.Timestamp>get(criteria.getKey()).as(Timestamp.class), (Timestamp) criteria.getValue());	
		} else if (criteria.getOperation().equalsIgnoreCase("afterDate")) {
			return builder.greaterThanOrEqualTo(root.join("topic").<java.sql.Timestamp>get(criteria.getKey()).as(Timestamp.class), (Timestamp) criteria.getValue());		
		} else if (criteria.getOperation().equalsIgnoreCase("hasTopicFieldListValue") && isUUID(criteria.getValue().toString())) {
			return builder.equal(root.join("topicFieldListValue").get("id"), criteria.getValue());
		} else if (criteria.getOperation().equalsIgnoreCase("unassignedTopicFieldListValue")) {
			return root.join("topicFieldListValue").get("id").isNull();
		} else if (criteria.getOperation().equalsIgnoreCase("topicFieldEquals") && isUUID(criteria.getValue().toString())) {
			return builder.equal(root.join("topicField").get("id"), criteria.getValue());
		}
		
		// Spring Data treats a null predicate as no restriction.
		return null;
	}

	/**
	 * Accepts only version 3 or 4 UUIDs whose variant digit is 8, 9, a or b (an uppercase A or B
	 * fails); 123e4567-e89b-42d3-a456-426614174000 passes, but a version 1 id does not.
	 */
	private boolean isUUID(String string) {
		String regex = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[34][0-9a-fA-F]{3}-[89ab][0-9a-fA-F]{3}-[0-9a-fA-F]{12}";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(string);
		return matcher.matches();
	}
}

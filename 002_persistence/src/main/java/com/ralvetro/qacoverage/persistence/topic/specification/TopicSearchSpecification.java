/*
 * Turns one SearchCriteria into a JPA predicate on Topic, choosing the branch by the
 * case-insensitive operation name. Most branches reach related entities through LEFT joins created
 * afresh on every call, so two specifications combined on the same association each get their own
 * join and may match different rows. Operations that take a topic field id in additionalOption
 * restrict both the joined value and its field. An unknown operation, or one whose UUID check
 * fails, yields null.
 */
package com.ralvetro.qacoverage.persistence.topic.specification;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

public class TopicSearchSpecification implements Specification<Topic> {

	private static final long serialVersionUID = 1L;
	private SearchCriteria criteria;

	public TopicSearchSpecification(SearchCriteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Predicate toPredicate(Root<Topic> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
		// GROUP BY is set on the whole query, not just on this predicate.
		if(criteria.isWithGroupBy())
			query.groupBy(root.get(criteria.getGroupByKey()).as(String.class));
		
		// Value, and additionalOption where it is checked, must be non-null, because toString runs
		// before the UUID check; a failed check falls through to the later branches.
		if (criteria.getOperation().equalsIgnoreCase("hasStatus") && isUUID(criteria.getValue().toString())) {
			return builder.equal(
				root
					.join("topicValues", JoinType.LEFT)
					.join("topicFieldStatusListValue", JoinType.LEFT)
					.join("topicFieldStatus", JoinType.LEFT)
					.get("id"), 
				criteria.getValue());
		} else if (criteria.getOperation().equalsIgnoreCase("inStatus") && criteria.getValue() instanceof Collection) {
			// Value must be a Collection of status ids; a topic matches if any of its values has
			// one of them.
			return root
					.join("topicValues", JoinType.LEFT)
					.join("topicFieldStatusListValue", JoinType.LEFT)
					.join("topicFieldStatus", JoinType.LEFT)
					.get("id").in(criteria.getValue());
		} else if (criteria.getOperation().equalsIgnoreCase("hasValue") && isUUID(criteria.getValue().toString()) && isUUID(criteria.getAdditionalOption().toString())) {
			
			// Both predicates use this one join, so they must hold for the same field value row.
			Join<Topic, List<TopicFieldValue>> topicfieldValuesJoin = root.join("topicValues", JoinType.LEFT);
			Join<List<TopicFieldValue>, TopicField> topicFieldIdJoin = topicfieldValuesJoin.join("topicField", JoinType.LEFT);
			
			Predicate p1 = builder.equal(topicfieldValuesJoin.join("topicFieldListValue", JoinType.LEFT).get("id"), criteria.getValue());
			// additionalOption holds the topic field id; together with the list value id, this
			// requires that field to carry that value.
			Predicate p2 = builder.equal(topicFieldIdJoin.get("id"), UUID.fromString(criteria.getAdditionalOption().toString()));

			return builder.and(p1, p2);
			
		} else if (criteria.getOperation().equalsIgnoreCase("inValues") && criteria.getValue() instanceof Collection && isUUID(criteria.getAdditionalOption().toString())) {
			
			Join<Topic, List<TopicFieldValue>> topicfieldValuesJoin = root.join("topicValues", JoinType.LEFT);
			Join<List<TopicFieldValue>, TopicField> topicFieldIdJoin = topicfieldValuesJoin.join("topicField", JoinType.LEFT);
			
			// Same as hasValue, but it matches any list value id in the Collection held by value.
			Predicate p1 = topicfieldValuesJoin.join("topicFieldListValue", JoinType.LEFT).get("id").in(criteria.getValue());
			Predicate p2 = builder.equal(topicFieldIdJoin.get("id"), UUID.fromString(criteria.getAdditionalOption().toString()));

			return builder.and(p1, p2);
			
		}  else if (criteria.getOperation().equalsIgnoreCase("hasSprint") && isUUID(criteria.getValue().toString())) {
			return builder.equal(
					root
						.join("topicSelectedSprints", JoinType.LEFT)
						.join("sprint", JoinType.LEFT)
						.get("id"), 
					criteria.getValue());
		} else if (criteria.getOperation().equalsIgnoreCase("inSprints") && criteria.getValue() instanceof Collection) {
			// IN over a collection join yields one row per matching sprint, so a topic in two
			// listed sprints appears twice unless the query is distinct.
			return root
					.join("topicSelectedSprints", JoinType.LEFT)
					.join("sprint", JoinType.LEFT)
					.get("id").in(criteria.getValue());
		} else if (criteria.getOperation().equalsIgnoreCase("hasUser") && isUUID(criteria.getValue().toString()) && isUUID(criteria.getAdditionalOption().toString())) {
			
			// Same shape as hasValue, but over the selected users of a topic field.
			Join<Topic, List<TopicFieldUser>> userValuesJoin = root.join("topicSelectedUsers", JoinType.LEFT);
			Join<List<TopicFieldValue>, TopicField> topicFieldIdJoin = userValuesJoin.join("topicField", JoinType.LEFT);
			
			Predicate p1 = builder.equal(userValuesJoin.join("selectedUser", JoinType.LEFT).get("id"), criteria.getValue());
			Predicate p2 = builder.equal(topicFieldIdJoin.get("id"), UUID.fromString(criteria.getAdditionalOption().toString()));;
			
			return builder.and(p1, p2);
			
		} else if (criteria.getOperation().equalsIgnoreCase("inUsers") && criteria.getValue() instanceof Collection && isUUID(criteria.getAdditionalOption().toString())) {
			
			Join<Topic, List<TopicFieldUser>> userValuesJoin = root.join("topicSelectedUsers", JoinType.LEFT);
			Join<List<TopicFieldValue>, TopicField> topicFieldIdJoin = userValuesJoin.join("topicField", JoinType.LEFT);
			
			Predicate p1 = userValuesJoin.join("selectedUser", JoinType.LEFT).get("id").in(criteria.getValue());
			Predicate p2 = builder.equal(topicFieldIdJoin.get("id"), UUID.fromString(criteria.getAdditionalOption().toString()));;
			
			return builder.and(p1, p2);
			
		} else if (criteria.getOperation().equalsIgnoreCase("hasCreatedBy") && isUUID(criteria.getValue().toString())) {
			// The value is passed unchanged, while hasFolder converts it with UUID.fromString.
			return builder.equal(
					root
						.join("user", JoinType.LEFT)
						.get("id"), 
					criteria.getValue());
		} else if (criteria.getOperation().equalsIgnoreCase("inCreatedBy") && criteria.getValue() instanceof Collection) {
			return root
					.join("user", JoinType.LEFT)
					.get("id").in(criteria.getValue());
		} else if (criteria.getOperation().equalsIgnoreCase("hasFolder") && isUUID(criteria.getValue().toString())) {
			return builder.equal(
					root
						.join("folder", JoinType.LEFT)
						.get("id"), 
					UUID.fromString(criteria.getValue().toString()));
		}  else if (criteria.getOperation().equalsIgnoreCase("containsText") && isUUID(criteria.getAdditionalOption().toString())) {
			
			Join<Topic, List<TopicFieldValue>> topicfieldValuesJoin = root.join("topicValues", JoinType.LEFT);
			Join<List<TopicFieldValue>, TopicField> topicFieldIdJoin = topicfieldValuesJoin.join("topicField", JoinType.LEFT);
			
			// The value is inserted into the LIKE pattern as is, so % or _ in it act as wildcards;
			// abc becomes %abc%.
			Predicate p1 = builder.like(
					topicfieldValuesJoin.get("value"), 
					"%" + criteria.getValue() + "%");
			Predicate p2 = builder.equal(topicFieldIdJoin.get("id"), UUID.fromString(criteria.getAdditionalOption().toString()));
	
			return builder.and(p1, p2);
		}  else if (criteria.getOperation().equalsIgnoreCase("containsKey")) {
			// Key must name a string attribute of Topic; unlike containsText, no field restriction
			// applies.
			return builder.like(
					root.get(criteria.getKey()), 
					"%" + criteria.getValue() + "%");
		}  else if (criteria.getOperation().equalsIgnoreCase("hasTopicCategory")) {
			// Compares the category name, not its id, so no UUID check is made.
			return builder.equal(
					root.join("topicCategory", JoinType.LEFT).get("name"), 
					criteria.getValue());
		} else if (criteria.getOperation().equalsIgnoreCase("hasProject") && isUUID(criteria.getValue().toString())) {
			return builder.equal(
					root.join("project").get("id"), 
					UUID.fromString(criteria.getValue().toString()));
		} else if (criteria.getOperation().equalsIgnoreCase("hasTopicType") && isUUID(criteria.getValue().toString())) {
			return builder.equal(
					root.join("topicType", JoinType.LEFT).get("id"), 
					UUID.fromString(criteria.getValue().toString()));
		} else if (criteria.getOperation().equalsIgnoreCase("inTopicTypes") && criteria.getValue() instanceof Collection) {
			return root.join("topicType", JoinType.LEFT).get("id").in(criteria.getValue());
		} else if (criteria.getOperation().equalsIgnoreCase("notSubTask")) {
			// _ is a LIKE wildcard, so any name with SUB followed by one or more characters is
			// excluded, and a NULL name from the LEFT join also fails NOT LIKE.
			return builder.notLike(
					root.join("topicType", JoinType.LEFT).join("topicTypeCategory", JoinType.LEFT).get("name"), 
					"%SUB_%");
		}
		
		// Spring Data treats a null predicate as no restriction, so unmatched criteria filter
		// nothing.
		return null;
	}

	/**
	 * Same check as in TopicFieldValueSpecification: version 3 or 4 and variant 8, 9, a or b; the
	 * pattern is recompiled on each call.
	 */
	private boolean isUUID(String string) {
		String regex = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[34][0-9a-fA-F]{3}-[89ab][0-9a-fA-F]{3}-[0-9a-fA-F]{12}";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(string);
		return matcher.matches();
	}
}

/*
 * Builds a JPA Criteria predicate over Topic from one SearchCriteria, picking the filter from the
 * criteria's operation string, which is matched without regard to case. Each branch joins from the
 * Topic root to the entity it names and compares that entity's id, or a timestamp attribute, with
 * the criteria value. The id branches first test the value's text against a UUID pattern. When
 * that test fails, the chain ends in null instead of a predicate.
 */
package com.ralvetro.qacoverage.persistence.gadget.specification;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;

import java.sql.Timestamp;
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

/**
 * The Class GadgetTopicSpecification.
 *
 */
public class GadgetTopicSpecification implements Specification<Topic>{

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	private SearchCriteria criteria;

	public GadgetTopicSpecification(final SearchCriteria searchCriteria){
		super();
		this.criteria = searchCriteria;
	}

	@Override
	public Predicate toPredicate(
			final Root<Topic> root,
			final CriteriaQuery<?> query,
			final CriteriaBuilder builder) {
		// Joins across topicSelectedSprints or topicSelectedUsers can match one topic several
		// times, and distinct keeps each topic once.
		query.distinct(true);
		if(criteria.getOperation().equalsIgnoreCase("equalProject") && isUUID(criteria.getValue().toString())) {
			return builder.equal(root.join("project").get("id"), criteria.getValue());
		} else if(criteria.getOperation().equalsIgnoreCase("hasCreatedBy") && isUUID(criteria.getValue().toString())) {
			return builder.equal(root.join("user",JoinType.LEFT).get("id"), criteria.getValue());
		} else if(criteria.getOperation().equalsIgnoreCase("equalTopicCategory") && isUUID(criteria.getValue().toString())) {
			return builder.equal(root.join("topicCategory").get("id"), criteria.getValue());
		} else if(criteria.getOperation().equalsIgnoreCase("inTopicTypes") && criteria.getValue() instanceof Collection ) {
			// The value must be a Collection of topic type ids; any other type fails the
			// instanceof test and the method returns null.
			return root.join("topicType").get("id").in(criteria.getValue());
		} else if(criteria.getOperation().equalsIgnoreCase("inSprint")) {
			// No UUID test is made here, so the value is compared as given with each selected
			// sprint's id.
			return builder.equal(root.join("topicSelectedSprints").join("sprint").get("id"), criteria.getValue());
		} else if(criteria.getOperation().equalsIgnoreCase("<")) {
			// The bound is inclusive even though the symbol is '<'. The key names a Topic
			// attribute read as a Timestamp, and the value must be a Timestamp or the cast throws
			// ClassCastException.
			return builder.lessThanOrEqualTo(
					root.get(criteria.getKey()).as(Timestamp.class), 
					(Timestamp) criteria.getValue());
		} else if(criteria.getOperation().equalsIgnoreCase(">")) {
			return builder.greaterThanOrEqualTo(
					root.get(criteria.getKey()).as(Timestamp.class), 
					(Timestamp) criteria.getValue());
		} else if(criteria.getOperation().equalsIgnoreCase("hasUser") && isUUID(criteria.getValue().toString())
				&& isUUID(criteria.getAdditionalOption().toString())) {
			// Both predicates apply to the same selected-user row. With value A and
			// additionalOption B, a topic matches when one row has user id A and topic field id B.
			// Only the option is parsed into a UUID.
			Join<Topic, List<TopicFieldUser>> userValuesJoin = root.join("topicSelectedUsers",JoinType.LEFT);
			Join<List<TopicFieldValue>, TopicField> topicFieldIdJoin = userValuesJoin.join("topicField",JoinType.LEFT );
			Predicate p1=builder.equal(userValuesJoin.join("selectedUser",JoinType.LEFT).get("id"),criteria.getValue());
			Predicate p2=builder.equal(topicFieldIdJoin.get("id"),UUID.fromString(criteria.getAdditionalOption().toString()));
			return builder.and(p1,p2);
		} else if(criteria.getOperation().equalsIgnoreCase("hasUserNoTopicField")&& isUUID(criteria.getValue().toString())) {
			// Uses an inner join on user, where hasCreatedBy uses a LEFT join on the same
			// association.
			return builder.equal(root.join("user").get("id"), criteria.getValue());
		}
		return null;
	}

	private boolean isUUID (String value) {
		// Accepts the 8-4-4-4-12 hex layout only when the third group starts with 3 or 4 and the
		// fourth starts with 8, 9, a or b.
		final String regex = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[34][0-9a-fA-F]{3}-[89ab][0-9a-fA-F]{3}-[0-9a-fA-F]{12}";
		final Pattern pattern = Pattern.compile(regex);
		final Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}

}

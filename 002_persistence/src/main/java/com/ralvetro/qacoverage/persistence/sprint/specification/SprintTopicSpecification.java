/*
 * Turns one SearchCriteria into a predicate on SprintTopic, the link between a sprint and a topic,
 * to filter a sprint board. The sprint and id filters act on the row itself. The topic filters
 * reach the linked topic, and the sub topic filters go one level further to that topic's sub
 * topics. All of them go through SpecificationJoins, so every criterion of one query shares the
 * same topic and sub topic joins. The private helpers likeTitle and subTopics serve the title and
 * sub topic branches. Several branches make the query distinct, because their to-many joins repeat
 * a board row once per match.
 */
package com.ralvetro.qacoverage.persistence.sprint.specification;

import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.specification.SpecificationJoins;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;

import java.util.Collection;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on SprintTopic from a single SearchCriteria. The operation is matched
 * ignoring case; an unknown operation, or a list operation given something other than a
 * collection, gives null, which Spring Data treats as no restriction. The key is only a label.
 *
 * The sub topic criteria share one join on the sub topics, so criteria combined with and() must
 * all hold for the same sub topic.
 */
public class SprintTopicSpecification implements Specification<SprintTopic> {

    private static final long serialVersionUID = 1L;

    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public SprintTopicSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<SprintTopic> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        // Read once so every branch tests the same operation and value.
        String operation = criteria.getOperation();
        Object value = criteria.getValue();
        // A null operation throws NullPointerException here, at the first equalsIgnoreCase.
        if (operation.equalsIgnoreCase("equalSprint")) {
            return builder.equal(root.join("sprint").get("id"), value);
        } else if (operation.equalsIgnoreCase("notEqualId") && value instanceof Collection) {
            // Keeps only board rows whose id is not in the collection; there is no join, so
            // distinct is not needed.
            return builder.not(root.get("id").in((Collection<?>) value));
        } else if (operation.equalsIgnoreCase("topicCategoryIn") && value instanceof Collection) {
            // The inner join on topicCategory after the shared left join on topic drops rows whose
            // topic has no category.
            return SpecificationJoins.leftJoin(root, "topic").join("topicCategory").get("id").in((Collection<?>) value);
        } else if (operation.equalsIgnoreCase("equalTopicKey")) {
            // A substring test, not an equality: the value "QA-1" becomes "%QA-1%" and so also
            // matches the key "QA-12".
            return builder.like(SpecificationJoins.leftJoin(root, "topic").get("key"), "%" + value + "%");
        } else if (operation.equalsIgnoreCase("equalTopicTitle")) {
            query.distinct(true);
            // distinct is needed because likeTitle joins the topic's values, one row per value.
            return likeTitle(builder, SpecificationJoins.leftJoin(root, "topic"), value);
        } else if (operation.equalsIgnoreCase("equalTopicType") && value instanceof Collection) {
            return SpecificationJoins.leftJoin(root, "topic").join("topicType").get("id").in((Collection<?>) value);
        } else if (operation.equalsIgnoreCase("equalTopicAssignedUser") && value instanceof Collection) {
            // Any user selected in one of the topic's user fields.
            query.distinct(true);
            // These joins are inner, so topics with no selected users are dropped; a topic with
            // two matching users would appear twice without distinct.
            return SpecificationJoins.leftJoin(root, "topic").join("topicSelectedUsers").join("selectedUser").get("id")
                    .in((Collection<?>) value);
        } else if (operation.equalsIgnoreCase("equalSubTopicKey")) {
            query.distinct(true);
            // A board row whose topic has three sub topics yields three joined rows, and distinct
            // lists it once even when several sub topics match.
            return builder.like(subTopics(root).get("key"), "%" + value + "%");
        } else if (operation.equalsIgnoreCase("equalSubTopicTitle")) {
            query.distinct(true);
            return likeTitle(builder, subTopics(root), value);
        } else if (operation.equalsIgnoreCase("equalSubTopicType") && value instanceof Collection) {
            query.distinct(true);
            // The IN test still excludes rows whose sub topic has no type, even though the join is
            // left.
            return subTopics(root).join("topicType", JoinType.LEFT).get("id").in((Collection<?>) value);
        } else if (operation.equalsIgnoreCase("equalSubTopicAssignedUser") && value instanceof Collection) {
            query.distinct(true);
            // Rows whose sub topics have no selected user drop out through the IN test, even
            // though the joins are left.
            return subTopics(root).join("topicSelectedUsers", JoinType.LEFT).join("selectedUser", JoinType.LEFT)
                    .get("id").in((Collection<?>) value);
        }
        return null;
    }

    /**
     * The topic's title (the value of its TITLE_FIELD field) contains the value.
     */
    private Predicate likeTitle(CriteriaBuilder builder, From<?, ?> topic, Object value) {
        // A fresh left join on each call, not a shared one, so the like and the TITLE_FIELD test
        // below both apply to the same value row.
        Join<?, ?> topicValue = topic.join("topicValues", JoinType.LEFT);
        // Both conditions must hold on one value row: a topic titled "Login page" matches "Login"
        // through its TITLE_FIELD value, but another field containing "Login" does not count.
        return builder.and(
                builder.like(topicValue.get("value"), "%" + value + "%"),
                builder.equal(topicValue.join("topicField", JoinType.LEFT).join("fieldType", JoinType.LEFT).get("name"),
                        TopicFieldTypes.TITLE_FIELD.name()));
    }

    private Join<?, ?> subTopics(Root<SprintTopic> root) {
        // Reuses the topic join and then the subTopics join below it, creating each only the first
        // time, so all sub topic criteria of one query meet on one alias.
        return SpecificationJoins.leftJoin(SpecificationJoins.leftJoin(root, "topic"), "subTopics");
    }
}

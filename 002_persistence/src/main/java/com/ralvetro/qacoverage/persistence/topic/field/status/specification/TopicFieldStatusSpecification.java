package com.ralvetro.qacoverage.persistence.topic.field.status.specification;

import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on TopicFieldStatus from a single SearchCriteria. The operation is matched ignoring
 * case; an unknown operation gives null, which Spring Data treats as no restriction. likeTitle and
 * likeTitleLang share one join on the titles, so combined with and() they match a title in that
 * language.
 */
public class TopicFieldStatusSpecification implements Specification<TopicFieldStatus> {

    private static final long serialVersionUID = 1L;

    private static final String TITLES = "topicFieldStatusTitles";

    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public TopicFieldStatusSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<TopicFieldStatus> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("equalAccount")) {
            return builder.equal(root.join("account").get("name"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("likeTitle")) {
            query.distinct(true);
            return builder.like(titlesJoin(root).get("title"), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("likeTitleLang")) {
            // The value is a language code, compared exactly.
            query.distinct(true);
            return builder.equal(titlesJoin(root).join("language", JoinType.LEFT).get("code"), criteria.getValue());
        }
        return null;
    }

    /**
     * Reuses the left join on the titles made by an earlier criterion of the same query, or makes it.
     */
    @SuppressWarnings("unchecked")
    private Join<TopicFieldStatus, Object> titlesJoin(Root<TopicFieldStatus> root) {
        for (Join<TopicFieldStatus, ?> join : root.getJoins()) {
            if (join.getAttribute().getName().equals(TITLES) && join.getJoinType() == JoinType.LEFT) {
                return (Join<TopicFieldStatus, Object>) join;
            }
        }
        return root.join(TITLES, JoinType.LEFT);
    }
}

/*
 * Reads directed links between two topics, through Specification queries or by the exact linker
 * and linked pair.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicTopicLink;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicTopicLinkRepository extends JpaRepository<TopicTopicLink, UUID> {
	Page<TopicTopicLink> findAll(Specification<TopicTopicLink> topicTopicLinkSpecification, Pageable pageable);
	List<TopicTopicLink> findAll(Specification<TopicTopicLink> topicTopicLinkSpecification);
	int count(Specification<TopicTopicLink> specification);
	/**
	 * The link is directional: swapping the two ids looks for the reverse link. Returns null when
	 * there is no such link.
	 */
	TopicTopicLink findByTopicLinkerIdAndTopicLinkedId(UUID topicLinkerId, UUID topicLinkedId);
}

/*
 * Spring service that creates, reads, counts and deletes TopicTopicLink rows through one injected
 * TopicTopicLinkRepository. Each query builds TopicTopicLinkSpecification objects from
 * SearchCriteria keys paired with a topic id, a UUID or category names. It combines them with
 * and/or and passes the result to the repository's findAll or count. Most lookups OR two branches:
 * one starts from the equalTopicLinker key and the other from the equalTopicLinked key, each ANDed
 * with a category criterion. The service keeps no state beyond the repository.
 */
package com.ralvetro.qacoverage.service.topic;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicTopicLink;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicTopicLinkRepository;
import com.ralvetro.qacoverage.persistence.topic.specification.TopicTopicLinkSpecification;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class TopicTraceabilityServiceImpl implements TopicTraceabilityService {

	@Autowired
	private TopicTopicLinkRepository topicTopicLinkRepository;

	@Override
	public List<TopicTopicLink> getTopicsLinkedToTopicAndTopicCategoryInPerPage(int selectedPage, int limit, Topic topic, List<String> projectTopicCategories) {
		// Page numbers start at 0, and rows come oldest first by createdAt. For example, page 2
		// with limit 10 returns matches 20 to 29, or fewer on the last page. PageRequest.of throws
		// IllegalArgumentException for a negative page or a limit below 1.
		Pageable pagingResult = PageRequest.of(selectedPage, limit,  Sort.by(Sort.Direction.ASC, "createdAt"));
		TopicTopicLinkSpecification specEqualLinker = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicLinker", "equalTopicLinker", topic.getId()));
		TopicTopicLinkSpecification specTopicCategoriesIn = new TopicTopicLinkSpecification(new SearchCriteria("inTopicCategories", "inTopicCategories", projectTopicCategories));
		TopicTopicLinkSpecification specEqualLinked = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicLinked", "equalTopicLinked", topic.getId()));
		// The equalTopicLinked branch pairs with the inTopicLinkerCategories key, not
		// inTopicCategories. So the two branches test the same category list through different
		// criteria.
		TopicTopicLinkSpecification equalTopicLinkerCategory = new TopicTopicLinkSpecification(new SearchCriteria("inTopicLinkerCategories", "inTopicLinkerCategories", projectTopicCategories));
		
		Specification<TopicTopicLink> topicCondition1 = Specification.where(specEqualLinker.and(specTopicCategoriesIn));
		Specification<TopicTopicLink> topicCondition2 = Specification.where(specEqualLinked.and(equalTopicLinkerCategory));
		
		// getContent drops the page metadata. A total for paging comes from
		// countAllLinkedToTopicAndTopicCategoryIn, which builds the same filter.
		return topicTopicLinkRepository.findAll(Specification.where(topicCondition1.or(topicCondition2)), pagingResult).getContent();
	}

	@Override
	public TopicTopicLink linkTopic(Topic topic, Topic linkedTopic, TopicLinkType topicLinkType) {
		// Stores topic in the first constructor position and linkedTopic in the second, and
		// returns the entity handed back by save.
		return topicTopicLinkRepository.save(new TopicTopicLink(topic, linkedTopic, topicLinkType));	
	}

	@Override
	public TopicTopicLink getById(UUID topicTopicLinkId) {
		// Returns null rather than an Optional when no link has this id, so callers must check for
		// null.
		return topicTopicLinkRepository.findById(topicTopicLinkId).orElse(null);
	}

	@Override
	public void unlink(TopicTopicLink topicTopicLink) {
		topicTopicLinkRepository.delete(topicTopicLink);
	}

	@Override
	public List<TopicTopicLink> getTopicsLinkedToTopicByTopicCategory(Topic topic, String categoryName) {
		TopicTopicLinkSpecification specEqualLinker = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicLinker", "equalTopicLinker", topic.getId()));
		TopicTopicLinkSpecification specEqualLinked = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicLinked", "equalTopicLinked", topic.getId()));
		TopicTopicLinkSpecification specTopicCategory = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicCategory", "equalTopicCategory", categoryName));
		// Same OR shape as the paged query, but with single-name equality criteria and no Pageable
		// or Sort, so every match is returned.
		TopicTopicLinkSpecification specTopicLinkedCategory = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicLinkerCategory", "equalTopicLinkerCategory", categoryName));
		
		Specification<TopicTopicLink> topicCondition1 = Specification.where(specEqualLinker.and(specTopicCategory));
		Specification<TopicTopicLink> topicCondition2 = Specification.where(specEqualLinked.and(specTopicLinkedCategory));
		
		return topicTopicLinkRepository.findAll(Specification.where(topicCondition1.or(topicCondition2)));
	}

	@Override
	public List<TopicTopicLink> getTopicsLinkedToTopicByLinkerIdAndTopicCategory(Topic topic, String categoryName) {
		// Only the equalTopicLinker branch of getTopicsLinkedToTopicByTopicCategory.
		TopicTopicLinkSpecification specEqualLinker = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicLinker", "equalTopicLinker", topic.getId()));
		TopicTopicLinkSpecification specTopicCategory = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicCategory", "equalTopicCategory", categoryName));
		
		Specification<TopicTopicLink> topicCondition1 = Specification.where(specEqualLinker.and(specTopicCategory));
			
		return topicTopicLinkRepository.findAll(Specification.where(topicCondition1));
	}

	@Override
	public List<TopicTopicLink> getTopicsLinkedToTopicByLinkedIdAndTopicCategory(Topic topic, String categoryName) {
		// Only the equalTopicLinked branch, paired with equalTopicLinkerCategory just as in the
		// second branch of getTopicsLinkedToTopicByTopicCategory.
		TopicTopicLinkSpecification specEqualLinked = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicLinked", "equalTopicLinked", topic.getId()));
		TopicTopicLinkSpecification specTopicCategory = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicLinkerCategory", "equalTopicLinkerCategory", categoryName));

		Specification<TopicTopicLink> topicCondition1 = Specification.where(specEqualLinked.and(specTopicCategory));
		
		return topicTopicLinkRepository.findAll(Specification.where(topicCondition1));
	}

	@Override
	public int countAllLinkedToTopicAndTopicCategoryIn(Topic topic, List<String> projectTopicCategories) {
		// Uses the same four criteria and OR as getTopicsLinkedToTopicAndTopicCategoryInPerPage,
		// so the count matches the full size of that paged listing.
		TopicTopicLinkSpecification specEqualLinker = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicLinker", "equalTopicLinker", topic.getId()));
		TopicTopicLinkSpecification specTopicCategoriesIn = new TopicTopicLinkSpecification(new SearchCriteria("inTopicCategories", "inTopicCategories", projectTopicCategories));
		TopicTopicLinkSpecification specEqualLinked = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicLinked", "equalTopicLinked", topic.getId()));
		TopicTopicLinkSpecification equalTopicLinkerCategory = new TopicTopicLinkSpecification(new SearchCriteria("inTopicLinkerCategories", "inTopicLinkerCategories", projectTopicCategories));
		
		Specification<TopicTopicLink> topicCondition1 = Specification.where(specEqualLinker.and(specTopicCategoriesIn));
		Specification<TopicTopicLink> topicCondition2 = Specification.where(specEqualLinked.and(equalTopicLinkerCategory));
		
		return topicTopicLinkRepository.count(Specification.where(topicCondition1.or(topicCondition2)));
	}

	@Override
	public void save(TopicTopicLink topicTopicLink) {
		topicTopicLinkRepository.save(topicTopicLink);
	}

	@Override
	public List<TopicTopicLink> getExistingLinkedTopic(UUID topicLinkerId, UUID topicLinkedId) {
		// Matches the pair in both orders: equalTopicLinker with topicLinkerId and
		// equalTopicLinked with topicLinkedId, OR the same keys with the ids swapped. For ids A
		// and B, a link stored as B then A is found just as A then B. An empty list means neither
		// order exists, and passing one id twice lets both branches match the same row.
		TopicTopicLinkSpecification specEqualLinker = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicLinker", "equalTopicLinker", topicLinkerId));
		TopicTopicLinkSpecification specEqualLinked = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicLinked", "equalTopicLinked", topicLinkedId));
		TopicTopicLinkSpecification specEqualLinker2 = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicLinker", "equalTopicLinker", topicLinkedId));
		TopicTopicLinkSpecification specEqualLinked2 = new TopicTopicLinkSpecification(new SearchCriteria("equalTopicLinked", "equalTopicLinked", topicLinkerId));
		
		Specification<TopicTopicLink> topicCondition1 = Specification.where(specEqualLinker.and(specEqualLinked));
		Specification<TopicTopicLink> topicCondition2 = Specification.where(specEqualLinker2.and(specEqualLinked2));
		
		return topicTopicLinkRepository.findAll(Specification.where(topicCondition1.or(topicCondition2)));
	}

	
}

/*
 * Stores topic field history entries and reads them back for one topic in pages, newest first by
 * createdAt. The keyword variants build a JPA specification that requires the topic id and then
 * matches the search text against the action, the field title, the test case key or the user's
 * full name, any one being enough. The count methods mirror the page methods so a caller can work
 * out how many pages there are.
 */
package com.ralvetro.qacoverage.service.topic.history;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicFieldHistoryRepository;
import com.ralvetro.qacoverage.persistence.topic.specification.TopicHistorySpecification;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class TopicFieldHistoryServiceImpl implements TopicFieldHistoyService {

	@Autowired
	private TopicFieldHistoryRepository topicFieldHistoryRepository;

	@Override
	public TopicFieldHistory save(TopicFieldHistory topicFieldHistory) {
		return this.topicFieldHistoryRepository.save(topicFieldHistory);
	}

	@Override
	public List<TopicFieldHistory> getListByTopicPerPage(Topic topic, int selectedPage, int limit) {
		// Page numbers start at zero, so page 2 with limit 10 gives the 21st to 30th newest
		// entries. PageRequest.of throws IllegalArgumentException for a negative page or a limit
		// below 1.
		Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
		return this.topicFieldHistoryRepository.findAllByTopicId(topic.getId(), pagingResult).getContent();
	}

	@Override
	public int countByTopic(Topic topic) {
		return this.topicFieldHistoryRepository.countByTopicId(topic.getId());
	}

	@Override
	public List<TopicFieldHistory> getListByTopicPerPageAndKeyword(Topic topic, int selectedPage, int limit,
			String search) {
		Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
		// The search string is passed to every criterion except the topicId one, which takes the
		// topic's id.
		TopicHistorySpecification specLikeAction = new TopicHistorySpecification(new SearchCriteria("action", "like", search));
		TopicHistorySpecification specByTopicId = new TopicHistorySpecification(new SearchCriteria("topicId", "topicId", topic.getId()));
		TopicHistorySpecification specLikeUserFullName = new TopicHistorySpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
		TopicHistorySpecification specLikeFieldTitle = new TopicHistorySpecification(new SearchCriteria("likeFieldTitle", "likeFieldTitle",search));
		TopicHistorySpecification specLikeTestCaseKey= new TopicHistorySpecification(new SearchCriteria("likeTestCaseKey", "likeTestCaseKey",search));
		// The four text matches are joined with OR, and the whole group is then ANDed with the
		// topic id, so only entries of this topic can match.
		Specification<TopicFieldHistory> fieldsSpec = Specification.where(specLikeAction.or(specLikeFieldTitle).or(specLikeTestCaseKey).or(specLikeUserFullName));
		Specification<TopicFieldHistory> spec = Specification.where(specByTopicId.and(fieldsSpec));
		return this.topicFieldHistoryRepository.findAll(spec, pagingResult).getContent();
	}

	@Override
	public int countByTopicAndKeyword(Topic topic, String search) {
		// This specification must match the one in getListByTopicPerPageAndKeyword, or the count
		// will disagree with the pages shown.
		TopicHistorySpecification specLikeAction = new TopicHistorySpecification(new SearchCriteria("action", "like", search));
		TopicHistorySpecification specByTopicId = new TopicHistorySpecification(new SearchCriteria("topicId", "topicId", topic.getId()));
		TopicHistorySpecification specLikeUserFullName = new TopicHistorySpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
		TopicHistorySpecification specLikeFieldTitle = new TopicHistorySpecification(new SearchCriteria("likeFieldTitle", "likeFieldTitle",search));
		TopicHistorySpecification specLikeTestCaseKey= new TopicHistorySpecification(new SearchCriteria("likeTestCaseKey", "likeTestCaseKey",search));
		Specification<TopicFieldHistory> fieldsSpec = Specification.where(specLikeAction.or(specLikeFieldTitle).or(specLikeTestCaseKey).or(specLikeUserFullName));
		Specification<TopicFieldHistory> spec = Specification.where(specByTopicId.and(fieldsSpec));
		// The repository returns a long count, which is cast to int here.
		return (int) this.topicFieldHistoryRepository.count(spec);
	}



}

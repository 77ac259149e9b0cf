/*
 * Implements the topic type service by delegating to three Spring Data repositories: one for topic
 * types, one for categories and one for the category-to-mandatory-field links. Paged listing
 * builds a zero-based PageRequest sorted by createdAt descending. Keyword search composes JPA
 * Specifications so results stay within one account while the keyword may match the type name or
 * its category name. Each count method rebuilds the Specification of its list counterpart, so
 * totals agree with the pages. No state is held between calls beyond the injected repositories.
 */
package com.ralvetro.qacoverage.service.topic.type;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldType;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicTypeCategory;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicTypeCategoryMandatoryField;
import com.ralvetro.qacoverage.persistence.topic.type.repository.TopicTypeCategoryMandatoryFieldRepository;
import com.ralvetro.qacoverage.persistence.topic.type.repository.TopicTypeCategoryRepository;
import com.ralvetro.qacoverage.persistence.topic.type.repository.TopicTypeRepository;
import com.ralvetro.qacoverage.persistence.topic.type.specification.TopicTypeSpecification;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class TopicTypeServiceImpl implements TopicTypeService {

    @Autowired
    private TopicTypeRepository topicTypeRepository;
    @Autowired
    private TopicTypeCategoryRepository topicTypeCategoryRepository;
    @Autowired
    private TopicTypeCategoryMandatoryFieldRepository topicTypeCategoryMandatoryFieldRepository;

    @Override
    public TopicTypeCategory getTopicTypeCategoryByName(String categoryName) {
        return topicTypeCategoryRepository.findByName(categoryName);
    }

    @Override
    public TopicTypeCategory saveTopicTypeCategory(TopicTypeCategory topicTypeCategory) {
        return topicTypeCategoryRepository.save(topicTypeCategory);
    }

    @Override
    public List<TopicType> getAllPerPageByAccountAndKeyword(int selectedPage, int limit,
            String search, User connectedUser, String accountName) {
        // Spring page indexes start at zero, so selectedPage 0 is the first page, and with limit
        // 10 page 2 covers rows 21 to 30 of the newest-first ordering. A negative page or a limit
        // below one makes PageRequest.of throw IllegalArgumentException.
        Pageable pagingResult = PageRequest.of(selectedPage, limit,
                Sort.by(Sort.Direction.DESC, "createdAt"));

        TopicTypeSpecification specLikeName = new TopicTypeSpecification(
                new SearchCriteria("name", "like", search));

        TopicTypeSpecification specLikeCategory = new TopicTypeSpecification(
                new SearchCriteria("topicTypeCategoryName",
                        "likeTopicTypeCategoryName", search));

        TopicTypeSpecification specEqualAccountName = new TopicTypeSpecification(
                new SearchCriteria("accountName", "equalAccount", accountName));

        // The predicate reads account AND (name OR category name). A type in another account is
        // excluded even when the keyword matches, while in the right account a match on either the
        // name or the category name is enough. getContent drops the page metadata, so callers that
        // need the total use countAllByKeywordAndAccount.
        return topicTypeRepository.findAll(
                Specification.where(specEqualAccountName.and(specLikeName.or(specLikeCategory))),
                pagingResult).getContent();
    }

    @Override
    public List<TopicType> getAllPerPageByAccount(int selectedPage, int limit, User connectedUser,
            String accountName) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit,
                Sort.by(Sort.Direction.DESC, "createdAt"));
        return topicTypeRepository.findAllByAccountName(accountName, pagingResult).getContent();
    }

    @Override
    public int countAllByAccount(User connectedUser, String accountName) {

        TopicTypeSpecification specEqualAccountName = new TopicTypeSpecification(
                new SearchCriteria("accountName", "equalAccount", accountName));

        // The repository count returns a long, which is narrowed to int to fit the interface.
        return (int) topicTypeRepository.count(Specification.where(specEqualAccountName));
    }

    @Override
    public int countAllByKeywordAndAccount(String search, User connectedUser, String accountName) {
        TopicTypeSpecification specLikeName = new TopicTypeSpecification(
                new SearchCriteria("name", "like", search));

        TopicTypeSpecification specLikeCategory = new TopicTypeSpecification(
                new SearchCriteria("topicTypeCategoryName",
                        "likeTopicTypeCategoryName", search));

        TopicTypeSpecification specEqualAccountName = new TopicTypeSpecification(
                new SearchCriteria("accountName", "equalAccount", accountName));

        // Uses the same account-and-keyword Specification as getAllPerPageByAccountAndKeyword, so
        // the total matches the rows that paging walks through; change both together.
        return (int) topicTypeRepository.count(
                Specification.where(specEqualAccountName.and(specLikeName.or(specLikeCategory))));
    }

    @Override
    public TopicType get(UUID id) {
        // An absent id gives null instead of an exception, so callers must null-check the result.
        return topicTypeRepository.findById(id).orElse(null);
    }

    @Override
    public TopicType getTypeByNameAndAccount(String name, String accountName) {
        return topicTypeRepository.findByNameAndAccountName(name, accountName);
    }

    @Override
    public TopicType save(TopicType topicType) {
        return topicTypeRepository.save(topicType);
    }

    @Override
    public void delete(TopicType topicType) {
        topicTypeRepository.delete(topicType);
    }

    @Override
    public List<TopicType> getAllByAccount(String accountName) {
        return topicTypeRepository.findAllByAccountName(accountName);
    }

    @Override
    public List<TopicType> getAllByAccountAndTopicCategoryName(String accountName,
            String categoryName) {
        // Loads every type of the account and filters in memory on the name of the category's
        // topic category, ignoring case, so 'bug' matches 'Bug'. No paging or database-side
        // filtering takes place.
        return getAllByAccount(accountName).stream().filter(item -> item.getTopicTypeCategory()
                .getTopicCategory().getName().equalsIgnoreCase(categoryName))
                .collect(Collectors.toList());
    }

    @Override
    public List<TopicTypeCategory> getTopicTypeCategoryByTopicCategoryIn(
            List<UUID> topicCategories) {

        // An empty id list returns an immutable empty list without querying the repository, and a
        // null list throws NullPointerException from isEmpty. A non-empty list yields categories
        // ordered by name ascending, following the derived query name.
        return topicCategories.isEmpty() ? Collections.emptyList()
                : topicTypeCategoryRepository.findByTopicCategoryIdInOrderByNameAsc(topicCategories);
    }

    @Override
    public void savetopicTypeCategoryMandatoryField(
            TopicTypeCategoryMandatoryField topicTypeCategoryMandatoryField) {
        topicTypeCategoryMandatoryFieldRepository.save(topicTypeCategoryMandatoryField);
    }

    @Override
    public List<TopicFieldType> getMandatoryTopicFieldTypesByCategory(TopicTypeCategory category) {
        // Fetches the link rows for the category's id and keeps only their field types, in the
        // order the repository returns them.
        return topicTypeCategoryMandatoryFieldRepository.findByTopicTypeCategoryId(category.getId())
                .stream().map(TopicTypeCategoryMandatoryField::getFieldType)
                .collect(Collectors.toList());
    }

    @Override
    public TopicTypeCategoryMandatoryField getMandatoryTopicFieldTypeByCategoryAndFieldType(
            TopicTypeCategory topicTypeCategory, TopicFieldType topicFieldType) {
        // The repository takes the field type id first and the category id second, the reverse of
        // this method's parameter order.
        return topicTypeCategoryMandatoryFieldRepository.findByFieldTypeIdAndTopicTypeCategoryId(
                topicFieldType.getId(), topicTypeCategory.getId());
    }

}

/*
 * Implements topic field management on top of five Spring Data repositories, one each for field
 * types, fields, titles, list values and status values. Paged listing and counting are built from
 * account-scoped JPA specifications, so a page and its total rest on the same filter. List and
 * status values carry an integer order within their field. The last-order methods report the
 * highest order in use, and the after, before and between methods fetch values past, before or
 * between given orders, ascending. Single-entity lookups return null instead of throwing when
 * nothing matches.
 */
package com.ralvetro.qacoverage.service.topic.field;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Language;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldTitle;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldType;
import com.ralvetro.qacoverage.persistence.topic.field.repository.TopicFieldListValueRepository;
import com.ralvetro.qacoverage.persistence.topic.field.repository.TopicFieldRepository;
import com.ralvetro.qacoverage.persistence.topic.field.repository.TopicFieldStatusListValueRepository;
import com.ralvetro.qacoverage.persistence.topic.field.repository.TopicFieldTitleRepository;
import com.ralvetro.qacoverage.persistence.topic.field.repository.TopicFieldTypeRepository;
import com.ralvetro.qacoverage.persistence.topic.field.specification.TopicFieldSpecification;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class TopicFieldServiceImpl implements TopicFieldService {

    /**
     * The repositories are field-injected: Spring sets them after construction, so the class only
     * works as a Spring bean or with these fields set by reflection.
     */
    @Autowired
    private TopicFieldTypeRepository topicFieldTypeRepository;

    @Autowired
    private TopicFieldListValueRepository topicFieldListValueRepository;

    @Autowired
    private TopicFieldStatusListValueRepository topicFieldStatusListValueRepository;

    @Autowired
    private TopicFieldRepository topicFieldRepository;

    @Autowired
    private TopicFieldTitleRepository topicFieldTitleRepository;

    @Override
    public TopicFieldType saveTopicFieldType(TopicFieldType topicFieldType){
        return topicFieldTypeRepository.save(topicFieldType);
    }

    @Override
    public TopicFieldType getByTopicFieldTypeName(String typeName){
        return topicFieldTypeRepository.findByName(typeName);
    }

    @Override
    public List<TopicField> getAllPerPageAndKeyword(int selectedPage, int topicFieldPerPage, String keyword, User connectedUser, String accountName) {

        // Page numbers are zero-based, and PageRequest rejects a negative page or a size below
        // one; the newest fields by createdAt come first.
        Pageable pagingResult = PageRequest.of(selectedPage, topicFieldPerPage, Sort.by(Sort.Direction.DESC, "createdAt"));

        TopicFieldSpecification specEqualAccountName = new TopicFieldSpecification(new SearchCriteria("accountName","equalAccount", accountName));
        TopicFieldSpecification specLikeFieldType = new TopicFieldSpecification(new SearchCriteria("fieldType", "likeFieldType", keyword));
        TopicFieldSpecification specLikeTitle = new TopicFieldSpecification(new SearchCriteria("likeTitle", "likeTitle", keyword));
        // Titles are matched only in the connected user's account language, so the user, its
        // account and that language must be non-null or this throws NullPointerException.
        TopicFieldSpecification specLikeTitleLang = new TopicFieldSpecification(new SearchCriteria("likeTitleLang","likeTitleLang", connectedUser.getAccount().getLanguage().getCode()));

        // The predicate is accountName AND (fieldType OR (likeTitle AND likeTitleLang)), so a
        // field whose type matches the keyword is returned whatever language its titles are in.
        // Only the page content is returned; the total comes from countAllByKeyword.
        Page<TopicField> topicFields  = topicFieldRepository.findAll(Specification.where(specEqualAccountName.and(specLikeFieldType.or(specLikeTitle.and(specLikeTitleLang)))),pagingResult);

        return topicFields.getContent();
    }

    @Override
    public int countAllByKeyword(String keyword, User connectedUser, String accountName) {
        TopicFieldSpecification specEqualAccountName = new TopicFieldSpecification(new SearchCriteria("accountName","equalAccount", accountName));
        TopicFieldSpecification specLikeTitle = new TopicFieldSpecification(new SearchCriteria("likeTitle", "likeTitle", keyword));
        TopicFieldSpecification specLikeTitleLang = new TopicFieldSpecification(new SearchCriteria("likeTitleLang", "likeTitleLang", connectedUser.getAccount().getLanguage().getCode()));
        TopicFieldSpecification specLikeFieldType = new TopicFieldSpecification(new SearchCriteria("fieldType", "likeFieldType", keyword));

        // This must build the same predicate as getAllPerPageAndKeyword, or the page count shown
        // for a search disagrees with its pages; the long count is narrowed to int.
        return (int) topicFieldRepository.count(Specification.where(specEqualAccountName.and(specLikeFieldType.or(specLikeTitle.and(specLikeTitleLang)))));
    }

    @Override
    public List<TopicField> getAllPerPage(int selectedPage, int topicFieldPerPage, User connectedUser, String accountName) {
        // Unlike the keyword search, this uses a derived repository query on the account name
        // rather than specifications, with the same newest-first order.
        Pageable pagingResult = PageRequest.of(selectedPage, topicFieldPerPage, Sort.by(Sort.Direction.DESC, "createdAt"));

        Page<TopicField> topicFields = topicFieldRepository.findAllByAccountName(accountName, pagingResult);

        return topicFields.getContent();
    }

    @Override
    public int countAll(User connectedUser, String accountName) {
        TopicFieldSpecification specEqualAccountName = new TopicFieldSpecification(new SearchCriteria("accountName","equalAccount", accountName));
        // Counts with the account-name specification alone, the same scope that getAllPerPage gets
        // through its derived query.
        return (int) topicFieldRepository.count(Specification.where(specEqualAccountName));
    }

    @Override
    public TopicField get(UUID id) {
        // Returns null for an unknown id instead of an empty Optional.
        return topicFieldRepository.findById(id).orElse(null);
    }

    @Override
    public TopicField save(TopicField topicField) {
        return topicFieldRepository.save(topicField);
    }

    @Override
    public TopicFieldTitle saveTitle(TopicFieldTitle topicFieldTitle) {
        return topicFieldTitleRepository.save(topicFieldTitle);
    }

    @Override
    public List<TopicFieldTitle> getTitlesByFieldId(UUID id) {
        return topicFieldTitleRepository.findByTopicFieldId(id);
    }

    @Override
    public TopicFieldTitle getTitleByFieldIdAndLanguage(UUID id, Language language) {
        // Only the language's id is used; a null language throws NullPointerException.
        return topicFieldTitleRepository.findByTopicFieldIdAndLanguageId(id, language.getId());
    }

    @Override
    public void delete(TopicField topicField) {
        topicFieldRepository.delete(topicField);
    }

    @Override
    public List<TopicField> getFieldsNotIncludedIn(List<UUID> usedFields, String accountName) {

        // An empty exclusion list goes to the plain account query rather than a NOT IN over an
        // empty list, so empty means nothing is excluded; a null list throws NullPointerException.
        return usedFields.isEmpty()?
                topicFieldRepository.findAllByAccountName(accountName):
                topicFieldRepository.findAllByAccountNameAndIdNotIn(accountName, usedFields);
    }

    @Override
    public TopicFieldListValue saveTopicFieldValue(TopicFieldListValue topicFieldValue) {
        return topicFieldListValueRepository.save(topicFieldValue);
    }

    @Override
    public TopicFieldListValue getValueById(UUID id) {
        return topicFieldListValueRepository.findById(id).orElse(null);
    }

    @Override
    public TopicFieldListValue getValueByValueAndTopicFieldId(String value, UUID fieldId) {
        // IgnoreCase in the derived query name makes the value match case-insensitive, so "High"
        // finds "high" within the same field.
        return topicFieldListValueRepository.findByValueIgnoreCaseAndTopicFieldId(value, fieldId);
    }

    @Override
    public int getLastValueOrderByField(TopicField topicField) {
        // Runs the top-by-order query twice, once to test it and once to read it; with orders 1, 2
        // and 5 it returns 5, and with no values it returns 0.
        return topicFieldListValueRepository.findTopByTopicFieldIdOrderByOrderDesc(topicField.getId())!=null?
                topicFieldListValueRepository.findTopByTopicFieldIdOrderByOrderDesc(topicField.getId()).getOrder():0;
    }

    @Override
    public void deleteTopicFieldValue(TopicFieldListValue topicFieldValue) {
        topicFieldListValueRepository.delete(topicFieldValue);
    }

    @Override
    public List<TopicFieldListValue> getTopicFieldValuesAfterSelected(TopicFieldListValue topicFieldValue) {
        // Returns values of the same field with a strictly greater order, ascending; with orders 1
        // to 4 and a selected order of 2, it yields 3 and 4.
        return topicFieldListValueRepository
                .findAllByTopicFieldIdAndOrderGreaterThanOrderByOrderAsc(topicFieldValue.getTopicField().getId(), topicFieldValue.getOrder());
    }

    @Override
    public List<TopicFieldListValue> getTopicFieldValuesBetweenSelected(TopicFieldListValue topicFieldValue, TopicFieldListValue afterTopicFieldValue) {

        // When the first value's order is lower, this returns orders in (first, second], e.g. 2
        // and 5 give 3, 4, 5. Otherwise it returns orders strictly between them, e.g. 5 and 2 give
        // 3, 4, and equal orders give an empty list. Only the first value's field id is used, so
        // both values must belong to the same field.
        if(topicFieldValue.getOrder() < afterTopicFieldValue.getOrder()){
            return topicFieldListValueRepository
                    .findAllByTopicFieldIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(topicFieldValue.getTopicField().getId(), topicFieldValue.getOrder(), afterTopicFieldValue.getOrder());
        }

        return topicFieldListValueRepository
                .findAllByTopicFieldIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(topicFieldValue.getTopicField().getId(), afterTopicFieldValue.getOrder(), topicFieldValue.getOrder());
    }

    @Override
    public List<TopicFieldListValue> getTopicFieldValuesBeforeSelected(TopicFieldListValue topicFieldValue) {
        // Returns strictly lower orders of the same field, ascending; the selected value itself is
        // excluded.
        return topicFieldListValueRepository
                .findAllByTopicFieldIdAndOrderLessThanOrderByOrderAsc(topicFieldValue.getTopicField().getId(), topicFieldValue.getOrder());
    }

    @Override
    public TopicFieldStatusListValue getStatusValueById(UUID id) {
        // Returns null when no status value has this id.
        return topicFieldStatusListValueRepository.findById(id).orElse(null);
    }

    @Override
    public void deleteTopicFieldStatusValue(TopicFieldStatusListValue topicFieldStatusListValue) {
        topicFieldStatusListValueRepository.delete(topicFieldStatusListValue);
    }

    @Override
    public TopicFieldStatusListValue saveTopicFieldStatusValue(TopicFieldStatusListValue topicFieldStatusListValue) {
        return topicFieldStatusListValueRepository.save(topicFieldStatusListValue);
    }

    @Override
    public List<TopicFieldStatusListValue> getTopicFieldStatusValuesAfterSelected(TopicFieldStatusListValue topicFieldStatusListValue) {

        // Status values mirror the list-value ordering queries: a strictly greater order in the
        // same field, ascending.
        return topicFieldStatusListValueRepository
                .findAllByTopicFieldIdAndOrderGreaterThanOrderByOrderAsc(topicFieldStatusListValue.getTopicField().getId(), topicFieldStatusListValue.getOrder());
    }

    @Override
    public List<TopicFieldStatusListValue> getTopicFieldStatusValuesBetweenSelected(TopicFieldStatusListValue topicFieldStatusListValue, TopicFieldStatusListValue afterTopicFieldStatusListValue) {
        // The range rule is the same as for list values: selected 1 with target 3 gives orders 2
        // and 3, while selected 3 with target 1 gives only 2.
        if(topicFieldStatusListValue.getOrder() < afterTopicFieldStatusListValue.getOrder()){
            return topicFieldStatusListValueRepository
                    .findAllByTopicFieldIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(topicFieldStatusListValue.getTopicField().getId(), topicFieldStatusListValue.getOrder(), afterTopicFieldStatusListValue.getOrder());
        }

        return topicFieldStatusListValueRepository
                .findAllByTopicFieldIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(topicFieldStatusListValue.getTopicField().getId(), afterTopicFieldStatusListValue.getOrder(), topicFieldStatusListValue.getOrder());
    }

    @Override
    public List<TopicFieldStatusListValue> getTopicFieldStatusValuesBeforeSelected(TopicFieldStatusListValue topicFieldStatusListValue) {
        // Returns strictly lower orders within the status value's field, ascending.
        return topicFieldStatusListValueRepository
                .findAllByTopicFieldIdAndOrderLessThanOrderByOrderAsc(topicFieldStatusListValue.getTopicField().getId(), topicFieldStatusListValue.getOrder());
    }

    @Override
    public int getLastStatusOrderByField(TopicField topicField) {
        // As with list values, 0 means the field has no status values yet, and the query runs
        // twice.
        return topicFieldStatusListValueRepository.findTopByTopicFieldIdOrderByOrderDesc(topicField.getId())!=null?
                topicFieldStatusListValueRepository.findTopByTopicFieldIdOrderByOrderDesc(topicField.getId()).getOrder():0;
    }

    @Override
    public TopicFieldStatusListValue getStatusValueByTopicFieldIdAndStatusId(TopicField topicField, TopicFieldStatus topicFieldStatus) {
        // Matches on both ids; the result is null when that status is not linked to the field.
        return topicFieldStatusListValueRepository.findByTopicFieldIdAndTopicFieldStatusId(topicField.getId(), topicFieldStatus.getId());
    }

    @Override
    public TopicField getByAccountAndTitleAndLanguage(Account createdAccount, String code, String title) {

        // The title row is the entry point: it is found by language code, exact title text and the
        // owning field's account id, and then its field is returned.
        TopicFieldTitle topicFieldTitle =  topicFieldTitleRepository.findByLanguageCodeAndTitleAndTopicFieldAccountId(code, title, createdAccount.getId());
        // A missing title yields null rather than an exception.
        return topicFieldTitle!=null ? topicFieldTitle.getTopicField():null;
    }

    @Override
    public List<TopicField> getTopicFieldsByTypeAndNameAndLanguageAndAccountName(String fieldTypeName, String titleName, String languageCode, String accountName) {

        // Arguments are reordered to follow the repository method name (type name, title language
        // code, title text, account name), so languageCode and titleName swap places compared with
        // this method's signature.
        return topicFieldRepository.getByFieldTypeNameAndTopicFieldTitlesLanguageCodeAndTopicFieldTitlesTitleAndAccountName(fieldTypeName, languageCode, titleName, accountName);
    }

    @Override
    public TopicField getByAccountAndTitleAndLanguageAndType(Account createdAccount, String code, String title, String fieldType) {

        // Same lookup as getByAccountAndTitleAndLanguage, further narrowed by the name of the
        // owning field's type.
        TopicFieldTitle topicFieldTitle =  topicFieldTitleRepository.findByLanguageCodeAndTitleAndTopicFieldAccountIdAndTopicFieldFieldTypeName(code, title, createdAccount.getId(), fieldType);
        return topicFieldTitle!=null ? topicFieldTitle.getTopicField():null;
    }
}

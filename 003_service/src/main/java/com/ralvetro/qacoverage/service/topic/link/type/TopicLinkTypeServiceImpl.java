/*
 * Implements link-type management on top of two Spring Data repositories, one for the types and
 * one for their per-language titles. The language, avatar and topic-category services are used
 * only by saveTopicLinkType and createTopicLinkDefaultTypes. Listings filter by account name and
 * sort ascending on the order property. Keyword variants compose TopicLinkTypeSpecification
 * criteria on account, title text and the connected user's account language. The ordering helpers
 * read neighbouring types by order number within one account. Default seeding goes through
 * saveTopicLinkType, which skips a type when an existing default type already has the same English
 * title and link type.
 */
package com.ralvetro.qacoverage.service.topic.link.type;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.entity.Language;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicLinkTypes;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkTypeTitle;
import com.ralvetro.qacoverage.persistence.topic.link.type.repository.TopicLinkTypeRepository;
import com.ralvetro.qacoverage.persistence.topic.link.type.repository.TopicLinkTypeTitleRepository;
import com.ralvetro.qacoverage.persistence.topic.link.type.specification.TopicLinkTypeSpecification;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.language.LanguageService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * A Spring bean whose collaborators are field-injected, so it has to be obtained from the
 * container rather than built with new.
 */
@Service
public class TopicLinkTypeServiceImpl implements TopicLinkTypeService {

    @Autowired
    private TopicLinkTypeRepository topicLinkTypeRepository;
    @Autowired
    private TopicLinkTypeTitleRepository topicLinkTypeTitleRepository;
    @Autowired
    private LanguageService languageService;
    @Autowired
    private AvatarService avatarService;
    @Autowired
    private TopicCategoryService topicCategoryService;

    @Override
    public List<TopicLinkType> getAllPerPageAndKeyword(int page, int size, String keyword, User connectedUser, String accountName) {
        // PageRequest pages are zero-based and reject a negative page or a size below 1 with
        // IllegalArgumentException.
        Pageable pagingResult = PageRequest.of(page, size, Sort.by(Sort.Direction.ASC, "order"));

        TopicLinkTypeSpecification specEqualAccountName
                = new TopicLinkTypeSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        TopicLinkTypeSpecification specLikeTitle
                = new TopicLinkTypeSpecification(new SearchCriteria("likeTitle", "likeTitle", keyword));
        // The language code is read through the user's account, so a user without an account or an
        // account without a language throws NullPointerException here.
        TopicLinkTypeSpecification specLikeTitleLang
                = new TopicLinkTypeSpecification(new SearchCriteria("likeTitleLang", "likeTitleLang",
                connectedUser.getAccount().getLanguage().getCode()));
        // This stays null. Spring Data's Specification composition treats a null operand as
        // absent, so the or(...) below leaves the title-and-language predicate unchanged.
        TopicLinkTypeSpecification specLikeIsExecuted
                = null;

        // The effective filter is the account criterion AND (the title criterion AND the language
        // criterion).
        return topicLinkTypeRepository.findAll(Specification.where(specEqualAccountName
                .and(specLikeTitle.and(specLikeTitleLang).or(specLikeIsExecuted))), pagingResult).getContent();

    }

    @Override
    public int countAllByKeyword(String keyword, User connectedUser, String accountName) {
        TopicLinkTypeSpecification specEqualAccountName
                = new TopicLinkTypeSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        TopicLinkTypeSpecification specLikeTitle
                = new TopicLinkTypeSpecification(new SearchCriteria("likeTitle", "likeTitle", keyword));
        TopicLinkTypeSpecification specLikeTitleLang
                = new TopicLinkTypeSpecification(new SearchCriteria("likeTitleLang", "likeTitleLang",
                connectedUser.getAccount().getLanguage().getCode()));
        TopicLinkTypeSpecification specLikeIsExecuted
                = null;

        // Uses the same criteria as getAllPerPageAndKeyword, so the total lines up with its pages.
        // The long count is narrowed to int by a cast.
        return (int) topicLinkTypeRepository.count(Specification.where(specEqualAccountName
                .and(specLikeTitle.and(specLikeTitleLang).or(specLikeIsExecuted))));
    }

    @Override
    public List<TopicLinkType> getAllPerPage(int page, int size, User connectedUser, String accountName) {
        Pageable pagingResult = PageRequest.of(page, size, Sort.by(Sort.Direction.ASC, "order"));
        // Uses a derived query rather than a specification, while countAll applies the equivalent
        // account criterion through a specification.
        return this.topicLinkTypeRepository.findAllByAccountName(accountName, pagingResult).getContent();
    }

    @Override
    public int countAll(User connectedUser, String accountName) {
        TopicLinkTypeSpecification specEqualAccountName
                = new TopicLinkTypeSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        return (int) topicLinkTypeRepository.count(Specification.where(specEqualAccountName));
    }

    @Override
    public List<TopicLinkType> getAll(String accountName) {
        TopicLinkTypeSpecification specEqualAccountName
                = new TopicLinkTypeSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        // Unpaged: loads every type of the account, sorted by order.
        return this.topicLinkTypeRepository.findAll(Specification.where(specEqualAccountName), Sort.by(Sort.Direction.ASC, "order"));
    }

    @Override
    public TopicLinkType get(UUID id) {
        // Returns null, not an Optional, when no type has this id.
        return this.topicLinkTypeRepository.findById(id).orElse(null);
    }

    @Override
    public void save(TopicLinkType topicLinkType) {
        this.topicLinkTypeRepository.save(topicLinkType);
    }

    @Override
    public int getLastOrderByAccount(Account account) {
        // Runs the top-by-descending-order query twice, once for the null test and once for the
        // value. Example: orders 1, 2 and 5 give 5, and an account with no types gives 0.
        return this.topicLinkTypeRepository.findTopByAccountIdOrderByOrderDesc(account.getId()) != null ? this.topicLinkTypeRepository.findTopByAccountIdOrderByOrderDesc(account.getId()).getOrder() : 0;
    }

    @Override
    public TopicLinkTypeTitle getTitleByTopicLinkTypeIdAndLanguage(UUID id, Language language) {
        // Matches on the language's id, so language must be non-null.
        return this.topicLinkTypeTitleRepository.findByTopicLinkTypeIdAndLanguageId(id, language.getId());
    }

    @Override
    public void saveTitle(TopicLinkTypeTitle title) {
        this.topicLinkTypeTitleRepository.save(title);
    }

    @Override
    public void delete(TopicLinkType topicLinkType) {
        this.topicLinkTypeRepository.delete(topicLinkType);
    }

    @Override
    public List<TopicLinkTypeTitle> getTitlesByLinkTypeId(UUID id) {
        return this.topicLinkTypeTitleRepository.findByTopicLinkTypeId(id);
    }

    @Override
    public List<TopicLinkType> getTopicLinkTypeBeforeSelected(TopicLinkType topicLinkType) {
        // Returns types of the same account with a strictly lower order, in ascending order. The
        // selected type itself is excluded.
        return this.topicLinkTypeRepository.findAllByAccountIdAndOrderLessThanOrderByOrderAsc(topicLinkType.getAccount().getId(), topicLinkType.getOrder());
    }

    @Override
    public List<TopicLinkType> getTopicLinkTypeBetweenSelected(TopicLinkType topicLinkType, TopicLinkType afterTopicLinkType) {
        // When moving to a higher order, the result covers the range (current, target]: orders 2
        // and 5 yield 3, 4 and 5. Otherwise it covers (target, current) with both ends excluded: 5
        // and 2 yield 3 and 4. Equal orders take the else branch and yield an empty list.
        if (topicLinkType.getOrder() < afterTopicLinkType.getOrder()) {
            return this.topicLinkTypeRepository.findAllByAccountIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(topicLinkType.getAccount().getId(), topicLinkType.getOrder(), afterTopicLinkType.getOrder());
        } else {
            return this.topicLinkTypeRepository.findAllByAccountIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(topicLinkType.getAccount().getId(), afterTopicLinkType.getOrder(), topicLinkType.getOrder());
        }
    }

    @Override
    public List<TopicLinkType> getTopicLinkTypeAfterSelected(TopicLinkType topicLinkType) {
        // Returns types of the same account with a strictly higher order, in ascending order.
        return this.topicLinkTypeRepository.findAllByAccountIdAndOrderGreaterThanOrderByOrderAsc(topicLinkType.getAccount().getId(), topicLinkType.getOrder());
    }

    @Override
    public TopicLinkType getDefaultByTitleAndAccount(String title, String language, Account account) {
        // Restricts the title search to the account's types flagged as default, matched by account
        // name rather than by id.
        List<UUID> ids = this.topicLinkTypeRepository.findAllByAccountNameAndIsDefault(account.getName(), true)
                .stream().map(AbstractEntity::getId).collect(Collectors.toList());
        // Runs the title lookup twice, once for the null test and once to read the owning type.
        // Returns null when no default type has this title in this language code.
        return this.topicLinkTypeTitleRepository.findByTitleAndLanguageCodeAndTopicLinkTypeIdIn(title, language, ids) != null ?
                this.topicLinkTypeTitleRepository.findByTitleAndLanguageCodeAndTopicLinkTypeIdIn(title, language, ids).getTopicLinkType() : null;

    }

    /**
     * Five types are seeded in a fixed order. Each call recomputes the last order and adds 1, so
     * on an account with no types they get positions 1 to 5. The Jira and Azure entries reuse the
     * title Related To and avatar key DEFAULT_4. They stay distinct from the third entry because
     * the existence check in saveTopicLinkType also compares the link type.
     */
    @Override
    public void createTopicLinkDefaultTypes(Account account, String licenseType, String machineId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // get default categories
        String tcCat = TopicCategories.TEST_CASE.name();
        // For an ON_PREMISE license, each category name is hashed with the machine id, so the
        // category lookups that follow search by the hashed form. Any other license type uses the
        // plain enum names.
        if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name())) {
            tcCat = LicenseValuesCryptor.sha1Encode(tcCat, machineId);
        }
        String rqCat = TopicCategories.REQUIREMENT.name();
        if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name())) {
            rqCat = LicenseValuesCryptor.sha1Encode(rqCat, machineId);
        }
        String bckCat = TopicCategories.BACKLOG.name();
        if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name())) {
            bckCat = LicenseValuesCryptor.sha1Encode(bckCat, machineId);
        }
        // Covers type
        this.saveTopicLinkType("Covers", "Covered By", "#2196f3", account, this.getLastOrderByAccount(account) + 1, "DEFAULT_1", TopicLinkTypes.QACOVERAGE_LINK.name(), List.of(this.topicCategoryService.getTopicCategoryByName(rqCat)));
        // Covered By type
        this.saveTopicLinkType("Covered By", "Covers", "#23ce28", account, this.getLastOrderByAccount(account) + 1, "DEFAULT_2", TopicLinkTypes.QACOVERAGE_LINK.name(), List.of(this.topicCategoryService.getTopicCategoryByName(tcCat)));
        // Related Type
        this.saveTopicLinkType("Related To", "Related To", "#d68429", account, this.getLastOrderByAccount(account) + 1, "DEFAULT_3", TopicLinkTypes.QACOVERAGE_LINK.name(), List.of(this.topicCategoryService.getTopicCategoryByName(bckCat)));
        // Jira Link Type
        this.saveTopicLinkType("Related To", "Related To", "#d68429", account, this.getLastOrderByAccount(account) + 1, "DEFAULT_4", TopicLinkTypes.JIRA_LINK.name(), List.of());
        // Azure Link Type
        this.saveTopicLinkType("Related To", "Related To", "#d68429", account, this.getLastOrderByAccount(account) + 1, "DEFAULT_4", TopicLinkTypes.AZURE_DEVOPS.name(), List.of());


    }

    @Override
    public void saveTopicLinkType(String title, String titleReverse, String color, Account account,
                                  int position, String avatarKey, String linkType, List<TopicCategory> topicCategories) {
        // Creation is skipped when a default type of this account already has this English title
        // and link type. This makes repeated seeding of the same account add nothing new.
        if(this.getDefaultByTitleAndAccountAndLinkType(title, "EN", account, linkType) == null) {
        // The EN and FR titles both receive the same title and reverse text with an empty third
        // value. Each language is looked up by its code.
        List<TopicLinkTypeTitle> titles = List.of(new TopicLinkTypeTitle(title, titleReverse,
                "", this.languageService.getByCode("EN")),
                new TopicLinkTypeTitle(title, titleReverse,
                        "", this.languageService.getByCode("FR")));
        Avatar avatar = this.avatarService.getByKey(avatarKey);
        // The titles go into the type's constructor rather than through saveTitle, and the whole
        // type is stored with a single save call.
        this.save(new TopicLinkType(color, true, true, linkType, position,
                account, avatar, null, topicCategories, titles));
        }
    }

    /**
     * Works like getDefaultByTitleAndAccount, but the title query also requires the owning type's
     * link type to equal linkType. This separates types that share a title but differ in link
     * type.
     */
    private TopicLinkType getDefaultByTitleAndAccountAndLinkType(String title, String language, Account account, String linkType) {
        List<UUID> ids = this.topicLinkTypeRepository.findAllByAccountNameAndIsDefault(account.getName(), true)
                .stream().map(AbstractEntity::getId).collect(Collectors.toList());
        return this.topicLinkTypeTitleRepository
                .findByTitleAndLanguageCodeAndTopicLinkTypeIdInAndTopicLinkTypeLinkType(title, language, ids, linkType) != null ?
                this.topicLinkTypeTitleRepository
                        .findByTitleAndLanguageCodeAndTopicLinkTypeIdInAndTopicLinkTypeLinkType(title, language, ids, linkType).getTopicLinkType() : null;
    }

    @Override
    public List<TopicLinkType> getAllByTopicCategoryContains(String accountName, String topicCategory) {
        // Derived query: returns active types of the account whose category names contain
        // topicCategory as a substring.
        return this.topicLinkTypeRepository.findAllByAccountNameAndTopicCategoriesNameContainsAndIsActive(accountName, topicCategory, true);
    }

    @Override
    public List<TopicLinkType> getAllJiraLinkTypes(String accountName) {
        // Matches the link type exactly against the JIRA_LINK enum name.
        return this.topicLinkTypeRepository.findByAccountNameAndLinkType(accountName, TopicLinkTypes.JIRA_LINK.name());
    }

    @Override
    public List<TopicLinkType> getAllAzureLinkTypes(String accountName) {
        return this.topicLinkTypeRepository.findByAccountNameAndLinkType(accountName, TopicLinkTypes.AZURE_DEVOPS.name());
    }


    @Override
    public List<TopicLinkType> getAllPerPageAndKeywordExceptAzure(int page, int size, String keyword, User connectedUser, String accountName) {
        // Works like getAllPerPageAndKeyword plus a notLike criterion against the AZURE_DEVOPS
        // name. That criterion is ANDed with the account criterion and again inside the title
        // group, which gives the same result as applying it once.
        Pageable pagingResult = PageRequest.of(page, size, Sort.by(Sort.Direction.ASC, "order"));
       TopicLinkTypeSpecification specEqualAccountName
                = new TopicLinkTypeSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        TopicLinkTypeSpecification specLinkType = new TopicLinkTypeSpecification(new SearchCriteria("linkType", "notLike", TopicLinkTypes.AZURE_DEVOPS.name()));
        TopicLinkTypeSpecification specLikeTitle
                = new TopicLinkTypeSpecification(new SearchCriteria("likeTitle", "likeTitle", keyword));
        TopicLinkTypeSpecification specLikeTitleLang
                = new TopicLinkTypeSpecification(new SearchCriteria("likeTitleLang", "likeTitleLang",
                connectedUser.getAccount().getLanguage().getCode()));
        TopicLinkTypeSpecification specLikeIsExecuted = null;
                return topicLinkTypeRepository.findAll(Specification.where(specEqualAccountName
                .and(specLinkType)
                        .and(specLikeTitle
                        .and(specLinkType)
                        .and(specLikeTitleLang)
                        .or(specLikeIsExecuted))), pagingResult).getContent();
    }

    @Override
    public int countAllByKeywordExceptAzure(String keyword, User connectedUser, String accountName) {
        TopicLinkTypeSpecification specEqualAccountName
                = new TopicLinkTypeSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        TopicLinkTypeSpecification specLikeTitle
                = new TopicLinkTypeSpecification(new SearchCriteria("likeTitle", "likeTitle", keyword));
        TopicLinkTypeSpecification specLikeTitleLang
                = new TopicLinkTypeSpecification(new SearchCriteria("likeTitleLang", "likeTitleLang",
                connectedUser.getAccount().getLanguage().getCode()));
        TopicLinkTypeSpecification specLikeIsExecuted
                = null;
        TopicLinkTypeSpecification specLinkType = new TopicLinkTypeSpecification(new SearchCriteria("linkType", "notLike", TopicLinkTypes.AZURE_DEVOPS.name()));

        // Combines the same criteria as getAllPerPageAndKeywordExceptAzure, so the total matches
        // its pages.
        return (int) topicLinkTypeRepository.count(
                Specification.where(specEqualAccountName
                        .and(specLinkType)
                        .and(specLikeTitle
                                .and(specLikeTitleLang)
                                .or(specLikeIsExecuted))));
    }

    @Override
    public List<TopicLinkType> getAllPerPageExceptAzure(int page, int size, User connectedUser, String accountName) {
        Pageable pagingResult = PageRequest.of(page, size, Sort.by(Sort.Direction.ASC, "order"));
        // The derived LinkTypeNot query excludes Azure by inequality, while countAllExceptAzure
        // uses the notLike specification.
        return this.topicLinkTypeRepository.findAllByAccountNameAndLinkTypeNot(accountName, TopicLinkTypes.AZURE_DEVOPS.name(),pagingResult).getContent();
    }

    @Override
    public int countAllExceptAzure(User connectedUser, String accountName) {
        TopicLinkTypeSpecification specEqualAccountName
                = new TopicLinkTypeSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        TopicLinkTypeSpecification specLinkType = new TopicLinkTypeSpecification(new SearchCriteria("linkType", "notLike", TopicLinkTypes.AZURE_DEVOPS.name()));

        // Counts the account's types whose link type does not match the AZURE_DEVOPS name,
        // narrowed to int.
        return (int) topicLinkTypeRepository.count(Specification.where(specEqualAccountName.and(specLinkType)));
    }

    @Override
    public List<TopicLinkType> getAllExceptAzure(String accountName) {
        TopicLinkTypeSpecification specEqualAccountName
                = new TopicLinkTypeSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        TopicLinkTypeSpecification specLinkType = new TopicLinkTypeSpecification(new SearchCriteria("linkType", "notLike", TopicLinkTypes.AZURE_DEVOPS.name()));

        // Unpaged: returns every non-Azure type of the account, sorted by order.
        return this.topicLinkTypeRepository.findAll(Specification.where(specEqualAccountName.and(specLinkType)), Sort.by(Sort.Direction.ASC, "order"));
    }
}

/*
 * Implements the account package service as a thin layer over four Spring Data repositories: one
 * for packages, one for their user-role links, and one each for standard and on-premise price
 * ranges. Most methods upper-case the type string, build a zero-based PageRequest where paging is
 * needed, and return the repository result unchanged. Packages are ranked by an integer order
 * field, and the before, between and after queries use it to select the neighbours of a chosen
 * package. Creation is the one method with logic of its own: it saves twice so that a web tag can
 * be derived from the stored id.
 */
package com.ralvetro.qacoverage.service.accountPackage;

import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackageOnPremisePriceRange;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackagePriceRange;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackageUserRole;
import com.ralvetro.qacoverage.persistence.accountPackage.repository.AccountPackageOnPremisePriceRangeRepository;
import com.ralvetro.qacoverage.persistence.accountPackage.repository.AccountPackagePriceRangeRepository;
import com.ralvetro.qacoverage.persistence.accountPackage.repository.AccountPackageRepository;
import com.ralvetro.qacoverage.persistence.accountPackage.repository.AccountPackageUserRoleRepository;
import com.ralvetro.qacoverage.persistence.accountPackage.specification.AccountPackageSpecification;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service bean whose repositories are injected into fields, so an instance
 * built with new would have all four repositories null.
 */
@Service
public class AccountPackageServiceImpl implements AccountPackageService {

    @Autowired
    private AccountPackageRepository accountPackageRepository;

    @Autowired
    private AccountPackagePriceRangeRepository accountPackagePriceRangeRepository;

    @Autowired
    private AccountPackageOnPremisePriceRangeRepository accountPackageOnPremisePriceRangeRepository;

    @Autowired
    private AccountPackageUserRoleRepository accountPackageUserRoleRepository;

    @Override
    public AccountPackage get(UUID id) {
        // A missing id yields null instead of an exception.
        return accountPackageRepository.findById(id).orElse(null);
    }

    @Override
    public AccountPackage save(AccountPackage accountPackage) {
        return accountPackageRepository.save(accountPackage);
    }

    @Override
    public AccountPackage create(AccountPackage accountPackage) {
        // The first save is needed because the web tag is built from the id, and the id is read
        // from the entity this save returns.
        accountPackage = this.accountPackageRepository.save(accountPackage);
        UUID idToconvert = accountPackage.getId();
        // The tag is the decimal form of the id's hash code, so it can start with a minus sign.
        String webTag = "" + idToconvert.hashCode();
        // A negative hash keeps its digits but has its leading minus replaced by a random digit
        // from 1 to 9, because Math.random() * 9 + 1 lies in [1, 10) before truncation. For
        // example, -48213 with a random 7 becomes 748213, so the tag always holds only digits.
        if (webTag.startsWith("-")) {
            int randomInt = (int)(Math.random() * 9 + 1);
            webTag = webTag.replace("-", randomInt + "");
        }
        accountPackage.setWebTag(webTag);
        // This second save persists the tag, and its result is what the caller receives.
        return this.accountPackageRepository.save(accountPackage);
    }

    @Override
    public List<AccountPackage> getAllPerPageAndKeyword(String type, int selectedPage, int limit, String search) {
        // The page index is zero-based, and results are sorted by the order field ascending.
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.ASC, "order"));
        AccountPackageSpecification specLikeName = new AccountPackageSpecification(
                new SearchCriteria("name", "like", search));
        // The type is upper-cased before matching, so a null type throws NullPointerException.
        AccountPackageSpecification specLikeType = new AccountPackageSpecification(
                new SearchCriteria("type", "like", type.toUpperCase()));
        AccountPackageSpecification specLikePrice = new AccountPackageSpecification(
                new SearchCriteria("price", "likePrice", search));
        AccountPackageSpecification specLikeWebTag = new AccountPackageSpecification(
                new SearchCriteria("webTag", "like", search));
        AccountPackageSpecification specLikeTopicCategoryName= new AccountPackageSpecification(
                new SearchCriteria("likeTopicCategoryName", "likeTopicCategoryName", search));

        // The combined filter is type AND (name OR web tag OR price OR topic category name), so
        // the keyword needs to match only one of those four criteria while the type must match in
        // every result.
        return accountPackageRepository
                .findAll(Specification.where(specLikeType.and(specLikeName.or(specLikeWebTag).or(specLikePrice).or(specLikeTopicCategoryName))),
                        pagingResult)
                .getContent();
    }

    @Override
    public int countAllByKeyword(String type, String search) {
        AccountPackageSpecification specLikeName = new AccountPackageSpecification(
                new SearchCriteria("name", "like", search));
        AccountPackageSpecification specLikePrice = new AccountPackageSpecification(
                new SearchCriteria("price", "likePrice", search));
        AccountPackageSpecification specLikeType = new AccountPackageSpecification(
                new SearchCriteria("type", "like", type.toUpperCase()));
        AccountPackageSpecification specLikeWebTag = new AccountPackageSpecification(
                new SearchCriteria("webTag", "like", search));
        AccountPackageSpecification specLikeTopicCategoryName= new AccountPackageSpecification(
                new SearchCriteria("likeTopicCategoryName", "likeTopicCategoryName", search));
        // Uses the same predicate as getAllPerPageAndKeyword but without paging. The two must stay
        // in step, or the reported total will not match the listed pages.
        return accountPackageRepository
                .count(specLikeType.and(specLikeName.or(specLikeWebTag).or(specLikePrice).or(specLikeTopicCategoryName)));
    }


    @Override
    public List<AccountPackage> getAllPerPage(String type, int selectedPage, int limit) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.ASC, "order"));
        // The type is upper-cased as in the other type queries, so callers may pass it in any
        // case.
        return this.accountPackageRepository.findAllByType(type.toUpperCase(), pagingResult).getContent();
    }

    @Override
    public int countAll(String type) {
        return this.accountPackageRepository.countByType(type.toUpperCase());
    }

    @Override
    public void delete(AccountPackage accountPackage) {
        this.accountPackageRepository.delete(accountPackage);
    }

    @Override
    public AccountPackage getByWebTag(String webTag) {
        return this.accountPackageRepository.findByWebTag(webTag);
    }


    @Override
    public List<AccountPackageUserRole> getUserRoleByAccountPackage(AccountPackage accountPackage, int selectedPage, int limit) {
        // No sort is applied to this page request, unlike the package list queries.
        Pageable pagingResult = PageRequest.of(selectedPage, limit);
        return this.accountPackageUserRoleRepository.findAllByAccountPackageId(accountPackage.getId(), pagingResult).getContent();
    }

    @Override
    public void saveRole(AccountPackageUserRole role) {
        this.accountPackageUserRoleRepository.save(role);
    }

    @Override
    public AccountPackageUserRole getByUserRoleAndPackageId(UserRole userRole, AccountPackage accountPackage) {
        // Matches on the ids of both arguments, so neither argument may be null.
        return this.accountPackageUserRoleRepository.findByUserRoleIdAndAccountPackageId(userRole.getId(), accountPackage.getId());
    }

    @Override
    public AccountPackage getByName(String name, String type) {
        // Unlike the other type queries, the type is passed as given, without upper-casing.
        return this.accountPackageRepository.findByNameAndType(name, type);
    }

    @Override
    public List<AccountPackage> getAll() {
        return this.accountPackageRepository.findAll();
    }

    @Override
    public List<AccountPackage> getAllActive(String type) {
        // Active here means status 1, and the results come back in ascending order.
        return this.accountPackageRepository.findAllByTypeAndStatusOrderByOrderAsc(type.toUpperCase(), 1);
    }

    @Override
    public int getLastOrder(String type) {
        // Looks up the top package by descending order, then looks it up again to read its order
        // when one is found; 0 is returned when the type has no packages.
        return this.accountPackageRepository.findTopByTypeOrderByOrderDesc(type.toUpperCase()) != null ? this.accountPackageRepository.findTopByTypeOrderByOrderDesc(type.toUpperCase()).getOrder() : 0;
    }

    @Override
    public List<AccountPackage> getAccountPackageBeforeSelected(AccountPackage accountPackage, String type) {
        // Returns packages of the type whose order is strictly below the given package's order,
        // ascending.
        return this.accountPackageRepository.findAllByTypeAndOrderLessThanOrderByOrderAsc(type.toUpperCase(), accountPackage.getOrder());
    }

    @Override
    public List<AccountPackage> getAccountPackageBetweenSelected(AccountPackage accountPackage, AccountPackage afterAccountPackage, String type) {
        // When the selected order is lower than the target's, the result holds orders in
        // (selected, target]; for example, 2 and 5 give 3, 4, 5. Otherwise it holds orders in
        // (target, selected); for example, 5 and 2 give 3, 4. Equal orders fall to the second
        // branch and give an empty list.
        return accountPackage.getOrder() < afterAccountPackage.getOrder() ?
                this.accountPackageRepository.findAllByTypeAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(type.toUpperCase(), accountPackage.getOrder(), afterAccountPackage.getOrder())
                :
                this.accountPackageRepository.findAllByTypeAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(type.toUpperCase(), afterAccountPackage.getOrder(), accountPackage.getOrder());

    }

    @Override
    public List<AccountPackage> getAccountPackageAfterSelected(AccountPackage accountPackage, String type) {
        // The comparison is strictly greater, so the given package itself is excluded.
        return this.accountPackageRepository.findAllByTypeAndOrderGreaterThanOrderByOrderAsc(type.toUpperCase(), accountPackage.getOrder());
    }

    @Override
    public List<AccountPackage> getNextPackages(AccountPackage accountPackage, String type) {
        // Works like getAccountPackageAfterSelected but keeps only packages with status 1.
        return this.accountPackageRepository.findAllByTypeAndStatusAndOrderGreaterThanOrderByOrderAsc(type.toUpperCase(),
                1, accountPackage.getOrder());
    }

    @Override
    public UserProjectRole getByProjectRoleAndPackageId(UserProjectRole pr, AccountPackage accountSourcePackage) {
        // The package repository resolves the role here, keyed by package id and role id.
        return this.accountPackageRepository.findByIdAndProjectRolesId(accountSourcePackage.getId(), pr.getId());
    }

    @Override
    public ProjectMenuSchema getByProjectMenuAndPackageId(ProjectMenuSchema pm, AccountPackage accountSourcePackage) {
        // Resolved through the package repository, keyed by package id and menu id.
        return this.accountPackageRepository.findByIdAndProjectMenusId(accountSourcePackage.getId(), pm.getId());
    }

    @Override
    public AccountPackagePriceRange getPriceRangeById(UUID id) {
        return accountPackagePriceRangeRepository.findById(id).orElse(null);
    }

    @Override
    public void saveAccountPackagePriceRange(AccountPackagePriceRange accountPackagePriceRange) {
        accountPackagePriceRangeRepository.save(accountPackagePriceRange);
    }

    @Override
    public AccountPackagePriceRange findPriceRangeByPackageAndUsersNb(AccountPackage selectedPackage, Integer usersNumber) {
        // The user count is passed twice: a range matches when its minimum is at most that count
        // and its maximum at least that count. For example, with ranges 1-10 and 11-50, a count of
        // 20 selects 11-50, and a count of 10 still selects 1-10.
        return accountPackagePriceRangeRepository
                .findByAccountPackageIdAndMinUsersNbLessThanEqualAndMaxUsersNbGreaterThanEqual(selectedPackage.getId(), usersNumber, usersNumber);
    }

    @Override
    public List<AccountPackagePriceRange> getPriceRangesByPackagePerPage(AccountPackage accountPackage, int selectedPage, int limit) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit);
        // The ordering comes from the repository method name, by minimum user count ascending, and
        // the list is returned directly without page metadata.
        return accountPackagePriceRangeRepository.findByAccountPackageIdOrderByMinUsersNbAsc(accountPackage.getId(), pagingResult);
    }

    @Override
    public AccountPackagePriceRange findLastPriceRange(AccountPackage accountPackage) {
        // Returns the range with the highest maximum user count, which is the top of the package's
        // scale.
        return this.accountPackagePriceRangeRepository.findTopByAccountPackageIdOrderByMaxUsersNbDesc(accountPackage.getId());
    }

    @Override
    public AccountPackageOnPremisePriceRange getOnPremisePriceRangeById(UUID id) {
        // The on-premise methods from here on mirror the standard price range ones, using their
        // own repository.
        return accountPackageOnPremisePriceRangeRepository.findById(id).orElse(null);
    }

    @Override
    public void saveAccountPackageOnPremisePriceRange(AccountPackageOnPremisePriceRange accountPackagePriceRange) {
        this.accountPackageOnPremisePriceRangeRepository.save(accountPackagePriceRange);
    }

    @Override
    public List<AccountPackageOnPremisePriceRange> getOnPremisePriceRangesByPackagePerPage(AccountPackage accountPackage, int selectedPage, int limit) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit);
        return this.accountPackageOnPremisePriceRangeRepository.findByAccountPackageIdOrderByMinUsersNbAsc(accountPackage.getId(), pagingResult);
    }

    @Override
    public AccountPackageOnPremisePriceRange findOnPremisePriceRangeByPackageAndUsersNb(AccountPackage selectedPackage, Integer usersNumber) {
        // Uses the same inclusive minimum and maximum match as the standard range lookup.
        return this.accountPackageOnPremisePriceRangeRepository
                .findByAccountPackageIdAndMinUsersNbLessThanEqualAndMaxUsersNbGreaterThanEqual(selectedPackage.getId(), usersNumber, usersNumber);
    }

    @Override
    public AccountPackageOnPremisePriceRange findLastOnPremisePriceRange(AccountPackage accountPackage) {
        // Returns the on-premise range with the highest maximum user count for the package.
        return this.accountPackageOnPremisePriceRangeRepository.findTopByAccountPackageIdOrderByMaxUsersNbDesc(accountPackage.getId());
    }


}

/*
 * Spring service that builds JPA criteria for user roles and runs them through one repository.
 * Paged lists and counts share one filter: the given account, excluding ROLE_ADMIN and the
 * connected user's own role name. The keyword variant adds a name match. The default account name
 * comes from configuration and is used only by the id-exclusion listing.
 */
package com.ralvetro.qacoverage.service.user.role;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;
import com.ralvetro.qacoverage.persistence.user.role.repository.UserRoleRepository;
import com.ralvetro.qacoverage.persistence.user.role.specification.UserRoleSpecification;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserRoleServiceImpl implements UserRoleService {

    @Autowired
    private UserRoleRepository userRoleRepository;

    /**
     * Resolved from the account.default property; startup fails if it is absent, because no
     * fallback value is given.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    @Override
    public UserRole getUserRoleByName(String name) {
        // The name is upper-cased before lookup, so "role_admin" and "ROLE_ADMIN" find the same
        // row. A null name throws NullPointerException.
        return userRoleRepository.findByName(name.toUpperCase());
    }

    @Override
    @Transactional
    public UserRole save(UserRole role) {
        // The result is reassigned because the repository may return a different managed instance
        // than the one passed in.
        role = userRoleRepository.save(role);
        // Flushing pushes the pending SQL to the database inside this transaction. Constraint
        // violations then surface from this call rather than at commit.
        userRoleRepository.flush();
        return role;
    }

    @Override
    public List<UserRole> getAllPerPageAndKeyword(int selectedPage, int limit, String search, User connectedUser, String accountName) {
        UserRoleSpecification specLikeName = new UserRoleSpecification(new SearchCriteria("name", "like", search));
        // connectedUser and its role must be non-null, or this line throws NullPointerException.
        // The caller's own role is hidden from the results.
        UserRoleSpecification specNotLikeSelfURName = new UserRoleSpecification(new SearchCriteria("name", "notEqual", connectedUser.getUserRole().getName()));
        UserRoleSpecification specNotLikeAdminURName = new UserRoleSpecification(new SearchCriteria("name", "notEqual", "ROLE_ADMIN"));
        UserRoleSpecification specLikeAccountName = new UserRoleSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        // Composition is name like search AND account equals accountName AND name is not the
        // caller's role AND name is not ROLE_ADMIN. For example, a caller holding ROLE_MANAGER who
        // searches "QA" sees neither ROLE_MANAGER nor ROLE_ADMIN, even if either matches.
        Specification<UserRole> finalSpec = specLikeName.and(specLikeAccountName).and(specNotLikeSelfURName.and(specNotLikeAdminURName));

        // Page numbers start at zero and are sorted newest first. A negative page or a limit below
        // 1 makes PageRequest throw IllegalArgumentException.
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
        Page<UserRole> roles = userRoleRepository.findAll(finalSpec, pagingResult);

        return roles.getContent();
    }

    @Override
    public int countAllByKeyword(String search, User connectedUser, String accountName) {
        UserRoleSpecification specLikeName = new UserRoleSpecification(new SearchCriteria("name", "like", search));
        UserRoleSpecification specNotLikeSelfURName = new UserRoleSpecification(new SearchCriteria("name", "notEqual", connectedUser.getUserRole().getName()));
        UserRoleSpecification specNotLikeAdminURName = new UserRoleSpecification(new SearchCriteria("name", "notEqual", "ROLE_ADMIN"));
        UserRoleSpecification specLikeAccountName = new UserRoleSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        Specification<UserRole> finalSpec = specLikeName.and(specLikeAccountName).and(specNotLikeSelfURName.and(specNotLikeAdminURName));
        // The long count is narrowed to int. It uses the same criteria as getAllPerPageAndKeyword,
        // so the total matches the pages.
        return (int) userRoleRepository.count(finalSpec);
    }

    @Override
    public List<UserRole> getAllPerPage(int page, int limit, User connectedUser, String accountName) {
        Pageable pagingResult = PageRequest.of(page, limit, Sort.by(Sort.Direction.DESC, "createdAt"));

        UserRoleSpecification specNotLikeSelfURName = new UserRoleSpecification(new SearchCriteria("name", "notEqual", connectedUser.getUserRole().getName()));
        UserRoleSpecification specNotLikeAdminURName = new UserRoleSpecification(new SearchCriteria("name", "notEqual", "ROLE_ADMIN"));
        UserRoleSpecification specLikeAccountName = new UserRoleSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        // With no keyword, the filter keeps only the account and the two name exclusions.
        Specification<UserRole> finalSpec = specNotLikeSelfURName.and(specNotLikeAdminURName).and(specLikeAccountName);

        Page<UserRole> roles = userRoleRepository.findAll(Specification.where(finalSpec), pagingResult);
        return roles.getContent();
    }

    @Override
    public int countAll(User connectedUser, String accountName) {
        UserRoleSpecification specNotLikeSelfURName = new UserRoleSpecification(new SearchCriteria("name", "notEqual", connectedUser.getUserRole().getName()));
        UserRoleSpecification specNotLikeAdminURName = new UserRoleSpecification(new SearchCriteria("name", "notEqual", "ROLE_ADMIN"));
        UserRoleSpecification specLikeAccountName = new UserRoleSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        // The specs are combined in a different order than in getAllPerPage, but AND does not
        // depend on order, so the count matches that method's rows.
        Specification<UserRole> finalSpec = specNotLikeAdminURName.and(specNotLikeSelfURName).and(specLikeAccountName);

        return (int) userRoleRepository.count(finalSpec);
    }

    @Override
    public UserRole getById(UUID id) {
        // Returns null rather than an empty Optional when the id is unknown.
        return userRoleRepository.findById(id).orElse(null);
    }

    @Override
    public UserRole getUserRoleByNameAndAccountName(String name, String accountName) {
        // Unlike getUserRoleByName, the name is passed as given, without upper-casing.
        return userRoleRepository.findByNameAndAccountName(name, accountName);
    }

    @Override
    public void delete(UserRole userRole) {
        userRoleRepository.delete(userRole);
    }

    @Override
    public List<UserRole> getAllByAccount(String accountName) {
        // Leaves out only ROLE_ADMIN. The connected user's role, which the paged methods hide, is
        // included here.
        return userRoleRepository.findAllByAccountNameAndNameNot(accountName, "ROLE_ADMIN");
    }

    @Override
    public List<UserRole> getUserRolesByAccountNotIn(List<UUID> ids) {
        // Always targets the configured default account. An empty list takes the query without an
        // id exclusion, so it returns every non-admin role there. A null list throws
        // NullPointerException.
        return ids.isEmpty() ?
                userRoleRepository.findAllByAccountNameAndNameNot(defaultAccountName, "ROLE_ADMIN") : userRoleRepository.findAllByNameNotAndAccountNameAndIdNotIn("ROLE_ADMIN", defaultAccountName, ids);
    }

}

/*
 * Spring service that builds JPA criteria for project roles from reusable specification objects
 * and runs them through one repository. The paged list and count methods build the same filter, so
 * a page and its total always agree. That filter limits rows to one account and drops the role
 * named ROLE_OWNER. Keyword search adds a match on either the role name or its project privileges.
 * The default account name comes from configuration and is used only by the id-exclusion listing.
 */
package com.ralvetro.qacoverage.service.user.role;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.persistence.user.project.role.repository.UserProjectRoleRepository;
import com.ralvetro.qacoverage.persistence.user.project.role.specification.UserProjectRoleSpecification;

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
public class UserProjectRoleServiceImpl implements UserProjectRoleService {
    @Autowired
    private UserProjectRoleRepository userProjectRoleRepository;

    /**
     * Resolved from the account.default property at startup; startup fails if the property is
     * absent, because no fallback value is given.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    @Override
    @Transactional
    public UserProjectRole save(UserProjectRole role) {
        return userProjectRoleRepository.save(role);
    }

    @Override
    public List<UserProjectRole> getAllPerPageAndKeyword(int selectedPage, int limit, String search, User connectedUser, String accountName) {
        // The same search text feeds both the name criterion and the privileges criterion, so a
        // keyword can hit either one.
        UserProjectRoleSpecification specLikeName = new UserProjectRoleSpecification(new SearchCriteria("name", "like", search));
        UserProjectRoleSpecification specNotLikeAdminURName = new UserProjectRoleSpecification(new SearchCriteria("name", "notEqual", "ROLE_OWNER"));
        UserProjectRoleSpecification specLikeAccountName = new UserProjectRoleSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        UserProjectRoleSpecification specLikeProjectPrivileges = new UserProjectRoleSpecification(new SearchCriteria("likeProjectPrivileges", "likeProjectPrivileges", search));

        // Composition is ((name like search OR privileges like search) AND account equals
        // accountName) AND name is not ROLE_OWNER. The OR sits inside, so the account and owner
        // filters apply to both kinds of match.
        Specification<UserProjectRole> finalSpec = specLikeName.or(specLikeProjectPrivileges).and(specLikeAccountName).and(specNotLikeAdminURName);

        // Page numbers start at zero and are sorted newest first. For example, selectedPage 2 with
        // limit 10 returns the 21st to 30th newest matches. A negative page or a limit below 1
        // makes PageRequest throw IllegalArgumentException.
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
        Page<UserProjectRole> roles = userProjectRoleRepository.findAll(finalSpec, pagingResult);

        return roles.getContent();
    }

    @Override
    public int countAllByKeyword(String search, User connectedUser, String accountName) {
        UserProjectRoleSpecification specLikeName = new UserProjectRoleSpecification(new SearchCriteria("name", "like", search));
        UserProjectRoleSpecification specNotLikeAdminURName = new UserProjectRoleSpecification(new SearchCriteria("name", "notEqual", "ROLE_OWNER"));
        UserProjectRoleSpecification specLikeAccountName = new UserProjectRoleSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        // The criteria must stay identical to those in getAllPerPageAndKeyword; otherwise the
        // reported total stops matching the pages shown.
        UserProjectRoleSpecification specLikeProjectPrivileges = new UserProjectRoleSpecification(new SearchCriteria("likeProjectPrivileges", "likeProjectPrivileges", search));

        Specification<UserProjectRole> finalSpec = specLikeName.or(specLikeProjectPrivileges).and(specLikeAccountName).and(specNotLikeAdminURName);
        // The repository returns a long, which is narrowed to int to fit the interface.
        return (int) userProjectRoleRepository.count(finalSpec);
    }

    @Override
    public List<UserProjectRole> getAllPerPage(int page, int limit, User connectedUser, String accountName) {
        Pageable pagingResult = PageRequest.of(page, limit, Sort.by(Sort.Direction.DESC, "createdAt"));

        UserProjectRoleSpecification specNotLikeAdminURName = new UserProjectRoleSpecification(new SearchCriteria("name", "notEqual", "ROLE_OWNER"));
        UserProjectRoleSpecification specLikeAccountName = new UserProjectRoleSpecification(new SearchCriteria("accountName", "equalAccount", accountName));

        // With no keyword, only the account filter and the ROLE_OWNER exclusion remain.
        Specification<UserProjectRole> finalSpec = specNotLikeAdminURName.and(specLikeAccountName);

        // Specification.where wraps the already combined spec, so it adds no extra condition.
        Page<UserProjectRole> roles = userProjectRoleRepository.findAll(Specification.where(finalSpec), pagingResult);
        return roles.getContent();
    }

    @Override
    public int countAll(User connectedUser, String accountName) {
        UserProjectRoleSpecification specNotLikeAdminURName = new UserProjectRoleSpecification(new SearchCriteria("name", "notEqual", "ROLE_OWNER"));
        UserProjectRoleSpecification specLikeAccountName = new UserProjectRoleSpecification(new SearchCriteria("accountName", "equalAccount", accountName));

        // Same filter as getAllPerPage, so this count equals the total number of rows across all
        // its pages.
        Specification<UserProjectRole> finalSpec = specNotLikeAdminURName.and(specLikeAccountName);

        return (int) userProjectRoleRepository.count(finalSpec);
    }

    @Override
    public UserProjectRole getById(UUID id) {
        // Returns null rather than an empty Optional when no role has this id, so callers must
        // check for null.
        return userProjectRoleRepository.findById(id).orElse(null);
    }

    @Override
    public UserProjectRole getUserProjectRoleByNameAndAccountName(String name, String accountName) {
        return userProjectRoleRepository.findByNameAndAccountName(name, accountName);
    }

    @Override
    public void delete(UserProjectRole userProjectRole) {
        userProjectRoleRepository.delete(userProjectRole);
    }

    @Override
    public List<UserProjectRole> getAllByAccount(String accountName) {
        // The role list of a whole account, unpaged, with ROLE_OWNER always left out.
        return userProjectRoleRepository.findAllByAccountNameAndNameNot(accountName, "ROLE_OWNER");
    }

    @Override
    public List<UserProjectRole> getProjectRolesByAccountNotIn(List<UUID> ids) {
        // Always uses the configured default account, not a caller-given one. An empty list takes
        // the query without an id exclusion; for example, [] returns every non-owner role of the
        // default account, and [A] returns the same minus A. Passing null throws
        // NullPointerException at isEmpty.
        return ids.isEmpty() ?
                userProjectRoleRepository.findAllByAccountNameAndNameNot(defaultAccountName, "ROLE_OWNER") : userProjectRoleRepository.findAllByNameNotAndAccountNameAndIdNotIn("ROLE_OWNER", defaultAccountName, ids);
    }

}

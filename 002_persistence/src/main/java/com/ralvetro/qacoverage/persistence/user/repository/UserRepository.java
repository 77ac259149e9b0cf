/*
 * Spring Data repository for users, with derived finders by username, email, account, role and
 * privilege names, plus paging variants. JpaSpecificationExecutor adds queries built from
 * Specification objects.
 */
package com.ralvetro.qacoverage.persistence.user.repository;

import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface UserRepository  extends JpaRepository<User, UUID>,JpaSpecificationExecutor<User> {
	
	User findByUsername(String username);
	Page<User> findAllByOrderByCreatedAtDesc(Pageable pageable);
	/**
	 * Returns one page of every user except the given id, newest createdAt first.
	 */
	Page<User> findByIdNotOrderByCreatedAtDesc(UUID id, Pageable pageable);
	User findByUsernameAndAccountName(String username, String accountName);
	Page<User> findAllByIdNot(UUID id, Pageable pageable);
	Page<User> findAllByAccountNameAndIdNot(String accountNam, UUID id, Pageable pageable);
	List<User> findAllByAccountName(String accountName);
	User findByEmailAndAccountName(String email, String accountName);
	List<User> findAllByAccountNameAndEnabled(String accountName, boolean enabled);
	List<User> findByIdNotInAndAccountNameAndEnabled(List<UUID> ids, String accountName, boolean enabled);
	/**
	 * Walks from user to userRole to accountPrivileges to name, and returns the account's users
	 * whose role grants any listed privilege.
	 */
	List<User> findAllByAccountNameAndUserRoleAccountPrivilegesNameIn(String accountName,
			List<String> privilegesByName);
	User findByAccountNameAndId(String accountName, UUID id);
	List<User> findByEmail(String email);
	/**
	 * Matches the email and the account's licenseType together; a single result is expected, so
	 * two matches make the query fail.
	 */
	User findByEmailAndAccountLicenseType(String email, String licenseType);
	User findByAccountNameAndUserRoleName(String accountName, String userRoleName);
	User findByUsernameAndPassword(String userName, String password);
	
}

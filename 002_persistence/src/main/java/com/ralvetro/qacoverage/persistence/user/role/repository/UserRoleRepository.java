/*
 * Spring Data JPA access to UserRole rows keyed by UUID, with derived queries that filter roles by
 * role name, account name and id, plus paging and counting by Specification.
 */
package com.ralvetro.qacoverage.persistence.user.role.repository;

import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRoleRepository extends JpaRepository<UserRole, UUID>
{
	UserRole findByName(String name);
	Page<UserRole> findAll(Specification<UserRole> spec, Pageable pageable);
	int count(Specification<UserRole> spec);
	UserRole findByNameAndAccountName(String name, String account);
	List<UserRole> findAllByAccountName(String accountName);
	List<UserRole> findAllByAccountNameAndNameNot(String accountName, String name);
	List<UserRole> findAllByAccountNameAndIdNotIn(String accountName, List<UUID> ids);
	/**
	 * Spring Data builds this from the method name: the role name differs from userRoleName, the
	 * account name matches, and the id is not in userRoleIDs.
	 */
	List<UserRole> findAllByNameNotAndAccountNameAndIdNotIn(String userRoleName, String accountName, List<UUID> userRoleIDs);
}

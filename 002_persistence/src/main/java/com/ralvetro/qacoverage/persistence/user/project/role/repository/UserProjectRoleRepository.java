/*
 * Spring Data repository for project roles whose finders are derived from method names. Most of
 * them filter by the owning account's name through the account relation.
 */
package com.ralvetro.qacoverage.persistence.user.project.role.repository;

import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface UserProjectRoleRepository extends JpaRepository<UserProjectRole, UUID>  {
	
	/**
	 * Role names are not unique across accounts, so more than one matching row makes this
	 * single-result query fail.
	 */
	public UserProjectRole findByName(String name);
	
	public Page<UserProjectRole> findAll(Specification<UserProjectRole> spec, Pageable pageable);
	public int count(Specification<UserProjectRole> spec);
	public UserProjectRole findByNameAndAccountName(String name, String accountName );
	public List<UserProjectRole> findAllByAccountNameAndNameNot(String accountName, String name);
	/**
	 * Returns the account's roles whose ids are absent from the list, and the next finder also
	 * excludes one role name.
	 */
	public List<UserProjectRole> findAllByAccountNameAndIdNotIn(String accountName, List<UUID> ids);
	public List<UserProjectRole> findAllByAccountName(String accountName);
	public List<UserProjectRole> findAllByNameNotAndAccountNameAndIdNotIn(String name, String accountName, List<UUID> ids);

	
}

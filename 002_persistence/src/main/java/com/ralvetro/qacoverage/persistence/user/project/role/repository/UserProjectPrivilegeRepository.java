/*
 * Spring Data repository for project privileges keyed by UUID; findByName returns the privilege
 * with that unique name, or null.
 */
package com.ralvetro.qacoverage.persistence.user.project.role.repository;

import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectPrivilege;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserProjectPrivilegeRepository extends JpaRepository<UserProjectPrivilege, UUID>  {

	public UserProjectPrivilege findByName(String name);
}

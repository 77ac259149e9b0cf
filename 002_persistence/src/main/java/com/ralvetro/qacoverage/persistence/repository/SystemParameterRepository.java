/*
 * Reads system parameters by name, or by name together with an account name. Each returns null
 * when absent.
 */
package com.ralvetro.qacoverage.persistence.repository;

import com.ralvetro.qacoverage.persistence.entity.SystemParameter;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SystemParameterRepository extends JpaRepository<SystemParameter, UUID> {
	SystemParameter findByName(String name);

	SystemParameter findByNameAndAccountName(String name, String accountName);
	
}

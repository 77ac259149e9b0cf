/*
 * Spring Data repository for password tokens; findByToken returns the entity holding that exact
 * string, or null.
 */
package com.ralvetro.qacoverage.persistence.user.repository;

import com.ralvetro.qacoverage.persistence.user.entity.UserPasswordToken;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserPasswordTokenRepository extends JpaRepository<UserPasswordToken, UUID>  {

	UserPasswordToken findByToken(String token);
	
}

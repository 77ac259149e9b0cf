/*
 * Looks up avatars by key, by type, or by both. Each single-result method returns null when
 * nothing matches.
 */
package com.ralvetro.qacoverage.persistence.repository;

import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository layer for {@link com.ralvetro.qacoverage.persistence.entity.Avatar}
 */
public interface AvatarRepository extends JpaRepository<Avatar, UUID> {


	Avatar findByKey(String key);

	Avatar findByKeyAndType(String key, AvatarTypes type);

	List<Avatar> findByType(AvatarTypes type);

	/**
	 * Contains matches the key anywhere in the column, as an SQL LIKE with wildcards on both
	 * sides.
	 */
	List<Avatar> findByTypeAndKeyContains(AvatarTypes type, String key);
}

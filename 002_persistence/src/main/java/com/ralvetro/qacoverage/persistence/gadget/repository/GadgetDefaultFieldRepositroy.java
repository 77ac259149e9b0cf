/*
 * Spring Data JPA repository for GadgetDefaultField entities keyed by UUID, with a lookup of one
 * entity by its name.
 */
package com.ralvetro.qacoverage.persistence.gadget.repository;

import com.ralvetro.qacoverage.persistence.gadget.entity.GadgetDefaultField;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface GadgetDefaultFieldRepositroy extends JpaRepository<GadgetDefaultField,UUID> {

	public GadgetDefaultField getByName(String string);

}

/*
 * Exposes REST endpoints under /on-premise/package for managing packages of the ON_PREMISE type
 * and their user-count price ranges. Each handler parses ids with UUID.fromString and loads
 * entities through AccountPackageService, TopicCategoryService and FeatureService. It answers with
 * either a DTO or a MessageResponseData that carries an enum name and an HTTP status. Creation,
 * moving and deletion keep the packages' order values contiguous through the private reorder
 * helpers, which save each shifted package one at a time. Price ranges are checked against each
 * other with inclusive commons-lang3 Range overlap tests before being attached to the package and
 * saved through it. The private build methods turn entities into response DTOs and format prices
 * as two-decimal strings.
 */
package com.ralvetro.qacoverage.rest.accountPackage;

import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackageOnPremisePriceRange;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountPackageTypes;
import com.ralvetro.qacoverage.persistence.feature.entity.Feature;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.account.dto.AccountFeatureData;
import com.ralvetro.qacoverage.rest.account.dto.AccountTopicCategoryData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageControllerResponseMessages;
import com.ralvetro.qacoverage.rest.accountPackage.dto.MoveAccountPackage;
import com.ralvetro.qacoverage.rest.accountPackage.dto.OnPremiseAccountPackageData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.OnPremiseAccountPackageDataList;
import com.ralvetro.qacoverage.rest.accountPackage.dto.OnPremiseAccountPackagePriceRangeData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.OnPremiseAccountPackagePriceRangeDataList;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.accountPackage.AccountPackageService;
import com.ralvetro.qacoverage.service.feature.FeatureService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Range;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Most handlers require the authority string given in PreAuthorize. The webTag lookup, the webTag
 * check and the /all listing carry no method-level rule.
 */
@RestController
@RequestMapping("/on-premise/package")
@CrossOrigin("*")
@Api(value = "/on-premise/package", consumes = "application/json, application/xml")
public class OnPremiseAccountPackageController {

	/**
	 * Every handler goes through this service to find, list, save and reorder packages and their
	 * price ranges.
	 */
	@Autowired
	private AccountPackageService accountPackageService;
	/**
	 * Turns category names from requests into entities and lists the categories a package does not
	 * yet have.
	 */
	@Autowired
	private TopicCategoryService topicCategoryService;
	@Value("${account.default}")
	private String defaultAccountName;
	/**
	 * Turns feature names from requests into entities and lists the features a package does not
	 * yet have.
	 */
	@Autowired
	private FeatureService featureService;

	/**
	 * A package is created only if every check passes, in this order: required fields, each
	 * category name, each feature name, then name uniqueness within ON_PREMISE. The first failure
	 * returns its message and nothing is saved.
	 */
	@ApiOperation(value = "Add new package")
	@PreAuthorize(value = "hasAuthority('**')")
	@PostMapping(value = "", consumes = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity createPackage(@RequestBody OnPremiseAccountPackageData accountPackageData) {
		// Name and trial days must be non-empty text, the numeric limits and status must be
		// non-null, and both the category and feature lists must be non-empty. Description is
		// optional and may be null.
		if (QacoverageUtils.isNullOrEmpty(accountPackageData.getName()) 
				|| QacoverageUtils.isNullOrEmpty(accountPackageData.getTrialDays())
				|| accountPackageData.getTopicsNumber() == null || accountPackageData.getStatus() == null 
				|| accountPackageData.getProjectsNumber() == null || accountPackageData.getAttachmentLimitMb() == null 
				|| accountPackageData.getTopicCategories() == null || accountPackageData.getTopicCategories().isEmpty()
				|| accountPackageData.getFeatures() == null || accountPackageData.getFeatures().isEmpty()) {
			return new ResponseEntity(
					new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// The sets drop entries that are equal under the entities' equals, so a name repeated in
		// the request is not stored twice when the lookup yields equal objects.
		final Set<TopicCategory> categories = new HashSet<>();
		final Set<Feature> features = new HashSet<>();
		
		for (final String categoryName : accountPackageData.getTopicCategories()) {
			final TopicCategory topicCategory = topicCategoryService.getTopicCategoryByName(categoryName);

			// An unknown category name stops the whole request with 404. Categories found earlier
			// are simply discarded, because nothing has been saved yet.
			if (topicCategory == null) {
				return new ResponseEntity(
						new MessageResponseData(
								AccountControllerResponseMessages.TOPIC_CATEGORY_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			categories.add(topicCategory);
		}
		
		for (final String featureName : accountPackageData.getFeatures()) {
			final Feature feature = featureService.getByName(featureName);

			// Feature names are resolved the same way, and a missing one returns 404 with
			// FEATURE_NOT_FOUND.
			if (feature == null) {
				return new ResponseEntity(
						new MessageResponseData(
								AccountPackageControllerResponseMessages.FEATURE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			features.add(feature);
		}

		// Uniqueness is checked only within the ON_PREMISE type, so a package of another type may
		// share the name. A clash answers with 401 status and PACKAGE_NAME_ALREADY_USED.
		if (accountPackageService.getByName(accountPackageData.getName(),
				AccountPackageTypes.ON_PREMISE.name()) != null) {
			return new ResponseEntity(
					new MessageResponseData(
							AccountPackageControllerResponseMessages.PACKAGE_NAME_ALREADY_USED.name()),
					HttpStatus.UNAUTHORIZED);
		}

		// The new package goes to the end of the ON_PREMISE ordering: if getLastOrder returns 3,
		// it gets order 4. Status true maps to 1 and false to 0, which is the integer form that
		// buildAccountPackageDataItem and the price-range delete read back.
		accountPackageService.create(new AccountPackage(accountPackageData.getName(),
				AccountPackageTypes.ON_PREMISE.name(), accountPackageData.getDescription(), 0,
				accountPackageData.getTrialDays(), accountPackageData.getProjectsNumber(),
				accountPackageData.getTopicsNumber(), accountPackageData.getAttachmentLimitMb(),
				new ArrayList<>(categories), new ArrayList<>(features), accountPackageData.getStatus() ? 1 : 0, 
				accountPackageService.getLastOrder(AccountPackageTypes.ON_PREMISE.name()) + 1));
		
		return new ResponseEntity(
				new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_ADDED.name()), HttpStatus.CREATED);
	}

	/**
	 * Partial update: only fields present in the body replace the stored ones. The id in the body
	 * is required to find the package.
	 */
	@ApiOperation(value = "Edit package")
	@PreAuthorize(value = "hasAuthority('**')")
	@PatchMapping(value = "", consumes = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity editPackage(@RequestBody OnPremiseAccountPackageData accountPackageData) {
		final AccountPackage accountPackage;
		try {
			// A malformed id makes UUID.fromString throw IllegalArgumentException, which is
			// answered with 400 INVALID_DATA rather than 404.
			accountPackage = accountPackageService.get(UUID.fromString(accountPackageData.getId()));
			if (accountPackage == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// Categories are replaced only when a non-empty list is sent. Null or an empty list keeps
		// the current ones, so this endpoint cannot clear all categories.
		if (accountPackageData.getTopicCategories() != null && !accountPackageData.getTopicCategories().isEmpty()) {
			final Set<TopicCategory> categories = new HashSet<>();
			for (final String categoryName : accountPackageData.getTopicCategories()) {
				final TopicCategory topicCategory = topicCategoryService.getTopicCategoryByName(categoryName);
				if (topicCategory == null) {
					return new ResponseEntity(
							new MessageResponseData(
									AccountControllerResponseMessages.TOPIC_CATEGORY_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				categories.add(topicCategory);
			}

			// The entity is changed only in memory here. It is persisted by the single save at the
			// end of patchAccountPackage.
			accountPackage.setTopicCategories(new ArrayList<>(categories));
		}
		
		// Features follow the same replace-if-present rule as categories: the whole feature list
		// is swapped for the resolved set.
		if (accountPackageData.getFeatures() != null && !accountPackageData.getFeatures().isEmpty()) {
			final Set<Feature> features = new HashSet<>();
			for (final String featureName : accountPackageData.getFeatures()) {
				final Feature feature = featureService.getByName(featureName);

				if (feature == null) {
					return new ResponseEntity(
							new MessageResponseData(
									AccountPackageControllerResponseMessages.FEATURE_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				features.add(feature);
			}
			
			accountPackage.setPackageFeatures(new ArrayList<>(features));
		}
		
		if (!QacoverageUtils.isNullOrEmpty(accountPackageData.getName())) {
			final AccountPackage existingPackage = accountPackageService.getByName(accountPackageData.getName(), AccountPackageTypes.ON_PREMISE.name());
			// A package found under the requested name is allowed only when it is the package
			// being edited, so sending the current name again does not count as a clash.
			if (existingPackage != null && !existingPackage.isEqualTo(accountPackage)) {
				return new ResponseEntity(
						new MessageResponseData(
								AccountPackageControllerResponseMessages.PACKAGE_NAME_ALREADY_USED.name()),
						HttpStatus.UNAUTHORIZED);
			}
		}

		// This runs after all lookups and the name check, so a rejected request returns before
		// anything is saved.
		patchAccountPackage(accountPackage, accountPackageData);
		return new ResponseEntity(
				new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_UPDATED.name()), HttpStatus.OK);
	}

	/**
	 * Returns the full package view, including the names of its categories and features and all
	 * its price ranges.
	 */
	@ApiOperation(value = "Get package by id ")
	@PreAuthorize(value = "hasAuthority('**')")
	@GetMapping("/{id}")
	public ResponseEntity getPackageById(@PathVariable String id) {
		final AccountPackage accountPackage;
		try {
			accountPackage = accountPackageService.get(UUID.fromString(id));
			if (accountPackage == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(buildAccountPackageDataItem(accountPackage), HttpStatus.OK);
	}

	/**
	 * Finds the package by its webTag instead of its UUID. The catch answers any
	 * IllegalArgumentException from the lookup with 400.
	 */
	@ApiOperation(value = "Get package by webTag ")
	@GetMapping("/webTag/{webTag}")
	public ResponseEntity getPackageByWebTag(@PathVariable String webTag) {
		final AccountPackage accountPackage;
		try {
			accountPackage = accountPackageService.getByWebTag(webTag);
			if (accountPackage == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(buildAccountPackageDataItem(accountPackage), HttpStatus.OK);
	}

	/**
	 * Does the same lookup as getPackageByWebTag but answers only with ACCOUNT_PACKAGE_FOUND, so a
	 * caller can test that a webTag exists without receiving the package data.
	 */
	@ApiOperation(value = "Check package by webTag ")
	@GetMapping("/check/{webTag}")
	public ResponseEntity checkPackageByWebTag(@PathVariable String webTag) {
		final AccountPackage accountPackage;
		try {
			accountPackage = accountPackageService.getByWebTag(webTag);
			if (accountPackage == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(
				new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_FOUND.name()),
				HttpStatus.OK);
	}

	/**
	 * Deletes several packages given as ids joined by ';', for example 'a;b'. Each id is handled
	 * fully before the next, so processing stops at the first unknown or malformed id with the
	 * earlier packages already deleted.
	 */
	@ApiOperation(value = "delete package by id ")
	@PreAuthorize(value = "hasAuthority('**')")
	@DeleteMapping("/{ids}")
	public ResponseEntity deletePackageById(@PathVariable String ids) {
		try {
			for (final String id : ids.split(";")) {
				final AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
				if (accountPackage == null) {
					return new ResponseEntity(
							new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				// The order shift runs before the delete, while the package still exists as the
				// reference point. If the service returns the packages with higher orders,
				// deleting order 2 out of 1..4 turns 3 and 4 into 2 and 3.
				reorderAccountPackageAfterDelete(accountPackage);
				accountPackageService.delete(accountPackage);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final DataIntegrityViolationException e) {
			return new ResponseEntity(
					new MessageResponseData(
							AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_CANNOT_BE_DELETED.name()),
					HttpStatus.UNAUTHORIZED);
		}
		return new ResponseEntity(
				new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_DELETED.name()), HttpStatus.OK);
	}

	/**
	 * Pages are 1-based on the wire: page 1 becomes index 0 for the service. A non-empty search
	 * switches both the count and the page query to their keyword versions, so the total matches
	 * the filtered set.
	 */
	@ApiOperation(value = "Get all packages ")
	@PreAuthorize(value = "hasAuthority('**')")
	@GetMapping("")
	public ResponseEntity getAllAccountPackagesPerPage(@RequestParam(required = true) int page, @RequestParam(required = true) int limit, 
			@RequestParam(required = false) String search) {
		int total = 0;
		List<OnPremiseAccountPackageData> accountPackagesData = new ArrayList<OnPremiseAccountPackageData>();
		int selectedPage = page - 1;
		List<AccountPackage> accountPackages;
		
		if (!QacoverageUtils.isNullOrEmpty(search)) {
			total = accountPackageService.countAllByKeyword(AccountPackageTypes.ON_PREMISE.name(), search);
			accountPackages = accountPackageService.getAllPerPageAndKeyword(AccountPackageTypes.ON_PREMISE.name(), selectedPage, limit, search);
		} else {
			total = accountPackageService.countAll(AccountPackageTypes.ON_PREMISE.name());
			accountPackages = accountPackageService.getAllPerPage(AccountPackageTypes.ON_PREMISE.name(), selectedPage, limit);
		}
		
		// Each entity is converted with its full price-range list, so every item in the page also
		// carries its nested ranges.
		for (AccountPackage account : accountPackages) {
			accountPackagesData.add(buildAccountPackageDataItem(account));
		}
		
		// The total is the count of all matching packages, not the size of this page, so the
		// client can work out the number of pages.
		return new ResponseEntity(new OnPremiseAccountPackageDataList(total, accountPackagesData), HttpStatus.OK);
	}
	
	/**
	 * Lists every active ON_PREMISE package without paging. It returns the bare list rather than a
	 * wrapper holding a total and a list.
	 */
	@ApiOperation(value = "Get all packages ")
	@GetMapping("/all")
	public ResponseEntity getAllAccountPackages() {
		List<OnPremiseAccountPackageData> accountPackagesData = new ArrayList<OnPremiseAccountPackageData>();
		List<AccountPackage> accountPackages = accountPackageService.getAllActive(AccountPackageTypes.ON_PREMISE.name());
		for (AccountPackage account : accountPackages) {
			accountPackagesData.add(buildAccountPackageDataItem(account));
		}
		
		return new ResponseEntity(accountPackagesData, HttpStatus.OK);
	}
		
	/**
	 * Returns the topic categories not yet assigned to the package, as id and name pairs, so a
	 * caller can pick what to add.
	 */
	@ApiOperation(value = "Get available topic categories to add to account package ")
	@PreAuthorize(value = "hasAuthority('**')")
	@GetMapping(value = "/{id}/available-topic-categories", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getAvailableTopicCategoriesForAccountPackageById(@PathVariable String id) {
		final AccountPackage accountPackage;
		try {
			accountPackage = accountPackageService.get(UUID.fromString(id));
			if (accountPackage == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// Only the ids of the assigned categories are passed. The service returns the categories
		// whose ids are not in that list, and an empty list is passed when the package has none.
		final List<TopicCategory> topicCategories = topicCategoryService.getTopicCategoriesNotIn(accountPackage.getTopicCategories().
				stream().map(AbstractEntity::getId).collect(Collectors.toList()));
		final List<AccountTopicCategoryData> returnedList = new ArrayList<>();
		topicCategories.stream().forEach(item -> returnedList.add(new AccountTopicCategoryData(item.getId().toString(), item.getName())));
		return new ResponseEntity(returnedList, HttpStatus.OK);
	}
	
	/**
	 * Works the same way as the available-categories endpoint, but builds its result from the ids
	 * of the package's current features.
	 */
	@ApiOperation(value = "Get available features to add to account package ")
	@PreAuthorize(value = "hasAuthority('**')")
	@GetMapping(value = "/{id}/available-features", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getAvailableFeaturesForAccountPackageById(@PathVariable String id) {
		final AccountPackage accountPackage;
		try {
			accountPackage = accountPackageService.get(UUID.fromString(id));
			if (accountPackage == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		final List<Feature> features = featureService.getFeaturesNotIn(accountPackage.getPackageFeatures().
				stream().map(AbstractEntity::getId).collect(Collectors.toList()));
		final List<AccountFeatureData> returnedList = new ArrayList<>();
		features.stream().forEach(item -> returnedList.add(new AccountFeatureData(item.getId().toString(), item.getName())));
		return new ResponseEntity(returnedList, HttpStatus.OK);
	}
	
	/**
	 * Moves a package to a new place in the ON_PREMISE order. The after value in the body is
	 * either the word 'first', matched without regard to case, or the UUID of the package it
	 * should follow.
	 */
	@ApiOperation(value = "Move a package")
	@PreAuthorize(value = "hasAuthority('**')")
	@PatchMapping(value = "/move/{id}", consumes = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity moveAccountPackage(@PathVariable String id, @RequestBody MoveAccountPackage moveAccountPackage) {
		try {
			final AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
			if (accountPackage == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
            if (moveAccountPackage.getAfter().equalsIgnoreCase("first")) {
                reorderAccountPackageAfterMoveToFirst(accountPackage, AccountPackageTypes.ON_PREMISE.name());
            }  else {
            	// A malformed UUID in after throws IllegalArgumentException and ends in 400, the
            	// same as a bad path id.
            	final AccountPackage afterAccountPackage = accountPackageService.get(UUID.fromString(moveAccountPackage.getAfter()));
            	if (afterAccountPackage == null) {
    				return new ResponseEntity(
    						new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
    						HttpStatus.NOT_FOUND);
    			}
                // Comparing orders picks the direction. Moving the package at order 2 after the
                // one at order 4 is a down move, and moving order 5 after order 2 is an up move.
                // Equal orders take the up branch.
                if (accountPackage.getOrder() < afterAccountPackage.getOrder()) {
                	reorderAccountPackageDownMove(accountPackage, afterAccountPackage, AccountPackageTypes.ON_PREMISE.name());
                } else {
                	reorderAccountPackageUpMove(accountPackage, afterAccountPackage, AccountPackageTypes.ON_PREMISE.name());
                }
            }
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(
				new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_MOVED.name()), HttpStatus.OK);
	}
	
	/**
	 * Pages over one package's price ranges. The total is the size of the whole collection on the
	 * entity, while the page itself comes from a separate service query using the 0-based page
	 * index.
	 */
	@ApiOperation(value = "Get all package price ranges per page ")
	@PreAuthorize(value = "hasAuthority('**')")
	@GetMapping("/{id}/price-ranges")
	public ResponseEntity getAllAccountPackagePriceRangesPerPage(@PathVariable String id, @RequestParam(required = true) int page, @RequestParam(required = true) int limit) {
		int total = 0;
		try {
			final AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
			if (accountPackage == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			List<OnPremiseAccountPackagePriceRangeData> priceRangesData = new ArrayList<OnPremiseAccountPackagePriceRangeData>();
			int selectedPage = page - 1;
			total = accountPackage.getOnPremisePriceRanges().size();
			List<AccountPackageOnPremisePriceRange> prices = accountPackageService.getOnPremisePriceRangesByPackagePerPage(accountPackage, selectedPage, limit);
			for (AccountPackageOnPremisePriceRange accountPackagePriceRange : prices) {
				priceRangesData.add(buildAccountPackageOnPremisePriceRange(accountPackagePriceRange));
			}
			return new ResponseEntity(new OnPremiseAccountPackagePriceRangeDataList(total, priceRangesData), HttpStatus.OK);
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
	}
	
	/**
	 * Adds a price range to a package after checking its fields and that its user span overlaps
	 * none of the package's existing ranges.
	 */
	@ApiOperation(value = "Add package price range by id ")
	@PreAuthorize(value = "hasAuthority('**')")
	@PostMapping("/{id}/price-range")
	public ResponseEntity addPackagePriceRangeById(@PathVariable String id, @RequestBody OnPremiseAccountPackagePriceRangeData accountPackagePriceRangeData) {
		try {
			final AccountPackage accountPackage = accountPackageService.get(UUID.fromString(id));
			if (accountPackage == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			// Both prices must be non-empty text, and both user counts must be non-null and
			// non-zero, with max at least min. A min equal to max, for example 5 to 5, is a valid
			// one-value range.
			if (QacoverageUtils.isNullOrEmpty(accountPackagePriceRangeData.getAnnualPrice()) 
					|| QacoverageUtils.isNullOrEmpty(accountPackagePriceRangeData.getPerpetualPrice()) 
					|| accountPackagePriceRangeData.getMinUsersNumber() == null 
					|| accountPackagePriceRangeData.getMinUsersNumber() == 0
					|| accountPackagePriceRangeData.getMaxUsersNumber() == null
					|| accountPackagePriceRangeData.getMaxUsersNumber() == 0
					|| accountPackagePriceRangeData.getMaxUsersNumber() < accountPackagePriceRangeData.getMinUsersNumber()) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			}
			// Range.between builds an inclusive range, so isOverlappedBy counts shared endpoints
			// as overlap. With an existing range of 1–10, a new 10–20 is rejected and 11–20 is
			// accepted.
			Range<Integer> newRange = Range.between(accountPackagePriceRangeData.getMinUsersNumber(), accountPackagePriceRangeData.getMaxUsersNumber());
			if (accountPackage.getOnPremisePriceRanges().stream().anyMatch(priceRange -> newRange.isOverlappedBy(Range.between(priceRange.getMinUsersNb(), priceRange.getMaxUsersNb())))) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.OVERLAPPING_PRICE_RANGES.name()),
						HttpStatus.BAD_REQUEST);
			}
			// Double.parseDouble throws NumberFormatException for text that is not a number. That
			// is a subclass of IllegalArgumentException, so the catch below answers it with 400
			// INVALID_DATA. The range is attached through the package and saved together with it.
			accountPackage.addOnPremisePriceRange(new AccountPackageOnPremisePriceRange(accountPackage, 
					Double.parseDouble(accountPackagePriceRangeData.getAnnualPrice()), Double.parseDouble(accountPackagePriceRangeData.getPerpetualPrice()), 
					accountPackagePriceRangeData.getMinUsersNumber(), accountPackagePriceRangeData.getMaxUsersNumber()));
			accountPackageService.save(accountPackage);
		}  catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PRICE_RANGE_ADDED.name()), HttpStatus.CREATED);
	}
	
	/**
	 * Updates one price range found by its own id. The package it belongs to is reached through
	 * the range.
	 */
	@ApiOperation(value = "Edit package price range by id ")
	@PreAuthorize(value = "hasAuthority('**')")
	@PatchMapping("/price-range/{id}")
	public ResponseEntity editPackagePriceRangeById(@PathVariable String id, @RequestBody OnPremiseAccountPackagePriceRangeData accountPackagePriceRangeData) {
		try {
			final AccountPackageOnPremisePriceRange accountPackagePriceRange = accountPackageService.getOnPremisePriceRangeById(UUID.fromString(id));
			if (accountPackagePriceRange == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PRICE_RANGE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			if (QacoverageUtils.isNullOrEmpty(accountPackagePriceRangeData.getAnnualPrice()) 
					|| QacoverageUtils.isNullOrEmpty(accountPackagePriceRangeData.getPerpetualPrice()) 
					|| accountPackagePriceRangeData.getMinUsersNumber() == null 
					|| accountPackagePriceRangeData.getMinUsersNumber() == 0
					|| accountPackagePriceRangeData.getMaxUsersNumber() == null
					|| accountPackagePriceRangeData.getMaxUsersNumber() == 0
					|| accountPackagePriceRangeData.getMaxUsersNumber() < accountPackagePriceRangeData.getMinUsersNumber()) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			}
			Range<Integer> newRange = Range.between(accountPackagePriceRangeData.getMinUsersNumber(), accountPackagePriceRangeData.getMaxUsersNumber());
			// The range being edited is skipped by comparing its id text with the path id, so
			// moving it over its own old span is not reported as overlap. Every other range of the
			// same package still counts.
			if (accountPackagePriceRange.getAccountPackage().getOnPremisePriceRanges().stream().anyMatch(priceRange -> 
					!priceRange.getId().toString().equals(id) && newRange.isOverlappedBy(Range.between(priceRange.getMinUsersNb(), 
					priceRange.getMaxUsersNb())))) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.OVERLAPPING_PRICE_RANGES.name()),
						HttpStatus.BAD_REQUEST);
			}
			
			// Fields are assigned only after the field and overlap checks pass, so a request
			// rejected by those checks leaves the loaded range untouched.
			accountPackagePriceRange.setMinUsersNb(accountPackagePriceRangeData.getMinUsersNumber());
			accountPackagePriceRange.setMaxUsersNb(accountPackagePriceRangeData.getMaxUsersNumber());
			accountPackagePriceRange.setAnnualPrice(Double.parseDouble(accountPackagePriceRangeData.getAnnualPrice()));
			accountPackagePriceRange.setPerpetualPrice(Double.parseDouble(accountPackagePriceRangeData.getPerpetualPrice()));
			accountPackageService.saveAccountPackageOnPremisePriceRange(accountPackagePriceRange);
		}  catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PRICE_RANGE_UPDATED.name()), HttpStatus.OK);
	}
	
	/**
	 * Returns one price range by its own id, with both prices formatted to two decimals.
	 */
	@ApiOperation(value = "Get package price range by id ")
	@PreAuthorize(value = "hasAuthority('**')")
	@GetMapping("/price-range/{id}")
	public ResponseEntity getPackagePriceRangeById(@PathVariable String id) {
		try {
			final AccountPackageOnPremisePriceRange accountPackagePriceRange = accountPackageService.getOnPremisePriceRangeById(UUID.fromString(id));
			if (accountPackagePriceRange == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PRICE_RANGE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			return new ResponseEntity(buildAccountPackageOnPremisePriceRange(accountPackagePriceRange), HttpStatus.OK);
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
	}
	
	/**
	 * Deletes price ranges of the package named in the path. Their ids come from the ids query
	 * parameter joined by ',', unlike the ';' used for deleting packages.
	 */
	@ApiOperation(value = "Delete package price range by id ")
	@PreAuthorize(value = "hasAuthority('**')")
	@DeleteMapping("/{id}/price-range")
	public ResponseEntity deletePackagePriceRangeById(@PathVariable String id, @RequestParam(required = true) String ids) {
		final AccountPackage accountPackage;
		try {
			accountPackage = accountPackageService.get(UUID.fromString(id));
			if (accountPackage == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			List<AccountPackageOnPremisePriceRange> rangesToDelete = new ArrayList<AccountPackageOnPremisePriceRange>();
			// Every id is resolved before anything is removed, so an unknown or malformed id
			// rejects the whole request with no range deleted.
			for (final String priceRangesToDeleteId : ids.split(",")) {
				final AccountPackageOnPremisePriceRange priceRange = accountPackageService.getOnPremisePriceRangeById(UUID.fromString(priceRangesToDeleteId));
				if (priceRange == null) {
					return new ResponseEntity(
							new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PRICE_RANGE_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				rangesToDelete.add(priceRange);
			}
			// An active package (status 1) must keep at least one range, so asking to remove as
			// many ranges as it has is refused with 401. An inactive package may lose all of them.
			// The check compares counts only.
			if (accountPackage.getStatus() == 1 && accountPackage.getOnPremisePriceRanges().size() == rangesToDelete.size()) {
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.CANNOT_DELETE_ALL_PRICE_RANGES.name()),
						HttpStatus.UNAUTHORIZED);
			}
			// Each removal is saved separately through the owning package.
			for (final AccountPackageOnPremisePriceRange accountPackagePriceRange : rangesToDelete) {
				accountPackage.deleteOnPremisePriceRange(accountPackagePriceRange);
				accountPackageService.save(accountPackage);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(
				new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_PRICE_RANGE_DELETED.name()), HttpStatus.OK);
	}


	/**
	 * Copies only the supplied fields onto the entity, so empty strings and nulls leave the stored
	 * values. Status false is applied as 0, because only null is skipped. The single save here
	 * also persists the categories and features set earlier by editPackage.
	 */
	private void patchAccountPackage(final AccountPackage accountPackage, final OnPremiseAccountPackageData accountPackageData) {
		if (!QacoverageUtils.isNullOrEmpty(accountPackageData.getName())) {
			accountPackage.setName(accountPackageData.getName());
		}
		if (!QacoverageUtils.isNullOrEmpty(accountPackageData.getDescription())) {
			accountPackage.setDescription(accountPackageData.getDescription());
		}
		if (!QacoverageUtils.isNullOrEmpty(accountPackageData.getTrialDays())) {
			accountPackage.setTrialDays(accountPackageData.getTrialDays());
		}
		if (accountPackageData.getProjectsNumber() != null) {
			accountPackage.setProjectsNb(accountPackageData.getProjectsNumber());
		}
		if (accountPackageData.getTopicsNumber() != null) {
			accountPackage.setTopicsNb(accountPackageData.getTopicsNumber());
		}
		if (accountPackageData.getAttachmentLimitMb() != null) {
			accountPackage.setAttachmentLimitMb(accountPackageData.getAttachmentLimitMb());
		}
		if (accountPackageData.getStatus() != null) {
			accountPackage.setStatus(accountPackageData.getStatus() ? 1 : 0);
		}
		accountPackageService.save(accountPackage);
	}
	
	/**
	 * Maps the entity to the response DTO. Categories and features become their names, and the
	 * integer status becomes a boolean where only 1 is true.
	 */
	private OnPremiseAccountPackageData buildAccountPackageDataItem(AccountPackage accountPackage) {
		return new OnPremiseAccountPackageData(accountPackage.getId().toString(), accountPackage.getName(), accountPackage.getTrialDays(), accountPackage.getProjectsNb(), 
				accountPackage.getTopicsNb(), accountPackage.getAttachmentLimitMb(), accountPackage.getWebTag(), accountPackage.getTopicCategories().stream().map(TopicCategory::getName).
				collect(Collectors.toList()), accountPackage.getPackageFeatures().stream().map(Feature::getName).
				collect(Collectors.toList()), accountPackage.getDescription(), accountPackage.getStatus() == 1, accountPackage.getOrder(), buildAccountPackageOnPremisePriceRanges(accountPackage));
	}

	/**
	 * Returns the package's ranges in the iteration order of the entity collection. An empty
	 * collection yields an empty list.
	 */
	private List<OnPremiseAccountPackagePriceRangeData> buildAccountPackageOnPremisePriceRanges(AccountPackage accountPackage) {
		List<OnPremiseAccountPackagePriceRangeData> returnedData = new ArrayList<OnPremiseAccountPackagePriceRangeData>();
		for (AccountPackageOnPremisePriceRange accountPackagePriceRange : accountPackage.getOnPremisePriceRanges()) {
			returnedData.add(buildAccountPackageOnPremisePriceRange(accountPackagePriceRange));
		}
		return returnedData;
	}

	/**
	 * new BigDecimal(double) keeps the double's exact binary value, HALF_UP then rounds it to two
	 * places, and toPlainString avoids exponent notation: 12.5 gives "12.50" and 7 gives "7.00".
	 * The DTO constructor takes the perpetual price before the user counts and the annual price
	 * last.
	 */
	private OnPremiseAccountPackagePriceRangeData buildAccountPackageOnPremisePriceRange(AccountPackageOnPremisePriceRange accountPackagePriceRange) {
		Double annualPrice = accountPackagePriceRange.getAnnualPrice();
		BigDecimal annualPriceBD = new BigDecimal(annualPrice);
		Double perpetualPrice = accountPackagePriceRange.getPerpetualPrice();
		BigDecimal perpetualPriceBD = new BigDecimal(perpetualPrice);
		return new OnPremiseAccountPackagePriceRangeData(accountPackagePriceRange.getId().toString(), perpetualPriceBD
				.setScale(2, RoundingMode.HALF_UP).toPlainString(), accountPackagePriceRange.getMinUsersNb(), 
				accountPackagePriceRange.getMaxUsersNb(), annualPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString());
	}
	
	/**
	 * Closes the gap left by a deleted package by lowering, by one, the order of every package the
	 * service returns as following it. Each one is saved individually.
	 */
	private void reorderAccountPackageAfterDelete(AccountPackage accountPackage) {
        List<AccountPackage> nextPackages = accountPackageService.getAccountPackageAfterSelected(accountPackage, accountPackage.getType());
        for (AccountPackage packages : nextPackages) {
            int oldOrder = packages.getOrder();
            packages.setOrder(oldOrder - 1);
            accountPackageService.save(packages);
        }
	}

    /**
     * Down move: the package takes the target's order, and each package returned between them
     * drops by one. With orders 1..5, moving 2 after 4, if the service returns the packages at 3
     * and 4, they become 2 and 3 and the moved one becomes 4. The target's order is read before
     * the loop, which may lower the target itself.
     */
    private void reorderAccountPackageDownMove(AccountPackage accountPackage, AccountPackage afterAccountPackage, String type) {
        List<AccountPackage> nextPackages = accountPackageService.getAccountPackageBetweenSelected(accountPackage, afterAccountPackage, type);
        accountPackage.setOrder(afterAccountPackage.getOrder());
        accountPackageService.save(accountPackage);
        for (AccountPackage packages : nextPackages) {
            int oldOrder = packages.getOrder();
            packages.setOrder(oldOrder - 1);
            accountPackageService.save(packages);
        }
    }
    
    /**
     * Up move: the package lands just after the target, and the packages returned in between each
     * move back by one. With orders 1..5, moving 5 after 2, it gets 3, and if the service returns
     * the packages at 3 and 4, they become 4 and 5.
     */
    private void reorderAccountPackageUpMove(AccountPackage accountPackage, AccountPackage afterAccountPackage, String type) {
        List<AccountPackage> nextPackages = accountPackageService.getAccountPackageBetweenSelected(accountPackage, afterAccountPackage, type);
        accountPackage.setOrder(afterAccountPackage.getOrder() + 1);
        accountPackageService.save(accountPackage);
        for (AccountPackage packages : nextPackages) {
            int oldOrder = packages.getOrder();
            packages.setOrder(oldOrder + 1);
            accountPackageService.save(packages);
        }
    }

    /**
     * Moves a package to the front. Every package the service returns as coming before it is
     * pushed back by one, then the package takes order 1. From 1..4, moving 3 to the front turns 1
     * and 2 into 2 and 3, provided the service returns those two.
     */
    private void reorderAccountPackageAfterMoveToFirst(AccountPackage accountPackage, String type) {
        List<AccountPackage> nextPackages = accountPackageService.getAccountPackageBeforeSelected(accountPackage, type);
        for (AccountPackage packages : nextPackages) {
            int oldOrder = packages.getOrder();
            packages.setOrder(oldOrder + 1);
            accountPackageService.save(packages);
        }
        accountPackage.setOrder(1);
        accountPackageService.save(accountPackage);
    }
}

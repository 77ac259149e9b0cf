/*
 * Implements user storage and search on top of UserRepository, and also serves as the Spring
 * Security user details service under the bean name userDetailsService. Listing methods build a
 * zero-based PageRequest sorted newest first by createdAt. They combine UserSpecification criteria
 * with Specification and/or to exclude the connected user and restrict results to one account
 * name. Each listing has a count twin built from the same criteria, so a caller can work out the
 * number of pages. Default avatars come from AvatarService; every other call goes directly to the
 * repository.
 */
package com.ralvetro.qacoverage.service.user;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.repository.UserRepository;
import com.ralvetro.qacoverage.persistence.user.specification.UserSpecification;
import com.ralvetro.qacoverage.service.avatar.AvatarService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userDetailsService")
public class UserServiceImpl implements UserService, UserDetailsService {

	@Autowired
	private UserRepository userRepository;
	@Autowired
	private AvatarService avatarService;

	@Override
	@Transactional
	public User save(User user) {
		return userRepository.save(user);
	}

	@Override
	public String getDefaultAvatarForUser() {
		// Takes the first USER avatar returned for DEFAULT_USER, so the order of that list decides
		// which avatar is used when several match. An empty list makes get(0) throw
		// IndexOutOfBoundsException.
		List<Avatar> avatars = avatarService.getByTypeAndKeyContains(
				AvatarTypes.USER,
				"DEFAULT_USER");
		// be sure a default is in the list
		return avatars.get(0).getKey();
	}

	@Override
	public UserDetails loadUserByUsername(String usernameAndAccount) {
		// Null or blank input is rejected before any query runs; otherwise the whole string is
		// passed unchanged to findByUsername.
		if (usernameAndAccount != null && !usernameAndAccount.isBlank()){
			User user = userRepository.findByUsername(usernameAndAccount);
			if (user == null) {
				throw new UsernameNotFoundException(
						String.format("Username not found for account, username=%s ", usernameAndAccount));
			}
			return user;
		}
		throw new UsernameNotFoundException("Username and account must be provided");
	}

	@Override
	public User get(UUID id) {
		// A missing id yields null rather than an exception, so callers must check the result.
		return userRepository.findById(id).orElse(null);
	}

	@Override
	@Transactional
	public void delete(User user) {
		userRepository.delete(user);
	}

	@Override
	public List<User> getAllPerPageAndKeyword(final int selectedPage, final int limit, String keyword, User connectedUser, String accountName) {

		// PageRequest.of uses a zero-based page index: selectedPage 2 with limit 10 returns rows
		// 20 to 29 of the newest-first ordering. A negative page or a limit below 1 makes it throw
		// IllegalArgumentException.
		Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));

		/**
		 * Create and set specifications
		 */
		UserSpecification specLikeFullName = new UserSpecification(new SearchCriteria("fullName", "like", keyword));

		UserSpecification specLikeUsername = new UserSpecification(new SearchCriteria("email", "like", keyword));

		UserSpecification specStatus = new UserSpecification(new SearchCriteria("enabled", "equalEnabled", keyword));

		UserSpecification specLikeUserRole = new UserSpecification(new SearchCriteria("userRoleName", "likeUserRoleName", keyword));

		// connectedUser must be non-null because its id is read here; this criterion keeps the
		// caller out of their own listing.
		UserSpecification specNotEqualUserId = new UserSpecification(new SearchCriteria("id", "notEqual", connectedUser.getId()));

		UserSpecification specLikeAccount = new UserSpecification(new SearchCriteria("accountName", "equalAccount", accountName));

		// The filter is: not the connected user AND in the account AND (full name OR email OR role
		// name OR enabled status matches the keyword). The same keyword feeds all four criteria,
		// so one search term covers every column.
		return userRepository.findAll(Specification.where(specNotEqualUserId.and(specLikeAccount).and(specLikeFullName.or(specLikeUsername).or(specLikeUserRole).or(specStatus))), pagingResult).getContent();
	}

	@Override
	public int countAllByKeyword(String keyword, User connectedUser, String accountName) {

		/**
		 * Create and set specifications
		 */
		UserSpecification specLikeFullName = new UserSpecification(new SearchCriteria("fullName", "like", keyword));

		UserSpecification specLikeUsername = new UserSpecification(new SearchCriteria("email", "like", keyword));

		UserSpecification specStatus = new UserSpecification(new SearchCriteria("enabled", "equalEnabled", keyword));

		UserSpecification specLikeUserRole = new UserSpecification(new SearchCriteria("userRoleName", "likeUserRoleName", keyword));

		UserSpecification specNotEqualUserId = new UserSpecification(new SearchCriteria("id", "notEqual", connectedUser.getId()));

		UserSpecification specLikeAccount = new UserSpecification(new SearchCriteria("accountName", "equalAccount", accountName));

		// Uses exactly the filter of the single-keyword page query, so dividing this count by
		// limit gives that query's page total.
		return (int) userRepository.count(Specification.where(specNotEqualUserId.and(specLikeAccount).and(specLikeFullName.or(specLikeUsername).or(specLikeUserRole).or(specStatus))));
	}

	@Override
	public List<User> getAllPerPage(final int selectedPage, final int limit, User connectedUser, String accountName) {

		Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));

		// This derived query applies the same account and self-exclusion rules as countAll's
		// specifications, so the two stay in step.
		return userRepository.findAllByAccountNameAndIdNot(accountName, connectedUser.getId(),pagingResult).getContent();
	}

	@Override
	public int countAll(User connectedUser, String accountName) {
		UserSpecification specNotEqualUserId = new UserSpecification(new SearchCriteria("id", "notEqual", connectedUser.getId()));

		UserSpecification specEqualAccountName = new UserSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
		return (int) userRepository.count(Specification.where(specNotEqualUserId.and(specEqualAccountName)));
	}

	@Override
	public User getUserByEmailAndAccountName(String username, String accountName) {
		// The first argument is matched against the email column.
		return userRepository.findByEmailAndAccountName(username, accountName);
	}

	@Override
	public List<User> getAllPerPageAndKeyword(final int selectedPage, final int limit,
			String[] searchKeywords, User connectedUser, String accountName) {
		Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));

		// Create a list to hold the individual specifications
		List<Specification<User>> specs = new ArrayList<>();

		// Each keyword gets its own full filter, and the filters are joined with AND below. A user
		// must therefore match every keyword, each one on any of the four fields. With keywords qa
		// and admin, a user whose name holds qa and whose role holds admin matches; one that
		// matches only qa does not.
		for (String keyword : searchKeywords) {
			// Create and set specifications for each keyword
			UserSpecification specLikeFullName = new UserSpecification(new SearchCriteria("fullName", "like", keyword));
			UserSpecification specLikeUsername = new UserSpecification(new SearchCriteria("email", "like", keyword));
			UserSpecification specStatus = new UserSpecification(new SearchCriteria("enabled", "equalEnabled", keyword));
			UserSpecification specLikeUserRole = new UserSpecification(new SearchCriteria("userRoleName", "likeUserRoleName", keyword));
			UserSpecification specNotEqualUserId = new UserSpecification(new SearchCriteria("id", "notEqual", connectedUser.getId()));
			UserSpecification specLikeAccount = new UserSpecification(new SearchCriteria("accountName", "equalAccount", accountName));

			// Other users of the account matching the keyword on any field
			Specification<User> spec = Specification.where(specNotEqualUserId.and(specLikeAccount).and(specLikeFullName.or(specLikeUsername).or(specLikeUserRole).or(specStatus)));
			specs.add(spec);
		}

		// Combine all specifications using AND
		Specification<User> finalSpec = Specification.where(null);
		for (Specification<User> specification : specs) {
			finalSpec = finalSpec.and(specification);
		}

		return userRepository.findAll(finalSpec, pagingResult).getContent();
	}


	@Override
	public int countAllByKeyword(String[] searchKeywords, User connectedUser, String accountName) {
		// Create a list to hold the individual specifications for each keyword
		List<Specification<User>> specs = new ArrayList<>();

		// Mirrors the array search above criterion for criterion. A change to one must be made to
		// the other, or the counts will not match the pages.
		for (String keyword : searchKeywords) {
			// Create and set specifications for each keyword
			UserSpecification specLikeFullName = new UserSpecification(new SearchCriteria("fullName", "like", keyword));
			UserSpecification specLikeUsername = new UserSpecification(new SearchCriteria("email", "like", keyword));
			UserSpecification specStatus = new UserSpecification(new SearchCriteria("enabled", "equalEnabled", keyword));
			UserSpecification specLikeUserRole = new UserSpecification(new SearchCriteria("userRoleName", "likeUserRoleName", keyword));
			UserSpecification specNotEqualUserId = new UserSpecification(new SearchCriteria("id", "notEqual", connectedUser.getId()));
			UserSpecification specLikeAccount = new UserSpecification(new SearchCriteria("accountName", "equalAccount", accountName));

			// Other users of the account matching the keyword on any field
			Specification<User> spec = Specification.where(specNotEqualUserId.and(specLikeAccount).and(specLikeFullName.or(specLikeUsername).or(specLikeUserRole).or(specStatus)));
			specs.add(spec);
		}

		// Combine all specifications using AND
		Specification<User> finalSpec = Specification.where(null);
		for (Specification<User> specification : specs) {
			finalSpec = finalSpec.and(specification);
		}

		return (int) userRepository.count(finalSpec);
	}


	@Override
	public List<User> getUsersByAccountNotIn(List<UUID> ids, String accountName, User connectedUser) {
		// Adds the connected user's id to the caller's list so that user is left out of the
		// result. The list must be mutable, since an immutable one such as List.of throws
		// UnsupportedOperationException, and the caller sees the added id afterwards.
		ids.add(connectedUser.getId());
		// Both queries return only enabled users of the named account.
		return ids.isEmpty()?userRepository.findAllByAccountNameAndEnabled(accountName, true):userRepository.findByIdNotInAndAccountNameAndEnabled(ids, accountName, true);
	}

	@Override
	public List<User> getByAccountAndUserRolePrivilege(Account account, String privilegeName) {
		// The single privilege name is wrapped in a list because the repository query takes an In
		// collection; it matches users whose role has that privilege.
		return userRepository.findAllByAccountNameAndUserRoleAccountPrivilegesNameIn(account.getName(), List.of(privilegeName));
	}

	@Override
	public User getUserByUsername(String connectedUser) {
		return userRepository.findByUsername(connectedUser);
	}

	@Override
	public User getByAccountAndId(String accountName, UUID userId) {
		return userRepository.findByAccountNameAndId(accountName, userId);
	}

	@Override
	public List<User> getUsersByEmail(String email) {
		return userRepository.findByEmail(email);
	}

	@Override
	public User getUserByEmailAndAccountIsOnPremise(String email){
		// The license type is compared as the name string of the enum constant.
		return userRepository.findByEmailAndAccountLicenseType(email, AccountLicenseTypes.ON_PREMISE.name());
	}

	@Override
	public User getSuperAdminForQacoverageAccount() {
		// Both values are fixed strings, so this only finds the ROLE_ADMIN user in the account
		// named exactly qacoverage.
		return userRepository.findByAccountNameAndUserRoleName("qacoverage", "ROLE_ADMIN");
	}

	@Override
	public User getUserByUsernameAndPassword(String username, String password) {
		// The password is passed to the repository as given, so it must be in the same form as the
		// stored column value to match.
		User user = userRepository.findByUsernameAndPassword(username, password);

		return user;
	}
}

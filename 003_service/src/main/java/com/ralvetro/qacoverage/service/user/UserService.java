/*
 * Contract for user persistence and account-scoped queries. It covers saving, fetching and
 * deleting users, paged and counted listings that leave out the connected user, keyword searches,
 * and lookups by email, username, role privilege or license type.
 */
package com.ralvetro.qacoverage.service.user;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

public interface UserService {

	User save(User user);

	User get(UUID userId);

	void delete(User userToDelete);

	List<User> getAllPerPageAndKeyword(int selectedPage, int limit, String keyword, User connectedUser, String accontName);

	int countAllByKeyword(String keyword, User connectedUser, String accontName);

	List<User> getAllPerPage(int selectedPage, int limit, User connectedUser, String accontName);

	int countAll(User connectedUser, String accontName);

	User getUserByEmailAndAccountName(String username, String accountName);

	/**
	 * Array overload of the keyword search. Its count partner below must be given the same
	 * keywords and account so that page totals agree with page contents.
	 */
	List<User> getAllPerPageAndKeyword(int selectedPage, int limit, String[] searchKeywords, User connectedUser,
			String accontName);

	int countAllByKeyword(String[] searchKeywords, User connectedUser, String accontName);

	String getDefaultAvatarForUser();

	/**
	 * Returns enabled users of the account whose ids are not in the list.
	 */
	List<User> getUsersByAccountNotIn(List<UUID> ids, String accountName, User connectedUser);

	List<User> getByAccountAndUserRolePrivilege(Account account, String privilegeName);

	User getUserByUsername(String connectedUser);

	User getByAccountAndId(String accountName, UUID userId);

	List<User> getUsersByEmail(String email);

	User getUserByEmailAndAccountIsOnPremise(String email);

	User getSuperAdminForQacoverageAccount();

	public User getUserByUsernameAndPassword(String username, String password);
}

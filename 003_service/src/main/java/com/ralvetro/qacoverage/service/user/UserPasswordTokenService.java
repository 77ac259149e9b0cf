/*
 * Contract for creating password tokens for a user, looking them up by token string, and deleting
 * them.
 */
package com.ralvetro.qacoverage.service.user;

import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.entity.UserPasswordToken;

public interface UserPasswordTokenService {
    UserPasswordToken getByToken(String token);
    String createPasswordToken(User connectedUser);
    void delete(UserPasswordToken resetPasswordToken);
}

/*
 * Spring service that hands each AvatarService call to AvatarRepository and returns its result as
 * is. getRandomStatusAvatar builds on getByType to draw one entry from the STATUS_FIELD avatars.
 */
package com.ralvetro.qacoverage.service.avatar;

import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;
import com.ralvetro.qacoverage.persistence.repository.AvatarRepository;

import java.util.List;
import java.util.Random;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AvatarServiceImpl implements AvatarService {

    @Autowired
    private AvatarRepository avatarRepository;

    @Override
    public Avatar getByKey(String avatarKey) {
        return avatarRepository.findByKey(avatarKey);
    }

    @Override
    public Avatar save(Avatar avatar) {
        return avatarRepository.save(avatar);
    }

    @Override
    public Avatar getByKeyAndType(String avatarKey, AvatarTypes type) {
        return avatarRepository.findByKeyAndType(avatarKey, type);
    }

    @Override
    public List<Avatar> getByType(AvatarTypes type) {
        return avatarRepository.findByType(type);
    }

    @Override
    public List<Avatar> getByTypeAndKeyContains(AvatarTypes type, String key) {
        return avatarRepository.findByTypeAndKeyContains(type, key);
    }

    @Override
    public Avatar getRandomStatusAvatar() {
        List<Avatar> avatars = getByType(AvatarTypes.STATUS_FIELD);
        // A fresh Random picks an index in [0, size), so with 3 avatars the index is 0, 1 or 2; an
        // empty list makes nextInt(0) throw IllegalArgumentException.
        return avatars.get(new Random().nextInt(avatars.size()));
    }
}

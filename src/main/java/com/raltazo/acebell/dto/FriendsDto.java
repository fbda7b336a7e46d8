/*
 * Wraps a Friends record with a share id and a shared flag so it can be listed through the
 * index-bar library's BaseIndexPinyinBean. getTarget supplies the friend's nickname as the text
 * that base class works from.
 */
package com.raltazo.acebell.dto;

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean;

public class FriendsDto extends BaseIndexPinyinBean {
    private Friends friend;
    private int shareId;
    private boolean isShared;

    public FriendsDto(Friends friend, int shareId, boolean flag) {
        this.friend = friend;
        this.shareId = shareId;
        this.isShared = flag;
    }

    public Friends getFriend() {
        return friend;
    }

    public int getShareId() {
        return shareId;
    }

    @Override
    public String getTarget() {
        // Needs a non-null friend; a null friend throws NullPointerException here.
        return this.friend.getFriendNickName();
    }

    public boolean isShared() {
        return isShared;
    }

    public void setFriend(Friends friend) {
        this.friend = friend;
    }

    public void setShareId(int shareId) {
        this.shareId = shareId;
    }

    public void setShared(boolean shared) {
        isShared = shared;
    }
}

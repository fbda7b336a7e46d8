/*
 * Holds one post, its pictures and its replies. Every class here is Serializable, so the whole
 * post can be serialized as one object graph. Both lists start empty rather than null, so a post
 * with no pictures or replies can be iterated at once. setZanCnt lets the like count change
 * locally.
 */
package com.raltazo.acebell.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A life-circle post as the picture-details screen shows it: the topic with its author, pictures,
 * likes (zanCnt, and zanId the viewer's own like) and replies.
 */
public class CircleListBean implements Serializable {
    private int id;
    private int createPerson;
    private String createPersonName;
    private String topicContent;
    private String createTm;
    private int zanCnt;
    private int zanId;
    /**
     * Starts empty, and there is no setter, so only field-level filling replaces this list.
     */
    private List<Images> imgs = new ArrayList<>();
    /**
     * Starts empty, but setReplys(null) makes getReplys return null.
     */
    private List<Replys> replys = new ArrayList<>();

    /**
     * A picture of the post. Its id is a String here, while Replys uses int ids.
     */
    public static class Images implements Serializable {
        private String id;
        private String imgUrl;

        public String getId() {
            return id;
        }

        public String getImgUrl() {
            return imgUrl;
        }
    }

    /**
     * One reply: createPerson wrote it to toPerson, and both ids and both display names are kept
     * side by side. Unlike most of the post's fields, every field of a reply has a setter, so a
     * reply can be built field by field.
     */
    public static class Replys implements Serializable {
        private int id;
        private int toPerson;
        private int createPerson;
        private String replyContent;
        private String toPersonName;
        private String createPersonName;
        private String createTm;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getToPerson() {
            return toPerson;
        }

        public void setToPerson(int toPerson) {
            this.toPerson = toPerson;
        }

        public int getCreatePerson() {
            return createPerson;
        }

        public void setCreatePerson(int createPerson) {
            this.createPerson = createPerson;
        }

        public String getReplyContent() {
            return replyContent;
        }

        public void setReplyContent(String replyContent) {
            this.replyContent = replyContent;
        }

        public String getToPersonName() {
            return toPersonName;
        }

        public void setToPersonName(String toPersonName) {
            this.toPersonName = toPersonName;
        }

        public String getCreatePersonName() {
            return createPersonName;
        }

        public void setCreatePersonName(String createPersonName) {
            this.createPersonName = createPersonName;
        }

        public String getCreateTm() {
            return createTm;
        }

        public void setCreateTm(String createTm) {
            this.createTm = createTm;
        }
    }

    public int getId() {
        return id;
    }

    public int getCreatePerson() {
        return createPerson;
    }

    public String getCreatePersonName() {
        return createPersonName;
    }

    public String getTopicContent() {
        return topicContent;
    }

    public String getCreateTm() {
        return createTm;
    }

    public int getZanCnt() {
        return zanCnt;
    }

    /**
     * Only the count is writable; zanId has no setter, so the viewer's own like id stays as
     * loaded.
     */
    public void setZanCnt(int zanCnt) {
        this.zanCnt = zanCnt;
    }

    public int getZanId() {
        return zanId;
    }

    public List<Images> getImgs() {
        return imgs;
    }

    public List<Replys> getReplys() {
        return replys;
    }

    /**
     * Replaces the list object itself. getReplys hands out the live list, so adding to what it
     * returns changes this post.
     */
    public void setReplys(List<Replys> replys) {
        this.replys = replys;
    }
}

/*
 * One topic, passed between screens as a Serializable together with its pictures. imgs starts as
 * an empty list, so a topic without pictures gives an empty list, not null, unless the field is
 * overwritten with null.
 */
package com.raltazo.acebell.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One topic of a user's page (/topic/list.html): its text, its time "yyyy-MM-dd HH:mm:ss" and its
 * pictures. isFirst is not sent: the page marks the first topic of each month with it.
 */
public class TopicListBean implements Serializable {
    private int id;
    private String topiccontent;
    private String createtm;
    private List<Images> imgs = new ArrayList<>();
    /**
     * transient makes Java serialization skip this field, so a topic read back from a stream has
     * isFirst false and must be marked again.
     */
    private transient boolean isFirst;

    /**
     * Declared static, so an Images object holds no reference to its topic. It must be
     * Serializable because imgs is written along with the topic.
     */
    public static class Images implements Serializable {
        private String id;
        private String imgUrl;
        /** "1" a picture. */
        private String contentType;

        public String getId() {
            return id;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public String getContentType() {
            return contentType;
        }
    }

    public int getId() {
        return id;
    }

    public String getTopiccontent() {
        return topiccontent;
    }

    public String getCreatetm() {
        return createtm;
    }

    public List<Images> getImgs() {
        return imgs;
    }

    public boolean isFirst() {
        return isFirst;
    }

    /**
     * Only the screen sets this, after ordering the topics; parsing never sets it.
     */
    public void setFirst(boolean first) {
        isFirst = first;
    }
}

package com.bravira.chelseatransfer.model;

/**
 * One row of the feed: a story's link and its headline in content, or for a time-slot header an
 * empty link and the slot's text in content.
 */
public class BreakingNew {

    private String link;

    private String content;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

package com.bravira.chelseatransfer.model;

/**
 * One row of the feed. The feed stores a story's link in title and its headline in content; a
 * time-slot header has an empty title and the slot's text in content.
 */
public class BreakingNew {

    private String title;

    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

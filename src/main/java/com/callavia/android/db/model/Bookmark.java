package com.callavia.android.db.model;

import java.util.Objects;

/** A saved item. Two bookmarks are the same when their ids are. */
public class Bookmark {

    public String id;
    public String title;
    public String date;
    public String contentType;
    public String previewUrl;
    public String mediaUrl;
    public boolean synced;

    /**
     * Only id counts, so bookmarks with equal ids are equal whatever their synced flag or title;
     * two null ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Bookmark && Objects.equals(id, ((Bookmark) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}

/*
 * Holds the twelve string fields shared by video and playlist rows. Nine of them have getters and
 * setters. Tags, orgin and actor have getters only, so no code here sets them except copyTo. The
 * class is Serializable, so a row and all its fields can be written out as one object.
 */
package b00li.vms;

import java.io.Serializable;

/** The fields that a VMS video (VodInfo) and a VMS playlist (PlaylistInfo) both carry, as the server replies them. */
public abstract class VmsItem implements Serializable {
    /**
     * Every field is a String, createdTime included, so any date handling is left to callers.
     */
    private String id;
    /**
     * linkId can be null. RelatedVideoClickListener then falls back to id as the play-history key.
     */
    private String linkId;
    private String name;
    private String description;
    private String vodType;
    /**
     * RelatedVideoClickListener passes playpath, together with name, into the detail screen's play
     * parameters.
     */
    private String playpath;
    private String assets1;
    private String createdTime;
    private String tags;
    private String orgin;
    private String actor;
    private String thumbnail;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVodType() {
        return vodType;
    }

    public void setVodType(String vodType) {
        this.vodType = vodType;
    }

    public String getPlaypath() {
        return playpath;
    }

    public void setPlaypath(String playpath) {
        this.playpath = playpath;
    }

    public String getAssets1() {
        return assets1;
    }

    public void setAssets1(String assets1) {
        this.assets1 = assets1;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getTags() {
        return tags;
    }

    public String getOrgin() {
        return orgin;
    }

    public String getActor() {
        return actor;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /** Copies the shared fields into the other kind of row (a playlist shown as a video, or back). */
    protected void copyTo(VmsItem o) {
        // Only the references are copied. Strings are immutable, so later changes to one row never
        // show in the other.
        o.id = id;
        o.linkId = linkId;
        o.name = name;
        o.description = description;
        o.vodType = vodType;
        o.playpath = playpath;
        o.assets1 = assets1;
        o.createdTime = createdTime;
        o.tags = tags;
        o.orgin = orgin;
        o.actor = actor;
        o.thumbnail = thumbnail;
    }
}

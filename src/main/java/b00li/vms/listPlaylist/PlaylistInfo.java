package b00li.vms.listPlaylist;

import java.io.Serializable;

import b00li.vms.listVideo.VodInfo;

/** A VMS playlist (a series with episodes) as the server replies it. */
public class PlaylistInfo implements Serializable {
    private String id;
    private String linkId;
    private String name;
    private String description;
    private String vodType;
    private String playpath;
    private String assets1;
    private String createdTime;
    private String tags;
    private String orgin;
    private String actor;
    private Float rate = 0f;
    private Integer episodes;
    private String assets1StorageId;
    private String assets1SliceId;
    private String assets1Path;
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

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getOrgin() {
        return orgin;
    }

    public void setOrgin(String orgin) {
        this.orgin = orgin;
    }

    public String getActor() {
        return actor;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public Float getRate() {
        return rate;
    }

    public void setRate(Float rate) {
        this.rate = rate;
    }

    public Integer getEpisodes() {
        return episodes;
    }

    public void setEpisodes(Integer episodes) {
        this.episodes = episodes;
    }

    public String getAssets1StorageId() {
        return assets1StorageId;
    }

    public void setAssets1StorageId(String assets1StorageId) {
        this.assets1StorageId = assets1StorageId;
    }

    public String getAssets1SliceId() {
        return assets1SliceId;
    }

    public void setAssets1SliceId(String assets1SliceId) {
        this.assets1SliceId = assets1SliceId;
    }

    public String getAssets1Path() {
        return assets1Path;
    }

    public void setAssets1Path(String assets1Path) {
        this.assets1Path = assets1Path;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /** The same item as a video row; the episode count becomes the last episode. */
    public VodInfo toVodInfo() {
        VodInfo o = new VodInfo();
        o.setId(id);
        o.setLinkId(linkId);
        o.setName(name);
        o.setDescription(description);
        o.setVodType(vodType);
        o.setPlaypath(playpath);
        o.setAssets1(assets1);
        o.setCreatedTime(createdTime);
        o.setTags(tags);
        o.setOrgin(orgin);
        o.setActor(actor);
        o.setRate(rate == null ? 0f : rate);
        o.setThumbnail(thumbnail != null ? thumbnail : assets1);
        o.setLastEpisode(episodes == null ? 0 : episodes);
        return o;
    }
}

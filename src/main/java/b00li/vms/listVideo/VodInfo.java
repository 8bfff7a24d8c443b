package b00li.vms.listVideo;

import java.io.Serializable;

import b00li.vms.listPlaylist.PlaylistInfo;

/**
 * A VMS item (video, playlist or folder) as the server replies it; thumbnail, nav, position,
 * episodes and last access are kept by the app (history, detail screen).
 */
public class VodInfo implements Serializable {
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
    private float rate;
    private Integer no;
    private String thumbnail;
    private String nav;
    private long position;
    private int currentEpisode;
    private int lastEpisode;
    private long lastAccessTime;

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

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public Integer getNo() {
        return no;
    }

    public void setNo(Integer no) {
        this.no = no;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getNav() {
        return nav;
    }

    public void setNav(String nav) {
        this.nav = nav;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getCurrentEpisode() {
        return currentEpisode;
    }

    public void setCurrentEpisode(int currentEpisode) {
        this.currentEpisode = currentEpisode;
    }

    public int getLastEpisode() {
        return lastEpisode;
    }

    public void setLastEpisode(int lastEpisode) {
        this.lastEpisode = lastEpisode;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    /** The same item as a playlist row (search results, history). */
    public PlaylistInfo toPlayListInfo() {
        PlaylistInfo o = new PlaylistInfo();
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
        o.setRate(rate);
        o.setThumbnail(thumbnail);
        return o;
    }
}

package b00li.vms.listVideo;

import b00li.vms.VmsItem;
import b00li.vms.listPlaylist.PlaylistInfo;

/**
 * A VMS item (video, playlist or folder) as the server replies it; thumbnail, nav, position,
 * current and last episode and last access are kept by the app (history, detail screen).
 */
public class VodInfo extends VmsItem {
    private float rate;
    private Integer no;
    private String nav;
    private long position;
    private int currentEpisode;
    private int lastEpisode;
    private long lastAccessTime;

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public Integer getNo() {
        return no;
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

    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    /** The same item as a playlist row (search results, history). */
    public PlaylistInfo toPlayListInfo() {
        PlaylistInfo o = new PlaylistInfo();
        copyTo(o);
        o.setRate(rate);
        return o;
    }
}

package b00li.vms.listPlaylist;

import b00li.vms.VmsItem;
import b00li.vms.listVideo.VodInfo;

/** A VMS playlist (a series with episodes) as the server replies it. */
public class PlaylistInfo extends VmsItem {
    private Float rate = 0f;
    private Integer episodes;
    private String assets1StorageId;
    private String assets1SliceId;
    private String assets1Path;

    public Float getRate() {
        return rate;
    }

    public void setRate(Float rate) {
        this.rate = rate;
    }

    public Integer getEpisodes() {
        return episodes;
    }

    public String getAssets1StorageId() {
        return assets1StorageId;
    }

    public String getAssets1SliceId() {
        return assets1SliceId;
    }

    public String getAssets1Path() {
        return assets1Path;
    }

    /** The same item as a video row; the episode count becomes the last episode. */
    public VodInfo toVodInfo() {
        VodInfo o = new VodInfo();
        copyTo(o);
        o.setRate(rate == null ? 0f : rate);
        o.setThumbnail(getThumbnail() != null ? getThumbnail() : getAssets1());
        o.setLastEpisode(episodes == null ? 0 : episodes);
        return o;
    }
}

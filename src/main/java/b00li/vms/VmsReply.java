package b00li.vms;

import java.io.Serializable;
import java.util.List;

/** The VMS reply: one page of items and the paging figures (videos: listVideo.ResPojo, playlists: listPlaylist.ResPojo). */
public abstract class VmsReply<T> implements Serializable {
    private List<T> result;
    private Integer pageNo;
    private Integer pageSize;
    private Integer pageCount;
    private Integer total;

    public List<T> getResult() {
        return result;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public Integer getTotal() {
        return total;
    }
}

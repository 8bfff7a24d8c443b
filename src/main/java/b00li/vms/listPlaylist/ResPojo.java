package b00li.vms.listPlaylist;

import java.io.Serializable;
import java.util.List;

/** The VMS reply: one page of items and the paging figures. */
public class ResPojo implements Serializable {
    private List<PlaylistInfo> result;
    private Integer pageNo;
    private Integer pageSize;
    private Integer pageCount;
    private Integer total;

    public List<PlaylistInfo> getResult() {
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

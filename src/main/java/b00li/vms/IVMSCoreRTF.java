package b00li.vms;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * The VMS API. Every call is a GET of the one path below, relative to the VOD host; the action
 * and its arguments travel in the query.
 */
public interface IVMSCoreRTF {
    String PATH = "api";

    @GET(PATH)
    Call<b00li.vms.listVideo.ResPojo> getVideoInfo(@QueryMap Map<String, String> options);

    @GET(PATH)
    Call<b00li.vms.listVideo.ResPojo> ListVideos(@QueryMap Map<String, String> options);

    @GET(PATH)
    Call<b00li.vms.listVideo.ResPojo> searchVideos(@QueryMap Map<String, String> options);

    @GET(PATH)
    Call<b00li.vms.listPlaylist.ResPojo> ListPlaylist(@QueryMap Map<String, String> options);

    @GET(PATH)
    Call<b00li.vms.listPlaylist.ResPojo> searchPlaylist(@QueryMap Map<String, String> options);
}

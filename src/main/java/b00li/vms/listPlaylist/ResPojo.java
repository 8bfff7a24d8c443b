package b00li.vms.listPlaylist;

import b00li.vms.VmsReply;

/** The VMS reply to the playlist actions: one page of playlists. */
public class ResPojo extends VmsReply<PlaylistInfo> {
}

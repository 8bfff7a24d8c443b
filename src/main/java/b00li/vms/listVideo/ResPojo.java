package b00li.vms.listVideo;

import b00li.vms.VmsReply;

/** The VMS reply to the video actions: one page of videos. */
public class ResPojo extends VmsReply<VodInfo> {
}

package com.qualcomm.qce.allplay.controllersdk;

import java.util.List;

/** Stand-in (AllPlay controller SDK): the items of a playlist range, or the error that kept them. */
public class PlaylistData {
    public Error error;
    public List<MediaItem> mediaItemList;

    PlaylistData(Error error, List<MediaItem> mediaItemList) {
        this.error = error;
        this.mediaItemList = mediaItemList;
    }
}

package com.qualcomm.qce.allplay.controllersdk;

/**
 * Stand-in (AllPlay controller SDK): one entry of a playlist, the URL a speaker plays with its
 * tags. A playlist hands back the very items it was given.
 */
public class MediaItem {
    private String title;
    private String url;
    private String artist;
    private String album;
    private int duration;

    public MediaItem() {
    }

    public MediaItem(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /** In ms; 0 when unknown. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** The radio channel an item comes from; the items of this stand-in name none. */
    public String getChannel() {
        return null;
    }

    /**
     * The input a speaker plays from instead of the network (such as "bluetooth"); the speakers of
     * this stand-in only play their playlists.
     */
    public String getContentSource() {
        return null;
    }
}

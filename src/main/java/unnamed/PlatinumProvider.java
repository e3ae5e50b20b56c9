/*
 * Publishes media-router routes for the DLNA renderers that the MediaController discovers, and
 * drives playback on a selected renderer. Discovery requests arrive through
 * onDiscoveryRequestChanged and become messages on a private HandlerThread, which start, refresh
 * or stop the controller's search. Controller callbacks post work onto getHandler() to update the
 * per-renderer RendererInfo map and republish the route descriptor. State variable changes are
 * also forwarded to the PlatinumRouteController of a selected route. That controller sends open,
 * play, pause, seek, stop and volume commands, and derives playback state and an estimated
 * position from the renderer's TransportState, CurrentTrackURI and RelTime reports.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.plutonisoft.platinum.MediaController;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlSerializer;

public final class PlatinumProvider extends BaseRouteProvider implements Handler.Callback {

    private static final Logger LOG = LoggerFactory.getLogger("PlatinumProvider");

    /**
     * Control filters attached to every published route; built once in the static block.
     */
    private static final ArrayList<IntentFilter> intentFilters;

    /**
     * Bound to handlerThread and this class as callback, so discovery messages 1 (stop) and 2
     * (start or rescan) run in handleMessage on that thread.
     */
    private Handler handler = null;

    private HandlerThread handlerThread = null;

    private MediaController mediaController = null;

    /**
     * Renderer data keyed by the uuid the controller reports; the uuid is also used as the route
     * id, so lookups by routeId use the same keys.
     */
    private HashMap<String, RendererInfo> rendererInfos = new HashMap<>();

    /**
     * Controllers created by onCreateRouteController, keyed by route id; an entry keeps its
     * renderer from being removed and keeps discovery running when the request goes away.
     */
    private HashMap<String, PlatinumRouteController> rendererControllers = new HashMap<>();

    public PlatinumProvider(final Context context) {
        super(context);

        this.mediaController = new MediaController();

        // The thread is started before the Handler is built because getLooper returns null for a
        // thread that has not been started.
        handlerThread = new HandlerThread("PlatinumProvider");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper(), this);
    }

    /**
     * Returns the field that follows the MIME type in a protocolInfo string. Stream types 1 and 2
     * try the fallback table first, type 3 maps audio/wav to "*", and type 4 maps image/jpg and
     * image/png to "DLNA.ORG_OP=01". Anything not settled there, including type 0 as used by
     * buildDidlXml, falls through to the main table, and an unlisted type gives "*". Example: (1,
     * "audio/mpeg") gives "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01", while (0, "audio/ogg") gives "*".
     */
    public static String getDlnaProfile(int streamType, String mimeType) {

        // Both tables are filled lazily on the first call and keyed by the exact MIME string, so a
        // type with parameters such as ";rate=44100" only matches where that exact string is
        // listed.
        if (dlnaProfiles == null) {
            dlnaProfiles = new HashMap<>();
            dlnaProfiles.put("image/gif", "DLNA.ORG_PN=GIF_LRG");
            dlnaProfiles.put("image/jpeg", "DLNA.ORG_PN=JPEG_LRG");
            dlnaProfiles.put("image/jp2", "DLNA.ORG_PN=JPEG_LRG");
            dlnaProfiles.put("image/png", "DLNA.ORG_PN=PNG_LRG");
            dlnaProfiles.put("image/bmp", "DLNA.ORG_PN=BMP_LRG");
            dlnaProfiles.put("image/tiff", "DLNA.ORG_PN=TIFF_LRG");
            dlnaProfiles.put("audio/L16", "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("audio/L16;rate=44100;channels=2", "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("audio/L16;rate=44100;channels=1", "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("audio/L16;rate=32000;channels=1", "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("audio/mpeg", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("audio/mp4", "DLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("audio/x-ms-wma", "DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("audio/wav", "DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("audio/x-wav", "DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("video/avi", "DLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("video/mp4", "DLNA.ORG_PN=MPEG4_P2_SP_AAC;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("video/mpeg", "DLNA.ORG_PN=MPEG_PS_PAL;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("video/quicktime", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("video/x-ms-wmv", "DLNA.ORG_PN=WMVHIGH_BASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("video/x-msvideo", "DLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("video/x-ms-asf", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            dlnaProfiles.put("video/x-matroska", "DLNA.ORG_OP=01;DLNA.ORG_CI=0");
            dlnaProfiles.put("video/x-flv", "DLNA.ORG_OP=01;DLNA.ORG_CI=0");
            fallbackDlnaProfiles = new HashMap<>();
            fallbackDlnaProfiles.put("video/quicktime", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            fallbackDlnaProfiles.put("video/mp4", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            fallbackDlnaProfiles.put("audio/wav", "DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            fallbackDlnaProfiles.put("audio/mp4", "DLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            fallbackDlnaProfiles.put("audio/mpeg", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01");
            fallbackDlnaProfiles.put("audio/x-ms-wma", "DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
        }

        String result;

        switch (streamType) {
            case 1:
            case 2:
                result = fallbackDlnaProfiles.get(mimeType);
                if (result != null) {
                    return result;
                }
                // A miss in the fallback table drops through to the main table below.
                break;
            case 3:
                if ("audio/wav".equals(mimeType)) {
                    return "*";
                }
                break;
            case 4:
                if ("image/jpg".equals(mimeType) || "image/png".equals(mimeType)) {
                    return "DLNA.ORG_OP=01";
                }
                break;
        }

        result = dlnaProfiles.get(mimeType);
        return result != null ? result : "*";
    }

    /**
     * Main MIME-to-profile table, null until the first getDlnaProfile call.
     */
    private static HashMap<String, String> dlnaProfiles = null;

    /**
     * Alternative profiles tried first for stream types 1 and 2; also filled on the first call.
     */
    private static HashMap<String, String> fallbackDlnaProfiles = null;

    static {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        intentFilter.addAction(MediaControlIntent.ACTION_PLAY);
        intentFilter.addAction(MediaControlIntent.ACTION_SEEK);
        intentFilter.addAction(MediaControlIntent.ACTION_GET_STATUS);
        intentFilter.addAction(MediaControlIntent.ACTION_PAUSE);
        intentFilter.addAction(MediaControlIntent.ACTION_RESUME);
        intentFilter.addAction(MediaControlIntent.ACTION_STOP);
        intentFilter.addDataScheme("http");
        intentFilter.addDataScheme("https");
        addMimeType(intentFilter, "audio/*");

        intentFilters = new ArrayList<>();
        intentFilters.add(intentFilter);
    }

    public static void register(Context context) {
        registerProvider(context, PlatinumProvider.class);
    }

    /**
     * Wraps the checked MalformedMimeTypeException in a RuntimeException, so a bad pattern
     * surfaces when the class is initialised.
     */
    private static void addMimeType(IntentFilter intent, String mimeType) {
        try {
            intent.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops all controllers and renderer info. The descriptor is republished only if renderers
     * existed, so an already empty route list is not published again.
     */
    private void clearRenderers() {
        this.rendererControllers.clear();

        if (this.rendererInfos.size() > 0) {
            this.rendererInfos.clear();
            publishDescriptor();
        }
    }

    /**
     * Callbacks from the MediaController. Each one posts its map work to getHandler(), so
     * rendererInfos and rendererControllers are updated in handler tasks rather than on the
     * calling thread.
     */
    private MediaController.Callbacks mediaCallbacks = new MediaController.Callbacks() {

        // Logs the report and queues registration of the renderer; the queued task, not this
        // method, decides whether the renderer is new.
        @Override
        public boolean mediaRendererAdded(final String uuid, final String name, final String desc) {
            LOG.info("mediaRendererAdded uuid=" + uuid + " name=" + name);
            getHandler().post(new Runnable() {
                public void run() {
                    // A repeated report for a known uuid is ignored, so the state variables
                    // already collected for it are kept.
                    if (rendererInfos.containsKey(uuid) == false) {
                        rendererInfos.put(uuid, new RendererInfo(name, desc));
                        // Requests the renderer's info right after registering it, then publishes
                        // the new route.
                        mediaController.getInfo(uuid);
                        publishDescriptor();
                    }
                }
            });
            return true;
        }

        @Override
        public void mediaRendererRemoved(final String uuid) {
            LOG.info("mediaRendererRemoved uuid=" + uuid);
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // A renderer that has a live controller is kept, so a selected route does not
                    // vanish from the descriptor while it is in use.
                    if (rendererControllers.containsKey(uuid)) {
                        return;
                    }

                    if (rendererInfos.remove(uuid) != null) {
                        publishDescriptor();
                    }
                }
            });
        }

        @Override
        public void mediaRendererStateVariableChanged(final String uuid, final String name, final String value) {
            LOG.info("mediaRendererStateVariableChanged uuid=" + uuid + " name=" + name + " value=" + value);

            // Empty names or values are dropped before posting. This keeps the stored values
            // non-null, which onStateVariableChanged relies on when it calls equals on them.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
                return;
            }

            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    RendererInfo rendererInfo = rendererInfos.get(uuid);
                    if (rendererInfo == null) {
                        LOG.warn("could not find media renderer info for uuid=" + uuid);
                        return;
                    }

                    // Every variable is stored, including unrecognised ones, so controllers can
                    // read any of them from stateVariables.
                    rendererInfo.stateVariables.put(name, value);

                    // Whichever of the two volume names arrives last becomes the one getVolume
                    // reads. The descriptor is republished so the route volume follows the
                    // renderer.
                    if ("Volume".equals(name) || "Volume:Master".equals(name)) {
                        rendererInfo.volumeVariable = name;
                        publishDescriptor();
                    }

                    if ("CurrentTransportActions".equals(name)) {
                        // Example: "Play,Stop,Seek" lowercases and splits into play, stop and
                        // seek, so supportsSeek becomes true; a later list without seek sets it
                        // back to false.
                        String[] actions = value.toLowerCase().split(",");
                        List<String> actionList = Arrays.asList(actions);
                        rendererInfo.supportsSeek = actionList.contains("seek");
                    }

                    // Forwarded after storing, so the controller reads the new value from
                    // stateVariables.
                    PlatinumRouteController controller = rendererControllers.get(uuid);
                    if (controller != null) {
                        controller.onStateVariableChanged(name);
                    }
                }
            });
        }
    };

    /**
     * Rebuilds the whole provider descriptor from rendererInfos each time, one connected remote
     * route per renderer. The volume maximum of 50 matches getVolume halving the renderer's value,
     * so a stored 80 is published as 40.
     */
    private void publishDescriptor() {
        MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();

        for (String uuid : rendererInfos.keySet()) {
            RendererInfo rendererInfo = rendererInfos.get(uuid);
            MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(uuid, rendererInfo.name)
                    .setDescription("DLNA")
                    .setConnectionState(MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED)
                    .addControlFilters(intentFilters)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setPlaybackStream(AudioManager.STREAM_MUSIC)
                    .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                    .setVolume(rendererInfo.getVolume())
                    .setVolumeMax(50)
                    .build();
            builder.addRoute(route);
        }

        setDescriptor(builder.build());
    }

    /**
     * Runs on handlerThread. Message 1 stops the search and posts clearRenderers. Message 2 starts
     * searching if the controller is not running, or asks for an immediate search when it is
     * already running and the request is an active scan. Other codes return false so the Handler
     * treats them as unhandled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                this.mediaController.stopSearching();
                // Clearing is posted to getHandler(), so it runs alongside the other map updates
                // rather than on this thread.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        clearRenderers();
                    }
                });
                break;
            }
            case 2: {
                // start or restart
                Boolean activeScan = (Boolean) msg.obj;
                if (!this.mediaController.isRunning()) {
                    this.mediaController.startSearching(this.mediaCallbacks);
                } else if (activeScan) {
                    // already running: search again
                    this.mediaController.searchNow();
                }
                break;
            }
            default:
                return false;
        }

        return true;
    }

    /**
     * Reuses the controller already made for a route, so repeated calls share one playback state.
     * Returns null when the route id has no renderer info, for example after the renderer was
     * removed.
     */
    @Override
    public RouteController onCreateRouteController(String routeId) {
        PlatinumRouteController controller = this.rendererControllers.get(routeId);

        if (controller == null) {
            RendererInfo rendererInfo = this.rendererInfos.get(routeId);
            if (rendererInfo == null) {
                LOG.warn("could not get renderer info for routeId: " + routeId);
                return null;
            }
            controller = new PlatinumRouteController(getContext(), routeId, rendererInfo);
            this.rendererControllers.put(routeId, controller);
        }

        return controller;
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        // All queued discovery messages are dropped first, so only the latest request takes
        // effect.
        this.handler.removeCallbacksAndMessages(null);
        if (request != null) {
            // start or restart
            this.handler.sendMessage(this.handler.obtainMessage(2, request.isActiveScan()));
        } else {
            // stop if no renderers selected
            if (this.rendererControllers.size() == 0) {
                this.handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Per-renderer data gathered from the controller callbacks; changed in getHandler() tasks and
     * read by publishDescriptor and the route controller.
     */
    static class RendererInfo {

        public RendererInfo(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String name;

        public String description;

        /**
         * Latest value of every reported variable, keyed by variable name.
         */
        public HashMap<String, String> stateVariables = new HashMap<>();

        /**
         * Name of the variable that holds the volume; null until one is reported.
         */
        public String volumeVariable;

        /**
         * Set from CurrentTransportActions; false until that variable arrives.
         */
        public boolean supportsSeek;

        /**
         * Converts the renderer's volume to the route scale by halving with integer division, so
         * "75" becomes 37. Returns 0 when no volume variable is known, the value is missing, or it
         * does not parse.
         */
        public int getVolume() {

            if (this.volumeVariable != null) {
                String value = this.stateVariables.get(this.volumeVariable);
                if (value != null) {
                    try {
                        return Integer.parseInt(value) / 2;
                    } catch (Exception err) {
                        LOG.warn("error parsing Volume: " + value);
                    }
                }
            }

            return 0;
        }

        /**
         * Parses the stored RelTime as a plain integer; returns -1 when it is absent or not a
         * plain integer.
         */
        public long getRelTime() {
            String value = this.stateVariables.get("RelTime");
            if (value != null) {
                try {
                    return Long.parseLong(value);
                } catch (Exception err) {
                    LOG.warn("error parsing RelTime: " + value);
                }
            }

            return -1;
        }

    }

    /**
     * Controls one selected renderer. prepare sends a URI, and the renderer's CurrentTrackURI
     * report marks it as loaded. From then on, transport reports update transportStateCode and the
     * local position clock that fillStatus reads.
     */
    final class PlatinumRouteController extends BaseItemRouteController {

        public PlatinumRouteController(Context context, String routeId, RendererInfo rendererInfo) {
            super(context, routeId);
            this.rendererInfo = rendererInfo;
        }

        private RendererInfo rendererInfo = null;

        /**
         * URI the renderer has confirmed as its current track.
         */
        private String loadedUri;

        /**
         * URI sent by prepare and not yet confirmed; cleared once CurrentTrackURI matches it.
         */
        private String currentUri;

        /**
         * Set from TransportState by setTransportState; starts at 1, stopped.
         */
        private int transportStateCode = 1;

        /**
         * Wall-clock time at which position 0 would have played, so while playing the position is
         * now minus this; -1 when unknown.
         */
        private long playStartTime;

        /**
         * When not -1, the instant the position was frozen while paused; the position is then this
         * minus playStartTime.
         */
        private long positionBaseTime;

        private long stateChangedTime = System.currentTimeMillis();

        /**
         * Set by stop, so fillStatus can report a stop seen within the next second as canceled.
         */
        private long stopRequestTime;

        /**
         * Time of the last onSetVolume, read by onUpdateVolume.
         */
        private long volumeSetTime;

        /**
         * State before the last real change; fillStatus uses it to tell a finished track from
         * other stops.
         */
        private int previousStateCode = transportStateCode;

        /**
         * Last requested route volume, in the range 0 to 50.
         */
        private int volume;

        /**
         * Formats whole seconds as H:MM:SS with unpadded hours, so 3725 gives 1:02:05 and 95 gives
         * 0:01:35.
         */
        private String formatDuration(long timeSeconds) {
            long hours = 0;
            if (timeSeconds >= 60 * 60) {
                hours = timeSeconds / (60 * 60);
                timeSeconds -= hours * (60 * 60);
            }
            long minutes = 0;
            if (timeSeconds >= 60) {
                minutes = timeSeconds / 60;
                timeSeconds -= minutes * 60;
            }
            long seconds = timeSeconds;
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }

        /**
         * True once prepare has sent a URI or the renderer has confirmed one; commands and most
         * state changes are ignored until then.
         */
        private boolean hasTrack() {
            return this.loadedUri != null || this.currentUri != null;
        }

        /**
         * Builds a single DIDL-Lite item element that describes the track for the open call. Each
         * optional tag is written only when its metadata value is present, and the track number
         * only when it is above 0. A missing duration or size reads as 0 from the Bundle. An
         * IOException from the serializer yields an empty string.
         */
        private String buildDidlXml(PlaybackItem item) {
            try {
                String uri = item.getUri().toString();
                String mimeType = item.getMimeType();
                Bundle bundle = item.getMetadata();
                String title = bundle.getString("android.media.metadata.TITLE");
                String creator = bundle.getString("android.media.metadata.ARTIST");
                String composer = bundle.getString("android.media.metadata.COMPOSER");
                String album = bundle.getString("android.media.metadata.ALBUM_TITLE");
                String albumArtist = bundle.getString("android.media.metadata.ALBUM_ARTIST");
                int trackNumber = bundle.getInt("android.media.metadata.TRACK_NUMBER");
                String albumArtUri = bundle.getString("android.media.metadata.ARTWORK_URI");
                long duration = bundle.getLong("android.media.metadata.DURATION");
                long size = bundle.getLong("Size");

                XmlSerializer serializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();

                serializer.setOutput(writer);
                serializer.startDocument(null, null);
                serializer.startTag(null, "item");
                // The URI also serves as the item id.
                serializer.attribute(null, "id", uri);
                serializer.attribute(null, "parentID", "");
                serializer.attribute(null, "restricted", "1");

                if (title != null) {
                    serializer.startTag(null, "dc:title");
                    serializer.text(title);
                    serializer.endTag(null, "dc:title");
                }

                if (creator != null) {
                    serializer.startTag(null, "dc:creator");
                    serializer.text(creator);
                    serializer.endTag(null, "dc:creator");

                    serializer.startTag(null, "upnp:artist");
                    serializer.attribute(null, "role", "Performer");
                    serializer.text(creator);
                    serializer.endTag(null, "upnp:artist");
                }

                if (composer != null) {
                    serializer.startTag(null, "upnp:artist");
                    serializer.attribute(null, "role", "Composer");
                    serializer.text(composer);
                    serializer.endTag(null, "upnp:artist");
                }

                if (album != null) {
                    serializer.startTag(null, "upnp:album");
                    serializer.text(album);
                    serializer.endTag(null, "upnp:album");
                }

                if (albumArtist != null) {
                    serializer.startTag(null, "upnp:artist");
                    serializer.attribute(null, "role", "AlbumArtist");
                    serializer.text(albumArtist);
                    serializer.endTag(null, "upnp:artist");
                }

                if (trackNumber > 0) {
                    serializer.startTag(null, "upnp:originalTrackNumber");
                    serializer.text(String.valueOf(trackNumber));
                    serializer.endTag(null, "upnp:originalTrackNumber");
                }

                if (albumArtUri != null) {
                    serializer.startTag(null, "upnp:albumArtURI");
                    serializer.attribute(null, "dlna:profileID", "JPEG_TN");
                    serializer.text(albumArtUri);
                    serializer.endTag(null, "upnp:albumArtURI");
                }

                serializer.startTag(null, "res");
                // The duration in milliseconds becomes H:MM:SS.mmm, so 3725500 gives 1:02:05.500.
                serializer.attribute(null, "duration", String.format("%s.%03d", formatDuration(duration / 1000), (duration % 1000)));
                serializer.attribute(null, "size", String.valueOf(size));
                // Stream type 0 skips the special cases in getDlnaProfile and uses the main table,
                // so audio/mpeg gets the MP3 profile entry.
                serializer.attribute(null, "protocolInfo", String.format("http-get:*:%s:%s", mimeType, PlatinumProvider.getDlnaProfile(0, mimeType)));
                serializer.text(uri);
                serializer.endTag(null, "res");

                serializer.startTag(null, "upnp:class");
                serializer.text("object.item.audioItem.musicTrack");
                serializer.endTag(null, "upnp:class");

                serializer.endTag(null, "item");
                serializer.endDocument();

                String xml = writer.toString();
                // Removes the 22-character XML declaration when the serializer writes it, so only
                // the item element is sent.
                if (xml.startsWith("<?xml version='1.0' ?>")) {
                    xml = xml.substring(22);
                }

                return xml;
            } catch (IOException err) {
                return "";
            }
        }

        /**
         * One-shot position query for this route. It is scheduled when playback starts and after a
         * seek, and it does not repost itself.
         */
        private Runnable positionPoller = new Runnable() {
            @Override
            public void run() {
                mediaController.getPositionInfo(routeId);
            }
        };

        /**
         * Sends play again unless the renderer already reports PLAYING. It is scheduled 1 s after
         * prepare and again when AVTransportURI confirms the requested URI.
         */
        private Runnable playRetry = new Runnable() {
            @Override
            public void run() {
                if (!"PLAYING".equals(rendererInfo.stateVariables.get("TransportState"))) {
                    mediaController.play(routeId);
                }
            }
        };

        /**
         * Reacts to one stored variable. The two URI variables are handled even before a track
         * exists, and everything else requires hasTrack. The value is read back from
         * stateVariables, where the provider callback stored it after rejecting empty values.
         */
        public void onStateVariableChanged(String name) {
            String value = rendererInfo.stateVariables.get(name);

            if ("AVTransportURI".equals(name)) {
                if (value.equals(this.currentUri)) {
                    // retry play shortly after the requested URI was set
                    getHandler().removeCallbacks(this.playRetry);
                    // Removing the pending retry first keeps at most one retry queued.
                    getHandler().postDelayed(this.playRetry, 1000);
                }
                return;
            }

            if ("CurrentTrackURI".equals(name)) {
                if (value.equals(this.currentUri)) {
                    this.currentUri = null;
                    this.loadedUri = value;
                    if (this.pendingState != null) {
                        // apply the postponed state now that the track is loaded
                        setTransportState(this.pendingState);
                        this.pendingState = null;
                    }
                } else if (this.loadedUri != null && !this.loadedUri.equals(value)) {
                    // another track was loaded on the renderer
                    this.loadedUri = null;
                    // Unselects through the app's MediaRouter instead of acting on this controller
                    // directly.
                    MediaRouter.getInstance(PlatinumProvider.this.getContext()).unselect(MediaRouter.UNSELECT_REASON_UNKNOWN);
                }
                return;
            }

            if (!hasTrack()) {
                LOG.info("ignoring state variable change: " + name);
                return;
            }

            if ("TransportStatus".equals(name)) {
                // Only the error status is acted on; other statuses are stored but otherwise
                // ignored.
                if ("ERROR_OCCURRED".equals(value)) {
                    this.setTransportState(value);
                }
                return;
            }

            if ("TransportState".equals(name)) {
                if (this.loadedUri == null && "PLAYING".equals(value)) {
                    // wait until the track is loaded
                    LOG.info("postponing StateChanged(PLAYING) until track ready");
                    this.pendingState = value;
                } else {
                    this.setTransportState(value);
                }
                return;
            }

            if ("RelTime".equals(name)) {
                // set base timestamp
                if (this.transportStateCode == 3) {
                    // Playing: the position runs on from the reported time, so RelTime 5000 read
                    // at clock T gives playStartTime T-5000.
                    this.positionBaseTime = -1;
                    this.playStartTime = System.currentTimeMillis() - rendererInfo.getRelTime();
                } else if (this.transportStateCode == 2) {
                    // Paused: the position is frozen at the reported value.
                    this.positionBaseTime = System.currentTimeMillis();
                    this.playStartTime = this.positionBaseTime - rendererInfo.getRelTime();
                }
                // Removed so each report is used once; getRelTime returns -1 until the next one
                // arrives. In states other than playing or paused the report is discarded without
                // touching the clock.
                rendererInfo.stateVariables.remove("RelTime");
                return;
            }
        }

        /**
         * Resets the item and the clocks before loading, so the item reads as buffering at
         * position 0 until the renderer reports otherwise.
         */
        @Override
        public void prepare(PlaybackItem item) {
            item.setPosition(0);
            item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_BUFFERING);

            this.loadedUri = null;
            this.currentUri = item.getUri().toString();
            this.playStartTime = -1;
            this.positionBaseTime = -1;

            // Sends the URI with its DIDL metadata; loadedUri stays null until CurrentTrackURI
            // confirms currentUri.
            mediaController.open2(this.routeId, this.currentUri, buildDidlXml(item));

            getHandler().removeCallbacks(this.positionPoller);
            getHandler().removeCallbacks(this.playRetry);
            // After 1 s, playRetry sends play unless the renderer already reports PLAYING.
            getHandler().postDelayed(this.playRetry, 1000);
        }

        /**
         * Fails without a track or when the renderer did not list seek. It updates the local clock
         * at once, then sends the target as H:MM:SS, which drops the sub-second part. Example: pos
         * 95000 while playing sets playStartTime to now minus 95000 and sends 0:01:35.
         */
        @Override
        public boolean seek(PlaybackItem item, long pos) {
            if (!hasTrack()) {
                return false;
            }

            if (!rendererInfo.supportsSeek) {
                LOG.info("media renderer does not support seeking");
                return false;
            }

            item.setPosition(pos);
            long now = System.currentTimeMillis();
            this.playStartTime = now - pos;
            // position stays frozen while paused
            this.positionBaseTime = (this.transportStateCode == 2) ? now : -1;

            mediaController.seek(
                    this.routeId,
                    formatDuration(pos / 1000));

            getHandler().removeCallbacks(this.positionPoller);
            // The position is queried again 3 s later to pick up the renderer's actual time.
            getHandler().postDelayed(this.positionPoller, 3000);

            return true;
        }

        @Override
        public void pause() {
            if (!hasTrack()) {
                return;
            }

            mediaController.pause(this.routeId);
        }

        /**
         * Paused: base minus start, a constant value. Playing: now minus start. Unknown start: 0.
         * Example: start T-30000 and base T give 30000, however much later the position is read.
         */
        private long getElapsedPosition() {
            long pos;

            if (this.positionBaseTime != -1) {
                pos = this.positionBaseTime - this.playStartTime;
            } else if (this.playStartTime != -1) {
                pos = System.currentTimeMillis() - this.playStartTime;
            } else {
                pos = 0;
            }

            return pos;
        }

        /**
         * A PLAYING state held back until the track is confirmed loaded, then applied by the
         * CurrentTrackURI branch.
         */
        private String pendingState;

        public void setTransportState(String transportState) {
            // Maps a renderer TransportState string to a code (stopped 1, paused 2, playing 3,
            // transitioning 6, error 7), adjusts the clock and the poller, and notifies. Unknown
            // strings are logged and return before anything changes.
            int prevTransportStateCode = this.transportStateCode;

            // state codes: 1 stopped, 2 paused, 3 playing, 6 buffering, 7 error
            switch (transportState) {
                case "STOPPED":
                    this.transportStateCode = 1;
                    this.playStartTime = -1;
                    this.positionBaseTime = -1;
                    break;
                case "PAUSED_PLAYBACK":
                    this.transportStateCode = 2;
                    // Queries the position so that a RelTime report arriving while paused freezes
                    // the shown position.
                    mediaController.getPositionInfo(this.routeId);
                    break;
                case "PLAYING":
                    this.transportStateCode = 3;
                    // Schedules one position query 1 s after playback starts.
                    getHandler().postDelayed(this.positionPoller, 1000);
                    break;
                case "TRANSITIONING":
                    this.transportStateCode = 6;
                    getHandler().removeCallbacks(this.positionPoller);
                    break;
                case "ERROR_OCCURRED":
                    this.transportStateCode = 7;
                    this.playStartTime = -1;
                    this.positionBaseTime = -1;
                    break;
                default:
                    LOG.info("onTransportStateChanged unhandled: " + transportState);
                    return;
            }

            // The change time and previous code only move on a real change, so repeated reports of
            // the same state keep the earlier previousStateCode.
            if (this.transportStateCode != prevTransportStateCode) {
                this.stateChangedTime = System.currentTimeMillis();
                this.previousStateCode = prevTransportStateCode;
            }

            LOG.info("onTransportStateChanged: " + transportState);

            notifyStatusChanged();
        }

        /**
         * Translates transportStateCode into a playback state for the item. When stopped, the
         * item's state is left unchanged unless the stop was requested less than 1 s ago
         * (canceled) or the previous state was playing (finished). The position is always
         * refreshed.
         */
        @Override
        public void fillStatus(PlaybackItem item) {

            switch (this.transportStateCode) {
                case 1:
                    // stopped: canceled if a stop was just requested, finished if it was playing
                    if (System.currentTimeMillis() - this.stopRequestTime < 1000) {
                        item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_CANCELED);
                        break;
                    }
                    if (this.previousStateCode == 3) {
                        item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_FINISHED);
                    }
                    break;
                case 2:
                    item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_PAUSED);
                    break;
                case 3:
                    item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_PLAYING);
                    break;
                case 6:
                    item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_BUFFERING);
                    break;
                case 7:
                    item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_ERROR);
                    break;
            }

            item.setPosition(this.getElapsedPosition());
        }

        @Override
        public void play() {
            if (!hasTrack()) {
                return;
            }

            mediaController.play(this.routeId);
        }

        /**
         * Cancels the pending poll and retry so neither fires after the stop, and records the
         * request time that fillStatus checks.
         */
        @Override
        public void stop() {
            if (!hasTrack()) {
                return;
            }

            getHandler().removeCallbacks(this.positionPoller);
            getHandler().removeCallbacks(this.playRetry);

            this.stopRequestTime = System.currentTimeMillis();
            mediaController.stop(this.routeId);
        }

        /**
         * Clamps the value to the route range 0 to 50 and sends twice that as the renderer's
         * Master volume, so 70 clamps to 50 and sends 100.
         */
        @Override
        public void onSetVolume(int volume) {
            LOG.info(this.routeId + ": set volume to " + volume);

            if (volume < 0) {
                volume = 0;
            } else if (volume > 50) {
                volume = 50;
            }

            this.volume = volume;
            this.volumeSetTime = System.currentTimeMillis();
            mediaController.setVolume(this.routeId, "Master", this.volume * 2);
        }

        /**
         * Forgets the controller first, so a later null discovery request can stop the search and
         * the renderer can be removed. The renderer is told to stop unless the route was
         * unselected because it disconnected.
         */
        @Override
        public void onUnselect(int reason) {
            rendererControllers.remove(this.routeId);

            if (reason != MediaRouter.UNSELECT_REASON_DISCONNECTED) {
                stop();
            }
        }

        /**
         * Within 1 s of the last set, the cached value is used as the base, because the renderer's
         * reported volume may not have caught up; otherwise the renderer's value is used. Example:
         * setting 40 and then stepping +1 twice quickly gives 41 and then 42.
         */
        @Override
        public void onUpdateVolume(int delta) {
            LOG.info(this.routeId + ": update volume by " + delta);

            int volume = (System.currentTimeMillis() - this.volumeSetTime < 1000) ? this.volume : rendererInfo.getVolume();

            onSetVolume(volume + delta);
        }

    }

}

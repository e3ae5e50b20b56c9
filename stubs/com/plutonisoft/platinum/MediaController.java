package com.plutonisoft.platinum;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Platinum UPnP control point (a JNI wrapper around Platinum's media controller)
 * and the DLNA media renderers it finds. No UPnP network can be had here, so the renderers are
 * in-memory: the ones a run adds with addRenderer, or one per name in the system property
 * upnp.renderers (comma separated). A renderer does not fetch the media. It keeps its volume
 * (0..100, Master channel), its transport URI and the DIDL-Lite sent with it
 * (AVTransportURIMetaData), its TransportState (STOPPED, TRANSITIONING, PLAYING,
 * PAUSED_PLAYBACK) and a position clock that runs while playing; a track ends by itself after the
 * duration its DIDL-Lite res element gives, and without one it plays until stopped. Each change is
 * sent as a state variable to every searching controller, on the UPnP thread, the way the wrapper
 * passes on renderer events. RelTime, the answer to getPositionInfo, is in milliseconds.
 */
public class MediaController {

    public interface Callbacks {
        boolean mediaRendererAdded(String uuid, String name, String desc);

        void mediaRendererRemoved(String uuid);

        void mediaRendererStateVariableChanged(String uuid, String name, String value);
    }

    private static final ScheduledExecutorService upnpThread = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "Platinum");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private static final Map<String, Renderer> renderers = new ConcurrentHashMap<>();

    private static final CopyOnWriteArrayList<MediaController> searching = new CopyOnWriteArrayList<>();

    static {
        String names = System.getProperty("upnp.renderers");
        if (names != null) {
            for (String name : names.split(",")) {
                addRenderer(name.trim());
            }
        }
    }

    /**
     * Puts a renderer on the network and returns its uuid, which is stable for its name.
     */
    public static String addRenderer(String name) {
        Renderer renderer = new Renderer("uuid:" + UUID.nameUUIDFromBytes(name.getBytes()), name);
        renderers.put(renderer.uuid, renderer);
        for (MediaController controller : searching) {
            controller.announce(renderer);
        }
        return renderer.uuid;
    }

    public static void removeRenderer(final String uuid) {
        if (renderers.remove(uuid) != null) {
            for (final MediaController controller : searching) {
                upnpThread.execute(new Runnable() {
                    public void run() {
                        controller.callbacks.mediaRendererRemoved(uuid);
                    }
                });
            }
        }
    }

    private volatile Callbacks callbacks;

    public void startSearching(Callbacks callbacks) {
        this.callbacks = callbacks;
        searching.addIfAbsent(this);
        searchNow();
    }

    public void stopSearching() {
        searching.remove(this);
    }

    public boolean isRunning() {
        return searching.contains(this);
    }

    public void searchNow() {
        for (Renderer renderer : renderers.values()) {
            announce(renderer);
        }
    }

    private void announce(final Renderer renderer) {
        upnpThread.execute(new Runnable() {
            public void run() {
                callbacks.mediaRendererAdded(renderer.uuid, renderer.name, "urn:schemas-upnp-org:device:MediaRenderer:1");
            }
        });
    }

    public void getInfo(String uuid) {
        send(uuid, new Action() {
            void run(Renderer renderer) {
                renderer.emit("Volume", String.valueOf(renderer.volume));
                renderer.emit("CurrentTransportActions", "Play,Pause,Stop,Seek");
                renderer.emit("TransportState", renderer.transportState);
            }
        });
    }

    public void getPositionInfo(String uuid) {
        send(uuid, new Action() {
            void run(Renderer renderer) {
                renderer.emit("RelTime", String.valueOf(renderer.position()));
            }
        });
    }

    public void open2(String uuid, final String uri, final String didl) {
        send(uuid, new Action() {
            void run(Renderer renderer) {
                renderer.open(uri, didl);
            }
        });
    }

    public void play(String uuid) {
        send(uuid, new Action() {
            void run(Renderer renderer) {
                if (renderer.uri != null && !"PLAYING".equals(renderer.transportState)) {
                    renderer.start();
                }
            }
        });
    }

    public void pause(String uuid) {
        send(uuid, new Action() {
            void run(Renderer renderer) {
                if ("PLAYING".equals(renderer.transportState)) {
                    renderer.halt();
                    renderer.setTransportState("PAUSED_PLAYBACK");
                }
            }
        });
    }

    public void stop(String uuid) {
        send(uuid, new Action() {
            void run(Renderer renderer) {
                renderer.halt();
                renderer.position = 0;
                renderer.setTransportState("STOPPED");
            }
        });
    }

    /**
     * target is a relative time, "H:MM:SS".
     */
    public void seek(String uuid, final String target) {
        send(uuid, new Action() {
            void run(Renderer renderer) {
                boolean playing = renderer.playingSince >= 0;
                renderer.halt();
                renderer.position = Renderer.parseTime(target);
                if (renderer.duration > 0) {
                    renderer.position = Math.min(renderer.position, renderer.duration);
                }
                if (playing) {
                    renderer.start();
                }
            }
        });
    }

    public void setVolume(String uuid, final String channel, final int volume) {
        send(uuid, new Action() {
            void run(Renderer renderer) {
                if ("Master".equals(channel)) {
                    renderer.volume = Math.max(0, Math.min(100, volume));
                    renderer.emit("Volume", String.valueOf(renderer.volume));
                }
            }
        });
    }

    /**
     * One request to a renderer.
     */
    private abstract static class Action {
        abstract void run(Renderer renderer);
    }

    /**
     * Runs the request on the UPnP thread; a renderer that is gone ignores it.
     */
    private static void send(final String uuid, final Action action) {
        upnpThread.execute(new Runnable() {
            public void run() {
                Renderer renderer = renderers.get(uuid);
                if (renderer != null) {
                    action.run(renderer);
                }
            }
        });
    }

    /**
     * The state of one renderer, used on the UPnP thread only.
     */
    private static final class Renderer {
        private static final Pattern DURATION = Pattern.compile("duration=\"(\\d+:\\d+:\\d+)(?:\\.(\\d+))?\"");

        final String uuid;
        final String name;
        int volume = 40;
        String transportState = "STOPPED";
        String uri;
        long duration;
        long position;
        long playingSince = -1;
        ScheduledFuture<?> end;

        Renderer(String uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        /**
         * "H:MM:SS" in milliseconds.
         */
        static long parseTime(String time) {
            // Fractions of a second, which UPnP time values may carry (as the DURATION pattern
            // allows), are not accepted here.
            String[] parts = time.split(":");
            return ((Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 60 + Long.parseLong(parts[2])) * 1000;
        }

        void emit(String name, String value) {
            for (MediaController controller : searching) {
                controller.callbacks.mediaRendererStateVariableChanged(uuid, name, value);
            }
        }

        void setTransportState(String state) {
            transportState = state;
            emit("TransportState", state);
        }

        long position() {
            return playingSince < 0 ? position : position + System.currentTimeMillis() - playingSince;
        }

        void open(String newUri, String didl) {
            halt();
            uri = newUri;
            position = 0;
            Matcher matcher = DURATION.matcher(didl);
            duration = matcher.find() ? parseTime(matcher.group(1))
                    + (matcher.group(2) != null ? Long.parseLong((matcher.group(2) + "00").substring(0, 3)) : 0) : 0;
            emit("AVTransportURIMetaData", didl);
            emit("AVTransportURI", uri);
            emit("CurrentTrackURI", uri);
            setTransportState("TRANSITIONING");
            start();
        }

        /**
         * Plays from the position; a known duration ends the track.
         */
        void start() {
            playingSince = System.currentTimeMillis();
            if (duration > 0) {
                end = upnpThread.schedule(new Runnable() {
                    public void run() {
                        halt();
                        position = 0;
                        setTransportState("STOPPED");
                    }
                }, Math.max(0, duration - position), TimeUnit.MILLISECONDS);
            }
            setTransportState("PLAYING");
        }

        void halt() {
            position = position();
            playingSince = -1;
            if (end != null) {
                end.cancel(false);
                end = null;
            }
        }
    }
}

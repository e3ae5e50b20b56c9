/*
 * Public facade over AllPlayControllerInternal. Every instance method forwards straight to that
 * controller's shared instance, so this class holds no controller state of its own. Callers reach
 * the single manager through getInstance and set the controller up with init. They can then
 * register buttons and listeners, read the session, players and zones, and create, edit or
 * activate zones. Zone, player and listener operations are package-private, so outside callers get
 * only init, the session, the active-zone check and button registration.
 */
package unnamed;

import android.content.Context;

import com.qualcomm.qce.allplay.clicksdk.AllPlayButtonView;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.List;

public final class AllPlayManager
{
    private static AllPlayManager instance;
    /**
     * Volatile, so a thread that sees true in the unlocked first check in getInstance also sees
     * the instance assigned before it.
     */
    private static volatile boolean initialized = false;
    private static boolean isBusy;
    
    private AllPlayManager() {
    }
    
    // Lazily creates the shared instance.
    public static AllPlayManager getInstance() {
        // Double-checked locking: the outer test skips the lock once set up. The inner test stops
        // a thread that waited on the lock from building a second instance.
        if (!AllPlayManager.initialized) {
            synchronized (AllPlayManager.class) {
                if (!AllPlayManager.initialized) {
                    AllPlayManager.instance = new AllPlayManager();
                    AllPlayManager.isBusy = false;
                    // The flag is set last, after instance is assigned, so no caller can pass the
                    // outer check and get a null instance.
                    AllPlayManager.initialized = true;
                }
            }
        }
        return AllPlayManager.instance;
    }
    
    /**
     * Sets the controller up when the app starts, and gives it the player that hands playback
     * over (null until there is one).
     */
    public void init(final Context context, final PlaybackListener playbackListener) {
        AllPlayControllerInternal.getInstance().init(context, playbackListener);
    }
    
    void addListener(final AllPlayControllerInternal.ControllerListener controllerListener) {
        AllPlayControllerInternal.getInstance().addListener(controllerListener);
    }
    
    public AllPlayPlayer getCurrentSession() {
        return AllPlayControllerInternal.getInstance().getSession();
    }
    
    List<Player> getPlayers() {
        return AllPlayControllerInternal.getInstance().getPartyModePlayers();
    }
    
    List<Zone> getZones() {
        return AllPlayControllerInternal.getInstance().getAvailableZones();
    }
    
    public boolean hasActiveZone() {
        // Without a session this returns false and skips the controller's zone check.
        if (AllPlayControllerInternal.getInstance().getSession() == null) {
            return false;
        }
        return AllPlayControllerInternal.getInstance().hasCurrentZone();
    }
    
    public void registerButton(final AllPlayButtonView allPlayButtonView) {
        AllPlayControllerInternal.getInstance().updateButton(allPlayButtonView);
    }
    
    void removeListener(final AllPlayControllerInternal.ControllerListener controllerListener) {
        AllPlayControllerInternal.getInstance().removeListener(controllerListener);
    }
    
    /**
     * Returns whatever createZone reports for the given players.
     */
    boolean createZone(final List<Player> list) {
        return AllPlayControllerInternal.getInstance().createZone(list);
    }
    
    /**
     * Returns whatever editZone reports for the zone and players.
     */
    boolean setZonePlayers(final Zone zone, final List<Player> list) {
        return AllPlayControllerInternal.getInstance().editZone(zone, list);
    }
    
    void setZoneActive(final Zone zone, final boolean clearPlaylist) {
        AllPlayControllerInternal.getInstance().setCurrentZone(zone, clearPlaylist);
    }
    
    void clearListeners() {
        AllPlayControllerInternal.getInstance().clearListeners();
    }
    
    void clearKnownPlayerIds() {
        AllPlayControllerInternal.getInstance().clearKnownPlayerIds();
    }
}

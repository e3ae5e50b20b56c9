/*
 * Writes or clears two boolean flags in a media extras Bundle, asking that the skip-to-previous
 * and skip-to-next slots be reserved. Both keys share one prefix.
 */
package unnamed;

import android.os.Bundle;

public class MediaSlotReservation {
    /**
     * The prefix is joined with an action name to form each public key.
     */
    private static final String RESERVE_SLOT_FLAG =
     "android.support.wearable.media.extra.RESERVE_SLOT_";

    public static final String RESERVE_SLOT_SKIP_TO_PREVIOUS =
     MediaSlotReservation.RESERVE_SLOT_FLAG + "SKIP_TO_PREVIOUS";

    public static final String RESERVE_SLOT_SKIP_TO_NEXT =
     MediaSlotReservation.RESERVE_SLOT_FLAG + "SKIP_TO_NEXT";

    public static void setReserveSlots(
        Bundle extras,
        boolean reserveSkipToNext,
        boolean reserveSkipToPrevious
    ) {
        if (reserveSkipToPrevious) {
            extras.putBoolean(
                MediaSlotReservation.RESERVE_SLOT_SKIP_TO_PREVIOUS, true
            );
        } else {
            // A false flag removes the key rather than storing false, so the bundle holds a flag
            // only while it is set.
            extras.remove(
                MediaSlotReservation.RESERVE_SLOT_SKIP_TO_PREVIOUS
            );
        }

        if (reserveSkipToNext) {
            extras.putBoolean(
                MediaSlotReservation.RESERVE_SLOT_SKIP_TO_NEXT, true
            );
        } else {
            extras.remove(
                MediaSlotReservation.RESERVE_SLOT_SKIP_TO_NEXT
            );
        }
     }
}

/*
 * Round-trips a Parcelable through a pooled Parcel so tests can check what a creator reads back.
 */
package testing;

import android.os.Parcel;
import android.os.Parcelable;

/** Writes a parcelable with its writeToParcel and reads it back through a creator. */
public final class Parcels {

    private Parcels() {
    }

    public static <T> T roundTrip(Parcelable sent, Parcelable.Creator<T> creator) {
        // The creator itself must be the project's class.
        Ours.assertOurs(creator.getClass());
        Parcel parcel = Parcel.obtain();
        try {
            sent.writeToParcel(parcel, 0);
            // Rewinds to the start so the creator reads what was just written.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // Returns the parcel to the pool even when reading throws.
            parcel.recycle();
        }
    }
}

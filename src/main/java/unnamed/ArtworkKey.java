/*
 * An artwork identity made of a type and an id that can serve as a map key and cross process
 * boundaries as a Parcelable. equals and hashCode both depend only on the two fields, and parcels
 * store the type by its ordinal followed by the id.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class ArtworkKey implements Parcelable {

    private ArtworkType type;
    private long artworkId;

    public ArtworkKey(ArtworkType type, long artworkId) {
        this.type = type;
        this.artworkId = artworkId;
    }

    public ArtworkType getType() {
        return type;
    }

    public long getArtworkId() {
        return artworkId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ArtworkKey)) {
            return false;
        }
        if (object == this) {
            return true;
        }
        ArtworkKey key = (ArtworkKey) object;
        // Keys are equal only when both the id and the enum type match.
        return key.artworkId == artworkId && key.type == type;
    }

    @Override
    public int hashCode() {
        // The hash is the type's hash times 31 times the low 32 bits of the id, so equal keys
        // always hash alike.
        int hash = type.hashCode();
        hash *= 31;
        hash *= (int) artworkId;
        return hash;
    }

    @Override
    public String toString() {
        return "ArtworkKey { " + type + ", " + artworkId + " }";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the ordinal is written, so the enum order must be the same where the key is written
        // and where it is read.
        parcel.writeInt(type.ordinal());
        parcel.writeLong(artworkId);
    }

    public static final Creator<ArtworkKey> CREATOR = new Creator<ArtworkKey>() {

        @Override
        public ArtworkKey createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public ArtworkKey[] newArray(int size) {
            return createArray(size);
        }

        public ArtworkKey[] createArray(int size) {
            return new ArtworkKey[size];
        }

        public ArtworkKey readFromParcel(Parcel parcel) {
            // The reads happen in write order, the ordinal first and then the id.
            return new ArtworkKey(ArtworkType.values()[parcel.readInt()], parcel.readLong());
        }
    };

    public static enum ArtworkType {

        Album, Audio, Artist, Collection
    }
}

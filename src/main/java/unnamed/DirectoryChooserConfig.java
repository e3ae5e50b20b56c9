package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable options for DirectoryChooserFragment. The constructors are not public, so instances
 * come from builder().build() or from a Parcel.
 */
public class DirectoryChooserConfig implements Parcelable {
    protected String newDirectoryName;
    protected String initialDirectory;
    protected boolean allowReadOnly;
    protected boolean newDirectoryAllowed;

    protected DirectoryChooserConfig() {
        // no public access
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Booleans travel as ints,
     * and any value other than 1 reads as false.
     */
    private DirectoryChooserConfig(Parcel in) {
        newDirectoryName = in.readString();
        initialDirectory = in.readString();
        allowReadOnly = (in.readInt() == 1);
        newDirectoryAllowed = (in.readInt() == 1);
    }

    /**
     * Defaults are an empty initial directory, no folder creation and no read-only access.
     * newDirectoryName stays null unless it is set. The fragment rejects a config that leaves it
     * empty while folder creation is off.
     */
    public static DirectoryChooserConfig.Builder builder() {
        return new Builder()
                .setInitialDirectory("")
                .setNewDirectoryAllowed(false)
                .setAllowReadOnly(false);
    }

    /**
     * @return Folder name used in the "Create folder" dialog
     */
    public String getNewDirectoryName() {
        return newDirectoryName;
    }

    /**
     * @return Initial folder, when the {@link DirectoryChooserFragment} is shown
     */
    public String getInitialDirectory() {
        return initialDirectory;
    }

    /**
     * @return Whether the user is allowed to create a new folder
     */
    public boolean isNewDirectoryAllowed() {
        return newDirectoryAllowed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the Parcel constructor.
        dest.writeString(newDirectoryName);
        dest.writeString(initialDirectory);
        dest.writeInt(allowReadOnly ? 1 : 0);
        dest.writeInt(newDirectoryAllowed ? 1 : 0);
    }

    public static final Parcelable.Creator<DirectoryChooserConfig> CREATOR
            = new Parcelable.Creator<DirectoryChooserConfig>() {
        public DirectoryChooserConfig createFromParcel(Parcel in) {
            return new DirectoryChooserConfig(in);
        }

        public DirectoryChooserConfig[] newArray(int size) {
            return new DirectoryChooserConfig[size];
        }
    };

    /**
     * A builder class for collecting all the properties necessary for {@link DirectoryChooserConfig}.
     */
    public static class Builder {
        private String newDirectoryName;
        private String initialDirectory;
        private boolean allowReadOnly;
        private boolean newDirectoryAllowed;

        protected Builder() {
            // no public access
        }

        /**
         * Set the new folder name used in the "Create folder"
         * @param newDirectoryName       Folder name
         * @return Builder chain
         */
        public Builder setNewDirectoryName(String newDirectoryName) {
            this.newDirectoryName = newDirectoryName;
            return this;
        }

        public Builder setAllowReadOnly(boolean allowReadOnly) {
            this.allowReadOnly = allowReadOnly;
            return this;
        }

        /**
         * Copies the current builder values into a new config, so later setter calls do not change
         * configs that are already built.
         */
        public DirectoryChooserConfig build() {
            DirectoryChooserConfig config = new DirectoryChooserConfig();
            config.newDirectoryName = newDirectoryName;
            config.initialDirectory = initialDirectory;
            config.allowReadOnly = allowReadOnly;
            config.newDirectoryAllowed = newDirectoryAllowed;
            return config;
        }

        /**
         * Set the initial folder, which the {@link DirectoryChooserFragment} shows
         * on startup.
         * @return Builder chain
         */
        public Builder setInitialDirectory(String initialDirectory) {
            this.initialDirectory = initialDirectory;
            return this;
        }

        /**
         * Set whether the user is allowed to create a new folder
         * @param newDirectoryAllowed   whether creating a new folder is allowed
         * @return Builder chain
         */
        public Builder setNewDirectoryAllowed(boolean newDirectoryAllowed) {
            this.newDirectoryAllowed = newDirectoryAllowed;
            return this;
        }
    }
}

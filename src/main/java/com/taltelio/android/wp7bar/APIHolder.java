/*
 * Parcelable holder with fixed major, minor and weight values plus optional settings that stay
 * null until set. writeToParcel and the parcel constructor use one field order, and
 * writeValue/readValue keep nulls as null. hashCode folds in every field, and equals compares
 * those hashes.
 */
package com.taltelio.android.wp7bar;

import android.os.Parcel;
import android.os.Parcelable;

public final class APIHolder implements Parcelable, Cloneable {

    // ---------------------------------------------------------------
    // Implementation.
    // ---------------------------------------------------------------
    private final int major, minor;

    /**
     * Hashed through Float.floatToIntBits, so 0.0f and -0.0f give different hashes.
     */
    private final float weight;

    /**
     * Null means never set. The setters take primitives, so they can never store null here.
     */
    private Boolean visible;

    private Integer color;

    private Integer accent;

    private Boolean dark;

    private String title;

    private Boolean enabled;

    private Boolean locked;

    /**
     * All optional fields start null.
     */
    public APIHolder(final int major, int minor, float weight) {
        super();
        this.major = major;
        this.minor = minor;
        this.weight = weight;
    }

    // ---------------------------------------------------------------
    // Parcel implementation.
    // ---------------------------------------------------------------

    private APIHolder(final Parcel in) {
        super();
        // The order must match writeToParcel one-to-one; swapping two reads would assign values to
        // the wrong fields.
        this.major = in.readInt();
        this.minor = in.readInt();
        this.weight = in.readFloat();
        // readValue with a null loader uses the default class loader. That is enough for the
        // Boolean and Integer values written by writeValue.
        this.visible = (Boolean) in.readValue(null);
        this.color = (Integer) in.readValue(null);
        this.accent = (Integer) in.readValue(null);
        this.dark = (Boolean) in.readValue(null);
        // Read with readString to match writeString, so a null title comes back as null.
        this.title = in.readString();
        this.enabled = (Boolean) in.readValue(null);
        this.locked = (Boolean) in.readValue(null);
    }

    @Override
    public int describeContents() {
        // Nothing in the parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.major);
        dest.writeInt(this.minor);
        dest.writeFloat(this.weight);
        dest.writeValue(this.visible);
        dest.writeValue(this.color);
        dest.writeValue(this.accent);
        dest.writeValue(this.dark);
        dest.writeString(this.title);
        dest.writeValue(this.enabled);
        dest.writeValue(this.locked);
    }

    /** Entry point for creation of an object from a parcel. */
    public static final Parcelable.Creator<APIHolder> CREATOR = new Parcelable.Creator<APIHolder>() {
        /** {@inheritDoc} */
        @Override
        public APIHolder createFromParcel(final Parcel in) {
            return new APIHolder(in);
        }

        /** {@inheritDoc} */
        @Override
        public APIHolder[] newArray(final int size) {
            return new APIHolder[size];
        }
    };

    // ---------------------------------------------------------------
    // Implementation.
    // ---------------------------------------------------------------

    /**
     * Returns a string representation of the object.
     */
    @Override
    public String toString() {
        // Like Object.toString, but it uses the overridden hashCode, so holders with the same hash
        // print the same suffix.
        return getClass().getName() + "@" + Integer.toHexString(hashCode());
    }

    /**
     * Creates a shallow copy of the present object.
     * 
     * @return cloned object
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // A shallow copy: the final primitives are copied, and the title and boxed values are the
        // same references.
        return super.clone();
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // Each tri-state flag maps null to 2, true to 1 and false to 0, so an unset flag hashes
        // differently from false. Example: with enabled unset, the running hash is 17*31+2 = 529.
        hash = hash * 31 + (this.enabled == null ? 2 : this.enabled ? 1 : 0);
        hash = hash * 31 + (this.locked == null ? 2 : this.locked ? 1 : 0);
        hash = hash * 31 + (this.visible == null ? 2 : this.visible ? 1 : 0);
        hash = hash * 31 + (this.dark == null ? 2 : this.dark ? 1 : 0);
        // An unset color adds 0, the same as a color value of 0.
        hash = hash * 31 + (this.color == null ? 0 : this.color);
        hash = hash * 31 + (this.accent == null ? 0 : this.accent);
        hash = hash * 31 + this.major;
        hash = hash * 31 + this.minor;
        hash = hash * 31 + Float.floatToIntBits(this.weight);
        hash = hash * 31 + (this.title == null ? 0 : this.title.hashCode());
        return hash;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof APIHolder)) {
            return false;
        }

        // Only the hash values are compared: any other APIHolder with the same hashCode is
        // reported equal.
        if (hashCode() != o.hashCode()) {
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------
    // Getters / Setters.
    // ---------------------------------------------------------------

    public int getMajor() {
        return this.major;
    }

    public int getMinor() {
        return this.minor;
    }

    public Integer getColor() {
        return this.color;
    }

    /**
     * The int is boxed, so after any call getColor is non-null.
     */
    public void setColor(final int color) {
        this.color = color;
    }

    public Integer getAccent() {
        return this.accent;
    }

    public void setAccent(final int accent) {
        this.accent = accent;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(final String title) {
        // String.valueOf turns a null argument into the four-character string "null", so a title
        // set through this setter is never null.
        this.title = String.valueOf(title);
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getDark() {
        return this.dark;
    }

    public void setDark(final boolean dark) {
        this.dark = dark;
    }

    public Boolean getVisible() {
        return this.visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    /**
     * There is no getter for locked; it is only parceled and hashed.
     */
    public void setLocked(final boolean locked) {
        this.locked = locked;
    }
}

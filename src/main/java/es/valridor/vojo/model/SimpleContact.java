/*
 * A contact made of an id, a name and a checked flag that can be passed in Parcels and Bundles.
 * equals, hashCode and compareTo all use only the id, so name and checked play no part in
 * identity, sorting or set membership.
 */
package es.valridor.vojo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleContact implements Parcelable, Comparable<SimpleContact> {


    public String id;
    public String name;

    public boolean checked;

    /**
     * Filled on the first getPictureURL call from Friend.avatar(id) and reused after that.
     */
    private String pictureURL;

    public SimpleContact (String id, String name, boolean checked) {
        this.id = id;
        this.name = name;
        this.checked = checked;
    }

    public String getPictureURL() {
        if (pictureURL == null) {
            pictureURL = Friend.avatar(id);
        }
        return pictureURL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SimpleContact> CREATOR = new Parcelable.Creator<SimpleContact>() {
        public SimpleContact createFromParcel (Parcel in) {
            return new SimpleContact(in);
        }

        public SimpleContact[] newArray (int size) {
            return new SimpleContact[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeByte((byte)(checked ? 1 : 0));
    }

    private SimpleContact(Parcel in) {
        id = in.readString();
        name = in.readString();
        checked = in.readByte() == 1;
    }


    /**
     * Shared empty result returned for a null or empty input.
     */
    private static final SimpleContact[] EMPTY_SIMPLE_CONTACT_ARRAY = new SimpleContact[0];
    /**
     * Turns the Parcelable[] from a Bundle into a typed array. System.arraycopy throws
     * ArrayStoreException if any element is not a SimpleContact.
     */
    public static SimpleContact[] toMyObjects (Parcelable[] parcelables) {
        SimpleContact[] objects;
        if (parcelables == null || parcelables.length == 0) {
            objects = EMPTY_SIMPLE_CONTACT_ARRAY;
        } else {
            objects = new SimpleContact[parcelables.length];
            System.arraycopy(parcelables, 0, objects, 0, parcelables.length);
        }
        return objects;
    }


    @Override
    public int compareTo(SimpleContact another) {
        return id.compareTo(another.id);
    }

    @Override
    public boolean equals(Object another)
    {
        if (another == null) return false;
        else return id.equals(((SimpleContact)another).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

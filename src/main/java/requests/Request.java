/*
 * Carries a game request's id through a Parcel: writeToParcel writes the single id string, and
 * CREATOR reads it back into a new Request, so the two sides must keep the same field order.
 */
package requests;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A game request as it travels in a Bundle, by its id.
 */
public final class Request implements Parcelable {
    private final String id;

    public Request(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
    }

    /**
     * Android finds this field by name to rebuild Requests, and arrays of them, from a Parcel.
     */
    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel in) {
            return new Request(in.readString());
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}

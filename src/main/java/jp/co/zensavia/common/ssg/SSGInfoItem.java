/*
 * Holds a host and port pair that Gson maps from the JSON keys "host" and "port", and that Android
 * can pass between components in a Parcel. Equality and hashing both use the same two fields, and
 * the parcel read must follow the write order.
 */
package jp.co.zensavia.common.ssg;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SSGInfoItem implements Parcelable {
    @SerializedName("host")
    public String host;
    @SerializedName("port")
    public int port;

    public SSGInfoItem(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Reads the string and then the int, in the order writeToParcel writes them; a different order
     * would misread the data.
     */
    public SSGInfoItem(Parcel in) {
        this.host = in.readString();
        this.port = in.readInt();
    }

    public boolean equals(Object o) {
        if(o == null || !(o instanceof SSGInfoItem)) return false;

        SSGInfoItem item = (SSGInfoItem) o;
        // A null host matches only a null host; otherwise String equality decides.
        if(item.getHost() == null) {
            if(this.host != null) return false;
        } else {
            if(!(item.getHost().equals(this.host))) return false;
        }

        if(item.getPort() == this.port) return true;
        return false;
    }

    @Override
    public int hashCode() {
        int result = (host == null) ? 0 : host.hashCode();
        // Uses the same fields equals compares, so equal items hash alike; a null host with port
        // 80 gives 80.
        result = 31 * result + port;
        return result;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeInt(port);
    }

    public static final Parcelable.Creator<SSGInfoItem> CREATOR
            = new Parcelable.Creator<SSGInfoItem>() {
        // Delegates to the Parcel constructor, which restores both fields.
        public SSGInfoItem createFromParcel(Parcel in) {
            return new SSGInfoItem(in);
        }

        public SSGInfoItem[] newArray(int size) {
            return new SSGInfoItem[size];
        }
    };
}

/*
 * Holds one quick access entry: a numeric type, an optional order, a label and a visibility flag.
 * The Gson names match the keys the converter uses. The item can also be passed through an Android
 * Parcel, which carries a presence byte so that a null order survives the round trip. Type 0 marks
 * a primary item.
 */
package jp.co.zensavia.common.utils.personalSetting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ServerQuickAccessItem implements Parcelable {
    @SerializedName("type")
    public int type;
    @SerializedName("order")
    public Integer order;
    @SerializedName("label")
    public String label;
    @SerializedName("visible")
    public boolean visible;

    @Override
    public int describeContents() {return 0;}

    /**
     * Android rebuilds items from a parcel through this CREATOR.
     */
    public static final Creator<ServerQuickAccessItem> CREATOR = new Creator<ServerQuickAccessItem>() {
        @Override
        public ServerQuickAccessItem createFromParcel(Parcel in) {
            return new ServerQuickAccessItem(in);
        }

        @Override
        public ServerQuickAccessItem[] newArray(int size) {
            return new ServerQuickAccessItem[size];
        }
    };
    
    /**
     * Leaves order null, so getOrder returns null for items built here.
     */
    public ServerQuickAccessItem(int type, String label, boolean visible) {
        super();
        this.visible = true;
        this.type = type;
        this.label = label;
        this.visible = visible;
    }

    public ServerQuickAccessItem(int type, int order, String label, boolean visible) {
        super();
        this.visible = true;
        this.type = type;
        this.order = order;
        this.label = label;
        this.visible = visible;
    }
    public boolean isPrimaryType() {
        return this.type == 0;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Returns an Integer that may be null, so unboxing it straight into an int can throw
     * NullPointerException.
     */
    public Integer getOrder() {
        return this.order;
    }
    public boolean isVisible() {
        return this.visible;
    }

    public void setOrder(int val) {
        this.order = val;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them: type, a presence byte, order
     * only when that byte is nonzero, label, then the visible byte. Changing one side without the
     * other misaligns every later field.
     */
    public ServerQuickAccessItem(Parcel in) {
        super();
        this.visible = true;
        this.type = in.readInt();
        if (in.readByte() != 0) {
            this.order = in.readInt();
        }
        else {
            this.order = null;
        }
        this.label = in.readString();
        this.visible = (in.readByte() != 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        // A 0 byte with no int stands for a null order, and the reader checks for it before
        // reading the int.
        if (this.order == null) {
            dest.writeByte((byte)0);
        }
        else {
            dest.writeByte((byte)1);
            dest.writeInt(this.order);
        }
        dest.writeString(this.label);
        dest.writeByte((byte)(this.visible ? 1 : 0));
    }
}

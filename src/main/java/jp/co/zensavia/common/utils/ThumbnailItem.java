/*
 * Holds a page thumbnail bitmap with its stack position, title and address, and passes them
 * between components as a Parcelable. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them: title, address, bitmap, position.
 */
package jp.co.zensavia.common.utils;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ThumbnailItem implements Parcelable {

	public final Bitmap image;
	public final int    initialPosition;
	public String pageTitle;
	public String address;

	public ThumbnailItem(final Bitmap image, final int stackIndex ) {
		this.image = image;
		this.initialPosition = stackIndex;
	}

	/**
	 * Read order must mirror writeToParcel, or fields are read into the wrong slots.
	 */
	public ThumbnailItem(final Parcel parcel) {
		pageTitle = parcel.readString();
		address = parcel.readString();
		image = parcel.readParcelable(getClass().getClassLoader());
		initialPosition = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null title and address are written as empty strings, so after a round trip they come
		// back as "" rather than null.
		dest.writeString(pageTitle == null ? "" : pageTitle);
		dest.writeString(address == null ? "" : address);
		dest.writeParcelable(image, flags);
		dest.writeInt(initialPosition);
	}

	static public final Parcelable.Creator<ThumbnailItem> CREATOR
			= new Parcelable.Creator<ThumbnailItem>() {
		@Override
		public ThumbnailItem createFromParcel(Parcel in) {
			return new ThumbnailItem(in);
		}

		@Override
		public ThumbnailItem[] newArray(int size) {
			return new ThumbnailItem[size];
		}
	};

	public Bitmap getImage() {
		return image;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public void setTitle(final String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getInitialPosition() {
		return initialPosition;
	}
}

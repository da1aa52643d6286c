/*
 * A Parcelable record of one host's SSL certificate check: the host, whether the certificate is
 * valid, its issuer and its common name.
 */
package jp.co.zensavia.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class SSLInfo implements Parcelable {
	public String host;
	public boolean valid;
	public String issuedBy;
	public String commonName;

	public static final Parcelable.Creator<SSLInfo> CREATOR = new Creator<SSLInfo>() {

		@Override
		public SSLInfo[] newArray(int size) {
			return new SSLInfo[size];
		}

		@Override
		public SSLInfo createFromParcel(Parcel arg0) {
			return new SSLInfo(arg0);
		}
	};

	public String getCN() {
		return this.commonName;
	}

	public String getHost() {
		return this.host;
	}

	public String getIssuedBy() {
		return this.issuedBy;
	}

	public boolean isValid() {
		return this.valid;
	}

	public void setCN(String CN) {
		this.commonName = CN;
	}

	public void setIssuedBy(String issuedBy) {
		this.issuedBy = issuedBy;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the Parcel constructor, which reads the fields back in
		// the same sequence.
		dest.writeString(host);
		// Parcel has no single boolean write here, so valid goes out as a 1 or 0 byte. Any
		// non-zero byte reads back as true.
		dest.writeByte((byte) (valid ? 1 : 0));
		dest.writeString(issuedBy);
		dest.writeString(commonName);
	}

	public SSLInfo(Parcel i_in) {
		this.host = i_in.readString();
		this.valid = i_in.readByte() == 0 ? false : true;
		this.issuedBy = i_in.readString();
		this.commonName = i_in.readString();
	}

	/**
	 * issuedBy and commonName stay null until they are set.
	 */
	public SSLInfo(String host, boolean valid) {
		this.host = host;
		this.valid = valid;
	}
}

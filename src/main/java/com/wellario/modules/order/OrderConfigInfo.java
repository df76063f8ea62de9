/*
 * Carries a pickup address between screens as a Parcelable, so it can sit in fragment arguments.
 * The CREATOR rebuilds it by reading back the one string that writeToParcel writes, so both must
 * handle fields in the same order.
 */
package com.wellario.modules.order;

import android.os.Parcel;
import android.os.Parcelable;

/** What the order page is given: the pickup address. */
public class OrderConfigInfo implements Parcelable {
	private String pickUpAddress;

	public static final Parcelable.Creator<OrderConfigInfo> CREATOR = new Parcelable.Creator<OrderConfigInfo>() {
		public OrderConfigInfo createFromParcel(Parcel in) {
			OrderConfigInfo info = new OrderConfigInfo();
			info.setPickUpAddress(in.readString());
			return info;
		}

		public OrderConfigInfo[] newArray(int size) {
			return new OrderConfigInfo[size];
		}
	};

	public String getPickUpAddress() {
		return pickUpAddress;
	}

	public void setPickUpAddress(String pickUpAddress) {
		this.pickUpAddress = pickUpAddress;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This single write is what createFromParcel reads first; any added field must be written
		// and read in the same position.
		out.writeString(pickUpAddress);
	}
}

/*
 * Names the device kinds and converts them to and from integers, API strings and Parcels. Unknown
 * input of every form falls back to LOCK.
 */
package com.tallevo.luna.commons.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public enum AugDeviceType implements Parcelable {
	LOCK,
	DOORBELL,
	KEYPAD,
	BRIDGE,
	CHIME;

	/**
	 * The cases follow declaration order, so fromInt(ordinal()) returns the same constant, and
	 * reordering the constants would break Parcel round trips. 0 and any unlisted value give LOCK.
	 */
	public static AugDeviceType fromInt(int intValue) {
		switch (intValue) {
			case 1:
				return DOORBELL;
			case 2:
				return KEYPAD;
			case 3:
				return BRIDGE;
			case 4:
				return CHIME;

			default:
				return LOCK;
		}
	}

	public static AugDeviceType fromString(String type) {
		if (type == null) return LOCK;
		// Matching is case-sensitive, and both "bridge" and "connect" give BRIDGE.
		switch (type) {
			case "doorbell":
				return DOORBELL;
			case "keypad":
				return KEYPAD;
			case "bridge":
				return BRIDGE;
			case "connect":
				return BRIDGE;
			case "chime":
				return CHIME;
			default:
				return LOCK;
		}
	}

	// Converts to the correct string to represent the value as a
	// search query value
	public String toQueryString() {
		switch (this) {
			case BRIDGE:
				return "connect";

			default:
				// Locale.ROOT keeps lowercasing independent of the device language, so CHIME
				// always becomes "chime".
				return this.toString().toLowerCase(Locale.ROOT);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int i) {
		// The ordinal matches the fromInt numbering, so createFromParcel restores the same
		// constant.
		dest.writeInt(this.ordinal());
	}

	public static final Creator<AugDeviceType> CREATOR = new Creator<AugDeviceType>() {
		@Override
		public AugDeviceType createFromParcel(Parcel parcel) {
			return AugDeviceType.fromInt(parcel.readInt());
		}

		@Override
		public AugDeviceType[] newArray(int newSize) {
			return new AugDeviceType[newSize];
		}
	};
}

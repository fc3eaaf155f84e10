package com.brareno.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import lombok.Getter;

/**
 * An area a leaderboard can be filtered by. The same class holds a district and, with countySrl
 * and countyName, a county inside it. Parcelable only: it travels as an Intent extra.
 */
@Getter
public class District implements Parcelable {
	/** The device's own area, chosen automatically. */
	private static final int AUTO = -100;
	/** The whole world. */
	private static final int WORLD = 0;
	/** The member's local area. */
	private static final int LOCAL = 9999;

	private int districtSrl;
	private String districtName;
	private int countySrl;
	private String countyName;
	private Date crtDt;
	private Date updDt;

	public District() {
	}

	public void setDistrictSrl(int districtSrl) {
		this.districtSrl = districtSrl;
	}

	public void setDistrictName(String districtName) {
		this.districtName = districtName;
	}

	/** The pseudo districts (automatic, world, local) have no counties to choose from. */
	public boolean isSpecialDistrict() {
		return districtSrl == AUTO || districtSrl == WORLD || districtSrl == LOCAL;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(districtSrl);
		dest.writeString(districtName);
		dest.writeInt(countySrl);
		dest.writeString(countyName);
		dest.writeSerializable(crtDt);
		dest.writeSerializable(updDt);
	}

	public static final Parcelable.Creator<District> CREATOR = new Parcelable.Creator<District>() {
		@Override
		public District createFromParcel(Parcel in) {
			District d = new District();
			d.districtSrl = in.readInt();
			d.districtName = in.readString();
			d.countySrl = in.readInt();
			d.countyName = in.readString();
			d.crtDt = (Date) in.readSerializable();
			d.updDt = (Date) in.readSerializable();
			return d;
		}

		@Override
		public District[] newArray(int size) {
			return new District[size];
		}
	};
}

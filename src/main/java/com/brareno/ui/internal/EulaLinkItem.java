/*
 * Holds three resource ids for a labelled link (a short label, an optional longer title and a URL)
 * and carries them through a Parcel so the item can be passed between components; a long-label id
 * of -1 means there is none, and the title then falls back to the short label.
 */
package com.brareno.ui.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.brareno.ui.widget.PPLabelLinkItem;

public class EulaLinkItem implements PPLabelLinkItem, Parcelable {
	private int mLabelRes;
	/**
	 * -1 marks "no long label"; the two-argument constructor passes it explicitly.
	 */
	private int mLongLabelRes = -1;
	private int mUrlRes;
	
	public EulaLinkItem(int labelRes, int urlRes) {
		this(labelRes, -1, urlRes);
	}

	public EulaLinkItem(int labelRes, int longLabelRes, int urlRes) {
		super();
		this.mLabelRes = labelRes;
		this.mLongLabelRes = longLabelRes;
		this.mUrlRes = urlRes;
	}

	@Override
	public int getLabelRes() {
		return mLabelRes;
	}
	
	public int getTitleRes() {
		// Example: new EulaLinkItem(a, -1, u) gives a, while new EulaLinkItem(a, b, u) gives b.
		return mLongLabelRes != -1 ? mLongLabelRes : mLabelRes;
	}

	@Override
	public int getUrlRes() {
		return mUrlRes;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel, because the fields are
		// plain ints with no keys.
		dest.writeInt(mLabelRes);
		dest.writeInt(mLongLabelRes);
		dest.writeInt(mUrlRes);
	}
	
	public static final Parcelable.Creator<EulaLinkItem> CREATOR = new Parcelable.Creator<EulaLinkItem>() {
		public EulaLinkItem createFromParcel(Parcel in) {
			int labelRes = in.readInt();
			int longLabelRes = in.readInt();
			int urlRes= in.readInt();
			return new EulaLinkItem(labelRes, longLabelRes, urlRes);
		}

		public EulaLinkItem[] newArray(int size) {
			return new EulaLinkItem[size];
		}
	};
	
}

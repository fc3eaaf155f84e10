/*
 * Lets the user pick an area in up to two steps and returns it as a District under the "county"
 * extra. Two fixed single-row lists, the whole country (serial -100) and a special location
 * (serial 0), return at once when tapped. The district list is loaded from PPCore. A tapped
 * district either returns directly (serial 9999) or opens PPSelectCounty, whose result
 * onActivityResult passes straight back. DistrictAdapter renders rows for both screens.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.District;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPCommonBaseAdapter;
import com.brareno.ui.widget.PPTitle;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.List;

public class PPSelectDistrict extends PPWhiteLabelSupportingActivity {
	RoundedRectListView districtLv;
	DistrictAdapter adapter;
	int previousSelectedCountySrl;

	@Override
	int getContentId() {
		return R.layout.pp_select_district;
	}

	@Override
	boolean isTopOfWhiteLabeling() {
		return false;
	}

	@Override
	PPDelegate.UIType getWhiteLabelType() {
		return PPDelegate.UIType.LEADERBOARD;
	}

	@Override
	void init() {
		districtLv = (RoundedRectListView) findViewById(R.id.district_lv);

		PPTitle title = (PPTitle) findViewById(R.style.pp_diag_disable_edit_item);
		title.setText(getString(R.string.pp_select_district));

		RoundedRectListView countryLv = (RoundedRectListView) findViewById(R.id.country_lv);
		RoundedRectListView specialLv = (RoundedRectListView) findViewById(R.id.special_lv);
		// Must be read before any setListView call, because each adapter captures this serial when
		// it is built.
		previousSelectedCountySrl = getIntent().getExtras().getInt("county_srl"); // 이전 선택지역복원위해

		// country list
		District country = new District();
		// The country row's label is built from the area name resource, and its serial of -100
		// marks it as the whole-country choice.
		country.setDistrictName(getString(R.string.pp_country_x, Utility.getAreaNameTxt(getResources())));
		country.setDistrictSrl(-100);

		// special list
		District specialDistrict = new District();
		specialDistrict.setDistrictSrl(0);
		specialDistrict.setDistrictName(getString(R.string.pp_special_location));

		setListView(countryLv, Util.newList(country));
		setListView(specialLv, Util.newList(specialDistrict));
		AdapterView.OnItemClickListener countryOrSpecialClickLis = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Adapter adapter = parent.getAdapter();
				finishSelect((District) adapter.getItem(position));
			}
		};
		countryLv.setOnItemClickListener(countryOrSpecialClickLis);
		specialLv.setOnItemClickListener(countryOrSpecialClickLis);

		districtLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Adapter adapter = parent.getAdapter();
				District district = (District) adapter.getItem(position);
				// Serial 9999 skips the county step; every other district opens the county screen.
				if (district.getDistrictSrl() == 9999) {
					finishSelect(district);
				} else {
					openSelectCountyActivity(district);
				}
			}
		});
		reloadData();
	}

	private void finishSelect(District result) {

		Intent i = new Intent();
		i.putExtra("county", result);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	private void openSelectCountyActivity(District district) {
		Intent intent = new Intent(PPSelectDistrict.this, PPSelectCounty.class);
		intent.putExtra("county", district);
		intent.putExtra("county_srl", previousSelectedCountySrl);
		// Passes the white-label flag on under WHITELABEL, alongside the district and the previous
		// county serial.
		intent.putExtra("WHITELABEL", isWhiteLabel);
		startActivityForResult(intent, UIHelper.REQ_CODE_GET_DISTRICT_CODE);
	}

	/**
	 * Builds a new adapter on each call, so reloadData replaces the district rows rather than
	 * adding to them.
	 */
	private void setListView(ListView lv, List<District> districtList) {
		DistrictAdapter localAdapter = new DistrictAdapter(getApplicationContext(), previousSelectedCountySrl, false);
		lv.setAdapter(localAdapter);

		localAdapter.setListViewHeightAutoChange(lv);
		for (District d : districtList) {
			localAdapter.add(d);
		}
		localAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or unmatched results are ignored, leaving the user on this screen; only a
		// county returned from PPSelectCounty closes it.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == UIHelper.REQ_CODE_GET_DISTRICT_CODE) {
				Bundle extras = data.getExtras();
				District county = extras.getParcelable("county");
				finishSelect(county);
			}
		}
	}

	@Override
	protected void reloadData() {
		// request lists of area information.
		showLoadingSplash();

		PPCore.getInstance().listDistrict(new ApiCallbackAdapter<List<District>>() {

			@Override
			public void onError(Throwable error) {
				gotoError(error);
			}

			@Override
			public void onSuccess(final List<District> response) {
				// The district list is rebuilt from the response before the splash is removed.
				setListView(districtLv, response);
				stopLoadingSplash();
			}
		});
	}

	/**
	 * Shared by both screens; isForCounty switches the row text between county and district name
	 * and hides the arrows.
	 */
	static class DistrictAdapter extends PPCommonBaseAdapter<District> {
		private int previousSelectCountySrl;

		// distinguishes the county list adapter from the district list adapter
		private boolean isForCounty = false;

		public DistrictAdapter(Context context, int previousSelectedId, boolean isForCounty) {
			super(context, R.layout.pp_row_district);
			this.previousSelectCountySrl = previousSelectedId;
			this.isForCounty = isForCounty;
		}

		@Override
		protected void setItemContent(int position, View convertView, District rowData) {
			// The Tag is cached on the row view, so a recycled row skips its findViewById lookups.
			Tag cache = (Tag) convertView.getTag();
			if (cache == null) {
				cache = new Tag(convertView);
				convertView.setTag(cache);
			}

			cache.nameTv.setText(isForCounty ? rowData.getCountyName() : rowData.getDistrictName());

			// special cases
			if (rowData.isSpecialDistrict() || isForCounty) {
				// Special districts and every county row lose the drill-down arrow, since tapping
				// them returns at once.
				cache.arrowImg.setVisibility(View.GONE);
			}

			// in case of restoration of previously selected county
			if (rowData.getCountySrl() == previousSelectCountySrl) {
				// A row whose county serial matches the earlier choice shows a check mark in the
				// arrow slot, even in county mode.
				cache.arrowImg.setVisibility(View.VISIBLE);
				cache.arrowImg.setImageDrawable(getContext().getResources().getDrawable(R.drawable.pp_ic_ok_check));
			}
		}

		class Tag {
			final ImageView arrowImg;
			final TextView nameTv;

			Tag(View convertView) {
				arrowImg = (ImageView) convertView.findViewById(R.id.select_county_arrow_iv);
				nameTv = (TextView) convertView.findViewById(R.id.district_tv);
			}
		}
	}
}

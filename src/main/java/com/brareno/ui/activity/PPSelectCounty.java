/*
 * Lists the counties inside one district and returns the tapped county to the caller. init reads
 * the district and the previously chosen county serial from the intent extras, wires the list, and
 * calls reloadData. reloadData asks PPCore for that district's counties and fills a
 * DistrictAdapter in county mode. The chosen county goes back under the "county" key with
 * RESULT_OK and carries the parent district's name.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.District;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.List;

public class PPSelectCounty extends PPWhiteLabelSupportingActivity {
	String districtName = null;
	PPSelectDistrict.DistrictAdapter adapter;
	RoundedRectListView lv;
	District district;
	int previousSelectedCountySrl;

	@Override
	int getContentId() {
		return R.layout.pp_select_county;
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
		// Both extras are required; anything thrown here is routed to gotoError by
		// PPTitleActivity.onCreate.
		district = (District) getIntent().getExtras().getParcelable("county");
		previousSelectedCountySrl = getIntent().getExtras().getInt("county_srl"); // 이전 선택지역복원위해

		lv = (RoundedRectListView) findViewById(R.id.lv);
		// true selects county mode: rows show county names, arrows are hidden, and the previously
		// chosen serial gets a check mark.
		adapter = new PPSelectDistrict.DistrictAdapter(getApplicationContext(), previousSelectedCountySrl, true);
		lv.setAdapter(adapter);

		adapter.setListViewHeightAutoChange(lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent();
				District selectDistrict = adapter.getItem(position);
				// Copies the district name onto the county, so the result carries both names.
				selectDistrict.setDistrictName(districtName);
				i.putExtra("county", selectDistrict); // 지역정보
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});

		// districtName is set here, before the data loads and any row can be tapped.
		districtName = district.getDistrictName();
		setTitle(districtName);

		reloadData();
	}

	@Override
	protected void reloadData() {
		showLoadingSplash();
		PPCore.getInstance().listCounty(new ApiCallbackAdapter<List<District>>() {

			@Override
			public void onError(Throwable error) {
				gotoError(error);
			}

			@Override
			public void onSuccess(final List<District> response) {
				// Clears the list before adding, so a reload replaces the rows instead of
				// appending to them.
				adapter.clear();

				for (District d : response) {
					adapter.add(d);
				}
				adapter.notifyDataSetChanged();

				// The splash stops only on success; on failure gotoError takes over.
				stopLoadingSplash();
			}
		}, district.getDistrictSrl());
	}
}

/*
 * Static helpers for the UI layer: filling format templates into TextViews, clipping a name to fit
 * a measured width, turning a rank into a percentage and its caption, sizing a ListView to show
 * every row, and building "last played" text relative to local midnight. The only state is the
 * cached display density; the two text helpers also keep each view's original template in its tag,
 * so repeated calls format from the template and not from text that was already filled.
 */
package com.brareno.ui.internal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.LogLevel;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utility {

	/**
	 * 
	 * @param output
	 *            : view whose text (or tag) is the string with place holder. ex) "Level %d"
	 * @param args
	 *            : arguments to be injected in placeholder
	 */
	public static void applyFormatArg(TextView output, Object... args) {
		// On the first call the current text is saved as the tag, so later calls reuse the
		// unformatted template.
		String txt = (String) output.getTag();
		if (txt == null) {
			output.setTag(output.getText());
			txt = output.getText().toString();
		}
		output.setText(String.format(txt, args));
	}
	
	
	/**
	 * Uses the same tag caching as applyFormatArg, but the template's %s is filled through
	 * ellipsizeCustom so the name fits the view.
	 */
	public static void applyFormatArgWithEllipsize(TextView output,  String playerName){
		String txt = (String) output.getTag();
		if (txt == null) {
			output.setTag(output.getText());
			txt = output.getText().toString();
		}
		output.setText(ellipsizeCustom(output, txt, playerName));
	}

	private static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

	/**
	 * A negative value means the density has not been read yet; convertDpToPx caches it on first
	 * use.
	 */
	private static float dpToPxRatio = -1;

	public static BitmapDrawable getBitmapDrawable(int resId, Resources res) {
		Bitmap b = BitmapFactory.decodeResource(res, resId);
		return new BitmapDrawable(b);
	}

	private static String ellipStr = "... ";
	
	/**
	 * breakText returns how many characters fit in the width. If the filled text fits, it is
	 * returned unchanged. Otherwise the width of the template text without %s, plus "... ", is
	 * reserved, and data is cut to what fits in the rest. Example: 200px available, template plus
	 * ellipsis 60px, so the name is cut to the characters that fit in 140px. The view must already
	 * be measured, because an unmeasured width makes every name look too long.
	 */
	public static String ellipsizeCustom(TextView textView, String template, String data) {
		
		String templateText = template.replaceAll("%s", "");

		String fillText = String.format(template, data);
		int measureTxtLength = fillText.length();

		float availableWidth = textView.getMeasuredWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
		boolean mustBeEllipsis = textView.getPaint().breakText(fillText, true, availableWidth, null) < measureTxtLength;
		
		if (mustBeEllipsis) {

			float ellipsisLength = textView.getPaint().measureText(ellipStr + templateText);

			int breakcnt = textView.getPaint().breakText(data, true, availableWidth - ellipsisLength, null);
			String clippedTxt = data.substring(0, breakcnt);

			return String.format(template, clippedTxt + ellipStr);
		} else {
			return fillText;
		}
	}
	
	/**
	 * With an asset path configured, one theme is applied and the asset is decoded into the window
	 * background, tiled when the tile mode is Tile; otherwise another theme is applied. Any
	 * failure is only logged, and the stream is closed either way. setTheme affects only views
	 * inflated afterwards, so this belongs before the content view is set.
	 */
	public static void setBackground(Activity activity) {
		String imgPath = PPImpl.getInstance().getBgImageAssetPath();
		if(imgPath != null) {
			activity.setTheme(R.plurals.pp_facebook_n_friends);
			InputStream instr = null;
			try {
				instr = activity.getApplicationContext().getAssets().open(imgPath);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(BitmapFactory.decodeStream(instr));
				if(PPImpl.getInstance().getBgImageTileMode() == PP.BgTileMode.Tile) {
					bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
				activity.getWindow().setBackgroundDrawable(bitmapDrawable);
			} catch (Throwable e) {
				Log.w("pplus_ui", "set dialog background failed", e);
			} finally {
				Util.closeQuietly(instr);
			}
		}
		else {
			activity.setTheme(R.plurals.pp_exclusivegames);
		}
	}
	
	/**
	 * Both entries are the width dimension, so the image area is square.
	 */
	public static int[] getBigProfileImageCoord(Resources res) {
		int w = res.getDimensionPixelSize(R.dimen.pp_main_profileicon_size_width);
		return new int[] {w, w};
	}
	
	/**
	 * Computes ceil(rank * 100 / total), treating a total of 0 as 1. Example: rank 3 of 200 gives
	 * 1.5, which rounds up to 2.
	 */
	public static int getAbsRatio(long rank, long totalNum) {
		long populationTotal = (totalNum == 0) ? 1 : totalNum;
		long percent = rank * 100;
		return (int) Math.ceil((double) percent / populationTotal);
	}

	/**
	 * Returns the rank as a percentage, mirrored when it is above 50.
	 */
	public static int convertRankToRatio(long rank, long populationTotal) {
		// Rank 0 is reported as 1 rather than 0. Example for the mirroring: rank 150 of 200 gives
		// 75, so 25 is returned; rank 200 of 200 gives 100, so 0 is reported as 1.
		if (rank == 0) {
			return 1;
		}
		int rankRatio = getAbsRatio(rank, populationTotal);
		if (rankRatio > 50) {
		    int invertedRatio = (100 - rankRatio);
			return invertedRatio == 0 ? 1 : invertedRatio;
		} else {
			return rankRatio;
		}
	}

	public static int convertDpToPx(float p, final Resources res) {
		if (dpToPxRatio < 0) {
			dpToPxRatio = res.getDisplayMetrics().density;
		}
		int px = Math.round(dpToPxRatio * p);
		if (PPCore.isLoggable(LogLevel.DEBUG)) {
			Log.d("pplus", "dp" + p + "-> px" + px);
		}

		return px;
	}

	/**
	 * Uses the same split at 50 as convertRankToRatio, so "top" captions go with unmirrored
	 * percentages and "bottom" captions with mirrored ones.
	 */
	public static String getRatioTitle(long rank, long userPopulation, final Resources res) {
		String rankRatioTxt;
		if (rank == 0) {
			rankRatioTxt = res.getString(R.string.pp_main_ratio_sub_top_0);

		} else {

			int rankRatio = getAbsRatio(rank, userPopulation);
			if (rankRatio <= 50) {
				rankRatioTxt = res.getString(R.string.pp_main_ratio_sub_top);
			} else {
				rankRatioTxt = res.getString(R.string.pp_main_ratio_sub_bottom);
			}
		}
		return rankRatioTxt;
	}

	/**
	 * Reads an android: attribute. A resource reference is resolved to its string, and if that
	 * string is missing its entry name is returned instead. A literal value is returned as
	 * written, which is null when the attribute is absent.
	 */
	public static String getString(final Resources res, AttributeSet attrs, String attrKey) {
		int id = attrs.getAttributeResourceValue(ANDROID_SCHEMA, attrKey, -1);
		if (id == -1) {
			return attrs.getAttributeValue(ANDROID_SCHEMA, attrKey);
		} else {
			try {
				return res.getString(id);
			} catch (Resources.NotFoundException e) {
				String name = res.getResourceEntryName(id);
				if (PPCore.isLoggable(LogLevel.DEBUG)) {
					Log.d("pplus", "resource not found. need localization?" + name);
				}
				return name;
			}
		}
	}

	public static String getResourceSafely(Resources res, int id) {
		String text;
		try {
			text = res.getString(id);
		} catch (Resources.NotFoundException e) {
			text = res.getResourceEntryName(id);
		}
		return text;
	}

	/**
	 * Sets the list's height to fit every row, so it needs no scrolling inside a parent scroll
	 * view. The adapter count includes header views.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView, boolean byRowHeight) {

		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		if (byRowHeight) {
			// Estimates the height from one sample per kind: the first header row stands for all
			// headers, and the first non-header row for all user rows. Example: 1 header of 50px,
			// 4 rows of 30px and a 2px divider give 50 + 120 + 2 * 4 = 178.
			int additionalCnt = listView.getHeaderViewsCount();
			int userRowCount = listAdapter.getCount() - additionalCnt;
			int userHeaderHeight = 0;
			if (listView.getHeaderViewsCount() > 0) {
				// header inner just one row
				userHeaderHeight = getListViewRowHeight(listAdapter.getView(0, null, listView)) * listView.getHeaderViewsCount();
			}
			int rowsHeight = getListViewRowHeight(listAdapter.getView(additionalCnt, null, listView)) * userRowCount;

			int dividerSize = listView.getDividerHeight();

			totalHeight = userHeaderHeight + rowsHeight + dividerSize * (listAdapter.getCount() - 1);
		} else {
			// Measures every row, which costs more but handles rows of differing heights.
			for (int i = 0; i < listAdapter.getCount(); i++) {
				View listItem = listAdapter.getView(i, null, listView);
				totalHeight += getListViewRowHeight(listItem);
			}
			int dividerSize = listView.getDividerHeight();
			totalHeight += dividerSize * (listAdapter.getCount() - 1);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Measures the row height, giving the row layout params first if it has
	 * none.
	 */
	private static int getListViewRowHeight(View listItem) {

		// A row created outside a parent has no layout params.
		if (listItem.getLayoutParams() == null) {
			int height = listItem.getHeight();
			if (height < 0) {
				height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}

			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			listItem.setLayoutParams(param);
		}
		// A spec of 0 means UNSPECIFIED, so the row reports its natural, unconstrained height.
		listItem.measure(0, 0);
		return listItem.getMeasuredHeight();
	}

	public static boolean isKoreanLocale() {
		// Compares only the language code, so Korean matches in any region.
		return Locale.getDefault().getLanguage().equals(Locale.KOREAN.getLanguage());
	}

	/**
	 * 24 * 60 * 60 * 1000 ms.
	 */
	final static long oneDayInMilliSeconds = 86400000;
	final static long elevenDayInMilliSeconds = 11 * oneDayInMilliSeconds;

	/**
	 * Null gives the "none" text. Gaps of more than 11 days show a month and day. Anything else is
	 * measured against today's local midnight: at or after it is "today", within the previous 24
	 * hours "yesterday", and otherwise whole days back plus one. Example: now Wednesday 10:00,
	 * played Monday 20:00; midnight minus play time is 28h, giving 1 + 1 = 2 days ago.
	 */
	public static String getLastPlayedTxt(Date realLastPlayed) {
		Resources res = PPCore.getInstance().getCtx().getResources();
		String lastPlayedTxt;
		if (realLastPlayed == null) {
			lastPlayedTxt = res.getString(R.string.pp_profile_play_info_last_play_none);
		} else {
			Calendar cal = Calendar.getInstance();
			long timeDiff = cal.getTimeInMillis() - realLastPlayed.getTime();
			if (timeDiff > elevenDayInMilliSeconds) {
				lastPlayedTxt = DateFormat.format(res.getString(R.string.pp_datetime_format_day_m_d), realLastPlayed).toString();
			} else {
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				long startTimeInMilliSecond = cal.getTimeInMillis();
				long realLastPlayedTime = realLastPlayed.getTime();
				if (realLastPlayedTime >= startTimeInMilliSecond) {
					lastPlayedTxt = res.getString(R.string.pp_profile_play_info_last_play_today);
				} else {
					if (realLastPlayedTime >= (startTimeInMilliSecond - oneDayInMilliSeconds)) {
						lastPlayedTxt = res.getString(R.string.pp_profile_play_info_last_play_yesterday);
					} else {
						int numOfDayLastPlayed = (int) ((startTimeInMilliSecond - realLastPlayedTime) / oneDayInMilliSeconds) + 1;
						// Midnight-based counting can reach 11 even when the raw gap was under the
						// 11-day cutoff.
						if (numOfDayLastPlayed >= 11) {
							lastPlayedTxt = DateFormat.format(res.getString(R.string.pp_datetime_format_day_m_d), realLastPlayed).toString();

						} else {
							lastPlayedTxt = res.getString(R.string.pp_profile_play_info_last_play_n_days_ago, numOfDayLastPlayed);
						}
					}
				}
			}
		}
		return lastPlayedTxt;
	}
	
	public static String getDateStr(Date date) {
		Context context = PPCore.getInstance().getCtx();
		Resources res = context.getResources();
		// A null date falls back to a fixed string; otherwise the date is shown in the device
		// locale.
		if (date == null) {
			return res.getString(R.string.pp_no_locale);
		} else {
			return date.toLocaleString();
		}
	}

	/**
	 * 0 becomes 1 and any other value is cast to int, giving a quantity for a plural lookup.
	 */
	public static int getPPQuantity(long point) {
		int quantity = 1;
		if (point != 0) {
			quantity = (int) point;
		}
		return quantity;
	}

	public static String getAreaNameTxt(Resources res) {
		String name = PPCore.getInstance().getAreaName();
		if(name == null) {
			name = res.getString(R.string.pp_unknown);
		}
		return name;
	}

	/**
	 * Returns true only for an HTTP 200 response; any other status, a malformed URL or an I/O
	 * error gives false. The request runs synchronously, so Android rejects it on the main thread.
	 */
	public static boolean checkHttpConnection(String urlStr) {

		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			if ((urlConn.getResponseCode() == HttpURLConnection.HTTP_OK)) {
				return true;
			}
		} catch (MalformedURLException e) {
			return false;

		} catch (IOException e) {
			return false;
		}

		return false;
	}
}

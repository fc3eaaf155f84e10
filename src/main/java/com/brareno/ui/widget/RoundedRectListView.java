/*
 * A ListView with a light grey rounded background and a flat pressed selector, whose children are
 * also clipped to the rounded shape. onSizeChanged rebuilds the clip path for the new size, and
 * dispatchDraw applies it before drawing the children. RADIUS is static, so it is read once and
 * shared by all instances. performItemClick swallows clicks at positions past a PPListAdapter's
 * item count.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brareno.core.LogLevel;
import com.brareno.core.internal.PPCore;

import java.lang.reflect.Method;

/**
 * 모서리가 둥근 배경을 쓰고, dispatchDraw에서 canvas.clipPath로
 * 내용도 둥근 사각형 안으로 잘라서 그리는 ListView.
 */
public class RoundedRectListView extends ListView {
	/**
	 * -1 means not loaded yet; the first constructed instance sets it.
	 */
	private static float RADIUS = -1;
	/**
	 * This is null until the first onSizeChanged.
	 */
	private Path mClip;

	public RoundedRectListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (RADIUS < 0) {
			RADIUS = context.getResources().getDimensionPixelOffset(2131165250);
		}
		
		init();
	}
	
	private void init() {
		// set background color
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(RADIUS);
        bg.setColor(0xFFF2F2F2);
		setBackgroundDrawable(bg);

        // disable list cache color
		setCacheColorHint(Color.TRANSPARENT);
		setVerticalFadingEdgeEnabled(false);
		
		// set selector
		StateListDrawable states = new StateListDrawable();
		// Using the same color at both gradient ends gives a solid fill.
		GradientDrawable selectedBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 
				0xFFE6E6E6, 0xFFE6E6E6 });
		states.addState(PRESSED_ENABLED_STATE_SET, selectedBg);
		GradientDrawable unselectedBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 
				0xFFF2F2F2, 0xFFF2F2F2 });
		// EMPTY_STATE_SET matches any state, and the first matching state wins, so it must be
		// added after the pressed state.
		states.addState(EMPTY_STATE_SET, unselectedBg);
		setSelector(states);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {//API 9 이상
			// 리플렉션 호출 중 생기는 예외는 모두 무시
			try {
				// Reflection clears the overscroll footer drawable on API 9 and later. getMethod
				// throws rather than returning null when the method is missing, and the catch
				// swallows that.
				Method overscrollFooter = RoundedRectListView.this.getClass().getMethod("setOverscrollFooter", Drawable.class);
				if (overscrollFooter != null)
					overscrollFooter.invoke(RoundedRectListView.this, (Drawable) null);
			}catch(Throwable th){
			}
		}
		
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// save and restore bracket the clip, so it does not stay on the canvas after the children
		// are drawn.
		canvas.save();
		try {
			// Any Throwable from clipPath is caught, and the children are then drawn unclipped.
			canvas.clipPath(mClip);
		} catch (Throwable t) {
			// if clipping fails, draw without it
			if (PPCore.isLoggable(LogLevel.DEBUG)) {
				Log.d("pplus_temp", "clipPath failed:" + t.toString());
			}
		}
		super.dispatchDraw(canvas);
		canvas.restore();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mClip = new Path();
		RectF r = new RectF(0f,  0f,  w,  h);
		// For a 300x400 view with RADIUS 10, the clip covers 0,0 to 300,400 with corners of radius
		// 10.
		mClip.addRoundRect(r, RADIUS, RADIUS, Path.Direction.CW);
	}
	
	@Override
	public boolean performItemClick(View view, int position, long id) {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof PPListAdapter) {
			// Positions at or past getItemCount return true without calling the click listener;
			// for example, with 5 items a click at position 5 is ignored.
			if (position >= ((PPListAdapter) adapter).getItemCount()) {
				// item is out of the range in pplus adapter, do nothing.
				return true;
			}
		}
		
		return super.performItemClick(view, position, id);
	}
}

package com.valvavan.skydroid.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * View related utility methods.
 */
public class ViewUtil {

	/**
	 * Returns view width with margins.
	 */
	public static int getWidthWithMargins(View view) {
		// Throws ClassCastException unless the view's layout params are MarginLayoutParams; every
		// method here assumes that.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		return view.getWidth() + lp.leftMargin + lp.rightMargin;
	}

	/**
	 * Returns measured height with margins.
	 */
	public static int getMeasuredHeightWithMargins(View view) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		return view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
	}

	/**
	 * Returns measured width with margins.
	 */
	public static int getMeasuredWidthWithMargins(View view) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		return view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
	}

	/**
	 * Returns measured height with margins.
	 */
	public static int getOuterMeasuredHeight(View itemView) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
		return itemView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
	}

	/**
	 * Layouts view using rectangle and top-left margin dimensions.
	 */
	public static void layoutWithMargins(View view, int left, int top, int rectWidth, int rectHeight) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		// rectWidth and rectHeight exclude margins: left 10, leftMargin 4, rectWidth 100 gives
		// layout(14, ..., 114, ...).
		left += lp.leftMargin;
		top += lp.topMargin;
		view.layout(left, top, left + rectWidth, top + rectHeight);
	}
}

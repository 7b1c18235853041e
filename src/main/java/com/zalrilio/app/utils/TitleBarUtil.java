package com.zalrilio.app.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zalrilio.app.R;

/** Fills the title bar (layout title_bar) that a screen's layout includes. */
public class TitleBarUtil {
	private final View mBack, mRight;
	private final TextView mTitle;

	/**
	 * view must contain the title_bar layout; if it doesn't, these lookups give null and
	 * setTitleBar throws a NullPointerException.
	 */
	public TitleBarUtil(Activity activity, View view) {
		mBack = view.findViewById(R.id.rl_back_button);
		mTitle = view.findViewById(R.id.tv_title);
		mRight = view.findViewById(R.id.btn_right);
	}

	/** The visibilities are View's, such as View.VISIBLE and View.GONE. */
	public void setTitleBar(int backVisibility, String title, int rightVisibility) {
		mBack.setVisibility(backVisibility);
		mTitle.setText(title);
		mRight.setVisibility(rightVisibility);
	}

	/** The back button finishes the activity; the listener goes to the right-hand button. */
	public void setTitleOnClick(final Activity activity, View.OnClickListener rightListener) {
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This finishes without calling setResult, so the caller gets whatever result the
				// activity set earlier.
				activity.finish();
			}
		});
		// A null listener leaves the right-hand button with no click handler.
		mRight.setOnClickListener(rightListener);
	}
}

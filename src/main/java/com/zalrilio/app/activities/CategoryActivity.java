/*
 * Shows the creative categories fetched from a server and returns the one the user taps to the
 * caller. onCreate builds the view and title bar, then initData shows a progress dialog and posts
 * a request. On success the JSON is parsed into a CategoryBean, and when its stateCode is 0 its
 * data replaces mArrayList, which CategoryAdapter renders as rows. Tapping a row's text sets
 * result code 13 with the category name and id as extras, then finishes the activity.
 */
package com.zalrilio.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrilio.app.R;
import com.zalrilio.app.beans.CategoryBean;
import com.zalrilio.app.beans.CategoryData;
import com.zalrilio.app.utils.TitleBarUtil;
import com.zalrilio.app.views.UpLoadProgressDialog;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class CategoryActivity extends Activity {
	private View mView;
	/**
	 * Result code passed to setResult, so the caller can tell that a category was picked.
	 */
	private static final int RESULT_SELECT_CATEGORY = 13;// 选择类型
	private ListView m_lvCategory;
	/**
	 * Backing list for CategoryAdapter; filled only from a successful response and read by
	 * position when binding rows and on clicks.
	 */
	private ArrayList<CategoryData> mArrayList = new ArrayList<CategoryData>();
	private UpLoadProgressDialog upLoadProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated by hand so TitleBarUtil can find the title bar views in it before
		// it becomes the content view.
		mView = View.inflate(this, R.layout.activity_category, null);
		TitleBarUtil mTitleUtil = new TitleBarUtil(this, mView);
		mTitleUtil.setTitleBar(View.VISIBLE, "选择创意类别", View.GONE);
		mTitleUtil.setTitleOnClick(this, null);
		this.setContentView(mView);
		initView();
		initData();
	}

	private void initView() {
		m_lvCategory = mView.findViewById(R.id.lv_category);
	}

	private void initData() {
		upLoadProgress = new UpLoadProgressDialog(CategoryActivity.this,
				R.style.alertdialogTheme);
		upLoadProgress.show();
		// The server base comes from the system property server.url, with a fixed default when it
		// is unset.
		RequestParams params = new RequestParams(
				System.getProperty("server.url", "http://203.0.113.10:8081")
						+ "/chuangkechuangxin/index.php/Home/Creative/getType");
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				try {
					Gson gson = new Gson();
					CategoryBean category = gson.fromJson(result,
							CategoryBean.class);
					// Only stateCode 0 replaces the list; otherwise the list keeps what it had,
					// which is empty on first load, and the adapter shows no rows.
					if (category != null && category.stateCode == 0) {
						mArrayList.clear();
						mArrayList.addAll(category.data);
					}
					// The adapter is set inside the try, so a parse failure leaves the list view
					// without an adapter.
					m_lvCategory.setAdapter(new CategoryAdapter());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The dialog is dismissed in every callback path, so it closes whatever the
				// outcome.
				if (upLoadProgress != null) {
					upLoadProgress.dismiss();
				}
			}

			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {
				if (upLoadProgress != null) {
					upLoadProgress.dismiss();
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException e) {
				if (upLoadProgress != null) {
					upLoadProgress.dismiss();
				}
			}

			@Override
			public void onFinished() {
				if (upLoadProgress != null) {
					upLoadProgress.dismiss();
				}
			}
		});
	}

	public class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled row is reused, and a new one is inflated only when none is given.
			if (convertView == null) {
				convertView = View
						.inflate(CategoryActivity.this,
								R.layout.item_category, null);
			}
			TextView pTextView = convertView
					.findViewById(R.id.tv_select_yuan);
			pTextView.setText(mArrayList.get(position).name);
			// The listener is set again on each bind, so a recycled row returns the category at
			// its current position.
			pTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent pIntent = new Intent();
					pIntent.putExtra("categoryName", mArrayList.get(position).name);
					// The id is joined to an empty string to send it as a String extra, e.g. id 7
					// becomes "7".
					pIntent.putExtra("categoryId", "" + mArrayList.get(position).id);
					setResult(RESULT_SELECT_CATEGORY, pIntent);
					finish();
				}
			});
			return convertView;
		}

	}
}

/*
 * Backs a list view of coupons and shows a filtered subset of them. Every coupon added is kept in
 * a full list (mTempData), and getCount, getItem and getView read a separate visible list (mData).
 * filter rebuilds the visible list from the full list, and clearData empties both lists. getView
 * recycles rows through a view holder and calls addContent, which fills the text, loads the image
 * asynchronously and switches between the detail and used labels.
 */
package th.brivonix.shopicc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import th.brivonix.shopicc.ASLog;
import th.brivonix.shopicc.R;
import th.brivonix.shopicc.model.CouponInfo;

public class CouponListAdapter extends BaseAdapter {
	private static final String TAG = "CouponListAdapter";
	private static final boolean LOGV = true;
	private static final boolean LOGI = true;
	/**
	 * ENABLE_LOG is true when either flag is set, and each log call also checks its own flag, so
	 * clearing both flags turns off all logging here.
	 */
	private static final boolean ENABLE_LOG = (LOGV | LOGI | false);

	/**
	 * Visible list used for row count, items and views; after filter it may hold only some of
	 * mTempData.
	 */
	private List<Object> mData;
	/**
	 * Full unfiltered list: filter copies from it and addItem checks it for duplicates, so it must
	 * hold every coupon that has been added.
	 */
	private List<Object> mTempData;
	private Context mContext;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptionsDisplayImage;

	public CouponListAdapter(Context c) {
		mContext = c;
		mData = new ArrayList<Object>();
		mTempData = new ArrayList<Object>();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = ImageLoader.getInstance();
		// Downloaded images are cached on disc and decoded at ARGB_8888.
		mOptionsDisplayImage = new DisplayImageOptions.Builder().cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	/**
	 * The duplicate check uses contains on the full list, so it depends on CouponInfo.equals. A
	 * coupon that is already present is skipped, but the list still refreshes.
	 */
	public void addItem(CouponInfo cpInfo) {
		if (ENABLE_LOG && LOGV) ASLog.v(TAG, "addItem # ENTER...");
		if (mTempData.contains(cpInfo) == false) {
			mData.add(cpInfo);
			mTempData.add(cpInfo);
		}
		notifyDataSetChanged();
		if (ENABLE_LOG && LOGV) ASLog.v(TAG, "addItem # EXIT...");
	}

	public void clearData() {
		if (ENABLE_LOG && LOGV) ASLog.v(TAG, "clearList # ENTER...");
		mData.clear();
		mTempData.clear();
		notifyDataSetChanged();
		if (ENABLE_LOG && LOGV) ASLog.v(TAG, "clearList # EXIT...");
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so the same coupon can get a different id after filtering.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CouPonViewHolder gvHolder;

		if (ENABLE_LOG && LOGV) ASLog.v(TAG, "getView ENTER...");

		if (ENABLE_LOG && LOGI) ASLog.i(TAG, "getView # position: %s, convertView: %s", position, convertView);

		// Only a new row inflates the layout and looks up its child views; a recycled row gets the
		// same holder back from its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item, null);

			gvHolder = new CouPonViewHolder();
			gvHolder.cpTitle = (TextView) convertView.findViewById(R.id.item_title_tv);
			gvHolder.cpDescription = (TextView) convertView.findViewById(R.id.item_desc_tv);
			gvHolder.cpExpireDate = (TextView) convertView.findViewById(R.id.item_expire_date_tv);
			gvHolder.cpImage = (ImageView) convertView.findViewById(R.id.item_img);
			gvHolder.cpDetailTv = (TextView) convertView.findViewById(R.id.item_detail_tv);
			gvHolder.cpDidUseTv = (TextView) convertView.findViewById(R.id.item_did_use_tv);

			convertView.setTag(gvHolder);
		} else {
			gvHolder = (CouPonViewHolder) convertView.getTag();
		}
		if (ENABLE_LOG && LOGV) ASLog.w(TAG, "Array data: " + mData.size());
		// The cast holds because addItem only adds CouponInfo objects and filter copies them back
		// from mTempData.
		CouponInfo cpInfo = (CouponInfo) mData.get(position);

		addContent(gvHolder, cpInfo);

		if (ENABLE_LOG && LOGV) ASLog.v(TAG, "getView EXIT...");

		return convertView;
	}

	/**
	 * The row is rewritten only when the title view's current text differs from the coupon's
	 * title; otherwise the row's existing content is left as it is.
	 */
	private void addContent(CouPonViewHolder gvHolder, CouponInfo cpInfo) {
		if (ENABLE_LOG && LOGV) ASLog.v(TAG, "addContent # ENTER...");

		if (gvHolder.cpTitle.getText() != null && gvHolder.cpTitle.getText().equals(cpInfo.getTitle()) == false) {
			if (ENABLE_LOG && LOGV) ASLog.v(TAG, "addContent # title...");
			gvHolder.cpTitle.setText(cpInfo.getOffer());

			if (ENABLE_LOG && LOGV) ASLog.v(TAG, "addContent # description...");
			// The coupon title is parsed as HTML, so any markup in it is shown as styled text.
			gvHolder.cpDescription.setText(Html.fromHtml(cpInfo.getTitle()));

			if (ENABLE_LOG && LOGV) ASLog.v(TAG, "addContent # expired date...");
			// expire date arrives as yyyyMMdd, shown as dd/MM/yyyy
			String expiredDate = cpInfo.getExpireDate();
			// The substrings take characters 0-3, 4-5 and 6-7, so an expire string shorter than 8
			// characters throws StringIndexOutOfBoundsException.
			String year = expiredDate.substring(0, 4);
			String month = expiredDate.substring(4, 6);
			String day = expiredDate.substring(6, 8);
			gvHolder.cpExpireDate.setText(String.format("%s/%s/%s", day, month, year));

			// The default image is set first, so a recycled row does not show the previous
			// coupon's picture while loading, and it stays when there is no image path.
			gvHolder.cpImage.setImageResource(R.drawable.default_img_item);
			if (cpInfo.getImgUrl() != null) {
				if (ENABLE_LOG && LOGV) ASLog.v(TAG, "addContent # load image...");
				String url = "http://coupons.example/" + cpInfo.getImgUrl();
				mImageLoader.displayImage(url, gvHolder.cpImage, mOptionsDisplayImage);
			}
			// A flag of 1 shows the used label, and any other value shows the detail label.
			// INVISIBLE keeps the hidden label's space, so the row layout does not shift.
			if (cpInfo.getUsedFlag() == 1) {
				gvHolder.cpDetailTv.setVisibility(View.INVISIBLE);
				gvHolder.cpDidUseTv.setVisibility(View.VISIBLE);
			} else {
				gvHolder.cpDetailTv.setVisibility(View.VISIBLE);
				gvHolder.cpDidUseTv.setVisibility(View.INVISIBLE);
			}
		}

		if (ENABLE_LOG && LOGV) ASLog.v(TAG, "addContent # EXIT...");
	}

	/**
	 * The query and both fields are lowercased with the default locale. An empty query restores
	 * every coupon. Otherwise the filter keeps, in their original order, the coupons whose offer
	 * or title contains the query. A null query or field throws NullPointerException.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		mData.clear();
		if (charText.length() == 0) {
			mData.addAll(mTempData);
		} else {
			for (Object obj : mTempData) {
				CouponInfo cp = (CouponInfo) obj;
				if (cp.getOffer().toLowerCase(Locale.getDefault()).contains(charText) ||
						cp.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
					mData.add(cp);
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Caches the row's child views so that getView looks them up only once per inflated row.
	 */
	private class CouPonViewHolder {
		public TextView cpTitle;
		public TextView cpDescription;
		public TextView cpExpireDate;
		public TextView cpDetailTv;
		public TextView cpDidUseTv;
		public ImageView cpImage;
	}
}

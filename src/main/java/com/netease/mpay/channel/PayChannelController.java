/*
 * Builds and drives the nested list of online payment channels. getChannels filters the children
 * of a ChannelInfo into ChannelItems, gives each a set of layout ids and an icon chosen by its
 * code, and keeps them as channelItems. Clicks on the channel list reach onItemClick, which hands
 * the item to onChannelSelected; that fills a product grid, in the shared rootView in landscape or
 * inside the clicked row in portrait, then hides the previous grid and resets the previous
 * channel. Clicks on that grid mark the chosen product and report it to the ProductSelectListener.
 * getChannels must run before any click, and setChannelAdapter before a landscape channel click.
 */
package com.netease.mpay.channel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.netease.mpay.R;

import java.util.ArrayList;

public class PayChannelController implements AdapterView.OnItemClickListener, ChannelActivity.ChannelCallback {

	/**
	 * Called from onItemClick with the open channel, the product at the clicked grid position and
	 * that position, before the product flags are updated.
	 */
	public interface ProductSelectListener {

		public void onProductSelected(ChannelItem channel, ProductItem product,
				int position);

	}

	private GridView productGrid;

	/**
	 * Read once in the constructor; it decides whether product grids go in rootView or in the
	 * clicked row.
	 */
	private boolean landscape;
	private View rootView;

	private ChannelItem selectedChannel;
	private ProductAdapter productAdapter;

	private ArrayList<ChannelItem> channelItems;

	/**
	 * Position in channelItems of the channel whose grid is shown, or -1 before the first
	 * selection; used to skip a repeat click and to reset the previous item.
	 */
	private int selectedIndex = -1;
	private ProductSelectListener listener;

	/**
	 * The grid shown for the previous selection, hidden when another channel is picked.
	 */
	private GridView lastProductGrid;

	private ChannelAdapter channelAdapter;

	/**
	 * Portrait only: the arrow image and the row view of the open row, restored when a different
	 * row opens.
	 */
	private ImageView moreIcon = null;
	private View channelView = null;

	/**
	 * Lets onItemClick tell channel-list clicks from product-grid clicks, since this object
	 * listens to both.
	 */
	private AdapterView channelListView;

	private Activity activity;

	/**
	 * Codes matched against the trimmed ChannelInfo.code to pick an icon drawable.
	 */
	private final String cht05Code = "TELCHT05";
	private final String cht06Code = "TELCHT06";
	private final String cht07Code = "TELCHT07";
	private final String eson01Code = "BNK80801";
	private final String eson02Code = "BNK80802";
	private final String ctbcCode = "BNK82201";
	private final String alipayCode = "BNK80804";
	private final String paypalCode = "COPPAL01";
	private final String twmCode = "TELTCC01";
	private final String fetCode = "TELFET01";
	private final String aptCode = "TELSON04";
	private final String viboCode = "TELVIBO";

	public PayChannelController(Activity activity, View rootView,
			AdapterView channelListView, ProductSelectListener listener) {
		this.activity = activity;
		productGrid = null;

		this.listener = listener;
		this.channelListView = channelListView;
		this.rootView = rootView;

		Resources resources = this.activity.getResources();
		// Any value other than exactly "false" turns landscape on, so "False" or "true" both give
		// landscape.
		String isLandscape = resources
				.getString(R.string.netease_mpay__is_landscape);
		if (isLandscape.equals("false"))
			landscape = false;
		else
			landscape = true;

	}

	/**
	 * Checks the trimmed code against each constant in turn and overwrites iconRes with the first
	 * match. A null, blank or unmatched code leaves iconRes unchanged. For example, " TELCHT06 "
	 * trims to TELCHT06 and gets the drawable it shares with TELCHT05 and TELCHT07.
	 */
	private void applyChannelIcon(ChannelInfo channelInfo) {
		String channelCode = channelInfo.code;
		if (channelCode == null || channelCode.trim().equals(""))
			return;
		if (channelCode.trim().equals(cht05Code)
				|| channelCode.trim().equals(cht06Code)
				|| channelCode.trim().equals(cht07Code)) {
			channelInfo.iconRes = R.drawable.netease_mpay__pay_gash_online_cht;
			return;
		}

		if (channelCode.trim().equals(eson01Code)
				|| channelCode.trim().equals(eson02Code)) {
			channelInfo.iconRes = R.drawable.netease_mpay__pay_gash_online_eson;
			return;
		}
		if (channelCode.trim().equals(ctbcCode)) {
			channelInfo.iconRes = R.drawable.netease_mpay__pay_gash_online_ctbc;
			return;
		}
		if (channelCode.trim().equals(alipayCode)) {
			channelInfo.iconRes = R.drawable.netease_mpay__pay_gash_online_alipay;
			return;
		}
		if (channelCode.trim().equals(twmCode)) {
			channelInfo.iconRes = R.drawable.netease_mpay__pay_gash_online_twm;
			return;
		}
		if (channelCode.trim().equals(paypalCode)) {
			channelInfo.iconRes = R.drawable.netease_mpay__pay_gash_online_paypal;
			return;
		}
		if (channelCode.trim().equals(fetCode)) {
			channelInfo.iconRes = R.drawable.netease_mpay__pay_gash_online_fet;
			return;
		}
		if (channelCode.trim().equals(aptCode)) {
			channelInfo.iconRes = R.drawable.netease_mpay__pay_gash_online_apt;
			return;
		}
		if (channelCode.trim().equals(viboCode)) {
			channelInfo.iconRes = R.drawable.netease_mpay__pay_gash_online_vibo;
			return;
		}
	}

	@Override
	public ArrayList<ChannelItem> getChannels(ChannelInfo paymethodOnlineInfo) {

		ArrayList<ChannelItem> channels = null;
		channels = new ArrayList<ChannelItem>();
		Resources resources = activity.getResources();
		ArrayList<ChannelInfo> children = paymethodOnlineInfo.children;
		// With no children the result is null, not an empty list, and channelItems keeps its
		// earlier value.
		if (children == null) {
			return null;
		}
		for (ChannelInfo info : children) {
			// A child is dropped only when it has neither products nor children. A child with
			// visible set to false is dropped as well.
			if ((info.products == null || info.products.size() == 0)
					&& (info.children == null || info.children.size() == 0))
				continue;

			if (info.visible == false)
				continue;

			ChannelItem item = new ChannelItem();

			// paddingLeft and paddingTop hold layout ids here, for the normal and selected product
			// cells, not sizes.
			item.paddingLeft = R.layout.netease_mpay__channel_child_pay_others_product;
			item.paddingTop = R.layout.netease_mpay__channel_child_pay_others_product_selected;
			item.normalLayout = R.layout.netease_mpay__channel_child_pay_others_item;
			item.selectedLayout = R.layout.netease_mpay__channel_child_pay_others_item_selected;

			// The ChannelInfo itself is changed here: its textColor, title and, through
			// applyChannelIcon, its iconRes are overwritten.
			info.textColor = item.unselectedColor;
			info.title = info.name;

			applyChannelIcon(info);
			item.info = info;
			channels.add(item);

		}

		// Kept so the click handlers can index it by list position, so list positions must follow
		// this order.
		channelItems = channels;

		return channels;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		activity.setResult(resultCode, data);
		activity.finish();

	}

	@Override
	public void onChannelSelected(View itemView, ChannelItem item, int position) {
		// A click on the channel that is already open changes nothing.
		if (selectedIndex != -1 && selectedIndex == position) {

		} else {
			selectedChannel = item;
			if (landscape)
				showLandscapeProducts(itemView, item, position);
			else
				showPortraitProducts(itemView, item, position);
		}

	}

	public void setChannelAdapter(ChannelAdapter adapter) {
		channelAdapter = adapter;

	}

	public void showLandscapeProducts(View itemView, ChannelItem item,
			int position) {
		selectedChannel = item;

		productGrid = (GridView) rootView.findViewById(R.id.product_lists);

		productAdapter = new ProductAdapter(activity, item);
		productGrid.setAdapter(productAdapter);
		productGrid.setOnItemClickListener(this);

		// The previous item is reset before selectedIndex moves to position. In the other order
		// the new item would be reset.
		if (selectedIndex != -1 && selectedIndex != position) {

			if (lastProductGrid != null)
				lastProductGrid.setVisibility(View.GONE);

			ChannelItem lastItem = channelItems.get(selectedIndex);
			lastItem.reset();

		}

		productGrid.setVisibility(View.VISIBLE);
		selectedIndex = position;

		lastProductGrid = productGrid;

	}

	/**
	 * In portrait each row has its own grid inside itemView. Opening another row restores the old
	 * row's arrow, background and grid.
	 */
	public void showPortraitProducts(View itemView, ChannelItem item,
			int position) {
		selectedChannel = item;

		productGrid = (GridView) itemView.findViewById(R.id.product_lists);

		productAdapter = new ProductAdapter(activity, item);
		productGrid.setAdapter(productAdapter);
		productGrid.setOnItemClickListener(this);

		ImageView moreImage = (ImageView) itemView
				.findViewById(R.id.channel_more);
		View payChannelView = itemView.findViewById(R.id.pay_channel);
		if (selectedIndex != -1 && selectedIndex != position) {
			if (moreIcon != null)
				moreIcon.setImageResource(R.drawable.netease_mpay__pay_ohters_more);

			if (channelView != null) {
				channelView.setBackgroundDrawable(activity.getResources()
						.getDrawable(
								R.drawable.netease_mpay__editable_background));
			}

			if (lastProductGrid != null)
				lastProductGrid.setVisibility(View.GONE);

			ChannelItem lastItem = channelItems.get(selectedIndex);
			lastItem.reset();

		}

		moreImage.setImageResource(R.drawable.netease_mpay__pay_ohters_more_selected);

		payChannelView.setBackgroundDrawable(activity.getResources()

		.getDrawable(R.drawable.netease_mpay__editable_background_selected));

		productGrid.setVisibility(View.VISIBLE);
		selectedIndex = position;

		// These views are remembered so the next selection can undo them.
		moreIcon = moreImage;
		channelView = payChannelView;
		lastProductGrid = productGrid;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Log.d("Online", "Position=" + position);
		// Only the grid filled most recently matches productGrid. A click that comes from an older
		// grid matches neither branch.
		if (parent == channelListView) {
			if (landscape) {
				// Landscape shows the selection through the item flags and an adapter refresh.
				// Portrait relies on the views changed in showPortraitProducts.
				for (int i = 0; i < channelItems.size(); i++) {
					ChannelItem item = channelItems.get(i);

					if (i == position) {
						item.selected = true;

					} else {
						item.selected = false;
					}

				}

				channelAdapter.notifyDataSetChanged();
			}
			onChannelSelected(view, channelItems.get(position), position);
		} else if (parent == productGrid) {
			Log.d("Online", "onProduct Clicked");
			// The grid position indexes selectedChannel.info.products. For example, a click at
			// position 2 of 4 reports product 2, then flags product 2 true and products 0, 1 and 3
			// false.
			for (int i = 0; i < selectedChannel.info.products.size(); i++) {
				ProductItem item = selectedChannel.info.products.get(i);
				if (position == i) {
					listener.onProductSelected(selectedChannel, item, position);
					item.selected = true;

				} else {
					item.selected = false;
				}
			}

			productAdapter.notifyDataSetChanged();
		}

	}

}

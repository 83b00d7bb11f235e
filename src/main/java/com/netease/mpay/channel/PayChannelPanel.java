/*
 * Shows the panel of the chosen top-level payment tab and launches the web payment page.
 * getChannels keeps only children whose code is "card", "giftcard", "vip" or "online" (type ids 1
 * to 4) and gives each type its icons and layout ids. onChannelSelected clears the container and
 * inflates the panel for that type: a product grid for card or gift card, a selectable grid for
 * vip, and for online a nested PayChannelController list. The shown panel's pay button calls
 * launchWebPay, which reads currentChannel, channelType and selectedProduct as the selection
 * callbacks last left them. onActivityResult then returns the page's result and finishes.
 */
package com.netease.mpay.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.mpay.MpayActivity;
import com.netease.mpay.R;

import java.util.ArrayList;

public class PayChannelPanel implements ChannelActivity.ChannelCallback {

	private Activity activity;

	private final String cardCode = "card";
	private final String giftCardCode = "giftcard";
	private final String vipCode = "vip";
	private final String onlineCode = "online";

	/**
	 * Position and type id of the tab now shown, -1 before the first. A change of shownType clears
	 * selectedProduct.
	 */
	private int shownPosition = -1;
	private int shownType = -1;

	private ChannelItem currentChannel;

	/**
	 * Set by vip grid clicks or by the nested online listener. While it is null, launchWebPay
	 * sends "0" as the amount.
	 */
	private ProductItem selectedProduct;
	private String sessionId;
	/**
	 * Code of the tab shown, sent under key "17".
	 */
	private String channelType;

	public PayChannelPanel(Activity activity, String sessionId) {
		this.activity = activity;
		this.sessionId = sessionId;
	}

	/**
	 * Maps the trimmed code to a type id: card 1, giftcard 2, vip 3, online 4. A null, blank or
	 * other code gives -1; for example, " vip " gives 3.
	 */
	private int toTypeId(String channelCode) {
		int typeId = -1;
		if (channelCode == null || channelCode.trim().equals(""))
			return typeId;
		if (channelCode.trim().equals(cardCode))
			typeId = 1;
		else if (channelCode.trim().equals(giftCardCode))
			typeId = 2;
		else if (channelCode.trim().equals(vipCode))
			typeId = 3;
		else if (channelCode.trim().equals(onlineCode))
			typeId = 4;

		return typeId;
	}

	private void launchWebPay() {

		// The four keys are removed and then written again from the current selection and session
		// before the page is opened.
		Bundle bundle = activity.getIntent().getExtras();
		bundle.remove("22");
		bundle.remove("17");
		bundle.remove("18");
		bundle.remove("15");
		bundle.putString("21", sessionId);
		bundle.putString("22", currentChannel.info.currency);

		bundle.putString("17", channelType);
		bundle.putString("18", currentChannel.info.note);
		// With no product chosen, "0" is sent as the amount.
		if (selectedProduct != null)
			bundle.putString("15",
					selectedProduct.value);
		else
			bundle.putString("15", "0");
		// Opens "pay_webview" with request code 3. Its result comes back through onActivityResult.
		Intent intent = MpayActivity.getLaunchIntent(activity, "pay_webview",
				bundle);

		activity.startActivityForResult(intent, 3);

	}

	/**
	 * Hides the tips view when the channel has null or blank tips. Otherwise it shows the pay_note
	 * string followed by the tips.
	 */
	private void bindTips(ChannelItem currentChannel, View container) {
		TextView childTipsTV = (TextView) container
				.findViewById(R.id.child_tips);
		String childTipsHint = currentChannel.info.tips;
		if (childTipsHint == null || childTipsHint.trim().equals(""))
			childTipsTV.setVisibility(View.GONE);
		else {
			String prefix = activity.getResources().getString(
					R.string.netease_mpay__pay_note);
			if (prefix != null)
				childTipsHint = prefix + childTipsHint;

			childTipsTV.setText(childTipsHint);
		}
	}

	@Override
	public ArrayList<ChannelItem> getChannels(ChannelInfo paymethodInfo) {
		ArrayList<ChannelItem> channels = null;
		channels = new ArrayList<ChannelItem>();
		Resources resources = activity.getResources();
		ArrayList<ChannelInfo> children = paymethodInfo.children;
		if (children == null) {
			return channels;
		}
		for (ChannelInfo info : children) {
			// The item is built before the skip checks, so a skipped child just discards it.
			ChannelItem item = new ChannelItem();

			item.normalLayout = R.layout.netease_mpay__channel_child_tab_item;
			item.selectedLayout = R.layout.netease_mpay__channel_child_tab_item;

			if ((info.products == null || info.products.size() == 0)
					&& (info.children == null || info.children.size() == 0))
				continue;

			// A child of an unknown code is dropped by the default branch below.
			int type = toTypeId(info.code);
			// marginTop carries the type id. A channel of an unknown code has no tab to show and is
			// dropped.
			item.marginTop = type;
			switch (type) {
			case 1:
				item.selectedIconRes = R.drawable.netease_mpay__pay_gash_card_selected;
				item.unselectedIconRes = R.drawable.netease_mpay__pay_gash_card_normal;
				// Card and gift card use the same list-item layout for both the normal and the
				// selected cell.
				item.paddingLeft = item.paddingTop = R.layout.netease_mpay__channel_child_list_item;
				item.selected = false;

				info.iconRes = item.unselectedIconRes;
				info.textColor = item.unselectedColor;

				break;

			case 2:
				item.selectedIconRes = R.drawable.netease_mpay__pay_gash_gift_selected;
				item.unselectedIconRes = R.drawable.netease_mpay__pay_gash_gift_normal;
				item.paddingLeft = item.paddingTop = R.layout.netease_mpay__channel_child_list_item;
				item.selected = false;

				info.iconRes = item.unselectedIconRes;
				info.textColor = item.unselectedColor;
				break;

			case 3:
				item.selectedIconRes = R.drawable.netease_mpay__pay_gash_vip_selected;
				item.unselectedIconRes = R.drawable.netease_mpay__pay_gash_vip_normal;
				item.paddingLeft = R.layout.netease_mpay__channel_child_grid_item;
				item.paddingTop = R.layout.netease_mpay__channel_child_grid_item_selected;
				item.selected = false;
				info.iconRes = item.unselectedIconRes;
				info.textColor = item.unselectedColor;
				break;

			case 4:
				item.selectedIconRes = R.drawable.netease_mpay__pay_gash_online_selected;
				item.unselectedIconRes = R.drawable.netease_mpay__pay_gash_online_normal;
				// Online sets only paddingLeft.
				item.paddingLeft = R.layout.netease_mpay__channel_child_pay_others_item;
				item.selected = false;
				info.iconRes = item.unselectedIconRes;
				info.textColor = item.unselectedColor;
				break;

			default:
				continue;

			}

			if ((info.products == null || info.products.size() == 0)
					&& (info.children == null || info.children.size() == 0))
				continue;

			// Hidden children are dropped after their icon and text color were already written
			// into info.
			if (info.visible == false)
				continue;

			info.title = info.name;
			item.info = info;
			channels.add(item);
		}

		return channels;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		activity.setResult(resultCode, data);
		activity.finish();

	}

	@Override
	public void onChannelSelected(View container, final ChannelItem item,
			int position) {
		// Selecting the tab already shown leaves the panel and selectedProduct as they are.
		if (shownPosition != -1 && shownPosition == position) {

		} else {
			ViewGroup parent = (ViewGroup) container;
			// The old panel is removed before the new one is added.
			parent.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) this.activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			shownPosition = position;
			if (currentChannel != null)
				currentChannel.reset();
			currentChannel = item;

			View selectedView = null;
			final int selectedType = toTypeId(item.info.code);

			// Switching to a tab of another type clears the chosen product. A tab of the same type
			// keeps it.
			if (shownType != -1 && shownType != selectedType)
				selectedProduct = null;
			shownType = selectedType;

			// The untrimmed code is stored and later sent as the channel type.
			channelType = item.info.code;

			switch (selectedType) {
			// No item-click listener is set on this grid, so this panel does not change
			// selectedProduct.
			case 1:
				selectedView = inflater.inflate(
						R.layout.netease_mpay__channel_child_pay_ratio, parent,
						false);
				GridView grid = (GridView) selectedView
						.findViewById(R.id.child_content);

				ProductAdapter adapter = new ProductAdapter(activity, item);

				grid.setAdapter(adapter);

				bindTips(item, selectedView);

				parent.addView(selectedView);

				break;

			case 2:
				// Gift card always clears the product, and nothing in this panel sets it again, so
				// its pay sends "0".
				selectedProduct = null;
				selectedView = inflater.inflate(
						R.layout.netease_mpay__channel_child_pay_ratio, parent,
						false);
				GridView gridGift = (GridView) selectedView
						.findViewById(R.id.child_content);

				ProductAdapter adapterGift = new ProductAdapter(activity, item);

				gridGift.setAdapter(adapterGift);

				bindTips(item, selectedView);

				parent.addView(selectedView);

				break;

			case 3:
				selectedView = inflater.inflate(
						R.layout.netease_mpay__channel_child_pay_amount,
						parent, false);
				GridView gridVip = (GridView) selectedView
						.findViewById(R.id.child_content);

				Button btn = (Button) selectedView
						.findViewById(R.id.child_pay);
				// Pay stays disabled until a product in the grid is clicked.
				btn.setEnabled(false);
				final Button payBtn = btn;

				final ProductAdapter adapterVip = new ProductAdapter(activity,
						item);

				gridVip.setAdapter(adapterVip);
				AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						payBtn.setEnabled(true);

						// Stores the clicked product, flags it selected and clears the other
						// flags.
						for (int i = 0; i < item.info.products.size(); i++) {
							if (position == i) {
								selectedProduct = item.info.products.get(i);
								item.info.products.get(i).selected = true;
							} else
								item.info.products.get(i).selected = false;
						}

						adapterVip.setSelectedPosition(position);

					}
				};

				gridVip.setOnItemClickListener(listener);

				bindTips(item, selectedView);

				parent.addView(selectedView);

				break;

			case 4:

				selectedView = inflater.inflate(
						R.layout.netease_mpay__channel_child_pay_others,
						parent, false);
				AdapterView channelList = (GridView) selectedView
						.findViewById(R.id.child_content);

				Button btnOnline = (Button) selectedView
						.findViewById(R.id.child_pay);
				// Pay stays disabled until the nested listener reports a product.
				btnOnline.setEnabled(false);

				final Button payBtnOnline = btnOnline;

				// The callback replaces currentChannel with the nested channel. launchWebPay then
				// sends that channel's currency and note, while channelType keeps the outer
				// "online" code.
				PayChannelController controller = new PayChannelController(
						this.activity, selectedView, channelList,
						new PayChannelController.ProductSelectListener() {

							@Override
							public void onProductSelected(
									ChannelItem channelItem,
									ProductItem product, int position) {
								if (currentChannel != null)
									currentChannel.reset();
								selectedProduct = product;
								currentChannel = channelItem;
								payBtnOnline.setEnabled(true);
							}
						});

				// The channel list is built before the controller is set as click listener,
				// because its click paths index that list.
				ArrayList<ChannelItem> channelItems = controller
						.getChannels(item.info);
				ChannelAdapter channelAdapter = new ChannelAdapter(
						this.activity, channelItems, true);
				channelList.setAdapter(channelAdapter);

				controller.setChannelAdapter(channelAdapter);
				channelList.setOnItemClickListener(controller);

				bindTips(item, selectedView);

				parent.addView(selectedView);

				break;

			}

			// The pay button of whichever panel was just inflated starts the payment.
			selectedView.findViewById(R.id.child_pay).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							launchWebPay();
						}
					});
		}

	}

}

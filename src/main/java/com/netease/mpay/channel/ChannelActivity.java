/*
 * Hosts a payment-channel picker page inside a host Activity. After post-create it reads the
 * launch Intent's extras, then either ends at once with the unknown outcome or inflates the
 * selector layout. In the second case it picks a ChannelCallback by channelType and fills a
 * one-row GridView with the items that callback returns. Tapping a cell runs selectChannel, which
 * marks one ChannelItem selected, swaps icons and colours for the others, and hands the shared
 * FrameLayout container to the callback to draw that channel's content. Activity results are
 * forwarded to the same callback, and back or the action-bar home button asks for confirmation
 * before finishing with result code 4.
 */
package com.netease.mpay.channel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.mpay.ActivityDelegate;
import com.netease.mpay.GlobalConfig;
import com.netease.mpay.MpayConfig;
import com.netease.mpay.OrientationUtils;
import com.netease.mpay.R;
import com.netease.mpay.widget.SystemUtils;

import java.util.ArrayList;

public class ChannelActivity extends ActivityDelegate
{
    /**
     * Supplies the item list for a ChannelInfo, draws the chosen channel into the content page,
     * and receives forwarded activity results; the activity holds one instance, created in
     * setupChannelPage.
     */
    public interface ChannelCallback
    {
        public ArrayList<ChannelItem> getChannels(ChannelInfo info);

        public void onChannelSelected(View contentPage, ChannelItem item, int index);

        public void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Content area passed to the callback on each selection; it is looked up in setupChannelGrid,
     * so it is null before that runs.
     */
    private FrameLayout container;
    private Resources resources;
    private ChannelCallback callback;
    private MpayConfig config;
    private String extraId;
    /**
     * Read from extra "20" with a default of true; when true, a missing appId or sign stops the
     * page from being built.
     */
    private boolean finishOnInvalid = false;
    /**
     * Chooses the callback in setupChannelPage, where 1001 and 1002 are the two values handled.
     */
    private int channelType;
    private String channelTag;
    private ChannelInfo channelInfo;
    private String appId;
    private String sign;

    public ChannelActivity(Activity activity, int channelType)
    {
        super(activity);
        this.channelType = channelType;
    }

    /**
     * Walks every item, so at most one ends with selected set: the item at index gets its selected
     * icon and colour, and all others revert to their unselected ones. An index outside the list
     * leaves every item unselected and calls no callback. For example, with three items and index
     * 1, items 0 and 2 switch to the unselected icon and colour and item 1 is drawn into
     * container.
     */
    private void selectChannel(int index, ArrayList<ChannelItem> items, ChannelAdapter adapter)
    {
        for (int i = 0; i < items.size(); i++)
        {
            ChannelItem item = items.get(i);
            if (i == index)
            {
                item.selected = true;
                item.info.iconRes = item.selectedIconRes;
                item.info.textColor = item.selectedColor;

                // Runs mid-loop, so items after index have not yet been switched to unselected
                // when the callback is invoked.
                callback.onChannelSelected(container, item, index);
            }
            else
            {
                item.info.iconRes = item.unselectedIconRes;
                item.info.textColor = item.unselectedColor;
                item.selected = false;
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void setupChannelPage()
    {
        // The layout must be set before setupChannelGrid looks up its views; each title string is
        // used for the action bar and handed to the callback.
        activity.setContentView(R.layout.netease_mpay__channel_child_selector);
        if (channelType == 1001)
        {
            String title = resources.getString(R.string.netease_mpay__gashplus_title);
            callback = new PayChannelPanel(activity, title);
            initActionBar(title);
        }
        else if (channelType == 1002)
        {
            String title = resources.getString(R.string.netease_mpay__paymentwall_title);
            callback = new ChannelChildProvider(activity, title);
            initActionBar(title);
        }

        setupChannelGrid();
    }

    private void setupChannelGrid()
    {
        GridView grid = (GridView) activity.findViewById(R.id.netease_mpay__channel_child_tab);
        container = (FrameLayout) activity.findViewById(R.id.child_pay_content);

        // The callback builds the list from channelInfo; one column per item keeps all channels in
        // a single row.
        final ArrayList<ChannelItem> items = callback.getChannels(channelInfo);
        final ChannelAdapter adapter =  new ChannelAdapter(activity, items, false);
        grid.setAdapter(adapter);
        grid.setNumColumns(items.size());

        // A lone channel gets no click listener, in line with the adapter marking a lone cell
        // unclickable.
        if (items.size() > 1)
        {
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    Log.d("setOnItemClickListener", "click");
                    selectChannel(position, items, adapter);
                }
            });
        }
        // The first channel is selected on entry, so the content area is filled before any tap.
        selectChannel(0, items, adapter);
    }

    private void finishWithSuccess()
    {
        activity.setResult(1);
        activity.finish();
    }

    private void finishWithCancel()
    {
        // The result is set before finish so the launching activity receives code 4; this is the
        // path taken when the user confirms leaving.
        activity.setResult(4);
        activity.finish();
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.handleActivityResult(requestCode, resultCode, data);
        // Every result reaching this activity is passed on to the current callback after the base
        // handling.
        callback.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void handleConfigurationChanged(Configuration newConfig)
    {
        super.handleConfigurationChanged(newConfig);

        // Re-applies GlobalConfig.language so strings stay in the chosen language after a rotation
        // or locale change.
        SystemUtils.applyLanguage(activity, GlobalConfig.language);
    }

    @Override
    public void handlePostCreate(Bundle savedInstanceState)
    {
        super.handlePostCreate(savedInstanceState);

        // resources must be set before setupChannelPage, which reads the title strings from it.
        resources = activity.getResources();
        Intent intent = activity.getIntent();

        // Orientation is applied only when a config was passed; without one the activity keeps its
        // default orientation.
        config = (MpayConfig) intent.getSerializableExtra("9");
        if (config != null)
            OrientationUtils.applyScreenOrientation(activity, config.mScreenOrientation);

        extraId = intent.getStringExtra("8");
        finishOnInvalid = intent.getBooleanExtra("20", true);

        channelTag = intent.getStringExtra("4");
        // channelInfo is passed unchanged to the callback's getChannels.
        channelInfo = (ChannelInfo)intent.getParcelableExtra("13");
        appId = intent.getStringExtra("1");
        sign = intent.getStringExtra("3");

        // If appId or sign is missing while finishOnInvalid is true, the activity never builds the
        // page and finishes with the unknown outcome, as the pay page does for missing credentials.
        if (finishOnInvalid && (appId == null || sign == null))
        {
            new PayResultHelper(activity).finishWithUnknown();
        }
        else
        {
            setupChannelPage();
        }
    }

    @Override
    public boolean handleBackPressed()
    {
        // Back is consumed here and routed to the same confirm dialog as the action-bar home
        // button.
        onActionBarHomeClicked();
        return true;
    }

    @Override
    protected void onActionBarHomeClicked()
    {
        // Skipped while finishing, so no dialog is shown over a closing activity.
        if (!activity.isFinishing())
        {
            final Dialog dialog = new Dialog(activity, R.style.NeteaseMpay_AlertDialog);
            dialog.setContentView(R.layout.netease_mpay__alert_dialog);

            // Being cancelable, the dialog closes on back or an outside tap without finishing,
            // just like the positive button; only the negative button ends the activity.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            TextView message = (TextView) dialog.findViewById(R.id.netease_mpay__alert_message);
            Button positive = (Button) dialog.findViewById(R.id.netease_mpay__alert_positive);
            Button negative = (Button) dialog.findViewById(R.id.netease_mpay__alert_negative);

            message.setText(R.string.netease_mpay__mpay_cancel_pay);
            positive.setText(R.string.netease_mpay__mpay_continue);
            negative.setText(R.string.netease_mpay__mpay_confirm_return_game);

            positive.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            negative.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    finishWithCancel();
                }
            });
        }
    }
}

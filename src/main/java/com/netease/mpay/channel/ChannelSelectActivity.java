/*
 * Runs the channel picker for one payment. handlePostCreate reads the order from the launching
 * intent, checks it, and starts QueryChannelsTask while a progress layout shows. When the fetch
 * succeeds, the picker shows the order summary and a grid of the enabled paymentwall and gashplus
 * channels, and a tap opens the matching page for result. handleActivityResult turns that page's
 * result into one outcome for the PaymentCallback registered under callbackId in the static
 * registry, and the back and home actions ask before reporting an interruption. handleDestroy
 * removes the callback entry.
 */
package com.netease.mpay.channel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.ActivityDelegate;
import com.netease.mpay.AccountStore;
import com.netease.mpay.GlobalConfig;
import com.netease.mpay.LoginApi;
import com.netease.mpay.LoginFlowController;
import com.netease.mpay.MpayActivity;
import com.netease.mpay.MpayConfig;
import com.netease.mpay.OrientationUtils;
import com.netease.mpay.PaymentCallback;
import com.netease.mpay.R;
import com.netease.mpay.data.ConfigInfo;
import com.netease.mpay.data.AccountRecord;
import com.netease.mpay.widget.CallbackRegistry;
import com.netease.mpay.widget.CryptoUtil;
import com.netease.mpay.widget.SystemUtils;
import com.netease.mpay.widget.ViewUtils;

import java.util.ArrayList;

public class ChannelSelectActivity extends ActivityDelegate {

    /**
     * All instances share this registry, keyed by the id passed in extra "0"; handleDestroy
     * removes this payment's entry.
     */
    public static CallbackRegistry<PaymentCallback> callbacks = new CallbackRegistry<PaymentCallback>();
    private boolean fromGame = false;
    private String appId;
    private String userId;
    private String productId;
    private String channelCode;
    private String appKey;
    private String payload;
    private String currency;
    private String amount;
    private int requestCode;
    private Resources resources;
    private Long callbackId;
    private boolean hasProductInfo = false;
    private String title = null;

    private ConfigInfo storedConfig;
    private AccountStore accountStore;
    private MpayConfig config;
    private ArrayList<ChannelInfo> channels;

    /**
     * The first channel tap sets this, and nothing in this class clears it, so later taps launch
     * nothing.
     */
    private boolean payClicked = false;

    private String orderAppName;
    private String orderInfo;

    public ChannelSelectActivity(Activity activity) {
        super(activity);
    }

    /**
     * Looks up a registered callback by id, and gives null if the registry field has been set to
     * null.
     */
    public static PaymentCallback getCallback(long callbackId) {
        return callbacks == null ? null
                : callbacks.get(callbackId);
    }

    /**
     * paymentwall opens with request code 2 and gashplus with 3, the two codes
     * handleActivityResult accepts; any other code launches nothing. title, currency and amount
     * are set as fields first because startChannelActivity reads them.
     */
    private void launchChannel(ChannelInfo info) {
        String channelCode = info.code;
        if (channelCode.equals("paymentwall")) {
            title = resources.getString(R.string.netease_mpay__paymentwall_title);
            String targetPage = "pay_webview";
            // Without product info the amount comes from the channel's first product, if it lists
            // one, and the paymentwall page opens instead of the web view.
            if (!hasProductInfo) {
                currency = info.currency;
                if (info.products != null && !info.products.isEmpty())
                    amount = info.products.get(0).value;
                targetPage = "paymentwall";
            }
            startChannelActivity(info, channelCode, targetPage, 2);

        } else if (channelCode.equals("gashplus")) {
            title = resources.getString(R.string.netease_mpay__gashplus_title);
            startChannelActivity(info, channelCode, "gashplus", 3);
        }
    }

    /**
     * Packs the order for the next page. Two codes are sent: "3" carries the code from the
     * launching intent and "16" the chosen channel's code. Likewise "10" carries the caller's
     * request code, while the requestCode parameter is used only for startActivityForResult. Some
     * keys differ from the ones read in handlePostCreate: orderAppName is read from "6" but sent
     * under "5", and orderInfo is read from "5" but sent under "14".
     */
    private void startChannelActivity(ChannelInfo info, String channelCode, String targetPage, int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("8", payload);
        bundle.putString("1", appId);
        bundle.putString("2", userId);
        bundle.putString("12", productId);
        bundle.putString("3", this.channelCode);
        bundle.putString("16", channelCode);
        bundle.putInt("10", this.requestCode);
        bundle.putParcelable("13", info);
        bundle.putString("4", appKey);
        bundle.putString("5", orderAppName);
        bundle.putString("14", orderInfo);
        bundle.putBoolean("20", fromGame);
        bundle.putLong("0", callbackId);
        bundle.putBoolean("19", hasProductInfo);
        bundle.putSerializable("9", config);
        bundle.putString("18", info.note);
        bundle.putString("22", currency);
        bundle.putString("15", amount);
        bundle.putString("21", title);
        Intent intent = MpayActivity.getLaunchIntent(activity, targetPage, bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Draws nothing if the stored config is missing or the fetch returned no channels, which
     * leaves the picker with no options. It needs showChannelSelector to have set the layout
     * first, since it looks up its views there.
     */
    private void showChannels(ConfigInfo configInfo) {
        if (configInfo == null) {
            return;
        }
        if (channels.isEmpty()) {
            return;
        }
        GridView optionsLayout = (GridView) activity
                .findViewById(R.id.netease_mpay__channel_selector_options);

        View layoutView = activity.findViewById(R.id.product_info);
        if (hasProductInfo) {
            layoutView.setVisibility(View.VISIBLE);
        } else {
            layoutView.setVisibility(View.GONE);
        }

        // Uses two columns in landscape and one in portrait; any other orientation keeps the
        // layout's own column count.
        int orientation = resources.getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            optionsLayout.setNumColumns(2);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            optionsLayout.setNumColumns(1);
        }
        // Keeps only enabled, non-null channels whose code is paymentwall or gashplus, so the
        // adapter and launchChannel never see any other code.
        ArrayList<ChannelInfo> realChannels = new ArrayList<ChannelInfo>();
        for (ChannelInfo channel : channels) {
            if (channel != null && channel.enabled && channel.code != null) {
                if (channel.code.equals("gashplus")
                        || channel.code.equals("paymentwall")) {
                    realChannels.add(channel);
                }
            }
        }
        optionsLayout.setAdapter(new ChannelAdapter(activity.getApplicationContext(), realChannels));
    }

    private void applyTitle() {
        String title = resources.getString(R.string.netease_mpay__channel_selector_title);
        super.initActionBar(title);
    }

    /**
     * Replaces the progress layout with the picker and fills in the order summary; the amount line
     * joins currency and amount with two spaces, e.g. "USD  4.99".
     */
    private synchronized void showChannelSelector() {
        activity.setContentView(R.layout.netease_mpay__channel_selector);
        applyTitle();
        TextView orderInfoView = (TextView) activity
                .findViewById(R.id.netease_mpay__order_info);
        orderInfoView.setText(orderInfo);
        TextView orderAppNameView = (TextView) activity
                .findViewById(R.id.netease_mpay__order_app_name);
        orderAppNameView.setText(orderAppName);
        TextView orderAmount = (TextView) activity.findViewById(R.id.netease_mpay__order_amount);
        orderAmount.setText(currency + "  " + amount);

        GridView optionsLayout = (GridView) activity
                .findViewById(R.id.netease_mpay__channel_selector_options);
        TextView title = (TextView) activity.findViewById(R.id.netease_mpay__mcard_selector_title);
        title.setText(R.string.netease_mpay__channel_select_channel);
        optionsLayout.setVisibility(View.VISIBLE);
    }

    private PaymentCallback currentCallback() {
        return callbacks.get(callbackId);
    }

    /**
     * Each finish method sends one outcome to the callback and as the activity result: 0
     * succeeded, 1 failed, 2 pending, 3 timeout, 4 interrupted. With no registered callback
     * nothing is reported and the activity stays open.
     */
    private void finishSucceeded() {
        PaymentCallback callback = currentCallback();
        if (callback != null) {
            callback.onFinish(0);
            activity.setResult(0);
            activity.finish();
        }
    }

    private void finishFailed() {
        PaymentCallback callback = currentCallback();
        if (callback != null) {
            callback.onFinish(1);
            activity.setResult(1);
            activity.finish();
        }
    }

    private void finishPending() {
        PaymentCallback callback = currentCallback();
        if (callback != null) {
            callback.onFinish(2);
            activity.setResult(2);
            activity.finish();
        }
    }

    private void finishTimeout() {
        PaymentCallback callback = currentCallback();
        if (callback != null) {
            callback.onFinish(3);
            activity.setResult(3);
            activity.finish();
        }
    }

    private void finishInterrupted() {
        PaymentCallback callback = currentCallback();
        if (callback != null) {
            callback.onFinish(4);
            activity.setResult(4);
            activity.finish();
        }
    }

    /**
     * When a last account is stored, passes its user id and token to consumeToken; this is called
     * just before the timeout outcome is reported.
     */
    private void confirmSelection() {
        AccountRecord lastAccount = this.accountStore.getLastAccount();
        if (lastAccount != null) {
            this.accountStore.consumeToken(lastAccount.userId,
                    lastAccount.token);
        }
    }

    private void showProgress() {
        activity.setContentView(R.layout.netease_mpay__progress_layout);
    }

    /**
     * A result without data reports pending, and so does any request code other than 2 or 3. For
     * those two codes, RESULT_FIRST_USER (1) means success, 2 failure, 3 pending and 6 timeout.
     * Any other result code, such as RESULT_CANCELED (0), reports nothing and leaves the picker
     * open.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        if (data == null) {
            finishPending();
        } else if (requestCode == 2 || requestCode == 3) {
            // request codes used by launchChannel: 2 paymentwall, 3 gashplus
            if (resultCode == Activity.RESULT_FIRST_USER) {
                finishSucceeded();
            } else if (resultCode == 2) {
                finishFailed();
            } else if (resultCode == 3) {
                finishPending();
            } else if (resultCode == 6) {
                confirmSelection();
                finishTimeout();
            }
        } else {
            finishPending();
        }
    }

    @Override
    public void handleConfigurationChanged(Configuration newConfig) {
        super.handleConfigurationChanged(newConfig);
        // Reapplies the configured language after each configuration change, such as a rotation.
        SystemUtils.applyLanguage(activity, GlobalConfig.language);
    }

    @Override
    public void handleCreate(Bundle savedInstanceState) {
        super.handleCreate(savedInstanceState);
    }

    @Override
    public boolean handleOptionsItemSelected(MenuItem item) {
        boolean bRet = false;
        int itemId = item.getItemId();
        // Home is handled as a cancel request and consumed; other items go to the base class.
        if (itemId == android.R.id.home) {
            onActionBarHomeClicked();
            bRet = true;
        } else {
            bRet = super.handleOptionsItemSelected(item);
        }
        return bRet;
    }

    @Override
    public void handlePostCreate(Bundle savedInstanceState) {
        super.handlePostCreate(savedInstanceState);
        // Resources are fetched first because every view setup below reads them.
        resources = activity.getResources();
        // The progress layout stays until QueryChannelsTask succeeds and showChannelSelector
        // replaces it.
        showProgress();
        Intent intent = activity.getIntent();
        if (intent == null) {
            finishPending();
            return;
        }
        config = (MpayConfig) intent.getSerializableExtra("9");
        if (config != null) {
            OrientationUtils.applyScreenOrientation(activity, config.mScreenOrientation);
        }
        appId = intent.getStringExtra("1");
        // A missing extra counts as coming from the game, since the default is true.
        fromGame = intent.getBooleanExtra("20", true);
        userId = intent.getStringExtra("2");
        productId = intent.getStringExtra("12");
        channelCode = intent.getStringExtra("3");
        requestCode = intent.getIntExtra("10", -1);
        appKey = intent.getStringExtra("4");
        payload = intent.getStringExtra("8");
        orderAppName = intent.getStringExtra("6");
        orderInfo = intent.getStringExtra("5");
        amount = intent.getStringExtra("7");
        currency = intent.getStringExtra("22");
        // A missing id reads as -1 and is reported as failure; callbackId is cleared first, so
        // handleDestroy skips the registry removal.
        callbackId = intent.getLongExtra("0", -1L);
        if (callbackId < 0) {
            callbackId = null;
            finishFailed();
            return;
        }

        // Product info counts as present only when currency, amount, order info and app name are
        // all non-blank. For example, a blank app name clears it, and a paymentwall launch then
        // takes its currency and amount from the channel.
        if (currency == null || amount == null || currency.trim().equals("")
                || amount.trim().equals("") || orderInfo == null
                || orderInfo.trim().equals("") || orderAppName == null
                || orderAppName.trim().equals("")) {
            hasProductInfo = false;
        } else {
            hasProductInfo = true;
            // With product info, the amount must pass CryptoUtil.isInvalid before it is parsed and
            // be above zero, and a payload is required; e.g. "0" or "4,99" reports failure.
            if (CryptoUtil.isInvalid(amount)
                    || Double.valueOf(amount) <= 0.0
                    || payload == null) {
                finishFailed();
                return;
            }
        }
        // storedConfig must be loaded before the task runs, since showChannels receives it after
        // the fetch.
        accountStore = new AccountStore(activity, appKey);
        storedConfig = accountStore.loadConfig();
        new QueryChannelsTask().execute();
    }

    @Override
    public void handleResume() {
        super.handleResume();
    }

    /**
     * On every resume, a callback id with no registered callback leads to the pending outcome.
     */
    @Override
    public void handlePostResume() {
        super.handlePostResume();
        if (callbacks == null || callbackId == null || callbacks.get(callbackId) == null) {
            finishPending();
        }
    }

    /**
     * Drops this payment's callback from the shared registry, and skips this when the id was never
     * valid.
     */
    @Override
    public void handleDestroy() {
        if (callbackId != null) {
            callbacks.remove(callbackId);
        }
        super.handleDestroy();
    }

    /**
     * Back is consumed and shows the same confirmation as the home button.
     */
    @Override
    public boolean handleBackPressed() {
        onActionBarHomeClicked();
        return true;
    }

    @Override
    protected void onActionBarHomeClicked() {
        // Skips the dialog while the activity is finishing, e.g. after an outcome was already
        // reported.
        if (activity.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(activity, R.style.NeteaseMpay_AlertDialog);
        dialog.setContentView(R.layout.netease_mpay__alert_dialog);
        // Cancelling the dialog, by back or by a tap outside it, only dismisses it and reports
        // nothing.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        TextView messageView = (TextView) dialog.findViewById(R.id.netease_mpay__alert_message);
        Button positiveButton = (Button) dialog.findViewById(R.id.netease_mpay__alert_positive);
        Button negativeButton = (Button) dialog.findViewById(R.id.netease_mpay__alert_negative);
        messageView.setText(R.string.netease_mpay__mpay_cancel_pay);
        positiveButton.setText(R.string.netease_mpay__mpay_continue);
        negativeButton.setText(R.string.netease_mpay__mpay_confirm_return_game);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Return reports the interrupted outcome (4) through finishInterrupted.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finishInterrupted();
            }
        });
    }

    /**
     * Fetches pay methods off the main thread. On success it builds the selector and then starts
     * LoginFlowController.
     */
    private class QueryChannelsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // channels is written here on the worker thread and read in onPostExecute on the main
            // thread, after doInBackground has returned.
            LoginApi api = new LoginApi(activity, appKey);
            try {
                channels = api.fetchPayMethods(appId, channelCode, payload, currency, amount,
                        fromGame);
                return Boolean.valueOf(true);
            } catch (final LoginApi.LoginException e) {
                // A type-four error reports timeout; every other error reports failure. Both are
                // reported on the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (e.isTypeFour()) {
                            finishTimeout();
                        } else {
                            finishFailed();
                        }
                    }
                });
                return Boolean.valueOf(false);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure doInBackground has the outcome reported, so nothing is drawn.
            if (result.booleanValue()) {
                showChannelSelector();
                showChannels(storedConfig);
                initialEcareBackground();
            }
        }

        /**
         * Runs LoginFlowController's startInit after the picker is drawn, passing fixed argument
         * values.
         */
        private void initialEcareBackground() {
            LoginFlowController mpayInitializer = LoginFlowController.getInstance(activity, appKey);
            mpayInitializer.startInit(true, false, null);
        }
    }

    /**
     * Wraps each channel row's click; the payClicked check lets only one launch happen per picker.
     */
    private class ChannelClickListener extends ViewUtils.SafeClickListener {

        ChannelInfo item;

        public ChannelClickListener(ChannelInfo item) {
            this.item = item;
        }

        @Override
        protected void onSafeClick(View v) {
            if (!payClicked) {
                payClicked = true;
                launchChannel(item);
            }
        }
    }

    /**
     * Adapter for the filtered channel list; every row uses one layout, and its logo depends on
     * the channel code.
     */
    public class ChannelAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<ChannelInfo> channels;

        public ChannelAdapter(Context context, ArrayList<ChannelInfo> list) {
            this.context = context;
            this.channels = list;
        }

        public int getCount() {
            return this.channels.size();
        }

        public Object getItem(int position) {
            return this.channels.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ChannelInfo item = channels.get(position);
            // Only null entries get no view, and showChannels already drops them.
            if (item == null) {
                return null;
            }
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.netease_mpay__channel_option, parent, false);
            }

            ImageView logo = (ImageView) convertView
                    .findViewById(R.id.netease_mpay__channel_option_logo);
            if (item.code.equals("paymentwall")) {
                logo.setImageResource(R.drawable.paymentwall);
            } else if (item.code.equals("gashplus")) {
                logo.setImageResource(R.drawable.gashplus);
            } else {
                // Unknown codes hide the row; showChannels' filter keeps such codes from reaching
                // here.
                convertView.setVisibility(View.GONE);
            }
            // A new listener is set on every bind, so a recycled row always launches the channel
            // now at its position.
            convertView.setOnClickListener(new ChannelClickListener(item));
            return convertView;
        }
    }

}

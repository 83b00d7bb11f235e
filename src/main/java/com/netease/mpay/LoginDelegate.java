/*
 * Runs the account-login screen for an activity on behalf of a caller whose AuthenticationCallback
 * is found through the intent's callback id. handlePostCreate reads the user name, config, device,
 * server config and last account from an AccountStore; it must run before handleResume, which
 * either logs the confirmed last account straight in or loads the stored accounts into a picker,
 * falling back to a grid of login channels. A login either runs in place (AccountLoginTask,
 * LoginDialogHelper) or launches MpayLoginActivity for a result that handleActivityResult turns
 * into callback calls. The fields accountList, currentAccount, lastAccount and fromGame are shared
 * by all these paths, and every exit reports logout first when isAccountChanged says the stored
 * account moved.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.netease.mpay.data.ConfigInfo;
import com.netease.mpay.data.DeviceRecord;
import com.netease.mpay.data.AccountListRecord;
import com.netease.mpay.data.AccountRecord;
import com.netease.mpay.widget.InputValidator;
import com.netease.mpay.widget.ListAdapters;
import com.netease.mpay.widget.PermissionChecker;
import com.netease.mpay.widget.SystemOverlay;
import com.netease.mpay.widget.SystemUtils;
import com.netease.mpay.widget.ToastView;
import com.netease.mpay.widget.ViewUtils;
import com.netease.mpay.widget.WelcomeToast;

import java.util.ArrayList;

public class LoginDelegate extends ActivityDelegate {

    /**
     * Read from intent extra "0", where -1 means no callback; handleDestroy reads the extra again
     * rather than this field.
     */
    private long callbackId;
    /**
     * Intent extra "1"; handlePostCreate finishes the screen when it is null. It keys the
     * AccountStore and every config lookup, and it goes into each launched login bundle under "1".
     */
    private String userName;
    /**
     * Intent extra "2", replaced by a default MpayConfig when absent; its login options decide
     * which channels and logins are allowed.
     */
    private MpayConfig config;
    private DeviceRecord device;
    private ConfigInfo configInfo;
    /**
     * Snapshot of the store's last account taken once in handlePostCreate. Its confirmed flag
     * chooses automatic login, and isAccountChanged compares the store's current last account
     * against it.
     */
    private AccountRecord lastAccount;
    /**
     * The account shown as selected. showAccount sets it, or handleResume copies lastAccount into
     * it, and loginCurrentAccount dispatches on its status.
     */
    private AccountRecord currentAccount;
    private AuthenticationCallback callback;
    private LinearLayout emptyLoginsView;
    private LinearLayout keptLoginsView;
    private ImageView typeLogoView;
    private ImageView chosenTypeLogoView;
    private ImageView backButtonView;
    private TextView chosenUsernameView;
    private LinearLayout popupAnchorView;
    private PopupWindow popupWindow;
    private ListView accountListView;
    private GridView channelGridView;
    /**
     * In-memory account list that loadAccounts and showKeptLogins re-read from the store. Deleting
     * a row removes the entry here before the store task runs, and the popup adapter is built over
     * its items.
     */
    private AccountListRecord accountList;
    /**
     * Orientation seen by the last initViews; handleConfigurationChanged rebuilds the views only
     * when the new orientation differs from it.
     */
    private int orientation;
    /**
     * Set to true just before the automatic login in handleResume. While true, a later resume
     * finishes the screen, a network failure in loginCurrentAccount finishes it, isAccountChanged
     * returns false, and toasts go to the game activity when one exists.
     */
    private boolean fromGame = false;
    private ToastView toastView;
    private AccountStore accountManager;
    /**
     * 登录回调
     */
    private LoginDialogHelper.LoginListener loginCallback = new LoginDialogHelper.LoginListener() {

        // The previous userId is reported as logged out before the new login. Because the device
        // is re-read from the store instead of taken from the field, the User carries the store's
        // current device id, and its bind id is null.
        @Override
        public void onSuccess(LoginApi.DeviceUser userbasic) {
            if (isAccountChanged() && callback != null) {
                callback.onLogout(lastAccount.userId);
            }
            showWelcomeToast(activity, userName, userbasic.displayUsername,
                    userbasic.loginType);

            DeviceRecord device = accountManager.loadDevice();
            if (callback != null) {
                callback.onLoginSuccess(new User(device.deviceId,
                        userbasic.id, userbasic.token, userbasic.loginType,
                        null, userbasic.clientUsername));
            }
            activity.finish();
        }

        // The store may have changed during the failed attempt, so the list and selection are
        // rebuilt before the message is shown.
        @Override
        public void onFailure(String message) {
            loadAccounts();
            showToast(message, 2000);
        }

    };

    public LoginDelegate(Activity activity) {
        super(activity);
    }

    /**
     * 根据类型和商户用户id在Account列表中找到对应的Account项
     */
    private AccountRecord findAccount(String name, int type) {
        // Returns the first account whose accountName and type both match, or null when none does.
        for (AccountRecord account : accountList.items) {
            if (account.accountName.equals(name) && account.status == type) {
                return account;
            }
        }
        return null;
    }

    /**
     * 根据类型和游戏版用户名在Account列表中找到对应的Account项
     */
    private AccountRecord findMatchingAccount(String id,
            String showname, int type) {
        // the display name is kept from the previous account when an account has no extras
        String displayUsername = null;
        for (AccountRecord account : accountList.items) {
            if (account.extras != null) {
                displayUsername = account.extras.get("11");
            }
            // Accounts of status 4, 5 or 13 that have a display name match on that name when id is
            // a valid open id or the name itself, as the rows show it. With a non-blank showname,
            // both the name and the accountName must match. All other cases fall back to accountName plus
            // status.
            if (displayUsername != null && (account.status == 5 || account.status == 4 || account.status == 13)) {
                // Example: an account of status 5 with display name "Ann", called with id "Ann",
                // showname null and type 5, returns on the next line. Called with id "ann1", which
                // is not an open id, and a null showname, neither inner branch applies, so the
                // account can still match through the accountName test below.
                if (InputValidator.isValidMpayOpenId(id) || displayUsername.equals(id)) {
                    if (displayUsername.equals(id) && account.status == type) {
                        return account;
                    }
                } else if (showname != null && showname.trim().length() > 0) {
                    if (displayUsername.equals(showname)
                            && account.accountName.equals(id)
                            && account.status == type) {
                        return account;
                    }
                    // A showname mismatch skips the accountName-only test, so such an account cannot
                    // match by accountName alone.
                    continue;
                }
            }
            if (account.accountName.equals(id) && account.status == type) {
                return account;
            }
        }
        return null;
    }

    /**
     * 显示欢迎toast
     */
    public static void showWelcomeToast(final Activity activity,
            String userName, String id, int type) {
        if (activity.isFinishing()) {
            return;
        }
        final Resources res = activity.getResources();
        final String message = PhoneUtils.formatDisplayName(id, type)
                + res.getString(R.string.netease_mpay__login_login_success_welcome_back);

        final Drawable drawable;
        if (type == 2) {
            drawable = res
                    .getDrawable(R.drawable.netease_mpay__login_guest_icon);
        } else if (type == 4) {
            drawable = res
                    .getDrawable(R.drawable.netease_mpay__login_facebook_icon);
        } else if (type == 5) {
            // The icon choice depends on the config stored for this userName, not on the config
            // passed through the intent.
            if (MpayConfigStore.getInstance().getConfig(userName).mGooglePlayGamesLogin) {
                drawable = res.getDrawable(R.drawable.netease_mpay__login_google_play_icon);
            } else {
                drawable = res.getDrawable(R.drawable.netease_mpay__login_google_icon);
            }
        } else if (type == 13) {
            drawable = res.getDrawable(R.drawable.netease_mpay__login_twitter_icon);
        } else {
            drawable = res.getDrawable(R.drawable.netease_mpay__login_urs_icon);
        }
        Activity gameActivity = MpayApi.getGameActivity();
        if (gameActivity != null) {
            new WelcomeToast(gameActivity, drawable, message).show();
        } else if (PermissionChecker.hasPermission(activity,
                "android.permission.SYSTEM_ALERT_WINDOW")) {
            SystemOverlay overlay = new SystemOverlay(activity);
            overlay.setCallback(new WelcomeBackView(activity, drawable, message));
            overlay.flush();
        }
    }

    /**
     * A null argument selects the first stored account, so the list must not be empty then.
     * Statuses other than 1, 2, 4, 5 and 13 set the name but leave whatever type icon was shown
     * before.
     */
    private void showAccount(AccountRecord account) {
        if (account == null) {
            currentAccount = accountList.items.get(0);
        } else {
            currentAccount = account;
        }
        chosenUsernameView.setText(currentAccount.accountName);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏后logo顶部对齐
            typeLogoView.setImageResource(R.drawable.netease_mpay__login_logo_left);
        }

        if (currentAccount.status == 1) {
            chosenTypeLogoView.setImageResource(R.drawable.netease_mpay__login_urs_editable_icon);
        } else if (currentAccount.status == 2) {
            chosenTypeLogoView.setImageResource(R.drawable.netease_mpay__login_guest_editable_icon);
        } else if (currentAccount.status == 4) {
            chosenTypeLogoView.setImageResource(R.drawable.netease_mpay__login_facebook_icon);
            // Facebook and Google entries need non-null extras. Key "11" gives the display name,
            // with accountName as the fallback when it is blank. Twitter always shows accountName here.
            String displayUsername = currentAccount.extras.get("11");
            if (displayUsername != null && displayUsername.trim().length() > 0) {
                chosenUsernameView.setText(displayUsername);
            } else {
                chosenUsernameView.setText(currentAccount.accountName);
            }
        } else if (currentAccount.status == 5) {
            if (MpayConfigStore.getInstance().getConfig(userName).mGooglePlayGamesLogin) {
                chosenTypeLogoView.setImageResource(R.drawable.netease_mpay__login_google_play_icon);
            } else {
                chosenTypeLogoView.setImageResource(R.drawable.netease_mpay__login_google_icon);
            }
            String displayUsername = currentAccount.extras.get("11");
            if (displayUsername != null && displayUsername.trim().length() > 0) {
                chosenUsernameView.setText(displayUsername);
            } else {
                chosenUsernameView.setText(currentAccount.accountName);
            }
        } else if (currentAccount.status == 13) {
            chosenTypeLogoView.setImageResource(R.drawable.netease_mpay__login_twitter_icon);
            chosenUsernameView.setText(currentAccount.accountName);
        }
    }

    /**
     * Carries a failure message and account name into loginUrs, which puts them under bundle keys
     * "9" and "10" so the login screen opens with them filled in.
     */
    private class LoginErrorInfo {
        public String message;
        public String accountName;

        public LoginErrorInfo(String message, String accountName) {
            this.message = message;
            this.accountName = accountName;
        }
    }

    /**
     * The entry leaves the in-memory list at once, and BindLoginTask runs for it with a freshly
     * loaded device and the flag false. A null account only refreshes the view. Once the list is
     * empty the channel grid replaces the picker; otherwise the first remaining account is
     * selected.
     */
    private void removeAccount(AccountRecord account) {
        if (account != null) {
            accountList.items.remove(account);
            // 删除帐号
            new BindLoginTask(activity, userName, account,
                    accountManager.loadDevice(), false).execute();
        }

        if (accountList.items.size() < 1) {
            showChannels();
        } else if (account != null
                && account.status == 4
                && OrientationUtils.isFacebookLoginEnabled(config.mLoginOptions, configInfo)) {
            showAccount(null);
        } else {
            showAccount(null);
        }
    }

    /**
     * The ToastView is created lazily once, and its host is fixed at that moment: the game
     * activity when fromGame is set and one exists, else this activity. Later calls reuse that
     * host even if fromGame changes.
     */
    private void showToast(String s, int duration) {
        if (toastView == null) {
            toastView = new ToastView(
                    fromGame && MpayApi.getGameActivity() != null ? MpayApi
                            .getGameActivity() : activity);
        }
        toastView.showMessage(s);
    }

    /**
     * Used for the guest channel. LoginDialogHelper is built with the flag true and the value 2
     * and starts with checkStorageAndLogin; the outcome comes back through the listener passed in,
     * not through handleActivityResult.
     */
    private void loginByServer(LoginDialogHelper.LoginListener called) {
        if (SystemUtils.isNetworkAvailable(activity)) {
            new LoginDialogHelper(activity, userName, config, callback,
                    called, true, 2).checkStorageAndLogin();
        } else {
            showToast(activity.getResources().getString(
                    R.string.netease_mpay__login_network_err_server_read),
                    2000);
        }
    }

    /**
     * Starts the "ursLogin" screen with request code 1, which handleActivityResult handles
     * together with the other login codes. Keys "1" and "2" hold the user name and config; the
     * optional error info adds "9" and "10".
     */
    private void loginUrs(LoginErrorInfo ps) {
        if (SystemUtils.isNetworkAvailable(activity)) {
            Bundle b = new Bundle();
            b.putString("1", userName);
            b.putString("8", "0");
            b.putSerializable("2", config);
            if (ps != null) {
                b.putString("9", ps.message);
                b.putString("10", ps.accountName);
            }
            Intent i = MpayLoginActivity.getLaunchIntent(activity,
                    "ursLogin", b);
            activity.startActivityForResult(i, 1);
        } else {
            showToast(activity.getResources().getString(
                    R.string.netease_mpay__login_network_err_server_read),
                    2000);
        }
    }

    /**
     * Request code 4. The stored-account path passes the accountName and the extras value under
     * key "11"; the channel grid passes two nulls, so keys "3" and "4" are then absent from the
     * extras.
     */
    private void loginFacebook(String username, String password) {
        if (SystemUtils.isNetworkAvailable(activity)) {
            Bundle b = new Bundle();
            b.putString("1", userName);
            b.putString("3", username);
            b.putString("4", password);
            b.putSerializable("2", config);
            Intent i = MpayLoginActivity.getLaunchIntent(activity,
                    "facebook_login", b);
            activity.startActivityForResult(i, 4);
        } else {
            showToast(activity.getResources().getString(
                    R.string.netease_mpay__login_network_err_server_read),
                    2000);
        }
    }

    /**
     * The permission check runs with an empty permission array, and the launch happens only inside
     * its callback. The silent flag travels under key "17" with request code 5. The channel grid
     * sets it to true when the store already holds type-5 accounts; the picker's login button
     * always passes false.
     */
    private void loginGoogle(final boolean silent) {
        if (SystemUtils.isNetworkAvailable(activity)) {
            PermissionChecker.checkPermissions(activity, new String[0], null,
                    new MpayCompatActivity.PermissionCallback() {

                        @Override
                        public void onResult(boolean granted) {
                            if (granted) {
                                Bundle b = new Bundle();
                                b.putString("1", userName);
                                b.putBoolean("17", silent);
                                b.putSerializable("2", config);
                                Intent i = MpayLoginActivity.getLaunchIntent(activity, "google_login", b);
                                activity.startActivityForResult(i, 5);
                            } else {
                                showToast(activity.getString(R.string.netease_mpay__login_oauth_weibo_login_failed), 2000);
                            }
                        }
                    });
        } else {
            showToast(activity.getResources().getString(
                    R.string.netease_mpay__login_network_err_server_read),
                    2000);
        }
    }

    /**
     * Request code 6; a null username, as the channel grid passes, leaves key "3" without a value.
     */
    private void loginTwitter(String username) {
        if (SystemUtils.isNetworkAvailable(activity)) {
            Bundle b = new Bundle();
            b.putString("1", userName);
            b.putString("3", username);
            b.putSerializable("2", config);
            Intent i = MpayLoginActivity.getLaunchIntent(activity, "twitter_login", b);
            activity.startActivityForResult(i, 6);
        } else {
            showToast(activity.getResources().getString(
                    R.string.netease_mpay__login_network_err_server_read),
                    2000);
        }
    }

    /**
     * Reads the display name under key "11", returning null for an account without extras; the
     * store calls below look accounts up by this value as well as by name and type.
     */
    private String getAccountExtraName(AccountRecord account) {
        return (account.extras != null) ? account.extras
                .get("11") : null;
    }

    /**
     * Captures the orientation, inflates the layout and rebinds every view field and click
     * listener. It runs from handlePostCreate, lazily from loadAccounts, and again after an
     * orientation change.
     */
    private void initViews() {
        orientation = activity.getResources().getConfiguration().orientation;
        activity.setContentView(R.layout.netease_mpay__login_login);

        // 根据layout文件获取对应的widget对象
        emptyLoginsView = (LinearLayout) activity.findViewById(R.id.netease_mpay__login_empty_logins);
        keptLoginsView = (LinearLayout) activity.findViewById(R.id.netease_mpay__login_kept_logins);
        typeLogoView = (ImageView) activity.findViewById(R.id.netease_mpay__login_type_logo);
        chosenTypeLogoView = (ImageView) activity.findViewById(R.id.netease_mpay__login_chosen_type_logo);
        chosenUsernameView = (TextView) activity.findViewById(R.id.netease_mpay__login_chosen_username);
        accountListView = (ListView) activity.findViewById(R.id.netease_mpay__login_list);
        channelGridView = (GridView) activity.findViewById(R.id.netease_mpay__login_channels);
        backButtonView = (ImageView) activity.findViewById(R.id.netease_mpay__login_back);
        backButtonView.setOnClickListener(new ViewUtils.SafeClickListener() {

            @Override
            protected void onSafeClick(View view) {
                showKeptLogins();
            }
        });

        activity.findViewById(R.id.netease_mpay__login_with_other).setOnClickListener(new ViewUtils.SafeClickListener() {

            @Override
            protected void onSafeClick(View view) {
                showChannels();
                // showChannels hides the back button, so making it visible has to come after that
                // call.
                backButtonView.setVisibility(View.VISIBLE);
            }
        });
        activity.findViewById(R.id.netease_mpay__login_cancel_login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cancel button calls callback without a null check, unlike the other exits.
                if (isAccountChanged() && callback != null) {
                    callback.onLogout(lastAccount.userId);
                }

                callback.onDialogFinish();
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        });
    }

    /**
     * Opens the account dropdown when the anchor row of the picker is tapped.
     */
    private class PopupClickListener extends ViewUtils.SafeClickListener {

        @Override
        public void onSafeClick(View view) {
            showAccountPopup();
        }

    }

    /**
     * Logs in with the account currently shown in the picker.
     */
    private class LoginButtonListener extends ViewUtils.SafeClickListener {

        @Override
        public void onSafeClick(View view) {
            loginCurrentAccount();
        }

    }

    /**
     * 根据数据初始化视图
     */
    private void loadAccounts() {
        if (isFinished()) {
            return;
        }
        // A confirmed last account's automatic login skipped initViews; a failure lands here.
        if (emptyLoginsView == null) {
            initViews();
        }
        accountList = accountManager.loadMutableAccounts();

        if (accountList == null || accountList.items.size() < 1) {
            showChannels();
            return;
        }
        showKeptLogins();
    }

    /**
     * Channels are added in a fixed order: guest, Facebook, Google, Twitter. Guest appears only
     * when it is enabled and no guest account is stored, so a device keeps one guest account.
     */
    private void showChannels() {
        emptyLoginsView.setVisibility(View.VISIBLE);
        keptLoginsView.setVisibility(View.GONE);
        backButtonView.setVisibility(View.GONE);
        ArrayList<LoginLabelProvider> channels = new ArrayList<LoginLabelProvider>();

        int guestLogins = accountList.filterByLoginType(2)
                .size();
        if (OrientationUtils.isGuestLoginEnabled(config.mLoginOptions, configInfo) && guestLogins == 0) {
            LoginLabelProvider channel = new LoginLabelProvider();
            channel.loginType = 2;
            channel.variant = R.drawable.netease_mpay__login_channel_guest_selector;
            channels.add(channel);
        }
        if (OrientationUtils.isFacebookLoginEnabled(config.mLoginOptions, configInfo)) {
            LoginLabelProvider channel = new LoginLabelProvider();
            channel.loginType = 4;
            channel.variant = R.drawable.netease_mpay__login_channel_facebook_selector;
            channels.add(channel);
        }
        if (OrientationUtils.isGoogleLoginEnabled(activity, config.mLoginOptions, configInfo)) {
            LoginLabelProvider channel = new LoginLabelProvider();
            channel.loginType = 5;
            if (MpayConfigStore.getInstance().getConfig(userName).mGooglePlayGamesLogin) {
                channel.variant = R.drawable.netease_mpay__login_channel_google_play_selector;
            } else {
                channel.variant = R.drawable.netease_mpay__login_channel_google_selector;
            }
            channels.add(channel);
        }
        if (OrientationUtils.isTwitterLoginEnabled(config.mLoginOptions, configInfo)) {
            LoginLabelProvider channel = new LoginLabelProvider();
            channel.loginType = 13;
            channel.variant = R.drawable.netease_mpay__login_channel_twitter_selector;
            channels.add(channel);
        }
        channelGridView.setAdapter(new ChannelAdapter(channels));
        // Landscape, or fewer than four channels, puts all channels in one row. Example: portrait
        // with 3 channels gives 3 columns; portrait with all 4 keeps the layout's own column
        // count.
        int columns = channels.size();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || columns < 4) {
            channelGridView.setNumColumns(columns);
        }
    }

    /**
     * Fresh listeners are bound on each call because initViews may have replaced the views since
     * the last time.
     */
    private void showKeptLogins() {
        backButtonView.setVisibility(View.GONE);
        emptyLoginsView.setVisibility(View.GONE);
        keptLoginsView.setVisibility(View.VISIBLE);
        popupAnchorView = (LinearLayout) activity.findViewById(R.id.netease_mpay__login_popup_list);
        popupAnchorView.setOnClickListener(new PopupClickListener());

        // The store is re-read so the selection uses its last name and type; no match selects
        // the first account.
        accountList = accountManager.loadMutableAccounts();
        showAccount(findAccount(accountList.lastAccountName, accountList.lastAccountType));

        Button loginButton = (Button) activity.findViewById(R.id.netease_mpay__login_login);
        loginButton.setOnClickListener(new LoginButtonListener());
    }

    /**
     * A new popup is built only when none is showing. It takes the anchor's current width and
     * drops 5 pixels below it. The list adapter is rebound on every call over the current
     * accountList items.
     */
    private void showAccountPopup() {
        if (activity.isFinishing()) {
            return;
        }

        if (popupWindow == null || !popupWindow.isShowing()) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(
                    R.layout.netease_mpay__login_popup_user_list, null);
            popupWindow = new PopupWindow(popupView,
                    popupAnchorView.getWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(false);
            popupWindow
                    .setBackgroundDrawable(activity
                            .getResources()
                            .getDrawable(
                                    R.drawable.netease_mpay__login_selectable_background));
            popupWindow.showAsDropDown(popupAnchorView, 0, 5);
        }
        accountListView = (ListView) popupWindow.getContentView()
                .findViewById(R.id.netease_mpay__login_list);
        ListAdapters.BaseListAdapter.ViewBinder<AccountRecord> accountViewModel = new ListAdapters.BaseListAdapter.ViewBinder<AccountRecord>() {

            @Override
            public void bind(View view, AccountRecord value, int position) {
                bindAccountView(view, value);
            }
        };
        new ListAdapters.ArrayListAdapter<>(activity,
                accountListView, accountList.items,
                R.layout.netease_mpay__login_dropdown_item,
                accountViewModel);
        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                // Rows of types 4, 5 and 13 may show the display name instead of the accountName,
                // which is why the lookup below goes through findMatchingAccount. The type comes
                // back from the row's type text set in bindAccountView.
                String userName = ((TextView) view.findViewById(R.id.netease_mpay__login_username)).getText().toString();
                int type = Integer
                        .valueOf(((TextView) view.findViewById(R.id.netease_mpay__login_type)).getText().toString());
                final String finalName = userName;
                final int finalType = type;
                // The selection is applied 60 ms after the popup is dismissed. If no account
                // matches, showAccount falls back to the first account.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        AccountRecord account = findMatchingAccount(finalName, null, finalType);
                        showAccount(account);
                    }
                }, 60);
            }
        });
    }

    /**
     * Without a network it shows the error, and during the automatic login it also finishes with
     * onDialogFinish so the caller is not left with an empty screen. Otherwise it refreshes the
     * store's last account and starts the login that fits the selected account's status.
     */
    private void loginCurrentAccount() {
        if (!SystemUtils.isNetworkAvailable(activity)) {
            showToast(activity.getResources().getString(
                    R.string.netease_mpay__login_network_err_server_read),
                    2000);
            if (fromGame) {
                if (callback != null) {
                    callback.onDialogFinish();
                }
                activity.finish();
            }
            return;
        }

        // This local hides the field: the refresh uses the store's last account, while the
        // dispatch below reads the selection through this.
        AccountRecord currentAccount = accountManager.getLastAccount();
        if (currentAccount != null) {
            String extra_name = getAccountExtraName(currentAccount);
            accountManager.refreshAccount(currentAccount.accountName, extra_name, currentAccount.status);
        }

        // Dispatch uses the status of the selected account: 4 Facebook, 5 Google, 13 Twitter. Any
        // other status goes through AccountLoginTask with the stored token.
        if (this.currentAccount.status == 4) { // FB账号
            loginFacebook(this.currentAccount.accountName,
                    this.currentAccount.extras
                            .get("11"));
        } else if (this.currentAccount.status == 5) { // GOOGLE账号
            if (OrientationUtils.isGoogleLoginEnabled(activity, config.mLoginOptions, configInfo)) {
                loginGoogle(false);
            } else {
                showToast(activity.getResources().getString(R.string.netease_mpay__login_login_failed_login_doesnot_exist), 2000);
            }
        } else if (this.currentAccount.status == 13) { // Twitter账号
            loginTwitter(this.currentAccount.accountName);
        } else {
            new AccountLoginTask(activity, userName,
                    this.currentAccount.accountName,
                    this.currentAccount.status, this.currentAccount.token,
                    true, new AccountLoginTask.AccountLoginListener() {

                        @Override
                        public void onLoginSuccess(
                                LoginApi.LoginResult response) {
                            if (isAccountChanged() && callback != null) {
                                callback.onLogout(lastAccount.userId);
                            }

                            // The welcome text uses the selected account's name and status, and
                            // the User carries the device id loaded in handlePostCreate plus the
                            // bind id from the response.
                            showWelcomeToast(activity, userName,
                                    LoginDelegate.this.currentAccount.accountName,
                                    LoginDelegate.this.currentAccount.status);
                            callback.onLoginSuccess(new User(
                                    device.deviceId,
                                    response.id, response.token,
                                    response.loginType,
                                    response.bindUserId,
                                    response.clientUsername));
                            activity.finish();
                        }

                        @Override
                        public void onLoginFailure(
                                String message,
                                boolean needFlushAccountList) {
                            AccountRecord account = accountManager
                                    .findAccount(
                                            LoginDelegate.this.currentAccount.accountName,
                                            getAccountExtraName(LoginDelegate.this.currentAccount),
                                            LoginDelegate.this.currentAccount.status);
                            // A URS account without a stored token reopens URS login with the
                            // error message and account name prefilled. A guest account that is no
                            // longer stored reloads the list. Every other failure only shows the
                            // message.
                            if (LoginDelegate.this.currentAccount.status == 1
                                    && (account == null || account.token == null)) {
                                loginUrs(new LoginErrorInfo(
                                        message,
                                        LoginDelegate.this.currentAccount.accountName));
                            } else if (LoginDelegate.this.currentAccount.status == 2
                                    && account == null) {
                                loadAccounts();
                                showToast(message, 2000);
                            } else {
                                showToast(message, 2000);
                            }
                        }
                    }).execute();
        }
    }

    /**
     * True only when a complete last account (confirmed, paid, with userId, token and accountName)
     * existed on entry and the manager's current last account is now incomplete or differs in any
     * of those three values. Callers use it to send onLogout for the old userId before reporting the
     * new result.
     */
    private boolean isAccountChanged() {
        if (fromGame
                || lastAccount == null
                || !lastAccount.confirmed
                || !lastAccount.paid
                || lastAccount.userId == null
                || lastAccount.token == null
                || lastAccount.accountName == null
                || accountManager == null) {
            return false;
        }
        AccountRecord currentAccount = accountManager
                .getLastAccount();
        if (currentAccount == null
                || !currentAccount.confirmed
                || !currentAccount.paid
                || currentAccount.userId == null
                || currentAccount.token == null
                || currentAccount.accountName == null) {
            return true;
        }
        // Example: the snapshot has userId "a" and token "t", and the store now holds userId "a"
        // with token "u"; the token differs, so the method returns true and callers send
        // onLogout("a").
        if (!lastAccount.userId.equals(currentAccount.userId)
                || !lastAccount.token.equals(currentAccount.token)
                || !lastAccount.accountName.equals(currentAccount.accountName)) {
            return true;
        }
        return false;
    }

    /**
     * Fills one dropdown row. It writes the numeric status into the row's type text, which both
     * click handlers parse back with Integer.valueOf. Rows of a status other than the five handled
     * keep the layout's own text there.
     */
    void bindAccountView(View view, AccountRecord account) {
        final ImageView typeLogoView = (ImageView) view.findViewById(R.id.netease_mpay__login_input_type_logo);
        final TextView usernameView = (TextView) view.findViewById(R.id.netease_mpay__login_username);
        final TextView typeView = (TextView) view.findViewById(R.id.netease_mpay__login_type);
        final ImageView deleteView = (ImageView) view.findViewById(R.id.netease_mpay__login_delete_icon);
        usernameView.setText(account.accountName);
        if (account.status == 1) {
            typeLogoView.setImageResource(R.drawable.netease_mpay__login_urs_editable_icon);
            typeView.setText(String.valueOf(1));
        } else if (account.status == 2) {
            typeLogoView.setImageResource(R.drawable.netease_mpay__login_guest_editable_icon);
            typeView.setText(String.valueOf(2));
        } else if (account.status == 4) {
            typeLogoView.setImageResource(R.drawable.netease_mpay__login_facebook_icon);
            typeView.setText(String.valueOf(4));
            // Types 4, 5 and 13 need non-null extras. The display name under key "11" replaces
            // accountName when it is not blank.
            String displayUsername = account.extras.get("11");
            if (displayUsername != null && displayUsername.trim().length() > 0) {
                usernameView.setText(displayUsername);
            } else {
                usernameView.setText(account.accountName);
            }
        } else if (account.status == 5) {
            if (MpayConfigStore.getInstance().getConfig(userName).mGooglePlayGamesLogin) {
                typeLogoView.setImageResource(R.drawable.netease_mpay__login_google_play_icon);
            } else {
                typeLogoView.setImageResource(R.drawable.netease_mpay__login_google_icon);
            }
            typeView.setText(String.valueOf(5));
            String displayUsername = account.extras.get("11");
            if (displayUsername != null && displayUsername.trim().length() > 0) {
                usernameView.setText(displayUsername);
            } else {
                usernameView.setText(account.accountName);
            }
        } else if (account.status == 13) {
            typeLogoView.setImageResource(R.drawable.netease_mpay__login_twitter_icon);
            typeView.setText(String.valueOf(13));
            String displayUsername = account.extras.get("11");
            if (displayUsername != null && displayUsername.trim().length() > 0) {
                usernameView.setText(displayUsername);
            } else {
                usernameView.setText(account.accountName);
            }
        }

        // The delete handler reads name and type from the row at click time, not from the bound
        // account. So the lookup goes through findMatchingAccount, and for types 4, 5 and 13 it
        // can match on the shown display name.
        deleteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }

                // The delete icon's parent must be a LinearLayout that also holds the username and
                // type views.
                LinearLayout parent = (LinearLayout) v.getParent();

                TextView usernameView = (TextView) parent
                        .findViewById(R.id.netease_mpay__login_username);
                TextView typeView = (TextView) parent
                        .findViewById(R.id.netease_mpay__login_type);

                String id = usernameView.getText().toString();
                int type = Integer.valueOf(typeView.getText().toString())
                        .intValue();

                // A null result still reaches removeAccount, which then deletes nothing and only
                // refreshes the selection.
                AccountRecord account = findMatchingAccount(id, null, type);

                removeAccount(account);
            }

        });

    }

    /**
     * Grid adapter over the enabled channels. Each icon is tagged with its channel so the single
     * shared click listener reads the channel from the tag instead of the position.
     */
    private class ChannelAdapter extends BaseAdapter {

        private ArrayList<LoginLabelProvider> channels;

        public ChannelAdapter(ArrayList<LoginLabelProvider> channels) {
            this.channels = channels;
        }

        public LoginLabelProvider getChannel(int position) {
            return channels.get(position);
        }

        @Override
        public int getCount() {
            return (channels == null) ? 0 : channels.size();
        }

        @Override
        public Object getItem(int position) {
            return getChannel(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns 0 for every position; nothing here looks items up by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are rebound in full: background, tag, listener and label.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                convertView = inflater.inflate(R.layout.netease_mpay__login_login_item, parent, false);
            }
            LoginLabelProvider channel = getChannel(position);
            ImageView borderView = (ImageView) convertView.findViewById(R.id.netease_mpay__login_channel_icon);
            borderView.setBackgroundResource(channel.variant);
            borderView.setTag(channel);
            borderView.setOnClickListener(clickListener);
            TextView channelView = (TextView) convertView.findViewById(R.id.netease_mpay__login_channel_tile);
            channelView.setText(channel.getLabel(activity, userName, configInfo));

            return convertView;
        }

        private View.OnClickListener clickListener = new ViewUtils.SafeClickListener() {

            @Override
            protected void onSafeClick(View v) {
                LoginLabelProvider channel = (LoginLabelProvider) v.getTag();
                // A type outside these four cases is ignored. Guest login goes through
                // loginByServer and its listener, while the other three launch MpayLoginActivity.
                switch (channel.loginType) {
                case 4:
                    loginFacebook(null, null);
                    break;
                case 2:
                    loginByServer(loginCallback);
                    break;
                case 5:
                    ArrayList<AccountRecord> storedAccounts = accountManager.listAccountsByType(5);
                    loginGoogle(storedAccounts != null && storedAccounts.size() > 0);
                    break;
                case 13:
                    loginTwitter(null);
                    break;
                }
            };
        };
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 1:
        case 2:
        case 4:
        case 6:
        case 5:
            // 0: logged in, 1: cancelled, others: failed
            if (resultCode == 0) {
                if (data == null) {
                    break;
                }
                // Extra "0" fills the first User field, the slot that the other login paths fill
                // with a device id. A missing type extra gives -1.
                String game = data.getStringExtra("0");
                String uidOrUsername = data
                        .getStringExtra("1");
                String token = data.getStringExtra("2");
                String bindUid = data.getStringExtra("3");
                String clientUsername = data.getStringExtra("9");
                int type = data.getIntExtra("5", -1);
                if (isAccountChanged() && callback != null) {
                    callback.onLogout(lastAccount.userId);
                }
                if (callback != null) {
                    callback.onLoginSuccess(new User(game, uidOrUsername, token, type, bindUid, clientUsername));
                }
                activity.setResult(resultCode);
                activity.finish();
            } else if (resultCode == 1) {
                if (isAccountChanged() && callback != null) {
                    callback.onLogout(lastAccount.userId);
                }
                if (callback != null) {
                    callback.onDialogFinish();
                }
                activity.setResult(resultCode);
                activity.finish();
            } else if (resultCode == 6
                    || resultCode == 8
                    || resultCode == 7
                    || resultCode == 5
                    || resultCode == 9
                    || resultCode == 10) {
                if (isAccountChanged() && callback != null) {
                    callback.onLogout(lastAccount.userId);
                }
                // A failure result keeps the screen open: it shows the message from extra "7" and
                // reloads the list when extra "8" is true.
                String message = data.getStringExtra("7");
                boolean needFlagAccountList = data.getBooleanExtra("8", false);
                if (needFlagAccountList) {
                    loadAccounts();
                }
                if (message != null) {
                    showToast(message, 2000);
                }
            }
            break;
        // Closes the screen and passes this request's result code through as the activity result.
        case 9000:
            if (isAccountChanged() && callback != null) {
                callback.onLogout(lastAccount.userId);
            }
            if (callback != null) {
                callback.onDialogFinish();
            }
            activity.setResult(resultCode);
            activity.finish();
            break;
        }
    }

    @Override
    public void handleConfigurationChanged(Configuration newConfig) {
        super.handleConfigurationChanged(newConfig);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        int newOrientation = activity.getResources().getConfiguration().orientation; // 新orientation
        boolean backed = (backButtonView.getVisibility() == View.VISIBLE);
        if (orientation != newOrientation) {
            // Whichever panel was visible before the rebuild is shown again in the new layout.
            boolean other = emptyLoginsView.getVisibility() == View.VISIBLE;
            initViews();
            if (other) {
                showChannels();
            } else {
                showKeptLogins();
            }
        }
        backButtonView.setVisibility(backed ? View.VISIBLE : View.GONE);
    }

    @Override
    public void handleCreate(Bundle savedInstanceState) {
        // Sets the login theme; handlePostCreate sets it again before the base class runs.
        activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void handlePostCreate(Bundle savedInstanceState) {
        activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
        super.handlePostCreate(savedInstanceState);
        Intent intent = activity.getIntent();
        callbackId = intent.getLongExtra("0", -1);
        if (callbackId == -1) {
            callback = null;
        } else {
            // The callback comes from the shared static map under the intent's id; handleDestroy
            // removes the same key.
            callback = MpayApi.sAuthenticationCallbacks.get(callbackId);
        }
        userName = intent.getStringExtra("1");
        if (callback == null || userName == null) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            return;
        }
        config = (MpayConfig) intent.getSerializableExtra("2");
        if (config == null) {
            config = new MpayConfig();
        }
        accountManager = new AccountStore(activity, userName);
        device = accountManager.loadDevice();
        configInfo = accountManager.loadConfig();
        lastAccount = accountManager.getLastAccount();
        OrientationUtils.applyScreenOrientation(activity, config.mScreenOrientation);
        if (lastAccount == null || !lastAccount.confirmed) {
            initViews();
        }
    }

    @Override
    public void handleResume() {
        if (lastAccount != null && lastAccount.confirmed) {
            if (fromGame) {
                if (callback != null) {
                    callback.onDialogFinish();
                }
                activity.finish();
            } else {
                if (currentAccount == null) {
                    currentAccount = lastAccount;
                }
                fromGame = true;
                loginCurrentAccount();
            }
        } else {
            loadAccounts();
        }
    }

    @Override
    public void handleDestroy() {
        long callbackId = activity.getIntent().getLongExtra("0", -1);
        if (MpayApi.sAuthenticationCallbacks != null) {
            MpayApi.sAuthenticationCallbacks.remove(callbackId);
        }
        super.handleDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        if (isAccountChanged() && callback != null) {
            callback.onLogout(lastAccount.userId);
        }
        if (callback != null) {
            callback.onDialogFinish();
        }
        activity.setResult(Activity.RESULT_FIRST_USER);
        return super.handleBackPressed();
    }

}

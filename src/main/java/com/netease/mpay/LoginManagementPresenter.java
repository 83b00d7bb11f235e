/*
 * Shows a management screen for the last stored account of the id passed in the launch intent, as
 * a grid of actions that depend on the stored config and on the account's status. handlePostCreate
 * looks up the callback in a static registry by id, loads the config and the account, and finishes
 * with result 0 if any required piece is missing; only then does it build the views. Each tool
 * item carries its own click listener. Forum and bind launch other activities, and
 * handleActivityResult routes the bind outcome back to the callback or closes the screen. Switch,
 * logout and the token-expired retry clear local account state, call callback.onLogout, restart
 * authentication and finish after a short delay.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.netease.mpay.data.ConfigInfo;
import com.netease.mpay.data.AccountRecord;
import com.netease.mpay.widget.AlertDialogHelper;
import com.netease.mpay.widget.ViewUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class LoginManagementPresenter extends ActivityDelegate {
    /**
     * Set only in setupViews, so every dialog that reads strings through it depends on setupViews
     * having run first.
     */
    private Resources resources;
    private TextView usernameView;
    private GridView gridView;
    /**
     * Taken from intent extra "1". It also keys the account stores and is passed back into MpayApi
     * when authentication restarts.
     */
    private String accountId;
    /**
     * Resolved from MpayApi.sAuthenticationCallbacks in handlePostCreate. The screen never builds
     * its views while this is null.
     */
    private AuthenticationCallback callback;
    private MpayConfig config;
    private AccountStore accountManager;
    /**
     * Loaded in handlePostCreate and reloaded by the unbind callbacks, so the menu and later
     * clicks act on the latest stored account.
     */
    private AccountRecord currentAccount;
    private boolean isLandscape = false;
    /**
     * Configuration orientation value, or a forced 1 or 2 when the landscape resource says "false"
     * or "true". checkOrientationChanged compares old and new values of this field.
     */
    private int orientation;
    /**
     * Records a change seen by checkOrientationChanged from inside getView. The later
     * handleConfigurationChanged call would otherwise see no difference, because orientation was
     * already updated, and would skip the rebuild.
     */
    private boolean orientationChanged = false;

    /**
     * Both flags default to true. In buildToolItems only the forum entry can be disabled and only
     * the logout entry hides its arrow.
     */
    private class ToolItem {
        boolean enabled = true;
        boolean showArrow = true;
        ViewUtils.SafeClickListener clickListener;
        int titleRes;
        int iconRes;
    }

    /**
     * Tells the callback the dialog is over before setting the result and finishing.
     */
    private void finishWithResult(int resultCode) {
        if (callback != null) {
            callback.onDialogFinish();
        }
        activity.setResult(resultCode);
        activity.finish();
    }

    /**
     * A null intent does nothing, and the activity stays open. Otherwise the user fields come from
     * string-keyed extras, loginType becomes -1 when absent, and the result code is passed through
     * unchanged.
     */
    private void handleResultIntent(Intent intent, int resultCode) {
        if (intent != null) {
            final String deviceId = intent.getStringExtra("0");
            final String username = intent.getStringExtra("1");
            final String token = intent.getStringExtra("2");
            final String forumToken = intent.getStringExtra("3");
            final String extra = intent.getStringExtra("9");
            final int loginType = intent.getIntExtra("5", -1);
            if (callback != null) {
                callback.onGuestBindSuccess(new User(deviceId, username, token, loginType, forumToken, extra));
            }
            activity.setResult(resultCode);
            activity.finish();
        }
    }

    // Turns off edge glow / excess scrolling through reflection, as these methods are not available everywhere.
    public static void disableOverScroll(View v) {
        // The AbsListView-only step runs first; any reflection failure is swallowed, so platforms
        // without the method just skip it.
        if (v instanceof AbsListView) {
            try {
                AbsListView absListView = (AbsListView) v;
                Method method = AbsListView.class.getMethod("setEnableExcessScroll", Boolean.TYPE);
                if (method != null) {
                    method.invoke(absListView, false);
                }
            } catch (Exception e) {
            }
        }
        try {
            // The constant and the setter are both looked up by reflection. If either is missing
            // the exception is ignored and the view keeps its current mode.
            int val = View.class.getField("OVER_SCROLL_NEVER").getInt(null);
            Method method = View.class.getMethod("setOverScrollMode", Integer.TYPE);
            if (method != null) {
                method.invoke(v, val);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adapts the ToolItem list to the grid. All visuals and the click behaviour come from each
     * item's fields, not from the position.
     */
    private class ToolAdapter extends BaseAdapter {
        private ArrayList<ToolItem> items;

        public ToolAdapter(ArrayList<ToolItem> items) {
            this.items = items;
        }

        public ToolItem getToolItem(int position) {
            return this.items.get(position);
        }

        public int getCount() {
            // A null list counts as empty.
            return this.items == null ? 0 : this.items.size();
        }

        public Object getItem(int position) {
            return getToolItem(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Runs only when a new cell is inflated, so the layout chosen below follows the
                // current orientation. A change noticed here is remembered in orientationChanged.
                checkOrientationChanged();
                LayoutInflater inflater = LayoutInflater.from(LoginManagementPresenter.this.activity);
                // The single-item layout is used only for exactly one item in landscape. For
                // example, a non-status-2 account with no forum and unbind disabled has only the
                // switch item.
                if (this.items.size() != 1 || !LoginManagementPresenter.this.isLandscape) {
                    convertView = inflater.inflate(R.layout.netease_mpay__login_tool_item, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.netease_mpay__login_tool_single_item, parent, false);
                }
            }
            View divider = convertView.findViewById(R.id.netease_mpay__login_center_divider);
            // Only the first cell hides its divider, so dividers appear between items but not
            // above the first.
            if (position == 0 && divider != null) {
                divider.setVisibility(8);
            }
            ToolItem item = getToolItem(position);
            ImageView icon = (ImageView) convertView.findViewById(R.id.netease_mpay__login_tool_logo);
            TextView title = (TextView) convertView.findViewById(R.id.netease_mpay__login_tool_title);
            icon.setImageResource(item.iconRes);
            title.setText(LoginManagementPresenter.this.activity.getResources().getString(item.titleRes));
            convertView.setOnClickListener(item.clickListener);
            convertView.setEnabled(item.enabled);
            View arrow = convertView.findViewById(R.id.netease_mpay__login_tool_enter);
            // The arrow is only adjusted in portrait; landscape layouts leave it as inflated.
            if (!LoginManagementPresenter.this.isLandscape && arrow != null) {
                arrow.setVisibility(item.showArrow ? 0 : 8);
            }
            return convertView;
        }
    }

    /**
     * Replaces the whole content view, so it can be called again to rebuild after a configuration
     * change or a successful unbind.
     */
    private void setupViews() {
        updateOrientation();
        this.resources = this.activity.getResources();
        this.activity.setContentView(R.layout.netease_mpay__login_management);
        this.usernameView = (TextView) this.activity.findViewById(R.id.netease_mpay__login_username);
        this.usernameView.setText(this.currentAccount.accountName);
        this.activity.findViewById(R.id.netease_mpay__login_cancel_login).setOnClickListener(new CancelClickListener());
        this.gridView = (GridView) this.activity.findViewById(R.id.netease_mpay__login_user_center_list);
        disableOverScroll(this.gridView);
        ArrayList<ToolItem> items = buildToolItems();
        ListAdapter adapter = new ToolAdapter(items);
        this.gridView.setAdapter(adapter);
        int nums = items.size();
        // Portrait always uses one column. Landscape uses one column per item below 4 items, so 3
        // items make 3 columns, and 3 columns from 4 items up.
        if (!this.isLandscape || nums < 4) {
            if (!this.isLandscape) {
                this.gridView.setNumColumns(1);
            } else {
                this.gridView.setNumColumns(nums);
            }
        } else {
            this.gridView.setNumColumns(3);
        }
        // Applies the configured screen orientation after the views exist.
        OrientationUtils.applyScreenOrientation(this.activity, this.config.mScreenOrientation);
    }

    private void updateOrientation() {
        boolean z = true;
        // A resource value of "true" or "false" forces the orientation. Empty or any other value
        // falls back to the device configuration, where 2 counts as landscape.
        String oriString = this.activity.getResources().getString(R.string.netease_mpay__is_landscape);
        if (oriString == null || oriString.trim().equals("")) {
            this.orientation = this.activity.getResources().getConfiguration().orientation;
            if (this.orientation != 2) {
                z = false;
            }
            this.isLandscape = z;
        } else if (oriString.trim().equals("false")) {
            this.orientation = 1;
            this.isLandscape = false;
        } else if (oriString.trim().equals("true")) {
            this.orientation = 2;
            this.isLandscape = true;
        } else {
            this.orientation = this.activity.getResources().getConfiguration().orientation;
            if (this.orientation != 2) {
                z = false;
            }
            this.isLandscape = z;
        }
    }

    private boolean checkOrientationChanged() {
        // Returns true only when refreshing the orientation changes the stored value. The flag is
        // set to match, so an unchanged check clears an earlier flag.
        boolean changed = true;
        int oldOrientation = this.orientation;
        updateOrientation();
        if (oldOrientation != this.orientation) {
            this.orientationChanged = true;
        } else {
            changed = false;
            this.orientationChanged = false;
        }
        return changed;
    }

    private ArrayList<ToolItem> buildToolItems() {
        // The menu order is the forum first, then bind and logout for status 2, or unbind and
        // switch for any other status. Logout or switch is therefore always present, so the list
        // holds one to three items.
        final ConfigInfo settings = this.accountManager.loadConfig();
        ArrayList<ToolItem> items = new ArrayList<>();
        // The forum shows when enabled, or when forum ids exist; in the latter case it appears
        // disabled with its grey icon.
        if (settings.forumEnabled || !ConfigInfo.EmptyCheck.isEmpty(settings.forumIds)) {
            ToolItem forum = new ToolItem();
            boolean enabled = settings.forumEnabled;
            forum.titleRes = R.string.netease_mpay__login_tool_forum_title;
            forum.iconRes = enabled ? R.drawable.netease_mpay__login_tool_icon_forum : R.drawable.netease_mpay__login_tool_icon_forum_disable;
            forum.enabled = enabled;
            forum.clickListener = new ViewUtils.SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent intent = MpayLoginActionBarActivity.getLaunchIntent(LoginManagementPresenter.this.activity, "0", null);
                    Bundle extras = new Bundle();
                    // Keys "15" and "16" carry the title and URL, the same keys WebPagePresenter
                    // reads.
                    extras.putString("14", "2");
                    extras.putString("15", settings.forumTitle);
                    extras.putString("16", settings.forumUrl);
                    extras.putSerializable("2", LoginManagementPresenter.this.config);
                    intent.putExtras(extras);
                    // handleActivityResult acts only on request codes 1 and 2, so this result goes
                    // straight to the superclass.
                    LoginManagementPresenter.this.activity.startActivityForResult(intent, 3);
                }
            };
            items.add(forum);
        }
        if (this.currentAccount.status == 2) {
            // The bind entry appears only when Facebook or Google login is enabled; logout is
            // added regardless.
            if (OrientationUtils.isFacebookLoginEnabled(this.config.mLoginOptions, settings) || OrientationUtils.isGoogleLoginEnabled(this.activity, this.config.mLoginOptions, settings)) {
                ToolItem bind = new ToolItem();
                bind.titleRes = R.string.netease_mpay__login_tool_bind_title;
                bind.iconRes = R.drawable.netease_mpay__login_tool_icon_bind;
                bind.clickListener = new BindClickListener();
                items.add(bind);
            }
            ToolItem logout = new ToolItem();
            logout.titleRes = R.string.netease_mpay__login_tool_exit_title;
            logout.iconRes = R.drawable.netease_mpay__login_tool_icon_exit;
            logout.clickListener = new LogoutClickListener();
            logout.showArrow = false;
            items.add(logout);
        } else {
            // The unbind entry depends only on the stored config flag.
            if (settings.unbindEnabled) {
                ToolItem unbind = new ToolItem();
                unbind.titleRes = R.string.netease_mpay__login_unbind_title;
                unbind.iconRes = R.drawable.netease_mpay__login_tool_icon_unbind;
                unbind.clickListener = new UnbindClickListener();
                items.add(unbind);
            }
            ToolItem switchItem = new ToolItem();
            switchItem.titleRes = R.string.netease_mpay__login_tool_switch_title;
            switchItem.iconRes = R.drawable.netease_mpay__login_tool_icon_exit;
            switchItem.clickListener = new SwitchClickListener();
            items.add(switchItem);
        }
        return items;
    }

    private void finishDelayed() {
        // The activity finishes 100 ms later through a Handler on the calling thread's looper.
        // Nothing is scheduled if it is already finishing.
        if (!isActivityFinishing()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    LoginManagementPresenter.this.activity.finish();
                }
            }, 100);
        }
    }

    private void showTokenExpiredDialog() {
        AlertDialogHelper dialog = new AlertDialogHelper(this.activity);
        // The dialog cannot be cancelled, so the retry button is the only way out.
        dialog.showNonCancelableDialog(this.resources.getString(R.string.netease_mpay__login_login_failed_token_expired), this.resources.getString(R.string.netease_mpay__login_login_retry), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AccountRecord account = LoginManagementPresenter.this.accountManager.getLastAccount();
                if (account != null) {
                    // For the latest stored account, status 1 only consumes its token, and any
                    // other status removes the account record entirely.
                    if (account.status == 1) {
                        LoginManagementPresenter.this.accountManager.consumeToken(account.userId, account.token);
                    } else {
                        LoginManagementPresenter.this.accountManager.removeAccount(account.accountName, account.userId, account.status, account.token);
                    }
                }

                if (LoginManagementPresenter.this.callback != null) {
                    // onLogout receives the userId of the account loaded at creation, not of the
                    // account just reloaded.
                    LoginManagementPresenter.this.callback.onLogout(LoginManagementPresenter.this.currentAccount.userId);
                }
                MpayApi.startAuthenticationActivty(LoginManagementPresenter.this.activity, LoginManagementPresenter.this.accountId, LoginManagementPresenter.this.config, LoginManagementPresenter.this.callback, 1);
                LoginManagementPresenter.this.finishDelayed();
            }
        });
    }

    public LoginManagementPresenter(Activity activity) {
        super(activity);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 2 is the bind flow. Result 1 closes via finishWithResult, 0 delivers the bound
        // user from the intent, 3 shows the token-expired dialog, and any other code is ignored.
        // Request 1 passes its result straight through and finishes.
        if (requestCode == 2) {
            if (resultCode == 1) {
                finishWithResult(resultCode);
            } else if (resultCode == 0) {
                handleResultIntent(intent, resultCode);
            } else if (resultCode == 3) {
                showTokenExpiredDialog();
            }
        } else if (requestCode == 1) {
            this.activity.setResult(resultCode);
            this.activity.finish();
        }
        // The superclass is called for every request, after the handling above.
        super.handleActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void handleConfigurationChanged(Configuration newConfig) {
        super.handleConfigurationChanged(newConfig);
        // The flag is checked first because getView may already have consumed the orientation
        // difference. Once the views are rebuilt the flag is cleared.
        if (this.orientationChanged || checkOrientationChanged()) {
            setupViews();
            this.orientationChanged = false;
        }
    }

    @Override
    public void handleCreate(Bundle savedInstanceState) {
        // Sets the theme before the content is created; handlePostCreate sets it again before the
        // views are inflated.
        this.activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
    }

    @Override
    public void handleStart() {
        super.handleStart();
    }

    @Override
    public void handlePostCreate(Bundle savedInstanceState) {
        this.activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
        super.handlePostCreate(savedInstanceState);
        Intent intent = this.activity.getIntent();
        // -1 is the default when no id was passed and means there is no callback.
        long callbackId = intent.getLongExtra("0", -1);
        if (callbackId == -1) {
            this.callback = null;
        } else {
            this.callback = MpayApi.sAuthenticationCallbacks.get(callbackId);
        }
        this.accountId = intent.getStringExtra("1");
        // Without a callback or an account id, the screen finishes with result 0 before any store
        // is opened.
        if (this.callback == null || this.accountId == null) {
            this.activity.setResult(0);
            this.activity.finish();
            return;
        }
        this.config = (MpayConfig) intent.getSerializableExtra("2");
        if (this.config == null) {
            // A missing config falls back to a default MpayConfig, so config is never null
            // afterwards.
            this.config = new MpayConfig();
        }
        this.accountManager = new AccountStore(this.activity, this.accountId);
        this.currentAccount = this.accountManager.getLastAccount();
        // The screen is built only for an account that has a token and is both confirmed and paid;
        // otherwise it finishes with result 0.
        if (this.currentAccount == null || this.currentAccount.token == null || !this.currentAccount.confirmed || !this.currentAccount.paid) {
            this.activity.setResult(0);
            this.activity.finish();
            return;
        }
        setupViews();
    }

    @Override
    public boolean handleBackPressed() {
        // Notifies the callback before the superclass handles the back press.
        if (this.callback != null) {
            this.callback.onDialogFinish();
        }
        return super.handleBackPressed();
    }

    private class CancelClickListener extends ViewUtils.SafeClickListener {
        @Override
        protected void onSafeClick(View v) {
            LoginManagementPresenter.this.callback.onDialogFinish();
            LoginManagementPresenter.this.activity.setResult(0);
            LoginManagementPresenter.this.activity.finish();
        }
    }

    private class BindClickListener extends ViewUtils.SafeClickListener {
        @Override
        protected void onSafeClick(View v) {
            Bundle extras = new Bundle();
            // Passes extras under the same "1" and "2" keys this presenter reads in
            // handlePostCreate.
            extras.putString("1", LoginManagementPresenter.this.accountId);
            extras.putSerializable("2", LoginManagementPresenter.this.config);
            Intent intent = MpayLoginActivity.getLaunchIntent(LoginManagementPresenter.this.activity, "bind_login", extras);
            // Request code 2 is the one handleActivityResult routes to the bind outcomes.
            LoginManagementPresenter.this.activity.startActivityForResult(intent, 2);
        }
    }

    private class UnbindClickListener extends ViewUtils.SafeClickListener {
        @Override
        protected void onSafeClick(View v) {
            final TwitterUnbindHelper.UnbindCallback unbindCallback = new TwitterUnbindHelper.UnbindCallback() {
                public void onFailure(int command, String msgData) {
                    // On command 9 the local account is removed with a null token. The message is
                    // shown on the game activity, because this screen finishes shortly after.
                    if (9 == command) {
                        LoginManagementPresenter.this.currentAccount = LoginManagementPresenter.this.accountManager.getLastAccount();
                        LoginManagementPresenter.this.accountManager.removeAccount(LoginManagementPresenter.this.currentAccount.accountName, LoginManagementPresenter.this.currentAccount.userId, LoginManagementPresenter.this.currentAccount.status, null);
                        new AlertDialogHelper(MpayApi.getGameActivity()).showMessage(msgData);
                        LoginManagementPresenter.this.finishDelayed();
                        return;
                    }
                    new AlertDialogHelper(LoginManagementPresenter.this.activity).showMessage(msgData);
                }

                // Reloads the account and repeats handlePostCreate's checks. The screen closes if
                // the account no longer qualifies, and otherwise the menu is rebuilt for the new
                // status.
                public void onSuccess(LoginApi.DeviceUser user) {
                    LoginManagementPresenter.this.currentAccount = LoginManagementPresenter.this.accountManager.getLastAccount();
                    if (LoginManagementPresenter.this.currentAccount == null || LoginManagementPresenter.this.currentAccount.token == null || !LoginManagementPresenter.this.currentAccount.confirmed || !LoginManagementPresenter.this.currentAccount.paid) {
                        LoginManagementPresenter.this.activity.setResult(0);
                        LoginManagementPresenter.this.activity.finish();
                        return;
                    }
                    LoginManagementPresenter.this.setupViews();
                }
            };
            final TwitterUnbindHelper helper = new TwitterUnbindHelper(LoginManagementPresenter.this.activity, LoginManagementPresenter.this.accountId, unbindCallback);
            // The account on external storage is read only to decide whether the extra data-loss
            // warning is needed.
            SdcardAccountStore.AccountInfo usingAccount = new SdcardAccountStore(LoginManagementPresenter.this.activity).getAccount(LoginManagementPresenter.this.accountId);
            boolean hasBinded = false;
            Iterator<AccountRecord> iterator = new AccountStore(LoginManagementPresenter.this.activity, LoginManagementPresenter.this.accountId).loadAccounts().items.iterator();
            while (iterator.hasNext()) {
                AccountRecord account = iterator.next();
                // Any status 2 account with a non-empty udid counts as bound.
                if (2 == account.status && !TextUtils.isEmpty(account.udid)) {
                    hasBinded = true;
                    break;
                }
            }
            // Unbinding loses data when a guest account has a udid or the using account of this game is set
            final boolean loseActivity = hasBinded || !(usingAccount == null || TextUtils.isEmpty(usingAccount.gameId) || !usingAccount.gameId.equals(LoginManagementPresenter.this.accountId) || TextUtils.isEmpty(usingAccount.udid));
            final AlertDialogHelper dialog = new AlertDialogHelper(LoginManagementPresenter.this.activity);
            // Confirmation has two steps when loseActivity is true: the caution dialog must also
            // be accepted before the unbind starts.
            dialog.showDialog(LoginManagementPresenter.this.resources.getString(R.string.netease_mpay__login_unbind_login_tips), LoginManagementPresenter.this.resources.getString(R.string.netease_mpay__login_unbind_login_confirm), new OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (loseActivity) {
                        dialog.buildDialog(LoginManagementPresenter.this.resources.getString(R.string.netease_mpay__login_unbind_caution), LoginManagementPresenter.this.resources.getString(R.string.netease_mpay__login_unbind_caution_lost), LoginManagementPresenter.this.resources.getString(R.string.netease_mpay__login_unbind_login_confirm), new OnClickListener() {
                            public void onClick(DialogInterface innerDialog, int innerWhich) {
                                helper.startUnbind();
                            }
                        }, LoginManagementPresenter.this.resources.getString(R.string.netease_mpay__login_unbind_login_cancel), null, true);
                    } else {
                        helper.startUnbind();
                    }
                }
            }, LoginManagementPresenter.this.resources.getString(R.string.netease_mpay__login_unbind_login_cancel), null, true);
        }
    }

    private class SwitchClickListener extends ViewUtils.SafeClickListener {
        @Override
        protected void onSafeClick(View v) {
            // Status 4 also logs out of Facebook, initializing the SDK first if it is not ready.
            if (LoginManagementPresenter.this.currentAccount.status == 4) {
                if (!FacebookSdk.isInitialized()) {
                    FacebookSdk.sdkInitialize(LoginManagementPresenter.this.activity.getApplicationContext());
                }
                LoginManager.getInstance().logOut();
            }
            String googleAccount = null;
            if (LoginManagementPresenter.this.currentAccount.extras != null) {
                // Extra "11" is passed to refreshAccount as the Google account, and stays null
                // when the account has no extras.
                googleAccount = LoginManagementPresenter.this.currentAccount.extras.get("11");
            }
            LoginManagementPresenter.this.accountManager.refreshAccount(LoginManagementPresenter.this.currentAccount.accountName, googleAccount, LoginManagementPresenter.this.currentAccount.status);
            LoginManagementPresenter.this.callback.onLogout(LoginManagementPresenter.this.currentAccount.userId);
            // Authentication restarts before the delayed finish, so the new activity is launched
            // while this one is still open.
            MpayApi.startAuthenticationActivty(LoginManagementPresenter.this.activity, LoginManagementPresenter.this.accountId, LoginManagementPresenter.this.config, LoginManagementPresenter.this.callback, 1);
            LoginManagementPresenter.this.finishDelayed();
        }
    }

    private class LogoutClickListener extends ViewUtils.SafeClickListener {
        @Override
        protected void onSafeClick(View v) {
            String googleAccount = null;
            // Same flow as switch: clear the stored account, notify onLogout, restart
            // authentication and finish after a delay.
            if (LoginManagementPresenter.this.currentAccount.extras != null) {
                googleAccount = LoginManagementPresenter.this.currentAccount.extras.get("11");
            }
            if (LoginManagementPresenter.this.currentAccount.status == 4) {
                LoginManager.getInstance().logOut();
            }
            LoginManagementPresenter.this.accountManager.refreshAccount(LoginManagementPresenter.this.currentAccount.accountName, googleAccount, LoginManagementPresenter.this.currentAccount.status);
            LoginManagementPresenter.this.callback.onLogout(LoginManagementPresenter.this.currentAccount.userId);
            MpayApi.startAuthenticationActivty(LoginManagementPresenter.this.activity, LoginManagementPresenter.this.accountId, LoginManagementPresenter.this.config, LoginManagementPresenter.this.callback, 1);
            LoginManagementPresenter.this.finishDelayed();
        }
    }
}

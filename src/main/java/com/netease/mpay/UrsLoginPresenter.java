/*
 * Runs an Android account-and-password login screen for a host activity. handlePostCreate sets the
 * layout, opens an AccountStore for the app id and loads its config; initViews then reads the
 * launch intent, and bindListeners wires the widgets. Stored account names feed a drop-down on the
 * account box. Choosing a stored name whose record has a token puts a random hex placeholder in
 * the password box, and isPasswordAutoFilled tells the login task whether that placeholder is
 * still untouched. The "8" extra picks callback mode ("1") or activity-result mode, and that
 * choice decides where login results, cancel, back and sub-page results go.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.netease.mpay.data.ConfigInfo;
import com.netease.mpay.data.AccountRecord;
import com.netease.mpay.widget.AlertDialogHelper;
import com.netease.mpay.widget.AlertDialogHelper.LoadingDialog;
import com.netease.mpay.widget.CryptoUtil;
import com.netease.mpay.widget.DropDownAdapterHelper;
import com.netease.mpay.widget.Tasks.RepeatingTask;
import com.netease.mpay.widget.ViewUtils;
import com.netease.mpay.widget.ViewUtils.SafeClickListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class UrsLoginPresenter extends ActivityDelegate {

    // 控件
	private TextWatcher ursTextWatcher;
	/**
	 * Created anew by showLoginProgress on each doLogin and dismissed by both loginCallback
	 * methods, so those callbacks rely on doLogin having run first.
	 */
	private LoadingDialog loadingDialog;

	// 数据
    private String appId;
    /**
     * Raw "8" extra; only "1" selects callback mode. Listeners call equals on it, so initViews
     * must have read it before any of them fire.
     */
    private String isCallbackMode;
    /**
     * Looked up in MpayApi.sAuthenticationCallbacks by the long "0" extra, and stays null outside
     * callback mode.
     */
    private AuthenticationCallback authCallback;
    /**
     * Accounts of type 1 from the store. findAccount and the drop-down read this list, and it is
     * reloaded after a retryable login failure.
     */
    private ArrayList<AccountRecord> accountList;
    private String defaultUrs;

    /**
     * Last placeholder written by autoFillPassword, or null when none was written. Comparing it
     * with the box text shows whether the user replaced it.
     */
    private String lastAutoPassword;
    private MpayConfig config;

    private AccountStore accountManager;
	private ConfigInfo loginInfo;

    private AlertDialogHelper tipDialog;

	private Resources resources;

    /**
     * Result listener passed to every AccountLoginTask started by doLogin.
     */
    private AccountLoginTask.AccountLoginListener loginCallback = new AccountLoginTask.AccountLoginListener() {

        @Override
        public void onLoginSuccess(LoginApi.LoginResult loginResult) {
            loadingDialog.dismiss();

            // The welcome toast is shown in both modes, before the activity finishes.
            LoginDelegate.showWelcomeToast(activity, appId, loginResult.displayUsername, 1);

            // In callback mode the user goes to the registered callback. Otherwise the result goes
            // back through the "0","1","2","9","3","5" bundle keys.
            if (isCallbackMode.equals("1")) {
                // The screen closes right after the registered callback gets the User.
                authCallback.onLoginSuccess(new User(loginResult.deviceId, loginResult.id, loginResult.token, 1, loginResult.bindUserId, loginResult.clientUsername));
                activity.finish();
            } else {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                bundle.putString("0", loginResult.deviceId);
                bundle.putString("1", loginResult.id);
                bundle.putString("2", loginResult.token);
                bundle.putString("9", loginResult.clientUsername);
                bundle.putInt("5", 1);

                // The "3" key is omitted entirely when there is no bind user id.
                if (loginResult.bindUserId != null)
                    bundle.putString("3", loginResult.bindUserId);

                intent.putExtras(bundle);

                // Result code 0 with the extras is what the launching activity reads in
                // non-callback mode.
                activity.setResult(0, intent);
                activity.finish();
            }
        }

        @Override
        public void onLoginFailure(String error, boolean shouldRetry) {
            // On failure, the error is shown. Only when shouldRetry is true does the code reload
            // the account list, clear the password, and start a BindLoginTask for the typed name
            // if it is stored.
            loadingDialog.dismiss();
            showToast(error, 2000);

            if (shouldRetry) {
                accountList = accountManager.listAccountsByType(1);

                // Clearing the box runs the password watcher, which marks the password as edited,
                // so a leftover placeholder no longer counts as auto-filled.
                passwordInput.setText("");

                AccountRecord ursAccount = accountManager.findAccount(ursInput.getText().toString(), null, 1);
                if (ursAccount != null) {
                    new BindLoginTask(activity, appId, ursAccount, accountManager.loadDevice(), true).execute();
                }
            }
        }
    };

    private AutoCompleteTextView ursInput;
    private EditText passwordInput;
    private ImageView ursClearButton;
    private ImageView passwordClearButton;
    private Button loginButton;
    private LinearLayout regUrsLayout;
    private LinearLayout regPhoneLayout;
    private LinearLayout forgetPwdLayout;
    private ImageView backButton;
    private ListView ursListView;

	private boolean passwordEdited = false;

    public UrsLoginPresenter(Activity activity) {
        super(activity);
    }

    /**
     * Calls dismissDropDown on every tick of a RepeatingTask until timeoutMs has passed since the
     * start, or until the popup has been seen open and then found closed. Any popup that opens
     * during that window is closed again.
     */
    private void autoDismissDropDown(final long timeoutMs) {
        final long startTime = SystemClock.elapsedRealtime();

        new RepeatingTask() {
            private boolean dismissed = false;
            private boolean popupSeen = false;

            @Override
            protected long getNextDelay() {
                // The delay grows with elapsed time: 1 for the first 25 ms, 3 until 100 ms, then
                // 6. Early ticks come densely, and later ones come less often.
                return SystemClock.elapsedRealtime() - startTime < 25 ? 1 : (SystemClock.elapsedRealtime() - startTime < 100 ? 3 : 6);
            }

            @Override
            protected boolean isDone() {
                // With the 700 passed by dismissDropDownLater, polling ends at the latest once 700
                // ms have elapsed.
                return SystemClock.elapsedRealtime() - startTime > timeoutMs || dismissed;
            }

            @Override
            protected void onTick() {
                if (ursInput.isPopupShowing())
                    popupSeen = true;
                else if (popupSeen)
                    dismissed = true;

                ursInput.dismissDropDown();
            }
        };
    }

    /**
     * The clear icon shows only when the box has text and has focus; otherwise it is GONE, so it
     * takes no layout space.
     */
    private void updateClearButton(final EditText text, final ImageView clearButton) {
        if (!text.getText().toString().equals("") && text.isFocused()) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

	/**
	 * One AlertDialogHelper is created lazily and reused for every message.
	 */
	private void showToast(String msg, int time) {
		if (tipDialog == null) {
			tipDialog = new AlertDialogHelper(activity);
		}
		tipDialog.showMessage(msg);
	}

    // 填充帐号输入框, 必要时自动填充密码
    private void fillAccount(String urs, boolean fillPassword, boolean autoDismissDropDown) {
        // A null name clears the box. Text is set only when it differs, so equal text does not run
        // the account watcher again, since that watcher clears and refills the password.
        if (urs == null) {
            ursInput.setText("");
        } else if (!ursInput.getText().toString().equals(urs)) {
            ursInput.setText(urs);
        }

        // autoFillPassword writes only into an empty box, so the box is cleared first. Example:
        // fillPassword false with a typed password "abc" leaves "abc" in place, while an empty box
        // gets a placeholder if the account has a token.
        if (fillPassword || passwordInput.getText().toString().equals("")) {
            passwordInput.setText("");
            autoFillPassword();
        }

        updateUrsClearButton();

        if (autoDismissDropDown)
        	dismissDropDownLater();
    }

    /**
     * Callback-mode handler, used only for request 1 (the page opened by openRegisterPage). Result
     * 0 with data notifies authCallback, when it is set, with a User built from the returned
     * extras. Result 1 calls onDialogFinish. Both results finish the activity with the same code.
     */
    private void handleLoginResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1) {
            if (resultCode == 0) {
                if (data != null) {
                    Intent intent = new Intent();
                    intent.putExtras(data);
                    String userId = data.getStringExtra("0");
                    String token = data.getStringExtra("1");
                    String account = data.getStringExtra("2");
                    String wechatNickName = data.getStringExtra("3");
                    String idCardNo = data.getStringExtra("9");
                    int accountType = data.getIntExtra("5", -1);

                    if (authCallback != null)
                        // 如果是回调模式,回调给客户端
                        authCallback.onLoginSuccess(new User(userId, token, account, accountType, wechatNickName, idCardNo));

                    activity.setResult(resultCode);
                    activity.finish();
                }
            } else if (resultCode == 1) {
                authCallback.onDialogFinish();
                activity.setResult(resultCode);
                activity.finish();
            }
        }
    }

    /**
     * If the name matches a stored type-1 account, starts a BindLoginTask for it with the stored
     * device. Unknown names do nothing.
     */
    private void autoFillAccount(String username) {
        // 再校验帐号是否存在
        AccountRecord ursAccount = accountManager.findAccount(username, null, 1);
        if (ursAccount != null) {
            new BindLoginTask(activity, appId, ursAccount, accountManager.loadDevice(), true).execute();
        }
    }

    /**
     * Encodes the password as GBK bytes, encrypts them with CryptoUtil and returns the ciphertext
     * as hex for AccountLoginTask.
     */
    private String encryptPassword(String password) {
    	String result = password;
        try {
            byte[] encryptedBytes = CryptoUtil.encrypt(password.getBytes("GBK"));
            result = CryptoUtil.toHex(encryptedBytes);
        } catch (UnsupportedEncodingException e) {
            DebugLog.debug("unsupported encoding");
        }
        return result;
    }

    /**
     * Non-callback handler, used only for request 1. Result 0 with data passes the returned extras
     * up as this activity's result 0. Result 1 finishes with 1. Requests 2 and 3 from the other
     * pages fall through with no effect.
     */
    private void handleFinishResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1) {
            if (resultCode == 0) {
                if (data != null) {
                    // 从根Activity退出, 传递信息给上层
                    Intent intent = new Intent();
                    intent.putExtras(data);

                    activity.setResult(0, intent);
                    activity.finish();
                }
            } else if (resultCode == 1) {
                // 用户选择退出
                activity.setResult(1);
                activity.finish();
            } 
        }
    }

    /**
     * Returns the first account whose name matches case-insensitively, or null when there is none
     * or the list is empty. For example, "Player1" matches a stored "player1".
     */
    private AccountRecord findAccount(String urs) {
        AccountRecord result = null;
        for (AccountRecord account : accountList) {
            if (account.accountName.equalsIgnoreCase(urs)) {
                result = account;
                break;
            }
        }
        return result;
    }
    
    /**
     * Opens page "3" with the app id, link, config and a true flag under the keys that page reads.
     * Request code 1 routes its result back to handleLoginResult or handleFinishResult.
     */
    private void openRegisterPage(String ursRegLink) {
        Intent intent = MpayLoginActionBarActivity.getLaunchIntent(activity, "3", null);
        Bundle bundle = new Bundle();
        bundle.putString("1", appId);
        bundle.putString("12", ursRegLink);
        bundle.putSerializable("2", config);
        bundle.putBoolean("13", true);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 1);
    }

    private void initViews() {
        ursInput = (AutoCompleteTextView) activity.findViewById(R.id.netease_mpay__login_urs);
        passwordInput = (EditText) activity.findViewById(R.id.netease_mpay__login_password);
        ursClearButton = (ImageView) activity.findViewById(R.id.netease_mpay__login_urs_deletion);
        passwordClearButton = (ImageView) activity.findViewById(R.id.netease_mpay__login_password_deletion);
        loginButton = (Button) activity.findViewById(R.id.netease_mpay__login_login);
        regUrsLayout = (LinearLayout) activity.findViewById(R.id.netease_mpay__login_urs_regist_urs);
        regPhoneLayout = (LinearLayout) activity.findViewById(R.id.netease_mpay__login_urs_regist_phone);
        forgetPwdLayout = (LinearLayout) activity.findViewById(R.id.netease_mpay__login_forget_password);
        backButton = (ImageView) activity.findViewById(R.id.netease_mpay__login_back);
        resources = activity.getResources();
        ursListView = (ListView) activity.findViewById(R.id.netease_mpay__login_urs_list);

        Intent intent = activity.getIntent();
        // config may be absent, and then the orientation is left unchanged.
        config = (MpayConfig) intent.getSerializableExtra("2");

        if (config != null) {
            OrientationUtils.applyScreenOrientation(activity, config.mScreenOrientation);
        }

        appId = intent.getStringExtra("1");
        isCallbackMode = intent.getStringExtra("8");
        // A missing "0" extra defaults to -1, which maps to no callback.
        if (isCallbackMode.equals("1")) {
            long authId = intent.getLongExtra("0", -1);
            authCallback = authId == -1 ? null : MpayApi.sAuthenticationCallbacks.get(authId);
            // Finishing here and returning skips the rest of setup. bindListeners then checks
            // isActivityFinishing, so no listeners are wired.
            if (authCallback == null || appId == null) {
                activity.setResult(0);
                activity.finish();
                return;
            }
        } else {
            String toastMsg = intent.getStringExtra("9");
            if (toastMsg != null) {
                showToast(toastMsg, 2000);
            }
            defaultUrs = intent.getStringExtra("10");
        }

        // loginInfo was loaded in handlePostCreate before this method ran, and it controls whether
        // the phone registration entry shows.
        if (loginInfo.phoneRegistrationEnabled) {
            // 如果SDK支持手机注册
            regPhoneLayout.setVisibility(View.VISIBLE);
        } else {
            regPhoneLayout.setVisibility(View.GONE);
        }

        defaultUrs = intent.getStringExtra("10");

        accountManager.migratePrefsFiles();
        accountList = accountManager.listAccountsByType(1);
    }
    
    /**
     * Each registration link is read from a fresh loadConfig() at click time, not from the
     * loginInfo loaded at startup.
     */
    private void bindListeners() {
        if (!isActivityFinishing()) {
            setupUrsDropdown();

            setupPasswordListeners();

            final LoginClickListener loginClickListener = new LoginClickListener();

            loginButton.setOnClickListener(loginClickListener);

            regUrsLayout.setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                	String ursRegLink = accountManager.loadConfig().ursRegistrationUrl;
                    openRegisterPage(ursRegLink);
                }
            });

            regPhoneLayout.setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                	String phoneRegLink = accountManager.loadConfig().phoneRegistrationUrl;
                    try {
                        // A link on primaryHost opens through openRegisterPage with request 1. Any
                        // other host opens generic page "0" with request 2, whose result is
                        // ignored. A null link or host throws a NullPointerException, which is
                        // caught and logged, so the click does nothing.
                        if (Uri.parse(phoneRegLink).getHost().equals(GlobalConfig.ServiceHosts.primaryHost))
                            openRegisterPage(phoneRegLink);
                        else {
                            Intent intent = MpayLoginActionBarActivity.getLaunchIntent(activity, "0", null);
                            Bundle bundle = new Bundle();
                            bundle.putString("14", "0");
                            bundle.putString("15", resources.getString(R.string.netease_mpay__login_phone_registration_title));
                            bundle.putString("16", phoneRegLink);
                            bundle.putSerializable("2", config);
                            intent.putExtras(bundle);
                            activity.startActivityForResult(intent, 2);
                        }
                    } catch (NullPointerException e) {
                        DebugLog.logError(e);
                    }
                }
            });

            // Opens generic page "0" as request 3. Neither result handler acts on request 3, so
            // returning from it leaves this screen as it was.
            forgetPwdLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = MpayLoginActionBarActivity.getLaunchIntent(activity, "0", null);
                    Bundle bundle = new Bundle();
                    bundle.putString("14", "1");
                    bundle.putString("15", resources.getString(R.string.netease_mpay__login_forget_password_title));
                    bundle.putString("16", "https://reg.account.example/reg/reg_mob2_retake_pw.jsp");
                    bundle.putSerializable("2", config);
                    intent.putExtras(bundle);
                    activity.startActivityForResult(intent, 3);
                }
            });

            // In callback mode the back icon is made INVISIBLE, not GONE, so the header keeps its
            // layout.
            if (isCallbackMode.equals("1")) {
                backButton.setVisibility(View.INVISIBLE);
            } else {
                backButton.setOnClickListener(new SafeClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        // Result 2 matches the one handleBackPressed sets for the system back key.
                        activity.setResult(2);
                        activity.finish();
                    }
                });
            }

            // Sets the password clear icon's first state, since its watcher only runs on later
            // edits.
            updateClearButton(passwordInput, passwordClearButton);

            // Cancel reports result 0 after onDialogFinish in callback mode, and result 1
            // otherwise.
            activity.findViewById(R.id.netease_mpay__login_cancel_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isCallbackMode.equals("1")) {
                        authCallback.onDialogFinish();
                        activity.setResult(0);
                    } else {
                        activity.setResult(1);
                    }
                    activity.finish();
                }
            });
        }
    }

    private void setupUrsDropdown() {
        ArrayList<String> ursList = new ArrayList<String>();
        for (AccountRecord account : accountList)
            ursList.add(account.accountName);

        // The cursor stays hidden until the box is clicked (see the click listener below).
        if (defaultUrs != null)
            // 有预设urs的情况下, 先不显示光标
            ursInput.setCursorVisible(false);

        // Prefills only when both boxes are empty and at least one stored account exists.
        // defaultUrs may be null, in which case fillAccount just clears the box.
        if (ursInput.getText().toString().equals("") && passwordInput.getText().toString().equals("") && ursList.size() != 0) {
            fillAccount(defaultUrs, false, true);
        }

        // url dropdown list
        String[] ursArray = ursList.toArray(new String[ursList.size()]);
        // The helper's watcher drives the drop-down; it is removed at once when drop-downs are
        // unavailable, and handleConfigurationChanged adds or removes it again.
        ursTextWatcher = DropDownAdapterHelper.createUrsAdapterWatcher(activity, ursInput, R.layout.netease_mpay__login_dropdown_urs_item, R.id.netease_mpay__login_username, ursArray, null);

        boolean dropDownAvailable = DropDownAdapterHelper.isDropDownAvailable(activity);
        if (!dropDownAvailable) {
            // 不支持下拉列表, 直接禁用自动填充帐号功能
            ursInput.removeTextChangedListener(ursTextWatcher);
        }

        // By the time this runs the chosen name is already in the box, so it is read back from the
        // text and passed to fillAccount with a delayed dismiss.
        ursInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String username = ursInput.getText().toString();
                ursListView.setVisibility(View.GONE);

                fillAccount(username, false, true);
            }
        });

        ursInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateUrsClearButton();
            }
        });

        // Both fields are cleared. Setting the texts runs the account and password watchers.
        ursClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ursInput.setText("");
                passwordInput.setText("");
                ursClearButton.setVisibility(View.GONE);

                dismissDropDownLater();
            }
        });

        ursInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ursInput.setCursorVisible(true);
            }
        });

        // Replaces the password on every account edit unless the user typed one.
        ursInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int before, int after) {

            }

            @Override
            public void afterTextChanged(Editable e) {
                // 当输入urs内容时, 取消下拉列表显示
                ursListView.setVisibility(View.GONE);

                updateUrsClearButton();

                // 自动填充密码
                if (!passwordInput.getText().toString().equals("") && !isPasswordAutoFilled())
                    return;

                passwordInput.setText("");
                autoFillPassword();
            }
        });
    }

    /**
     * Tracks edits to the password so isPasswordAutoFilled can tell a placeholder from a typed
     * password.
     */
    private void setupPasswordListeners() {
        // 添加密码的监听器
        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton(passwordInput, passwordClearButton);
                
                // Once set, passwordEdited is reset only by autoFillPassword. Trace: a caller's
                // setText("") differs from the old placeholder, so the flag becomes true;
                // autoFillPassword then resets it to false only if it writes a new placeholder.
                if (!passwordEdited && !passwordInput.getText().toString().equals(lastAutoPassword)) {
                    passwordEdited = true;
                }
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateClearButton(passwordInput, passwordClearButton);
            }
        });

        passwordClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                passwordInput.setText("");
            }
        });
    }

    // 如果当前urs是一个有效的urs,并且密码框为空
    // 那么根据urs的情况填充一个随机的密码
    private void autoFillPassword() {
        // Cleared first, so a stale placeholder from another account never counts as auto-filled.
        lastAutoPassword = null;

        String passwordText = passwordInput.getText().toString();
        if (passwordText.equals("")) {
            String ursText = ursInput.getText().toString();
            AccountRecord accountRecord = findAccount(ursText);
            if (accountRecord != null
                    && accountRecord.token != null
                    && !ursText.equals("")) {
                // Five random bytes give a 10-character hex placeholder. Login receives it
                // encrypted, along with the isPasswordAutoFilled flag.
                lastAutoPassword = CryptoUtil.toHex(CryptoUtil.randomBytes(5));
                passwordInput.setText(lastAutoPassword);
                passwordEdited = false;
            }
        }
    }

    private void dismissDropDownLater() {
        // 延时关闭下拉列表
        autoDismissDropDown(700);
    }

    /**
     * Same visibility rule as updateClearButton, applied to the account box.
     */
    private void updateUrsClearButton() {
        String ursText = ursInput.getText().toString();
        // 文字什么时候显示 | 什么时候隐藏
        // 有文字时, 获取到焦点显示文字框; 失去焦点/无文字时，隐藏文字框
        if (ursInput.isFocused() && ursText != null && !ursText.equals("")) {
            ursClearButton.setVisibility(View.VISIBLE);
        } else {
            ursClearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks, in order: empty name, invalid name (with a separate hint for a partial phone
     * number), then empty password. Only a valid name with a non-empty password reaches doLogin.
     */
    private class LoginClickListener extends SafeClickListener {

        @Override
        protected void onSafeClick(View v) {
            DropDownAdapterHelper.closeDropDown(ursInput);
            ViewUtils.hideKeyboard(activity, v.getWindowToken());
            String username = ursInput.getText().toString();
            if (username.equals("")) {
                showToast(resources.getString(R.string.netease_mpay__login_login_failed_urs_empty), 2000);
            } else if (!PhoneUtils.isValidUrs(username)) {
                if (PhoneUtils.isPartialPhone(username)) {
                    // For a partial phone number, the toast adds the typed text with a mail
                    // suffix, showing the expected form.
                    showToast(resources.getString(R.string.netease_mpay__login_login_failed_phone_urs_imcomplete) + "\n" + username + "@mail.example", 2000);
                } else {
                    showToast(resources.getString(R.string.netease_mpay__login_login_failed_urs_format_error), 2000);
                }
            } else {
            	int passwordLength = passwordInput.getText().toString().length();
            	if (passwordLength == 0) {
                    showToast(resources.getString(R.string.netease_mpay__login_login_failed_password_empty),
                            2000);
            		// An empty password starts a BindLoginTask for a stored name and moves focus
            		// to the password box.
            		autoFillAccount(username);
            		passwordInput.requestFocus();
            	} else {
                    doLogin();
                }
            }
        }
    }

    /**
     * The auto-fill flag is read before the progress dialog opens. The password mode is computed
     * from the plain text, while the encrypted hex is what gets sent.
     */
    private void doLogin() {
        String username = ursInput.getText().toString();
        String pwd = passwordInput.getText().toString();
        String enryptedPwd = encryptPassword(pwd);
        Boolean isPasswordAutoFilled = isPasswordAutoFilled();
        showLoginProgress();

        int pwdType = CryptoUtil.passwordMode(pwd);

        new AccountLoginTask(activity, appId, username, enryptedPwd, pwdType, isPasswordAutoFilled, loginCallback).execute();
    }

    private void showLoginProgress() {
        loadingDialog = new LoadingDialog(activity,
                R.layout.netease_mpay__login_progress_dialog,
                R.id.netease_mpay__login_text,
                resources.getString(R.string.netease_mpay__login_login_in_progress),
                false);
        loadingDialog.show();
    }

    /**
     * 1. 填写urs或选择自动匹配的urs后,自动填写密码 2. 点击登陆时，判断当前密码是否是自动填写的密码
     *
     * @return true 自动填写，除非手工改变密码
     */
    private boolean isPasswordAutoFilled() {
        // True only when a placeholder exists, the box still holds exactly it, and no edit was
        // seen since it was written. Typing and then restoring the same text stays false, because
        // passwordEdited stays set.
        String password = passwordInput.getText().toString();
        return (lastAutoPassword != null && lastAutoPassword.equals(password) && !passwordEdited);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);

        if (isCallbackMode.equals("1")) {
            handleLoginResult(requestCode, resultCode, data);
        } else {
            handleFinishResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void handleConfigurationChanged(Configuration newConfig) {
        super.handleConfigurationChanged(newConfig);

        ursInput.removeTextChangedListener(ursTextWatcher);
        boolean dropDownAvailable = DropDownAdapterHelper.isDropDownAvailable(activity);
        if (dropDownAvailable) {
            ursInput.addTextChangedListener(ursTextWatcher);
        } else {
            ursInput.dismissDropDown();
        }
    }

    @Override
    public void handleCreate(Bundle savedInstanceState) {
        // Sets the theme at create time; handlePostCreate sets it again before setContentView.
        activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
    }

    @Override
    public void handlePostCreate(Bundle savedInstanceState) {
        activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
        super.handlePostCreate(savedInstanceState);

        activity.setContentView(R.layout.netease_mpay__login_urs_login);

        // accountManager and loginInfo must exist before initViews, which reads both; the store
        // is keyed by the game id.
        appId = activity.getIntent().getStringExtra("1");
        accountManager = new AccountStore(activity, appId);
        loginInfo = accountManager.loadConfig();

        initViews();

        bindListeners();
    }

    @Override
    public boolean handleBackPressed() {
        activity.setResult(2);
        return super.handleBackPressed();
    }
}

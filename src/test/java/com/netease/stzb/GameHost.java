/*
 * Runs the game's app under Robolectric as a scripted host. start() runs the BEFORE_START steps,
 * launches the package's launcher activity and settles. Each run(line) splits one text line into
 * words and sends them to a built-in action, to a handler registered in WORDS, or else to the
 * static sdkHelper method of that name and argument count. After every line, settle() drives the
 * main looper, launches the activities the app asked for, tears down finished ones and hands back
 * their results. report() then appends new game callbacks, toasts, notifications and a text dump
 * of the screen to out, which run returns. Only launch adds to the activity stack and only
 * finishDone removes from it; the static server and WORDS are shared by all hosts.
 */
package com.netease.stzb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.AccountStore;
import com.netease.pushclient.PushClientReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import mpayserver.MpayServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import signin.SignInStandIn;

/**
 * The game's start under Robolectric, doing the host's part and no more: it launches the launcher activity,
 * takes the C++ game's calls to sdkHelper, a person's hand and the web page's navigations, one line each,
 * and after each line tells the native callbacks that reached the game and what the screen shows.
 * Android's own part (launching started activities, handing back their results, alarms, the background,
 * notifications, shared storage, the permission dialog, the file picker) is done here as the host would.
 */
public class GameHost {
    /** A line word that a stand-in adds (server ..., signin ...): gets the words after it, returns what to print. */
    public interface LineHandler {
        /**
         * Returning null or an empty string prints nothing.
         */
        String run(GameHost host, List<String> args) throws Exception;
    }

    /**
     * Looked up only after the built-in words in run, so a handler registered under a built-in
     * word such as click is never reached.
     */
    public static final Map<String, LineHandler> WORDS = new LinkedHashMap<>();
    /** Runs with the application before the launcher starts (a stand-in's service comes up here). */
    public static final List<Consumer<Application>> BEFORE_START = new ArrayList<>();
    /** The mpay server stand-in of the latest start; its origin is the game's stored server domain (region AS). */
    public static MpayServer server;

    static {
        // Robolectric's network has no type name, which a device's has
        BEFORE_START.add(app -> {
            // Only a network with a null type name is patched; a wifi type becomes WIFI, any other
            // type MOBILE.
            NetworkInfo net = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (net != null && net.getTypeName() == null) {
                ReflectionHelpers.setField(net, "mTypeName", net.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            }
        });
        BEFORE_START.add(app -> {
            if (server != null) {
                // The server of the previous start is stopped before a new one replaces it, so
                // only one is running.
                server.stop();
            }
            server = new MpayServer();
            try {
                // The new server's origin is stored as the domain for region AS under the app's
                // own id, before the launcher activity reads it; the checked IOException is
                // rewrapped because a Consumer cannot throw it.
                new AccountStore(Robolectric.buildActivity(Activity.class).get(), app.getString(R.string.unisdk_appid))
                        .putServerDomain("AS", server.start());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        WORDS.put("server", (host, args) -> server.line(args));
        // The first word is cancel, fail followed by a message, or else exactly three values;
        // fewer words throw, and run prints that as an error line.
        WORDS.put("signin", (host, args) -> {
            if (args.get(0).equals("cancel")) {
                SignInStandIn.cancelNext();
            } else if (args.get(0).equals("fail")) {
                SignInStandIn.failNext(String.join(" ", args.subList(1, args.size())));
            } else {
                SignInStandIn.next(args.get(0), args.get(1), args.get(2));
            }
            return "";
        });
    }

    /**
     * One started activity: its controller, the activity that receives its result, and the request
     * code, which is -1 when no result is wanted.
     */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Bottom is the launcher activity; the last entry is the top.
     */
    private final List<Entry> stack = new ArrayList<>();
    private final StringBuilder out = new StringBuilder();
    /**
     * Index into ShadowSdkHelper.CALLS up to which callbacks have been printed, so each call is
     * printed once.
     */
    private int callsSeen;
    private int toastsSeen;
    /**
     * Set by home and cleared by the next launch; bringFront reads it to skip pausing an activity
     * that is already paused.
     */
    private boolean away;
    /**
     * Identity sets, so two distinct but equal-looking notifications or requests are each printed
     * or answered once.
     */
    private final Set<Notification> notificationsSeen =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<ShadowActivity.PermissionsRequest> permissionsAnswered =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /** The activity that the shown file picker answers (null: no picker shown), its request code and what it asks. */
    private Activity pickerCaller;
    private int pickerCode;
    private String pickerType;

    public static GameHost start() {
        Application app = RuntimeEnvironment.getApplication();
        for (Consumer<Application> step : BEFORE_START) {
            step.accept(app);
        }
        // Cleared so calls() counts from this start; it runs before the launch so the init
        // callback is kept.
        ShadowSdkHelper.CALLS.clear();
        GameHost host = new GameHost();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A null caller with code -1: no result is wanted and there is no previous top to pause.
        host.launch(launch, null, -1);
        host.settle();
        host.report();
        return host;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The native callbacks that reached the game since the start. */
    public List<String> calls() {
        return ShadowSdkHelper.CALLS;
    }

    /** What the start printed: the callbacks that reached the game while it started, and the screen. */
    public String started() {
        return out.toString();
    }

    /** Runs one line as the start does and returns what it printed. */
    public String run(String line) {
        // The buffer is reset first, so the return holds only this line's output; failures are
        // printed as error lines instead of thrown.
        out.setLength(0);
        List<String> words = split(line);
        if (words.isEmpty()) {
            return "";
        }
        try {
            String word = words.get(0);
            List<String> args = words.subList(1, words.size());
            switch (word) {
                case "click":
                    click(String.join(" ", args));
                    break;
                case "type":
                    type(args.get(0), String.join(" ", args.subList(1, args.size())));
                    break;
                case "back":
                    back();
                    break;
                case "page":
                    page(args.get(0));
                    break;
                case "storage":
                    if (!"mounted".equals(args.get(0))) {
                        throw new IllegalArgumentException("storage takes mounted");
                    }
                    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                    break;
                case "allow":
                case "deny":
                    answerPermissions(word.equals("allow"));
                    break;
                case "pick":
                    pick(String.join(" ", args));
                    break;
                case "wait":
                    passTime(Long.parseLong(args.get(0)));
                    break;
                case "home":
                    home();
                    break;
                case "push":
                    push(args.get(0), args.get(1));
                    break;
                default:
                    if (WORDS.containsKey(word)) {
                        String said = WORDS.get(word).run(this, args);
                        if (said != null && !said.isEmpty()) {
                            out.append(said).append('\n');
                        }
                    } else {
                        callGame(word, args);
                    }
            }
        } catch (InvocationTargetException e) {
            // The exception thrown inside the sdkHelper method itself, unwrapped from the
            // reflection wrapper.
            out.append("error: ").append(e.getCause()).append('\n');
        } catch (Exception e) {
            // A null message, or a ClassNotFoundException whose message is only a class name,
            // prints the exception's toString instead.
            out.append("error: ").append(e.getMessage() == null || e instanceof ClassNotFoundException
                    ? e.toString() : e.getMessage()).append('\n');
        }
        // Settling and reporting run even after an error, so the screen is always printed.
        settle();
        report();
        return out.toString();
    }

    /** What the screen shows now: the top activity, and a dialog that is up. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        Activity top = top();
        if (top != null) {
            s.append("screen: ").append(top.getClass().getName()).append('\n');
            dump(top.getWindow().getDecorView(), s, "  ");
        } else {
            s.append("screen: none, the game has closed\n");
        }
        for (Dialog d : shownDialogs()) {
            s.append("dialog: ").append(d.getClass().getName()).append('\n');
            dump(d.getWindow().getDecorView(), s, "  ");
        }
        // Listed while an activity's latest permission request is still unanswered.
        if (asking() != null) {
            s.append("permission dialog: ").append(String.join(", ", shadowOf(asking()).getLastRequestedPermission()
                    .requestedPermissions)).append(" (allow or deny)\n");
        }
        if (pickerCaller != null) {
            s.append("file picker: ").append(pickerType).append(" (pick <file> or pick cancel)\n");
        }
        return s.toString();
    }

    // --- the game's calls ---

    private void callGame(String name, List<String> args) throws Exception {
        Class<?> helper = Class.forName("com.netease.stzb.sdkHelper");
        // The first static method in getDeclaredMethods order with that name and argument count
        // wins; that order is unspecified, so overloads of equal arity can't be chosen between.
        for (Method m : helper.getDeclaredMethods()) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                Class<?>[] types = m.getParameterTypes();
                for (int i = 0; i < values.length; i++) {
                    values[i] = parse(args.get(i), types[i]);
                }
                m.setAccessible(true);
                Object result = m.invoke(null, values);
                if (m.getReturnType() != void.class) {
                    // Tests slice the value out after this prefix; void methods print no such
                    // line.
                    out.append("returned: ").append(result).append('\n');
                }
                return;
            }
        }
        throw new IllegalArgumentException("no sdkHelper method " + name + " taking " + args.size() + " arguments");
    }

    /**
     * The word null becomes a null String. Boolean.parseBoolean turns any word other than true, in
     * any case, into false. A number that does not parse throws NumberFormatException, which run
     * prints.
     */
    private static Object parse(String text, Class<?> type) {
        if (type == String.class) {
            return "null".equals(text) ? null : text;
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        } else if (type == float.class || type == Float.class) {
            return Float.parseFloat(text);
        } else if (type == double.class || type == Double.class) {
            return Double.parseDouble(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        }
        throw new IllegalArgumentException("can't pass " + type.getSimpleName() + " from a line");
    }

    /** Words split at spaces; "double" or 'single' quotes keep spaces, a backslash keeps the next character. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder w = null;
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && quote != '\'' && i + 1 < line.length()) {
                w = w == null ? new StringBuilder() : w;
                w.append(line.charAt(++i));
            } else if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    w.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                w = w == null ? new StringBuilder() : w;
            } else if (Character.isWhitespace(c)) {
                if (w != null) {
                    words.add(w.toString());
                    w = null;
                }
            } else {
                w = w == null ? new StringBuilder() : w;
                w.append(c);
            }
        }
        if (w != null) {
            words.add(w.toString());
        }
        return words;
    }

    // --- a person's hand ---

    /** Clicks the target, or the nearest clickable view around it (a tile's icon beside its label). */
    private void click(String target) throws PendingIntent.CanceledException {
        View v;
        try {
            // With nothing shown by that text or id, a notification of that title is tapped
            // instead; if there is none, the find failure is rethrown.
            v = find(target, View.class);
        } catch (IllegalArgumentException nothingShown) {
            tap(target, nothingShown);
            return;
        }
        // Walks up from the view: the first level holding a shown clickable view clicks it, and a
        // level whose parent is a list fires that item's click by its position. If no level
        // qualifies, the view itself gets performClick.
        for (View at = v; at != null; ) {
            ViewParent parent = at.getParent();
            View clickable = clickableInside(at);
            if (clickable != null) {
                // A disabled target becomes an error line, the way a device ignores the tap.
                if (!clickable.isEnabled()) {
                    throw new IllegalStateException("\"" + target + "\" is disabled");
                }
                clickable.performClick();
                return;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                return;
            }
            at = parent instanceof View ? (View) parent : null;
        }
        v.performClick();
    }

    /**
     * Depth first, this view before its children; it does not search into lists, so a click on a
     * row can't land in another row.
     */
    private static View clickableInside(View v) {
        if (!v.isShown()) {
            return null;
        }
        if (v.isClickable() || v.hasOnClickListeners()) {
            return v;
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = clickableInside(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void type(String id, String text) {
        // The field is found by its text or its id name, like click, and must be an EditText.
        find(id, EditText.class).setText(text);
    }

    /**
     * Back goes to the topmost shown dialog if there is one, otherwise to the top activity. Press
     * and release are both sent because back is handled when the key is released after it was
     * pressed.
     */
    private void back() {
        List<Dialog> dialogs = shownDialogs();
        if (!dialogs.isEmpty()) {
            Dialog d = dialogs.get(dialogs.size() - 1);
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    // --- the web page's part ---

    /** Hands a navigation to the shown WebView's own client; "finished" tells it the page finished loading. */
    private void page(String url) {
        // The first shown WebView, dialogs first; a view with no client gets a default one, so a
        // plain load still happens.
        WebView view = find(null, WebView.class);
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client == null) {
            client = new WebViewClient();
        }
        if ("finished".equals(url)) {
            client.onPageFinished(view, view.getUrl());
            return;
        }
        if ("upload".equals(url)) {
            upload(view);
            return;
        }
        // Any other word is a URL offered to the client first; only when the client does not take
        // it is it loaded, with the started and finished callbacks fired in that order.
        final Uri uri = Uri.parse(url);
        // The request looks like a top-level GET from a user's tap, with no headers.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new LinkedHashMap<>(); }
        };
        if (!client.shouldOverrideUrlLoading(view, request)) {
            view.loadUrl(url);
            client.onPageStarted(view, url, null);
            client.onPageFinished(view, url);
        }
    }

    /** The page's file input asks for a file through the view's own chrome client; what the page gets is printed. */
    private void upload(WebView view) {
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // Prints what the page is handed: the list of Uris, or nothing for null.
        ValueCallback<Uri[]> page = value -> out.append("page receives: ")
                .append(value == null ? "nothing" : Arrays.toString(value)).append('\n');
        WebChromeClient.FileChooserParams input = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            public String[] getAcceptTypes() { return new String[0]; }
            public String getFilenameHint() { return null; }
            public int getMode() { return MODE_OPEN; }
            public CharSequence getTitle() { return null; }
            public boolean isCaptureEnabled() { return false; }
        };
        // With no chrome client, or one that declines, the page is handed null at once.
        if (chrome == null || !chrome.onShowFileChooser(view, page, input)) {
            page.onReceiveValue(null);
        }
    }

    // --- the system's dialogs: the permission dialog, the file picker ---

    /** The activity whose permission request the shown system dialog answers, or null. */
    private Activity asking() {
        // Scanned from the bottom of the stack: the first activity that is not finishing and whose
        // latest request has not been answered.
        for (Entry e : stack) {
            ShadowActivity.PermissionsRequest r = shadowOf(e.controller.get()).getLastRequestedPermission();
            if (r != null && !e.controller.get().isFinishing() && !permissionsAnswered.contains(r)) {
                return e.controller.get();
            }
        }
        return null;
    }

    private void answerPermissions(boolean allow) {
        Activity a = asking();
        if (a == null) {
            throw new IllegalStateException("no permission dialog is shown");
        }
        // The request is marked answered before the callback, so asking() no longer reports it
        // even if the callback asks again.
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        permissionsAnswered.add(r);
        if (allow) {
            // The grant or denial is also set on the application, so later checkSelfPermission
            // calls agree with the answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(r.requestedPermissions);
        }
        int[] results = new int[r.requestedPermissions.length];
        // One result for every requested permission, all granted or all denied.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    /** A request for permissions the app holds already is answered at once, with no dialog, as on a device. */
    private boolean answerGranted() {
        Activity a = asking();
        if (a == null) {
            return false;
        }
        for (String p : shadowOf(a).getLastRequestedPermission().requestedPermissions) {
            if (a.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        answerPermissions(true);
        return true;
    }

    /**
     * The system's own screens: its permission dialog (shown from the activity's request, see asking()), and its
     * file picker for ACTION_GET_CONTENT or a chooser of it; false for another intent.
     */
    private boolean systemScreen(Intent intent, Activity caller, int requestCode) {
        // The permission intent itself is absorbed; the dialog is shown from the activity's
        // recorded request by asking().
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            return true;
        }
        // A chooser is unwrapped to the intent it carries; a chooser without one, or any other
        // action, is not a system screen.
        Intent asked = Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        if (asked == null || !Intent.ACTION_GET_CONTENT.equals(asked.getAction())) {
            return false;
        }
        // Only one picker is held; a second one overwrites the caller, code and type of the first.
        pickerCaller = caller;
        pickerCode = requestCode;
        pickerType = asked.getType();
        return true;
    }

    /** The picker's answer: a file of this machine as a content Uri of the picker's provider, or cancel. */
    private void pick(String file) {
        if (pickerCaller == null) {
            throw new IllegalStateException("no file picker is shown");
        }
        Intent data = null;
        if (!"cancel".equals(file)) {
            // The path is made absolute and must be an existing regular file.
            File f = new File(file).getAbsoluteFile();
            if (!f.isFile()) {
                throw new IllegalArgumentException("no file " + f);
            }
            Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
            // appendPath encodes the slashes, so /tmp/a.png becomes one segment, which
            // PickedFiles.query decodes back with getLastPathSegment.
            data = new Intent().setData(new Uri.Builder().scheme("content").authority(PickedFiles.AUTHORITY)
                    .appendPath(f.getPath()).build());
            // its content, handed over as a stream (Robolectric opens a provider's file only with java.io opened to it)
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(data.getData(), () -> {
                try {
                    return new FileInputStream(f);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        // The picker is cleared before the result is delivered, so the screen stops listing it and
        // a picker the caller opens again is recorded afresh.
        Activity caller = pickerCaller;
        pickerCaller = null;
        // Cancel delivers RESULT_CANCELED with null data, a pick delivers RESULT_OK with the
        // content Uri.
        shadowOf(caller).callOnActivityResult(pickerCode, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** The file picker's content provider (a made-up authority): a picked file by its path, its _data and name. */
    public static class PickedFiles extends ContentProvider {
        static final String AUTHORITY = "host.filepicker";

        public boolean onCreate() {
            return true;
        }

        /**
         * Always one row; with no projection it gives the _data and display name columns, and any
         * other requested column is null.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File f = new File(uri.getLastPathSegment());
            String[] columns = projection != null ? projection
                    : new String[] {MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = MediaStore.MediaColumns.DATA.equals(columns[i]) ? f.getPath()
                        : OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? f.getName() : null;
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    // --- the system's part: alarms, the background, pushes, notifications ---

    /**
     * Lets ms pass on the main thread, firing each alarm that falls due meanwhile (a repeating one each interval).
     * The JVM's wall clock, which the push client reads (here System.currentTimeMillis() is Robolectric's), can't be
     * set forward: the wall-clock alarms left come ms nearer instead.
     */
    private void passTime(long ms) {
        // Each round picks the scheduled alarm due soonest, measured on its own clock (wall time
        // for RTC types, elapsed time for the others), and stops when none falls within ms.
        // Example: wait 300 with one alarm 100 ms ahead idles 100 ms, fires it, then idles the
        // remaining 200 ms.
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        long wall = new java.util.Date().getTime(), elapsed = SystemClock.elapsedRealtime(), passed = 0;
        while (true) {
            ShadowAlarmManager.ScheduledAlarm next = null;
            long nextAt = Long.MAX_VALUE;
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                long at = a.triggerAtTime - (wallClock(a.type) ? wall : elapsed);
                if (at < nextAt) {
                    next = a;
                    nextAt = at;
                }
            }
            if (next == null || nextAt > ms) {
                break;
            }
            // An overdue alarm gives a negative distance, which is clamped to zero idling.
            ShadowLooper.idleMainLooper(Math.max(0, nextAt - passed), java.util.concurrent.TimeUnit.MILLISECONDS);
            passed = Math.max(passed, nextAt);
            alarms.fireAlarm(next);
        }
        // passed never exceeds ms, since only alarms due within ms are fired, so the remaining
        // idle time is not negative.
        ShadowLooper.idleMainLooper(ms - passed, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Wall-clock alarms with a PendingIntent are set again ms earlier: an RTC alarm 1000 ms
        // ahead becomes 700 ms ahead after wait 300, with a repeating alarm keeping its interval.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (wallClock(a.type) && a.operation != null) {
                if (a.interval > 0) {
                    am.setRepeating(a.type, a.triggerAtTime - ms, a.interval, a.operation);
                } else {
                    am.set(a.type, a.triggerAtTime - ms, a.operation);
                }
            }
        }
    }

    private static boolean wallClock(int type) {
        return type == AlarmManager.RTC || type == AlarmManager.RTC_WAKEUP;
    }

    /** A message from the push service: the broadcast the push client gets (PushClientReceiver.ACTION_MESSAGE). */
    private static void push(String title, String msg) {
        // The broadcast is limited to the app's own package and carries title and msg extras.
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(PushClientReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
                .putExtra("title", title).putExtra("msg", msg));
    }

    /** The home button: the top activity pauses and stops, and the process is no longer in front. */
    private void home() {
        // The stack is unchanged; the top is only paused and stopped, and the next launch brings
        // the process back to the front.
        stack.get(stack.size() - 1).controller.pause().stop();
        setAway(true);
    }

    /** What ActivityManager reports of the app's process: in front, or cached in the background. */
    private void setAway(boolean away) {
        this.away = away;
        Application app = RuntimeEnvironment.getApplication();
        // A single process entry for this app replaces any list ActivityManager reported before.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[] {app.getPackageName()});
        p.importance = away ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
    }

    /** Taps the posted notification of that title: it goes if auto-cancel, its content intent is sent. */
    private void tap(String title, IllegalArgumentException none) throws PendingIntent.CanceledException {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            Notification n = s.getNotification();
            // Matched on the notification's title text; the first match in the active list wins.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    nm.cancel(s.getTag(), s.getId());
                }
                n.contentIntent.send();
                return;
            }
        }
        // The error that find raised is reused, so the printed message names the target that was
        // not shown.
        throw none;
    }

    /**
     * An intent with CLEAR_TOP and SINGLE_TOP for an activity in the stack: those above it finish, and it
     * gets the intent and comes to the front (restarted first if stopped).
     */
    private boolean bringFront(Class<?> cls, Intent intent) {
        int both = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Only an intent carrying both flags qualifies. Example: with stack Main, A, B and such an
        // intent for A, B is finished, A gets restarted with the new intent, and A is resumed
        // later by finishDone once B is removed.
        for (int i = stack.size() - 1; i >= 0 && (intent.getFlags() & both) == both; i--) {
            ActivityController<? extends Activity> c = stack.get(i).controller;
            if (c.get().getClass() == cls && !c.get().isFinishing()) {
                boolean top = i == stack.size() - 1;
                for (int j = i + 1; j < stack.size(); j++) {
                    stack.get(j).controller.get().finish();
                }
                // A top activity already paused by home is not paused twice.
                if (top && !away) {
                    c.pause();
                }
                c.restart().newIntent(intent);
                if (top) {
                    c.resume();
                }
                return true;
            }
        }
        return false;
    }

    // --- the host's part: started activities, results, settling ---

    private void launch(Intent intent, Activity caller, int requestCode) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        // An implicit intent is resolved only to an activity of this app's own package; anything
        // else leaves no class.
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        Class<? extends Activity> cls = null;
        if (component != null) {
            try {
                cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException | ClassCastException e) {
                cls = null;
            }
        }
        if (cls == null && systemScreen(intent, caller, requestCode)) {
            return;
        }
        if (cls == null) {
            out.append("started outside the app: ").append(intent).append('\n');
            return;
        }
        boolean broughtFront = bringFront(cls, intent);
        // Any launch or bring-to-front while away brings the process back to the front.
        if (away) {
            setAway(false);
        }
        if (broughtFront) {
            return;
        }
        if (caller != null) {
            // The current top is paused before the new activity is set up; the launcher start has
            // no caller and pauses nothing.
            stack.get(stack.size() - 1).controller.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(new Entry(c, caller, requestCode));
        // setup takes the new activity through create, start and resume.
        c.setup();
    }

    /** Runs what is due on the main looper, as time passes, until nothing more happens for a while. */
    private void settle() {
        // Each round idles the looper for 50 ms of app time. Six quiet rounds in a row end the
        // loop, so every line advances the app's clock by at least 300 ms. Quiet means nothing
        // ran, started, finished or was answered and no other thread was in app or server code.
        // The wait is capped at 20 s of real time.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 6 && System.currentTimeMillis() < end) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            boolean busy = !looper.isIdle();
            looper.idleFor(Duration.ofMillis(50));
            busy |= startPending();
            busy |= finishDone();
            busy |= answerGranted();
            quiet = busy || workingElsewhere() ? 0 : quiet + 1;
            if (!busy) {
                try {
                    // The real-time sleep gives background threads time to deliver their work to
                    // the main looper.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Whether another thread is running the app's or a stand-in's code now (a request on its way, say). */
    private static boolean workingElsewhere() {
        // Only running or blocked threads count; a thread that waits or sleeps, even inside app
        // code, does not keep settle going.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = t.getKey().getState();
            if (t.getKey() == Thread.currentThread() || (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED)) {
                continue;
            }
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith("com.netease.") || frame.getClassName().startsWith("mpayserver.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean startPending() {
        Application app = RuntimeEnvironment.getApplication();
        boolean any = false;
        ShadowActivity.IntentForResult next;
        // For-result starts are launched first, with their request codes.
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            // One plain-queue entry is dropped with each for-result start, so the same start is
            // not launched a second time by the loop below.
            shadowOf(app).getNextStartedActivity();
            launch(next.intent, caller(), next.requestCode);
            any = true;
        }
        Intent plain;
        while ((plain = shadowOf(app).getNextStartedActivity()) != null) {
            launch(plain, caller(), -1);
            any = true;
        }
        return any;
    }

    /** The activity that started one: the topmost that is not finishing (a finishing page may start its next). */
    private Activity caller() {
        // Falls back to the top when every activity is finishing.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).controller.get();
            if (!a.isFinishing()) {
                return a;
            }
        }
        return top();
    }

    private boolean finishDone() {
        boolean any = false;
        // Walks from the top down, so removing entries does not shift the indices still to be
        // visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            ShadowActivity shadow = shadowOf(a);
            if (!a.isDestroyed()) {
                // An activity that finished but was not destroyed is taken through the rest of its
                // lifecycle here.
                e.controller.pause().stop().destroy();
            }
            // A result goes back only when one was requested (code 0 or more) and the caller is
            // not finishing itself.
            if (e.caller != null && e.requestCode >= 0 && !e.caller.isFinishing()) {
                shadowOf(e.caller).callOnActivityResult(e.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            // When the top was removed, the activity now on top is resumed, unless it is finishing
            // too.
            if (wasTop && !stack.isEmpty()) {
                Entry now = stack.get(stack.size() - 1);
                if (!now.controller.get().isFinishing()) {
                    now.controller.resume();
                }
            }
            any = true;
        }
        return any;
    }

    // --- what is printed ---

    private void report() {
        List<String> calls = ShadowSdkHelper.CALLS;
        // Prints only the calls added since the last report.
        for (; callsSeen < calls.size(); callsSeen++) {
            out.append("game <- ").append(calls.get(callsSeen)).append('\n');
        }
        int toasts = ShadowToast.shownToastCount();
        // Only the latest toast is printed, even when several were shown since the last report. A
        // custom toast with no text is dumped and flattened into one line.
        if (toasts > toastsSeen) {
            String text = ShadowToast.getTextOfLatestToast();
            if (text == null && ShadowToast.getLatestToast().getView() != null) {
                StringBuilder custom = new StringBuilder();
                dump(ShadowToast.getLatestToast().getView(), custom, "");
                text = custom.toString().trim().replace('\n', ' ');
            }
            out.append("toast: ").append(text).append('\n');
            toastsSeen = toasts;
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // add returns false for a notification already printed, so each one is printed once.
            if (notificationsSeen.add(n)) {
                out.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                        .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
        }
        out.append(screen());
    }

    private static List<Dialog> shownDialogs() {
        List<Dialog> up = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context owner = d.getContext();
            // Unwraps the dialog's context down to its Activity. Dialogs whose activity is
            // destroyed are left out, since Robolectric still lists them as shown.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            boolean ownerGone = owner instanceof Activity && ((Activity) owner).isDestroyed();
            if (d.isShowing() && !ownerGone) {
                up.add(d);
            }
        }
        return up;
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            // Views whose id has no resource entry get null instead of an exception.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void dump(View v, StringBuilder s, String indent) {
        // A view that is not visible is skipped together with its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v);
        String line = null;
        if (v instanceof EditText) {
            line = "[input " + id + "] \"" + ((EditText) v).getText() + "\"";
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line = (v.isClickable() ? "[button" + (id == null ? "" : " " + id) + "] " : "")
                    + "\"" + ((TextView) v).getText() + "\"";
        } else if (v instanceof WebView) {
            line = "[web " + ((WebView) v).getUrl() + "]";
        } else if (id != null && v.isClickable()) {
            line = "[button " + id + "]";
        }
        if (line != null) {
            s.append(indent).append(line).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Children are printed at the same indent, so the dump is a flat list in drawing
                // order.
                dump(g.getChildAt(i), s, indent);
            }
        }
    }

    /**
     * A shown view by its text or its id name (target null: the first of that type); the dialog on top first.
     * "name#2" is the second shown view of that text or id (the same tile repeated in a grid).
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T find(String target, Class<T> type) {
        int nth = 1;
        // A trailing #n picks the n-th match: Gold#2 is the second view showing Gold; n defaults
        // to 1.
        if (target != null && target.matches(".*#\\d+")) {
            nth = Integer.parseInt(target.substring(target.lastIndexOf('#') + 1));
            target = target.substring(0, target.lastIndexOf('#'));
        }
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = shownDialogs();
        // Dialogs from the topmost down, then the top activity, so a view in a dialog wins over
        // the screen beneath it.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        // All roots are searched by text before any by id, so a text match anywhere wins over an
        // id match.
        for (boolean byText : new boolean[] {true, false}) {
            List<View> found = new ArrayList<>();
            for (View root : roots) {
                search(root, target, type, byText, found);
            }
            if (found.size() >= nth) {
                return (T) found.get(nth - 1);
            }
        }
        throw new IllegalArgumentException("nothing shown is " + (target == null ? type.getSimpleName() : "\"" + target + "\""
                + (nth > 1 ? " #" + nth : "")));
    }

    private static void search(View v, String target, Class<?> type, boolean byText, List<View> found) {
        // A view that is not shown on screen is skipped together with its children.
        if (!v.isShown()) {
            return;
        }
        // A null target matches every view of the type. Text is compared after trimming, and ids
        // by their resource entry name.
        if (type.isInstance(v) && (target == null
                || (byText && v instanceof TextView && target.equals(((TextView) v).getText().toString().trim()))
                || (!byText && target.equals(idName(v))))) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                search(g.getChildAt(i), target, type, byText, found);
            }
        }
    }
}

package com.solvavel.amzntracker.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.solvavel.amzntracker.app.Utils.Utils;
import com.solvavel.amzntracker.app.fcm.FirebaseService;
import com.solvavel.amzntracker.app.service.AmznService;
import com.solvavel.amzntracker.app.sync.AmznTrackerSyncAdapter;
import com.solvavel.amzntracker.app.sync.AmznTrackerSyncService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import sellerapi.SellerApiServer;

/**
 * Plays the Android host for the tests and the launcher: starts the seller-API and backend
 * stand-ins on this machine, points the app at them, runs what the app asks the system to run,
 * and types into the app's screens as a user would.
 */
public final class AppHost {
    public static final String SELLER_1 = "A2SELLER1EXAMPLE";
    public static final String TOKEN_1 = "amzn.mws.11111111-aaaa-4bbb-8ccc-000000000001";
    public static final String SELLER_2 = "A3SELLER2EXAMPLE";
    public static final String TOKEN_2 = "amzn.mws.22222222-bbbb-4ccc-8ddd-000000000002";

    public static SellerApiServer api;
    public static BackendServer backend;

    /** Starts the stand-ins once per run, with the developer secret the app signs with. */
    public static synchronized void startStandIns() throws Exception {
        if (api == null) {
            Context context = RuntimeEnvironment.getApplication();
            api = new SellerApiServer(context.getString(R.string.mws_secret_key))
                    .load(Paths.get("stubs/server/seller-data.tsv"));
            System.setProperty(Utils.ENDPOINT_PROPERTY, "http://127.0.0.1:" + api.start(0));
            backend = new BackendServer();
            System.setProperty(FirebaseService.BACKEND_PROPERTY, "http://127.0.0.1:" + backend.start(0));
        }
    }

    /** Lets the main looper run until the condition holds, up to the given seconds. */
    public static void idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each AmznService the app started, as Android would, until it says sync_complete. */
    public static void runStartedServices() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(AmznService.class.getName())) {
                continue;
            }
            final AtomicBoolean done = new AtomicBoolean();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    done.set(true);
                }
            };
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("sync_complete"));
            Robolectric.buildService(AmznService.class, intent).create().startCommand(0, 1);
            idleUntil(done::get, 120);
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }

    /**
     * Runs the sync that the app requested of the framework (ContentResolver.requestSync), as the
     * framework does: through the sync service's binder, waiting until the sync reports its end.
     */
    public static void runRequestedSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Account account = AmznTrackerSyncAdapter.getSyncAccount(app);
        String authority = app.getString(R.string.content_authority);
        assertTrue("no sync was requested", ShadowContentResolver.getStatus(account, authority).syncRequests > 0);
        IBinder binder = Robolectric.buildService(AmznTrackerSyncService.class).create().get().onBind(new Intent());
        final AtomicBoolean finished = new AtomicBoolean();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync manager is the caller
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.set(true);
            }
        }, authority, account, ShadowContentResolver.getStatus(account, authority).syncExtras);
        ShadowBinder.reset();
        idleUntil(finished::get, 120);
    }

    /** Adds a seller account on the accounts screen as a user would; returns the screen. */
    public static AccountActivity addAccount(String sellerId, String token) {
        AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((EditText) accounts.findViewById(R.id.seller_id_edit_text)).setText(sellerId);
        ((EditText) accounts.findViewById(R.id.auth_token_edit_text)).setText(token);
        accounts.findViewById(R.id.add_account_button).performClick();
        return accounts;
    }

    /** Adds the account and runs the sync that adding it starts. */
    public static void addAccountAndSync(String sellerId, String token) throws Exception {
        startStandIns();
        addAccount(sellerId, token);
        runStartedServices();
    }

    /** Lays out an activity's window so that its lists bind their rows. */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pull-to-refresh gesture: the spinner shows and the layout's listener is told. */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Gives the view the focus, as a tap does; Robolectric's activity keeps its own record of it. */
    public static void focus(Activity activity, View view) {
        assertTrue(view.requestFocus());
        shadowOf(activity).setCurrentFocus(view);
    }

    /** Every text shown in the view tree, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}

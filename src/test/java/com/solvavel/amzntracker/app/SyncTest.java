package com.solvavel.amzntracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.solvavel.amzntracker.app.FBAShipment.ShipmentActivity;
import com.solvavel.amzntracker.app.Utils.ISO8601;
import com.solvavel.amzntracker.app.fcm.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Seller 2's data in the stand-in is changed here; the other tests read seller 1's. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * One tab-separated shipment line for seller 2, with its status filled in through %s; the
     * address fields are pipe-separated and the item fields colon-separated.
     */
    private static final String SHIPMENT = "shipment\t" + AppHost.SELLER_2 + "\tFBAGRDNH641\tHose restock\t%s\tMDW2"
            + "\tSELLER_LABEL\tGreen Yard Co|9 Elm Ave|Madison|WI|53703|US\tGD-HOSE-01:25:0";

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void aSyncRequestedOfTheFrameworkFillsTheSalesScreen() throws Exception {
        AppHost.startStandIns();
        AppHost.addAccount(AppHost.SELLER_2, AppHost.TOKEN_2);
        // Services started so far are cleared, so the sync that runs below is only the one
        // requested of the framework.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Setting up the main screen once makes the sync request that ShadowSyncContentResolver
        // records; a second main screen then reads what the sync stored.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.runRequestedSync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.bottom_sheet);
        // Waits for the two stored rows before reading the unit count of 1.
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 2, 10);
        assertEquals("1", text(main, R.id.inventoryTextView));
    }

    @Test
    public void pullToRefreshShowsTodaysNewOrder() throws Exception {
        AppHost.addAccountAndSync(AppHost.SELLER_2, AppHost.TOKEN_2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1", text(main, R.id.inventoryTextView));
        // Five new orders: ListOrders answers them on two pages
        for (int i = 0; i < 5; i++) {
            // System.nanoTime() modulo 10000000 gives order ids that differ from run to run, so
            // the added orders don't collide with ones already held.
            AppHost.api.addLine("order\t" + AppHost.SELLER_2 + "\t113-00000" + i + "0-" + System.nanoTime() % 10000000
                    + "\tnow\tShipped\tATVPDKIKX0DER\tPT-BOWL-02:2:17.98");
        }

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
        AppHost.pullToRefresh(swipe);
        AppHost.runStartedServices();
        // The 1 unit shown before, plus 5 orders of 2 units each, gives 11; the five orders add 5
        // × 17.98 = 89.90 to the sales total.
        assertEquals("11", text(main, R.id.inventoryTextView));
        assertEquals("$119.89", text(main, R.id.salesTextView));
        // The spinner must be off once the refresh's sync has run.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aRefreshStoresTheFirstOrderListedAfterAPushedOne() throws Exception {
        AppHost.addAccountAndSync(AppHost.SELLER_2, AppHost.TOKEN_2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The unit count is read from the screen rather than assumed, and the expectation below is
        // relative to it.
        int units = Integer.parseInt(text(main, R.id.inventoryTextView));
        // The pushed order is the newest stored; the server's next order comes after it and is listed alone
        Map<String, String> data = new HashMap<>();
        data.put("seller_id", AppHost.SELLER_2);
        data.put("orders", "[{\"_id\":\"113-9000001-0000001\",\"status\":\"Shipped\",\"sku\":\"GD-HOSE-01\",\"asin\":\"B00GHOSE01\","
                + "\"quantity\":\"1\",\"purchase_date\":\"" + ISO8601.now() + "\",\"total_price\":\"29.99\"}]");
        // The pushed order of 1 unit reaches the app through the messaging service as a seller id
        // and a JSON order list, stamped with the current time.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", data, null));
        String order = "order\t" + AppHost.SELLER_2 + "\t113-0000099-" + System.nanoTime() % 10000000 + "\tnow\t%s\tATVPDKIKX0DER\tPT-BOWL-02:2:17.98";
        AppHost.api.addLine(String.format(order, "Shipped"));
        try {
            AppHost.pullToRefresh((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout));
            AppHost.runStartedServices();
            // units + 3 is the pushed order's 1 unit plus the 2 units of the order listed after
            // it.
            assertEquals(Integer.toString(units + 3), text(main, R.id.inventoryTextView));
        } finally {
            // The same order is added again as Canceled so it stops counting for the tests that
            // follow.
            AppHost.api.addLine(String.format(order, "Canceled"));
        }
    }

    @Test
    public void aCancelledReportEndsTheSync() throws Exception {
        AppHost.startStandIns();
        String seller = "A4SELLER3EXAMPLE", token = "amzn.mws.33333333-cccc-4ddd-8eee-000000000003";
        AppHost.api.addLine("account\t" + seller + "\t" + token);
        AppHost.api.addLine("report\t" + seller + "\t_CANCELLED_");
        AppHost.addAccountAndSync(seller, token);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sync stops at the cancelled report, leaving no units to show.
        assertEquals("0", text(main, R.id.inventoryTextView));
    }

    @Test
    public void pullToRefreshOnShipmentsShowsAChangedStatusAndNotifies() throws Exception {
        AppHost.addAccountAndSync(AppHost.SELLER_2, AppHost.TOKEN_2);
        ShipmentActivity shipments = Robolectric.buildActivity(ShipmentActivity.class).setup().get();
        // The hose shipment's status is changed to IN_TRANSIT after the screen has loaded, so only
        // the refresh can bring it in.
        AppHost.api.addLine(String.format(SHIPMENT, "IN_TRANSIT"));
        try {
            AppHost.pullToRefresh((SwipeRefreshLayout) shipments.findViewById(R.id.swipe_refresh_layout));
            AppHost.runStartedServices();
            AppHost.layout(shipments);
            RecyclerView list = (RecyclerView) shipments.findViewById(R.id.bottom_sheet);
            assertTrue(AppHost.texts(list).toString().contains("Hose restock, IN_TRANSIT"));
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The status change is expected to raise a notification, looked up under id 641.
            Notification notification = shadowOf(manager).getNotification(641);
            assertEquals("FBA Shipment Status Changed!", shadowOf(notification).getContentTitle().toString());
            assertEquals("Shipment FBAGRDNH641 is now being IN_TRANSIT", shadowOf(notification).getContentText().toString());
        } finally {
            // Set back to SHIPPED for the tests that follow.
            AppHost.api.addLine(String.format(SHIPMENT, "SHIPPED"));
        }
    }

    @Test
    public void aRefusedSyncStillStopsTheSpinner() throws Exception {
        AppHost.addAccountAndSync(AppHost.SELLER_2, AppHost.TOKEN_2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Replacing the account's token with a revoked one makes the server refuse the refresh.
        AppHost.api.addLine("account\t" + AppHost.SELLER_2 + "\trevoked");
        try {
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
            AppHost.pullToRefresh(swipe);
            AppHost.runStartedServices();
            // Even when refused, the sync clears the spinner and leaves the stored count of 1 on
            // screen.
            assertFalse(swipe.isRefreshing());
            assertEquals("1", text(main, R.id.inventoryTextView));
        } finally {
            AppHost.api.addLine("account\t" + AppHost.SELLER_2 + "\t" + AppHost.TOKEN_2);
        }
    }
}

/*
 * Exercises the Firebase side of the app by calling its services directly. A token refresh must
 * register the device with the backend server for the active seller. A data message carrying
 * orders as JSON must store each order, add it to today's totals on the main screen and post one
 * notification per order. Each notification goes on a channel named by the seller id and is titled
 * with the product's full name, which the earlier sync stored.
 */
package com.solvavel.amzntracker.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.solvavel.amzntracker.app.Utils.ISO8601;
import com.solvavel.amzntracker.app.data.AmznContract;
import com.solvavel.amzntracker.app.fcm.FirebaseService;
import com.solvavel.amzntracker.app.fcm.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aTokenRefreshRegistersTheDeviceForTheActiveSeller() throws Exception {
        // Starts the local seller-API and backend servers once per run and points the app at them.
        AppHost.startStandIns();
        AppHost.addAccount(AppHost.SELLER_1, AppHost.TOKEN_1);
        // Calls the refresh callback as Firebase would after issuing a new token; the app then
        // posts a registration to the backend.
        Robolectric.buildService(FirebaseService.class).create().get().onTokenRefresh();
        // Keeps the last registration whose device_id is the current instance token; if none
        // matches, device stays null and the test fails on the next line.
        Map<String, String> device = null;
        for (Map<String, String> registration : AppHost.backend.registrations()) {
            if (registration.get("device_id").equals(FirebaseInstanceId.getInstance().getToken())) {
                device = registration;
            }
        }
        assertEquals(AppHost.SELLER_1, device.get("seller_id"));
        assertEquals(AppHost.TOKEN_1, device.get("mws_token"));
        assertEquals("ANDROID", device.get("device_type"));
    }

    @Test
    public void pushedOrdersAreStoredCountedAndNotifiedOnTheSellersChannel() throws Exception {
        // The sync stores seller 1's products, so the notifications can show full product names
        // instead of the short titles in the message.
        AppHost.addAccountAndSync(AppHost.SELLER_1, AppHost.TOKEN_1);
        // Both purchase times are now and one second later, so both fall in today's totals.
        Calendar now = Calendar.getInstance();
        String first = ISO8601.fromCalendar(now);
        now.add(Calendar.SECOND, 1);
        String second = ISO8601.fromCalendar(now);
        Map<String, String> data = new HashMap<>();
        data.put("seller_id", AppHost.SELLER_1);
        // The second order uses "id" rather than "_id" and has no total_price; the third has no
        // quantity, date, price or title. Both must still be stored.
        data.put("orders", "[{\"_id\":\"111-9000001-0000001\",\"status\":\"Shipped\",\"sku\":\"KT-WHISK-02\",\"asin\":\"B00WHISK02\","
                + "\"quantity\":\"2\",\"purchase_date\":\"" + first + "\",\"total_price\":\"24.98\",\"title\":\"Whisk\"},"
                + "{\"id\":\"111-9000002-0000002\",\"status\":\"Pending\",\"sku\":\"HM-TOWEL-05\",\"asin\":\"B00TOWEL05\","
                + "\"quantity\":\"3\",\"purchase_date\":\"" + second + "\",\"title\":\"Towels\"},"
                + "{\"_id\":\"111-9000003-0000003\",\"status\":\"Pending\",\"sku\":\"KT-PEELER-01\",\"asin\":\"B00PEELER1\"}]");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", data, null));

        // 3 units and $19.98 were sold earlier today; the towels get 3 x their price of $14.99
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 8 = 3 earlier + 2 whisks + 3 towels; the peeler order has no quantity and adds none.
        assertEquals("8", ((TextView) main.findViewById(R.id.inventoryTextView)).getText().toString());
        // $89.93 = 19.98 earlier + 24.98 for the whisks + 44.97 for the towels.
        assertEquals("$89.93", ((TextView) main.findViewById(R.id.salesTextView)).getText().toString());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        // Each notification becomes "channel: title - text". Sorting fixes the order, and " item
        // sold" sorts first because its leading space ranks below the digits.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            shown.add(notification.getChannelId() + ": " + shadowOf(notification).getContentTitle() + " - "
                    + shadowOf(notification).getContentText());
        }
        Collections.sort(shown);
        // The order with no date or quantity is stored, and its product named
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AmznContract.OrderEntry.CONTENT_URI,
                null, "_id = ?", new String[]{"111-9000003-0000003"}, null)) {
            assertEquals(1, c.getCount());
        }
        // The channel is the seller id. With no quantity, the peeler's title starts with an empty
        // count. The towels' price is worked out as 3 x 14.99 because the message gave none.
        assertEquals("[A2SELLER1EXAMPLE:  item sold - Stainless Steel Vegetable Peeler, A2SELLER1EXAMPLE: 2 @ $24.98 - Silicone Balloon Whisk, 11 inch, "
                + "A2SELLER1EXAMPLE: 3 @ $44.97 - Cotton Kitchen Towels, Set of 6]", shown.toString());
    }
}

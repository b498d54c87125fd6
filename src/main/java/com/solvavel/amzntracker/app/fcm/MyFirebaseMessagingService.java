/*
 * Receives FCM data messages that carry a seller's new orders, posts one sale notification per
 * order, and stores the orders through the content provider. A per-seller notification channel is
 * set up first, so that notifyPost can use it. Each order in the "orders" JSON array becomes a
 * notification and one ContentValues row. All rows are bulk-inserted together after the loop.
 * Product rows supply the sell price and title: they fill in a missing total price and the
 * notification text. Below API 26 no channel exists, and the null channel id selects the builder
 * without a channel.
 */
package com.solvavel.amzntracker.app.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solvavel.amzntracker.app.MainActivity;
import com.solvavel.amzntracker.app.R;
import com.solvavel.amzntracker.app.Utils.LogHelper;
import com.solvavel.amzntracker.app.data.AmznContract;
import com.solvavel.amzntracker.app.sync.AuthPreferences;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        LogHelper.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            LogHelper.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Get Notification data
            String seller_id = remoteMessage.getData().get("seller_id");
            // On API 26+ this registers a channel keyed by the seller id; below that it returns
            // null. It runs before the orders are parsed, so a malformed "orders" value still gets
            // a channel.
            String channel_id = createNotificationChannel(seller_id);

            // Only the JSONArray constructor can throw JSONException here, because the opt*
            // getters return defaults. A malformed "orders" value therefore skips every
            // notification and every insert for this message.
            try {
                // Insert api orders in database
                JSONArray orderArray = new JSONArray(remoteMessage.getData().get("orders"));

                // Rows are collected here and written in one bulkInsert after the loop, not one
                // insert per order.
                Vector<ContentValues> cVVector = new Vector<ContentValues>();

                AuthPreferences authPreferences = new AuthPreferences(this);

                for (int i = 0; i < orderArray.length(); i++) {

                    // optJSONObject returns null for entries that are not JSON objects, and those
                    // are skipped with neither a notification nor a row.
                    JSONObject order = orderArray.optJSONObject(i);
                    if (order == null)
                        continue;

                    String order_id = order.optString("_id");
                    // optString returns "" for a missing key, so the "id" key is used whenever
                    // "_id" is absent or empty.
                    if (order_id == null || order_id.isEmpty())
                        order_id = order.optString("id");

                    String status = order.optString("status");
                    String sku = order.optString("sku");
                    String asin = order.optString("asin");
                    String quantity = order.optString("quantity");
                    String purchase_date = order.optString("purchase_date");
                    String total_price = order.optString("total_price");
                    String post = order.optString("title");


                    // Notification id is taken from the digits of the purchase date, or from the
                    // order id when the date has fewer than fourteen digits
                    String digits = purchase_date.replaceAll("[^\\d]","");
                    // Example: digits "12345678901234" give substring(7, 14) = "8901234", so the
                    // id is 8901234. Seven digits always fit in an int. Orders that yield the same
                    // id replace each other's notification.
                    int message_id = digits.length() >= 14 ? Integer.parseInt(digits.substring(7, 14)) : order_id.hashCode();

                    // The notification is posted before the row is built. A later lookup failure
                    // therefore does not stop the notification.
                    notifyPost(message_id, sku, quantity, post, channel_id);

                    ContentValues contentValue = new ContentValues();
                    contentValue.put("_id", order_id);
                    contentValue.put("purchase_date", purchase_date);
                    contentValue.put("status", status);
                    contentValue.put("sku", sku);
                    contentValue.put("asin", asin);
                    contentValue.put("quantity", quantity);
                    // getAccountId falls back to "1" when no account id is stored.
                    contentValue.put("account_id", authPreferences.getAccountId());

                    // When the payload has no total price, it is derived from the product's sell
                    // price. Example: quantity "2" and sell_price 9.5 store 19.0.
                    if(total_price != null && !total_price.isEmpty()){
                        contentValue.put("total_price", total_price);
                    }else{
                        Cursor c = this.
                                getContentResolver().query(AmznContract.ProductEntry.CONTENT_URI, new String[]{"sell_price"},
                                "sku = ? AND account_id = ?",
                                new String[]{
                                        contentValue.getAsString("sku"),
                                        authPreferences.getAccountId()
                                },
                                null);

                        if(c != null) {
                            // Only the first matching product row is used. getAsDouble returns
                            // null when quantity cannot be read as a number, and total_price is
                            // then left out of the row.
                            if(c.moveToFirst() && contentValue.getAsDouble("quantity") != null) {
                                double sell_price = c.getDouble(0);
                                contentValue.put("total_price", contentValue.getAsDouble("quantity") * sell_price);
                            }

                            c.close();
                        }
                    }

                    cVVector.add(contentValue);
                }

                 /* Add the new feed to the DB */
                if (cVVector.size() > 0) {
                    ContentValues[] cvArray = new ContentValues[cVVector.size()];
                    cVVector.toArray(cvArray);
                    this.getContentResolver().bulkInsert(AmznContract.OrderEntry.CONTENT_URI, cvArray);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            LogHelper.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }


    }

    /**
     * Builds and posts one sale notification. It looks up the product by SKU for its title and
     * price, falling back to the payload text. Tapping the notification opens MainActivity with a
     * synthetic back stack.
     */
    private void notifyPost(int message_id, String sku, String quantity, String post, String channel_id) {
        Context context = getBaseContext();

        // Look up the product to show its title and price in the notification.
        Uri productUri = AmznContract.ProductEntry.CONTENT_URI;
        // The query filters on SKU alone, not on account. The projection order matters: index 1 is
        // sell_price and index 2 is title.
        Cursor cursor = context.getContentResolver().query(
                productUri,
                new String[]{"fba_fees", "sell_price", "title", "image_url"},
                "products.sku = ?",
                new String[]{sku},
                null);

        int iconId = R.drawable.ic_trending;
        // This default is used when no product matches. Example: quantity "2" gives "2 item sold".
        String title = quantity + " item sold";
        if (cursor != null && cursor.moveToFirst()) {
            // A matching product's title replaces the "title" text from the payload.
            post = cursor.getString(2);
            // Example: quantity "3" and sell_price 4.0 give the title "3 @ $12.0".
            if (!quantity.isEmpty())
                title = quantity + " @ $" + (cursor.getDouble(1) * (Double.parseDouble(quantity)));
        }

        if (cursor != null) {
            cursor.close();
        }

        NotificationCompat.Builder mBuilder = null;
        // The channel-less builder is used below API 26 and whenever createNotificationChannel
        // returned null.
        if (Build.VERSION.SDK_INT < 26 || channel_id == null) {
            mBuilder = new NotificationCompat.Builder(this)
                    .setColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent))
                    .setSmallIcon(iconId)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setLights(Color.GREEN, 3000, 3000)
                    .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/cash_register"))
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                    .setContentTitle(title)
                    .setContentText(post);
        } else {

            mBuilder = new NotificationCompat.Builder(this, channel_id)
                    .setChannelId(channel_id)
                    .setColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent))
                    .setSmallIcon(iconId)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setLights(Color.GREEN, 3000, 3000)
                    .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/cash_register"))
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                    .setContentTitle(title)
                    .setContentText(post);
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(post);
        bigTextStyle.setSummaryText("Item sold");

        mBuilder.setStyle(bigTextStyle);


        Intent resultIntent = new Intent(context, MainActivity.class);
        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, which each call updates.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // message_id allows you to update the notification later on.
        mNotificationManager.notify(message_id, mBuilder.build());

    }

    /**
     * Registers a high-importance channel with lights and vibration for one seller and returns its
     * id. Calling it again with the same id reuses that channel.
     */
    String createNotificationChannel(String seller_id){

        // Create the NotificationChannel, but only on API 26+ because
// the NotificationChannel class is new and not in the support library
        String id = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id is the seller id itself, so each seller gets a separate channel in
            // system settings.
            id = seller_id;
            CharSequence name = "Amazon seller id "+seller_id;
            String description = "New order notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            mNotificationManager.createNotificationChannel(mChannel);
        }

        // This is null on devices below API 26, which tells notifyPost to build without a channel.
        return id;
    }
}

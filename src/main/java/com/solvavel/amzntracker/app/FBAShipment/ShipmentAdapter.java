/*
 * Shows one card per shipment from a cursor laid out as ShipmentFragment.SHIPMENT_COLUMNS, with a
 * status color and item, sent and received totals from a per-row query of shipment items. Each
 * holder owns a nested ShipmentItemAdapter that is filled and animated open when the expand area
 * is tapped, and the host's autoScroll runs when the animation ends. Tapping the label fetches
 * package labels through Utils.backendCall on an AsyncTask, unzips the PDF into public Downloads
 * and opens a viewer. Name and row taps go to the ShipmentAdapterOnClickHandler. The shared
 * mCursor is moved by binding and by clicks, so each reader positions it first.
 */
package com.solvavel.amzntracker.app.FBAShipment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvavel.amzntracker.app.R;
import com.solvavel.amzntracker.app.Utils.LogHelper;
import com.solvavel.amzntracker.app.Utils.Signature;
import com.solvavel.amzntracker.app.Utils.Utils;
import com.solvavel.amzntracker.app.data.AmznContract;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * {@link ShipmentAdapter} exposes a list of account shipments
 * from a {@link android.database.Cursor} to a
 * {@link android.support.v7.widget.RecyclerView}.
 */
public class ShipmentAdapter extends RecyclerView.Adapter<ShipmentAdapter.ShipmentAdapterViewHolder> {

    /**
     * Used for content queries, colors, toasts, launching the PDF viewer and building each
     * holder's nested list.
     */
    private final Context mContext;
    public static int animateDeletePosition = -1;
    public static int animateAddPosition = -1;
    private int lastPosition = -1;

    /**
     * Receives row and name taps and the post-expand scroll request; set once in the constructor.
     */
    final private ShipmentAdapterOnClickHandler mClickHandler;
    private boolean mShowHeader;

    private static final int VIEW_TYPE_FIRST = 0;
    private static final int VIEW_TYPE_LATER = 1;
    private static final int VIEW_TYPE_COUNT = 2;

    /**
     * Shipment rows; null means an empty list. Holders read it by adapter position, so it has to
     * match what the list currently shows.
     */
    private Cursor mCursor;

    /**
     * Null from the constructor; when set, swapCursor shows it only while the list has zero rows.
     */
    private View mEmptyView;

    /**
     * Cache of the children views for a recycler_view_shipment list item.
     */
    class ShipmentAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView shipmentIdTextView;
        final TextView shipmentStatusTextView;
        final TextView labelTextView;
        final RecyclerView recyclerView ;
        final LinearLayoutManager layoutManager;
        final LinearLayout expandLayout;
        final LinearLayout collapseLayout;
        final ShipmentItemAdapter shipmentAdapter;
        final ProgressBar progressBar;
        final TextView skuTextView;
        final TextView sentTextView;
        final TextView receivedTextView;


        /**
         * Each holder builds its own LinearLayoutManager and ShipmentItemAdapter, so one row's
         * item list is kept apart from another's.
         */
        ShipmentAdapterViewHolder(View view) {
            super(view);
            shipmentIdTextView = (TextView) view.findViewById(R.id.shipment_id_text);
            shipmentStatusTextView = (TextView) view.findViewById(R.id.shipment_status);
            labelTextView = (TextView) view.findViewById(R.id.label);
            expandLayout = (LinearLayout) view.findViewById(R.id.expand);
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            collapseLayout = (LinearLayout) view.findViewById(R.id.collapseLayout);

            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            skuTextView = (TextView) view.findViewById(R.id.inventoryTextView);
            sentTextView = (TextView) view.findViewById(R.id.soldTextView);
            receivedTextView = (TextView) view.findViewById(R.id.receivedTextView);

            layoutManager = new LinearLayoutManager(mContext);
            recyclerView.setLayoutManager(layoutManager);

           shipmentAdapter = new ShipmentItemAdapter(mContext);
           recyclerView.setAdapter(shipmentAdapter);

            // The expand area, label, name and whole row all route to onClick, which branches on
            // the tapped view's id.
            expandLayout.setOnClickListener(this);
            labelTextView.setOnClickListener(this);
            shipmentIdTextView.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // Expanding toggles on the nested list's visibility: hidden means load the items and
            // animate open, visible means collapse.
            if (v.getId() == R.id.expand) {
                if (recyclerView.getVisibility() != View.VISIBLE) {

                    // getAdapterPosition gives the row's current place in the shipments cursor;
                    // the id at COL_SHIPMENT_ID keys the item query.
                    mCursor.moveToPosition(this.getAdapterPosition());
                    String shipment_id = mCursor.getString(ShipmentFragment.COL_SHIPMENT_ID);
                    Cursor cursor = mContext.getContentResolver().query(
                            AmznContract.ShipmentItemsEntry.buildItemUri(shipment_id),
                            ShipmentFragment.ITEM_COLUMNS,
                            "shipment_id = ?",
                            new String[]{shipment_id},
                            null
                    );

                    // The item adapter gets its cursor before expand measures the list, so the
                    // measured height covers the loaded rows.
                    shipmentAdapter.swapCursor(cursor);
                    ShipmentAdapter.this.expand(recyclerView, this);

                } else {
                    Utils.collapse(recyclerView);
                }
            }
            else if (v.getId() == R.id.label) {

                mCursor.moveToPosition(this.getAdapterPosition());
                final String shipment_id = mCursor.getString(ShipmentFragment.COL_SHIPMENT_ID);

                // A visible progress bar marks a request in flight, so a second tap on the label
                // does nothing until onPostExecute hides it again.
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                    AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {

                        @Override
                        protected String doInBackground(String... params) {
                            // Each value is URL-encoded before it goes into the request; params[0]
                            // is the shipment id passed to execute.
                            HashMap<String, String> parameters = new HashMap<>();
                            parameters.put("Version", Signature.urlEncode("2010-10-01"));
                            parameters.put("ShipmentId", Signature.urlEncode(params[0]));
                            parameters.put("PageType", Signature.urlEncode("PackageLabel_Letter_2"));

                            final String path = "/FulfillmentInboundShipment/2010-10-01";

                            // Null from the backend call leads to the generic problem toast in
                            // onPostExecute.
                            String result = Utils.backendCall(mContext, path, "GetPackageLabels", parameters, null);
                            if (result == null)
                                return null;

                            String outputFilePath = null;
                            Document doc = Jsoup.parse(result);
                            // An ErrorResponse element makes the returned string the error Message
                            // text instead of a file path.
                            if (!doc.select("ErrorResponse").isEmpty())
                                outputFilePath = doc.select("Message").first().text();
                            else {
                                String pdfDocument = doc.select("PdfDocument").first().text();
                                // The PdfDocument text is Base64 that decodes to a zip archive,
                                // whose contents are written out below.
                                byte[] data = Base64.decodeBase64(pdfDocument);

                                try {
                                    outputFilePath = params[0].concat(".pdf");

                                    // Named after the shipment id, so shipment FBA123 becomes
                                    // FBA123.pdf in the public Downloads directory, replacing any
                                    // earlier file of that name.
                                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), outputFilePath);
                                    FileOutputStream fos = new FileOutputStream(file);

                                    ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data));
                                    ZipEntry ze;
                                    // Every entry in the archive is copied one byte at a time into
                                    // the same output file, so several entries would be joined end
                                    // to end.
                                    while ((ze = zin.getNextEntry()) != null) {
                                        LogHelper.e("ShipmentAdapter", "Unzipping " + ze.getName());
                                        int c = zin.read();

                                        while(c != -1) {
                                            fos.write(c);
                                            c = zin.read();
                                        }
                                        zin.closeEntry();
                                    }

                                    fos.close();
                                    zin.close();

                                    // The full path is returned so onPostExecute can build a file
                                    // Uri for the viewer.
                                    outputFilePath = file.getPath();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // Any I/O failure while writing turns into null, reported as
                                    // the generic problem toast.
                                    outputFilePath = null;
                                }
                            }

                            return outputFilePath;
                        }
                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);

                            // Runs on the UI thread: text containing "Reason: " is shown as a
                            // toast, and any other non-null text is opened as a PDF path.
                            if (result != null) {
                                if (result.contains("Reason: ")) {
                                    Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
                                } else {

                                    File file = new File(result);
                                    Intent target = new Intent(Intent.ACTION_VIEW);
                                    target.setDataAndType(Uri.fromFile(file),"application/pdf");
                                    // NO_HISTORY keeps the viewer out of the back stack once the
                                    // user leaves it.
                                    target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    mContext.startActivity(target);
                                }
                            } else {
                                Toast.makeText(mContext, "There was a problem getting the package labels.", Toast.LENGTH_LONG).show();
                            }

                            // Hidden in every branch, which re-enables the label tap.
                            progressBar.setVisibility(View.GONE);
                        }
                    };

                    asyncTask.execute(shipment_id);
                }
            }

            else if (v.getId() == R.id.shipment_id_text || v == itemView) {
                // The host resolves the shipment from this adapter's cursor at the holder's
                // position.
                ShipmentAdapter.this.mClickHandler.onClick(this, v);
            }
        }
    }

    /**
     * The interface that receives onClick messages.
     */
    public interface ShipmentAdapterOnClickHandler {
        /**
         * Called for taps on the shipment name or on the row itself.
         */
        void onClick(ShipmentAdapterViewHolder vh, View view);
        /**
         * Called when the expand animation ends so the host can scroll the opened list into view.
         */
        void autoScroll(ShipmentAdapterViewHolder vh);
    }


    public ShipmentAdapter(Context context, ShipmentAdapterOnClickHandler dh) {
        mContext = context;
        mClickHandler = dh;
        mEmptyView = null;
    }

    @Override
    public ShipmentAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only a RecyclerView parent is accepted; any other parent throws.
        if ( parent instanceof RecyclerView ) {
            int layoutId = R.layout.recycler_view_shipment;
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            view.setFocusable(true);
            return new ShipmentAdapterViewHolder(view);
        } else {
            throw new RuntimeException("Not bound to RecyclerViewSelection");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, so one layout serves all rows.
        mCursor.moveToPosition(position);
        return VIEW_TYPE_FIRST;
    }

    /**
     * Grows the nested list from 1 px to its measured height; on the last frame the height becomes
     * WRAP_CONTENT so later content changes still fit.
     */
    private void expand(final View v, final ShipmentAdapterViewHolder vh) {
        v.measure(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        // The measured height also sets the duration at 1 dp per ms: 600 px on a density-2.0
        // screen gives 300 ms.
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework this animation resizes the view, so layout is redone on each
                // frame.
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Scrolling waits until the list reaches its final height, so the host sees the
                // fully opened card.
                mClickHandler.autoScroll(vh);
            }
        });

        v.startAnimation(a);
    }

    @Override
    public void onBindViewHolder(ShipmentAdapterViewHolder holder, int position) {
        // Moves the shared cursor to this row before reading its name, status and id.
        mCursor.moveToPosition(position);

        String shipment_name = mCursor.getString(ShipmentFragment.COL_SHIPMENT_NAME);
        holder.shipmentIdTextView.setText(shipment_name);

        String status = mCursor.getString(ShipmentFragment.COL_STATUS);
        holder.shipmentStatusTextView.setText(status);

        // WORKING, SHIPPED and IN_TRANSIT are green; DELIVERED, CHECKED_IN and RECEIVING are
        // orange; any other status is red.
        if(status.equals("WORKING") || status.equals("SHIPPED") || status.equals("IN_TRANSIT")) {
            holder.shipmentStatusTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_green_dark));
        }
        else if(status.equals("DELIVERED") || status.equals("CHECKED_IN") || status.equals("RECEIVING")) {
            holder.shipmentStatusTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_orange_dark));
        }
        else {
            holder.shipmentStatusTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_red_dark));
        }


        //Compute the quantity received and sent
        Cursor cursor = mContext.getContentResolver().query(
                AmznContract.ShipmentItemsEntry.buildItemUri(shipment_name),
                ShipmentFragment.ITEM_COLUMNS,
                "shipment_id = ?",
                new String[]{mCursor.getString(ShipmentFragment.COL_SHIPMENT_ID)},
                null
        );

        // Totals across the shipment's item rows: items sent 5, 5 and 2 with 4, 5 and 2 received
        // give sku 3, sent 12, received 11. A null cursor leaves all three at 0.
        int sent = 0, received = 0, sku = 0;
        while(cursor != null && cursor.moveToNext()) {
            sent += cursor.getInt(ShipmentFragment.COL_ITEM_SENT);
            received += cursor.getInt(ShipmentFragment.COL_ITEM_RECEIVED);
            sku++;
        }
        if (cursor != null)
            cursor.close();

        holder.skuTextView.setText(String.format(Locale.US, "%1$d", sku));
        holder.sentTextView.setText(String.format(Locale.US, "%1$d", sent));
        holder.receivedTextView.setText(String.format(Locale.US, "%1$d", received));
        // Received turns green when it equals sent, orange when above it and red when below; 12
        // sent with 11 received is red.
        if (sent == received)
            holder.receivedTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_green_dark));
        else if(sent < received)
            holder.receivedTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_orange_dark));
        else holder.receivedTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_red_dark));

        // A recycled holder may still show another row's expanded list, so every bind starts
        // collapsed.
        holder.recyclerView.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        // A null cursor counts as zero rows.
        return mCursor == null?0:mCursor.getCount();
    }

    /**
     * Swaps the cursor used by the ShipmentAdapter for its shipments data, refreshing the
     * list with new data.
     *
     * @param cursor The new cursor to be used
     */
    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        // Every row rebinds from the new cursor after the reference changes.
        notifyDataSetChanged();

        if ( null != mEmptyView ) {
            mEmptyView.setVisibility(getItemCount() == 0?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Lets the host's click handler read the same cursor at the tapped position.
     */
    public Cursor getCursor() {
        return mCursor;
    }

}

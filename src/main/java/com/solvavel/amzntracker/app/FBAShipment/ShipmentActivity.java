/*
 * Runs a step-by-step wizard for creating inbound fulfillment shipments: a single floating action
 * button moves from the shipment list through item selection, quantities, ship-from address and
 * prep preference to a confirmation step, and the back button walks the same chain in reverse.
 * Each step swaps one fragment into the main container and checks the current fragment's input
 * before moving on. Accepted input is stored as extras on the activity's own Intent, which acts as
 * shared state for the later steps and the background tasks. After the prep choice,
 * createInboundShipmentPlan sends the collected data to the backend and keeps the XML reply. On
 * confirmation, createInboundShipment turns each plan in that reply into a shipment request and
 * then triggers a shipment sync.
 */
package com.solvavel.amzntracker.app.FBAShipment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.solvavel.amzntracker.app.ActionBarActivity;
import com.solvavel.amzntracker.app.R;
import com.solvavel.amzntracker.app.Utils.ProgressDialogFragment;
import com.solvavel.amzntracker.app.Utils.Signature;
import com.solvavel.amzntracker.app.Utils.Utils;
import com.solvavel.amzntracker.app.data.AmznContract;
import com.solvavel.amzntracker.app.service.AmznService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Hosts the wizard fragments and receives shipment selections from the list fragment, which it
 * opens as a web page.
 */
public class ShipmentActivity extends ActionBarActivity implements ShipmentFragment.ShipmentFragmentListener {
    FloatingActionButton fab;
    ProgressDialogFragment progressFragment;
    MixpanelAPI mixpanelAPI;
    /**
     * Fragment tags, one per wizard step; the click and back handlers find the step on screen by
     * looking these up.
     */
    final static String CONFIRM_FRAGMENT = "com.example.AmznTracer.app.CONFIRM_FRAGMENT";
    final static String ADDRESS_FRAGMENT = "com.example.AmznTracer.app.ADDRESS_FRAGMENT";
    final static String LABEL_FRAGMENT = "com.example.AmznTracer.app.LABEL_FRAGMENT";
    final static String CREATE_FRAGMENT = "com.example.AmznTracer.app.CREATE_FRAGMENT";
    final static String SHIPMENT_FRAGMENT = "com.example.AmznTracer.app.SHIPMENT_FRAGMENT";
    final static String QUANTITY_FRAGMENT = "com.example.AmznTracer.app.QUANTITY_FRAGMENT";

    /**
     * Intent extra keys under which each step's accepted input is stored for later steps and the
     * background tasks.
     */
    final static String ADDRESS_ID = "com.example.AmznTracer.app.ADDRESS_ID";
    final static String SELECTED_ITEMS = "com.example.AmznTracer.app.SELECTED_ITEMS";
    final static String QUANTITIES = "com.example.AmznTracer.app.QUANTITIES";
    final static String PREF_PREP = "com.example.AmznTracer.app.PREF_PREP";
    final static String SHIPMENT_PLAN = "com.example.AmznTracer.app.SHIPMENT_PLAN";

    /**
     * Request code passed with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL = 1;

    /**
     * A shipment id is appended after the trailing '#' to build the page opened in
     * onShipmentSelected.
     */
    final String BASE_URL_SHIPMENT = "https://sellercentral.amazon.com/gp/fba/inbound-shipment-workflow/index.html/ref=ag_fbaisw_btn_fbasqs#";

    final static String SELLER_LABEL = "SELLER_LABEL";
    final static String AMAZON_LABEL_PREFERRED = "AMAZON_LABEL_PREFERRED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shipment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Asks for external storage write permission when it is not yet granted; the answer
        // arrives asynchronously in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL);
            }
        }

        // Only on a fresh start; after recreation the fragment manager restores whichever step was
        // showing, and adding the list here would replace it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, new ShipmentFragment(), SHIPMENT_FRAGMENT)
                    .commit();

        }

        // Created once and reused: it is shown before each network call and dismissed in the
        // tasks' onPostExecute.
        progressFragment = ProgressDialogFragment.newInstance(R.string.create_shipment_plan);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advance to the next step of the shipment workflow
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard so it does not stay open over the next step after a quantity
                // or address entry.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // Each transition uses replace on the same container, so normally only the current
                // step's tag resolves; the checks run in wizard order and only the first match
                // acts.
                CreateShipmentFragment createFragment = (CreateShipmentFragment)getSupportFragmentManager().findFragmentByTag(CREATE_FRAGMENT);
                QuantityShipmentFragment quantityFragment = (QuantityShipmentFragment)getSupportFragmentManager().findFragmentByTag(QUANTITY_FRAGMENT);
                AddressShipmentFragment addressFragment = (AddressShipmentFragment)getSupportFragmentManager().findFragmentByTag(ADDRESS_FRAGMENT);
                LabelShipmentFragment labelFragment = (LabelShipmentFragment)getSupportFragmentManager().findFragmentByTag(LABEL_FRAGMENT);
                Fragment confirmFragment = getSupportFragmentManager().findFragmentByTag(CONFIRM_FRAGMENT);
                Fragment shipmentFragment = getSupportFragmentManager().findFragmentByTag(SHIPMENT_FRAGMENT);

                if(createFragment != null) {
                    Vector<String> selected_items = createFragment.getSelectedItems();
                    // An empty selection keeps the user on this step, and the early return also
                    // leaves the button icon unchanged.
                    if (selected_items.size() == 0) {
                        Toast.makeText(getBaseContext(), "Please selected at least one item.", Toast.LENGTH_LONG).show();

                        return;
                    }
                    mixpanelAPI.track("FBA Shipment Items Selected");
                    // The Vector is copied into an array because Intent extras take String arrays,
                    // not Vectors.
                    String[] cvArray = new String[selected_items.size()];
                    selected_items.toArray(cvArray);
                    getIntent().putExtra(SELECTED_ITEMS, cvArray);
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.right_enter, R.anim.left_exit)
                            .replace(R.id.main_container, new QuantityShipmentFragment(), QUANTITY_FRAGMENT)
                            .commit();
                }
                else if(quantityFragment != null) {
                    Vector<Integer> quantities = quantityFragment.getQuantity();
                    // A null from getQuantity is the signal that not every quantity was filled in.
                    if (quantities == null) {
                        Toast.makeText(getBaseContext(), "Please set all quantities.", Toast.LENGTH_LONG).show();

                        return;
                    }
                    mixpanelAPI.track("FBA Shipment Quantities Added");
                    Integer[] cvArray = new Integer[quantities.size()];
                    quantities.toArray(cvArray);
                    // Unboxed into an int array for putExtra; index i pairs with SKU i, so
                    // selections ["A","B"] with quantities [2,4] mean 2 of A and 4 of B.
                    int[] result = new int[cvArray.length];
                    for (int i=0; i < cvArray.length; i++)
                    {
                        result[i] = cvArray[i].intValue();
                    }
                    getIntent().putExtra(QUANTITIES, result);
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.right_enter, R.anim.left_exit)
                            .replace(R.id.main_container, new AddressShipmentFragment(), ADDRESS_FRAGMENT)
                            .commit();
                }
                else if(addressFragment != null) {
                    int addressId = addressFragment.getAddressId();
                    // -1 means no address was chosen.
                    if (addressId == -1) {
                        Toast.makeText(getBaseContext(), "Please select an address.", Toast.LENGTH_LONG).show();

                        return;
                    }
                    getIntent().putExtra(ADDRESS_ID, addressId);
                    mixpanelAPI.track("FBA Shipment Address Selected");
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.right_enter, R.anim.left_exit)
                            .replace(R.id.main_container, new LabelShipmentFragment(), LABEL_FRAGMENT)
                            .commit();
                }
                else if(labelFragment != null) {
                    String preferredPrep = labelFragment.getPreferredPrep();
                    if (preferredPrep == null) {
                        Toast.makeText(getBaseContext(), "Please select who your prefer to prep your items.", Toast.LENGTH_LONG).show();

                        return;
                    }
                    getIntent().putExtra(PREF_PREP, preferredPrep);
                    mixpanelAPI.track("FBA Shipment Prep Selected");
                    // The dialog stays up until the plan task's onPostExecute, which moves on to
                    // the confirmation step only if the backend replied.
                    progressFragment.show(getSupportFragmentManager(), "Progress");
                    createInboundShipmentPlan();
                }
                else if(confirmFragment != null) {

                    // The confirmation step has no input to check; it creates shipments from the
                    // stored plan reply.
                    progressFragment.show(getSupportFragmentManager(), "Progress");
                    createInboundShipment();
                }
                else if(shipmentFragment != null) {
                    mixpanelAPI.track("FBA Shipment Started");
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.right_enter, R.anim.left_exit)
                            .replace(R.id.main_container, new CreateShipmentFragment(), CREATE_FRAGMENT)
                            .commit();
                }

                // Reached after any step that did not return early, so the button shows a next
                // arrow; onBackPressed switches back to the add icon only when returning to the
                // list.
                fab.setImageResource(R.drawable.ic_navigate_next_white);
            }
        });

        super.initializeToolbar();
        mixpanelAPI = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        mixpanelAPI.track("FBA Shipment Viewed");
    }

    /**
     * Returns to the shipment list with the reverse slide animations used for backward moves.
     */
    protected void replaceShipmentFragment() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.left_enter, R.anim.right_exit)
                .replace(R.id.main_container, new ShipmentFragment(), SHIPMENT_FRAGMENT)
                .commit();
    }

    /**
     * Maps each wizard step to the one before it, using fresh fragment instances; on the list step
     * no tag matches and the default back behaviour runs.
     */
    @Override
    public void onBackPressed() {
        Fragment createFragment = getSupportFragmentManager().findFragmentByTag(CREATE_FRAGMENT);
        Fragment quantityFragment = getSupportFragmentManager().findFragmentByTag(QUANTITY_FRAGMENT);
        Fragment addressFragment = getSupportFragmentManager().findFragmentByTag(ADDRESS_FRAGMENT);
        Fragment labelFragment = getSupportFragmentManager().findFragmentByTag(LABEL_FRAGMENT);
        Fragment confirmFragment = getSupportFragmentManager().findFragmentByTag(CONFIRM_FRAGMENT);
        if(createFragment != null) {
            replaceShipmentFragment();
            fab.setImageResource(R.drawable.ic_add_black_24dp);
        }
        else if(quantityFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.left_enter, R.anim.right_exit)
                    .replace(R.id.main_container, new CreateShipmentFragment(), CREATE_FRAGMENT)
                    .commit();
        }
        else if(addressFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.left_enter, R.anim.right_exit)
                    .replace(R.id.main_container, new QuantityShipmentFragment(), QUANTITY_FRAGMENT)
                    .commit();
        }
        else if(labelFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.left_enter, R.anim.right_exit)
                    .replace(R.id.main_container, new AddressShipmentFragment(), ADDRESS_FRAGMENT)
                    .commit();
        }
        else if(confirmFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.left_enter, R.anim.right_exit)
                    .replace(R.id.main_container, new LabelShipmentFragment(), LABEL_FRAGMENT)
                    .commit();
        }
        else
            super.onBackPressed();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }
        }
    }

    /**
     * Builds the shipment page address and opens it with a VIEW intent, first restricted to one
     * browser package.
     */
    @Override
    public void onShipmentSelected(String shipment_id) {

        String urlString = BASE_URL_SHIPMENT + shipment_id;

        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(urlString));
        // The new-task flag starts the viewer as its own task rather than inside this activity's
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setPackage("com.android.chrome");
        try {
            // If that browser is not installed, startActivity throws ActivityNotFoundException;
            // clearing the package lets any app that handles the VIEW intent open the link.
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Chrome is not installed
            intent.setPackage(null);
            startActivity(intent);
        }
    }

    /**
     * Sends the plan request off the main thread; the activity's Intent is passed in so the extras
     * stored by earlier steps are readable in doInBackground.
     */
    void createInboundShipmentPlan() {
        new AsyncTask<Intent, Void, String>() {
            @Override
            protected String doInBackground(Intent... params) {
                Intent intent = params[0];
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("Version", Signature.urlEncode("2010-10-01"));
                parameters.put("ShipToCountryCode", Signature.urlEncode("US"));
                // Every value is URL-encoded with the signing helper before it goes into the
                // request map.
                parameters.put("LabelPrepPreference", Signature.urlEncode(intent.getStringExtra(PREF_PREP)));

                // Looks up the chosen address row by id; when no address id extra is present, the
                // id 1 is used.
                Cursor cursor = getContentResolver().query(
                        AmznContract.AddressEntry.CONTENT_URI,
                        AddressShipmentFragment.ADDRESS_COLUMNS,
                        "_id = ?",
                        new String[]{Integer.toString(intent.getIntExtra(ADDRESS_ID, 1))},
                        null);

                //Add address
                if(cursor != null) {
                    // If no row matches, moveToFirst is false and the request goes out without the
                    // ship-from address fields.
                    if (cursor.moveToFirst()) {
                        parameters.put("ShipFromAddress.Name", Signature.urlEncode(cursor.getString(AddressShipmentFragment.COL_NAME)));
                        parameters.put("ShipFromAddress.AddressLine1", Signature.urlEncode(cursor.getString(AddressShipmentFragment.COL_ADDRESS_LINE_1)));
                        parameters.put("ShipFromAddress.City", Signature.urlEncode(cursor.getString(AddressShipmentFragment.COL_CITY)));
                        parameters.put("ShipFromAddress.StateOrProvinceCode", Signature.urlEncode(cursor.getString(AddressShipmentFragment.COL_STATE_CODE)));
                        parameters.put("ShipFromAddress.PostalCode", Signature.urlEncode(cursor.getString(AddressShipmentFragment.COL_POSTAL_CODE)));
                        parameters.put("ShipFromAddress.CountryCode", Signature.urlEncode(cursor.getString(AddressShipmentFragment.COL_COUNTRY_CODE)));
                    }
                    cursor.close();
                }


                String [] skus = intent.getStringArrayExtra(SELECTED_ITEMS);
                int [] quantities = intent.getIntArrayExtra(QUANTITIES);

                // Items are numbered from 1 in the request keys, so the first SKU becomes
                // member.1.SellerSKU with its quantity under member.1.Quantity, the second
                // member.2, and so on.
                for(int i=0; i<skus.length; i++) {
                    parameters.put("InboundShipmentPlanRequestItems.member." + (i+1) + ".SellerSKU", skus[i]);
                    parameters.put("InboundShipmentPlanRequestItems.member." + (i+1) + ".Quantity", Signature.urlEncode(Integer.toString((quantities[i]))));
                }
                // The backend reply, or null, is passed to onPostExecute on the main thread.
                return Utils.backendCall(getBaseContext(), "/FulfillmentInboundShipment/2010-10-01", "CreateInboundShipmentPlan", parameters, null);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Dismissing while allowing state loss avoids an exception if the activity state
                // was saved while the request ran.
                progressFragment.dismissAllowingStateLoss();
                if(s == null) {
                    Toast.makeText(getBaseContext(), "There was a problem creating the shipment plan.", Toast.LENGTH_LONG).show();
                }
                else {
                    // The raw plan reply is stored for createInboundShipment, which parses it when
                    // the user confirms.
                    getIntent().putExtra(SHIPMENT_PLAN, s);
                    mixpanelAPI.track("FBA Shipment Plan Created");
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.right_enter, R.anim.left_exit)
                            .replace(R.id.main_container, new ConfirmShipmentFragment(), CONFIRM_FRAGMENT)
                            .commit();
                }
            }
        }.execute(getIntent());
    }

    /**
     * Creates one shipment per plan found in the stored reply and returns a comma-joined list of
     * the shipment names created, or null if the first request fails or nothing could be created.
     */
    void createInboundShipment() {
        new AsyncTask<Intent,Void,String>() {
            @Override
            protected String doInBackground(Intent... params) {
                String retString = null;
                Intent intent = params[0];
                HashMap<String, String> parameters = new HashMap<>();

                String responseString = intent.getStringExtra(SHIPMENT_PLAN);
                // Jsoup parses the XML reply; select("member") then finds every member element at
                // any depth, plan entries and their nested item entries alike.
                Document doc = Jsoup.parse(responseString);

                Elements items = doc.select("member");
                for(Element item: items) {
                    // Only plan entries carry a ShipmentId, so nested item members are skipped
                    // here.
                    if(item.select("ShipmentId").isEmpty())
                        continue;

                    // The map is reused for each plan; without clearing, item keys from a larger
                    // earlier plan would leak into a smaller one, for example member.3 from a
                    // three-item plan staying in a one-item request.
                    parameters.clear();
                    parameters.put("Version", Signature.urlEncode("2010-10-01"));
                    parameters.put("ShipmentId", Signature.urlEncode(item.select("ShipmentId").first().text()));

                    // Items are taken from this plan's own Items element, and each one's quantity
                    // and SKU go under the same 1-based member number.
                    Elements products = item.select("Items").first().select("member");

                    for(int i=0; i < products.size(); i++) {
                        Element product = products.get(i);
                        parameters.put("InboundShipmentItems.member." + (i + 1) + ".QuantityShipped", Signature.urlEncode(product.select("Quantity").first().text()));
                        parameters.put("InboundShipmentItems.member." + (i + 1) + ".SellerSKU", Signature.urlEncode(product.select("SellerSKU").first().text()));
                    }
                    // Month/day/two-digit year with 12-hour time and an AM/PM marker; the US
                    // locale keeps that marker in English.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy hh:mm a", Locale.US);
                    parameters.put("InboundShipmentHeader.ShipmentName", "SalesTracker FBA (" + simpleDateFormat.format(new Date()) + ")");
                    parameters.put("InboundShipmentHeader.DestinationFulfillmentCenterId", Signature.urlEncode(item.select("DestinationFulfillmentCenterId").first().text()));
                    parameters.put("InboundShipmentHeader.LabelPrepPreference", Signature.urlEncode(intent.getStringExtra(PREF_PREP)));
                    parameters.put("InboundShipmentHeader.ShipmentStatus", Signature.urlEncode("WORKING"));
                    parameters.put("InboundShipmentHeader.IntendedBoxContentsSource", Signature.urlEncode("FEED"));

                    // Queried again for each plan, with the same id-1 default as in the plan
                    // request.
                    Cursor cursor = getContentResolver().query(
                            AmznContract.AddressEntry.CONTENT_URI,
                            AddressShipmentFragment.ADDRESS_COLUMNS,
                            "_id = ?",
                            new String[]{Integer.toString(intent.getIntExtra(ADDRESS_ID, 1))},
                            null);

                    //Add address
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            parameters.put("InboundShipmentHeader.ShipFromAddress.Name", cursor.getString(AddressShipmentFragment.COL_NAME));
                            parameters.put("InboundShipmentHeader.ShipFromAddress.AddressLine1", cursor.getString(AddressShipmentFragment.COL_ADDRESS_LINE_1));
                            parameters.put("InboundShipmentHeader.ShipFromAddress.City", cursor.getString(AddressShipmentFragment.COL_CITY));
                            parameters.put("InboundShipmentHeader.ShipFromAddress.StateOrProvinceCode", cursor.getString(AddressShipmentFragment.COL_STATE_CODE));
                            parameters.put("InboundShipmentHeader.ShipFromAddress.PostalCode", cursor.getString(AddressShipmentFragment.COL_POSTAL_CODE));
                            parameters.put("InboundShipmentHeader.ShipFromAddress.CountryCode", cursor.getString(AddressShipmentFragment.COL_COUNTRY_CODE));
                        }
                        cursor.close();
                    }
                    responseString = Utils.backendCall(getBaseContext(), "/FulfillmentInboundShipment/2010-10-01", "CreateInboundShipment", parameters, null);
                    // A null reply or one holding an ErrorResponse element ends the loop; names
                    // collected so far are still returned, so a failure after one success still
                    // yields a non-null result.
                    if(responseString == null || !Jsoup.parse(responseString).select("ErrorResponse").isEmpty()) {
                        break;
                    }
                    // Builds the result text: one name on the first success, then ", " plus the
                    // next name for each further one.
                    if(retString == null)
                        retString = parameters.get("InboundShipmentHeader.ShipmentName");
                    else
                        retString += ", " + parameters.get("InboundShipmentHeader.ShipmentName");

                }
                return retString;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                progressFragment.dismissAllowingStateLoss();
                if(s == null) {
                    Toast.makeText(getBaseContext(), "There was a problem creating the shipment.", Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getBaseContext(), "The shipment plans " + s + " have been created.", Toast.LENGTH_LONG).show();
                    // Starts the sync service with the shipment flag so the newly created
                    // shipments can appear in the list.
                    Intent intent = new Intent(getBaseContext(), AmznService.class);
                    intent.putExtra("SYNC_SHIPMENTS", true);
                    startService(intent);
                    mixpanelAPI.track("FBA Shipment Created!");
                    // On success the wizard ends by returning to the shipment list.
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.right_enter, R.anim.left_exit)
                            .replace(R.id.main_container, new ShipmentFragment(), SHIPMENT_FRAGMENT)
                            .commit();
                }
            }
        } .execute(getIntent());
    }

}

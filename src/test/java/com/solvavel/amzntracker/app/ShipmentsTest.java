package com.solvavel.amzntracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solvavel.amzntracker.app.FBAShipment.ShipmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShipmentsTest {

    /**
     * Syncs the account before the activity is built, then waits until the adapter reports at
     * least one shipment. Layout runs last so the rows exist as child views for row() to find.
     */
    private static ShipmentActivity open(String seller, String token) throws Exception {
        AppHost.addAccountAndSync(seller, token);
        ShipmentActivity activity = Robolectric.buildActivity(ShipmentActivity.class).setup().get();
        AppHost.idleUntil(() -> list(activity).getAdapter().getItemCount() > 0, 10);
        AppHost.layout(activity);
        return activity;
    }

    /**
     * The shipment list and each wizard step's list are all looked up under this id.
     */
    private static RecyclerView list(ShipmentActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.bottom_sheet);
    }

    /** The row that shows the given shipment name. */
    private static View row(ShipmentActivity activity, String name) {
        // Only laid-out children are scanned, so a row beyond the visible area is not found and
        // the lookup fails with an AssertionError naming it.
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.shipment_id_text))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int color(View view, int id) {
        return ((TextView) view.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void listShowsShipmentsWithCountsColoursItemsAndSellerCentralLinks() throws Exception {
        ShipmentActivity activity = open(AppHost.SELLER_1, AppHost.TOKEN_1);
        // Expected colours are resolved through the activity's resources, so they compare as the
        // same int values that getCurrentTextColor returns.
        int green = activity.getResources().getColor(android.R.color.holo_green_dark);
        int orange = activity.getResources().getColor(android.R.color.holo_orange_dark);
        int red = activity.getResources().getColor(android.R.color.holo_red_dark);

        View spring = row(activity, "Spring restock");
        // Status, then the inventory, sold and received texts, joined with spaces. This is a
        // WORKING shipment with 2, 30 and 0, shown with a green status and a red received count.
        assertEquals("WORKING 2 30 0", text(spring, R.id.shipment_status) + " " + text(spring, R.id.inventoryTextView)
                + " " + text(spring, R.id.soldTextView) + " " + text(spring, R.id.receivedTextView));
        assertEquals(green, color(spring, R.id.shipment_status));
        assertEquals(red, color(spring, R.id.receivedTextView));
        View march = row(activity, "March kitchen");
        assertEquals("RECEIVING 2 42 40", text(march, R.id.shipment_status) + " " + text(march, R.id.inventoryTextView)
                + " " + text(march, R.id.soldTextView) + " " + text(march, R.id.receivedTextView));
        // RECEIVING shows orange. The February shipment, refused as CLOSED in the label test,
        // shows a red status but a green received count.
        assertEquals(orange, color(march, R.id.shipment_status));
        View toys = row(activity, "February toys");
        assertEquals(red, color(toys, R.id.shipment_status));
        assertEquals(green, color(toys, R.id.receivedTextView));

        // The first tap on expand shows the nested item list; its two children only exist after
        // the next layout pass.
        spring.findViewById(R.id.expand).performClick();
        RecyclerView items = (RecyclerView) spring.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, items.getVisibility());
        AppHost.layout(activity);
        assertEquals(2, items.getChildCount());
        // Each item row's texts are joined in order, so this checks one item's name, sent count 20
        // and received count 0, spacing included.
        assertTrue(AppHost.texts(items).toString().contains("Stainless Steel Vegetable Peeler, Sent , 20,   Received , 0"));
        // A second tap collapses the list; the test waits for GONE rather than asserting it at
        // once.
        spring.findViewById(R.id.expand).performClick();
        AppHost.idleUntil(() -> items.getVisibility() == View.GONE, 5);

        // The shipment's Seller Central page, ending in its id, is expected both from tapping the
        // id text and from tapping the whole row.
        String page = "https://sellercentral.amazon.com/gp/fba/inbound-shipment-workflow/index.html/ref=ag_fbaisw_btn_fbasqs#FBAKXQPT512";
        spring.findViewById(R.id.shipment_id_text).performClick();
        // getNextStartedActivity consumes the intent, so the second check sees the one the row
        // click starts, not this one.
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
        spring.performClick();
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLabelOpensAsAPdfAndALabelRefusalIsShown() throws Exception {
        ShipmentActivity activity = open(AppHost.SELLER_1, AppHost.TOKEN_1);
        // The public downloads directory is made before the tap; mkdirs leaves an existing one
        // alone.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        View spring = row(activity, "Spring restock");
        spring.findViewById(R.id.label).performClick();
        // The progress bar shows as soon as the label is tapped and hides when the request ends,
        // which is what the wait below keys on.
        assertEquals(View.VISIBLE, spring.findViewById(R.id.progress_bar).getVisibility());
        AppHost.idleUntil(() -> spring.findViewById(R.id.progress_bar).getVisibility() == View.GONE, 10);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        // The file is read as ISO-8859-1 so each byte maps to one char and the binary parts of the
        // PDF can't fail decoding; its header and plain-text lines can then be matched.
        String pdf = new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("Shipment FBAKXQPT512: Spring restock") && pdf.contains("SKU KT-WHISK-02 x 10"));

        View toys = row(activity, "February toys");
        toys.findViewById(R.id.label).performClick();
        AppHost.idleUntil(() -> toys.findViewById(R.id.progress_bar).getVisibility() == View.GONE, 10);
        // A shipment with status CLOSED is refused, and the reason appears as a toast.
        assertEquals("Shipment FBAWQNCL903 can't be labelled. Reason: its status is CLOSED", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the FAB; with the step incomplete, checks its message and that the step stays. */
    private static void next(ShipmentActivity activity, String refusal, String step) throws Exception {
        // Clearing toasts first means the one read below can only come from this tap.
        ShadowToast.reset();
        activity.findViewById(R.id.fab).performClick();
        // The condition is always true, so this only lets pending work run before the checks.
        AppHost.idleUntil(() -> true, 1);
        // A null refusal skips the toast check, for taps expected to advance. The tag check then
        // names the next step, or the same step when the tap must be refused.
        if (refusal != null) {
            assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        }
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(step));
        // Lays out the step now shown so its list has children to click.
        AppHost.layout(activity);
    }

    @Test
    public void theWizardCreatesAShipmentOnTheServer() throws Exception {
        ShipmentActivity activity = open(AppHost.SELLER_2, AppHost.TOKEN_2);
        String prefix = "com.example.AmznTracer.app.";
        // The first FAB tap on the shipments screen opens the create step itself.
        next(activity, null, prefix + "CREATE_FRAGMENT");
        // A second tap with nothing picked is refused, and the create step stays.
        next(activity, "Please selected at least one item.", prefix + "CREATE_FRAGMENT");
        RecyclerView products = list(activity);
        products.getChildAt(0).performClick();
        products.getChildAt(1).performClick();
        AppHost.layout(activity);
        next(activity, null, prefix + "QUANTITY_FRAGMENT");
        // Going back from quantities returns to the create step. After that the test picks both
        // products again before the quantity step is expected.
        activity.onBackPressed();
        AppHost.idleUntil(() -> true, 1);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(prefix + "CREATE_FRAGMENT"));
        AppHost.layout(activity);
        products = list(activity);
        products.getChildAt(0).performClick();
        products.getChildAt(1).performClick();
        next(activity, null, prefix + "QUANTITY_FRAGMENT");

        next(activity, "Please set all quantities.", prefix + "QUANTITY_FRAGMENT");
        RecyclerView quantities = list(activity);
        ((EditText) quantities.getChildAt(0).findViewById(R.id.quantityEditText)).setText("12");
        EditText second = (EditText) quantities.getChildAt(1).findViewById(R.id.quantityEditText);
        // Typing and then clearing the second quantity checks that an emptied field counts as
        // unset, not as its last value.
        second.setText("30");
        second.setText("");
        next(activity, "Please set all quantities.", prefix + "QUANTITY_FRAGMENT");
        ((EditText) list(activity).getChildAt(1).findViewById(R.id.quantityEditText)).setText("30");
        next(activity, null, prefix + "ADDRESS_FRAGMENT");

        next(activity, "Please select an address.", prefix + "ADDRESS_FRAGMENT");
        RecyclerView addresses = list(activity);
        // An address row shows its name, street, city, and state with postcode as four texts.
        assertEquals("[Green Yard Co, 9 Elm Ave, Madison, WI 53703]", AppHost.texts(addresses.getChildAt(0)).toString());
        addresses.getChildAt(0).performClick();
        next(activity, null, prefix + "LABEL_FRAGMENT");

        // The label step refuses to move on until someone is chosen to prep the items; the seller
        // option is picked next.
        next(activity, "Please select who your prefer to prep your items.", prefix + "LABEL_FRAGMENT");
        activity.findViewById(R.id.seller_layout).performClick();
        // The FAB is tapped directly rather than through next(), because the confirm step appears
        // only after the plan comes back; the wait below polls for its tag.
        activity.findViewById(R.id.fab).performClick();
        AppHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(prefix + "CONFIRM_FRAGMENT") != null, 10);
        AppHost.layout(activity);
        View plan = list(activity).getChildAt(0);
        String shipmentId = text(plan, R.id.shipment_id_text);
        assertEquals("SELLER_LABEL", text(plan, R.id.shipment_status));
        // The plan shows 2 items and 42 units, the quantities 12 + 30 set above.
        assertEquals("2 42", text(plan, R.id.inventoryTextView) + " " + text(plan, R.id.soldTextView));
        plan.performClick();
        // Clicking the plan row expands it to the two picked products.
        assertEquals(2, ((RecyclerView) plan.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        // The last tap sends the plan; a toast starting with this text marks that it went through.
        activity.findViewById(R.id.fab).performClick();
        AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("The shipment plans SalesTracker FBA ("), 10);
        assertEquals("WORKING", AppHost.api.shipment(shipmentId).status);
        assertEquals("Green Yard Co", AppHost.api.shipment(shipmentId).from[0]);
        // Running the started services carries out the sync. The list then shows the new shipment
        // under its server-side name, with received 0.
        AppHost.runStartedServices();
        AppHost.layout(activity);
        String name = AppHost.api.shipment(shipmentId).name;
        assertEquals("WORKING", text(row(activity, name), R.id.shipment_status));
        assertEquals("2 42 0", text(row(activity, name), R.id.inventoryTextView) + " " + text(row(activity, name), R.id.soldTextView)
                + " " + text(row(activity, name), R.id.receivedTextView));
    }
}

/*
 * Checks that the wish list screen requests the slug from its param, shows each product, and
 * reports row checkbox clicks back to Store. The wish list JSON is served by a MockWebServer, and
 * CatalogShareTest's start, waitFor and shown helpers drive the screen.
 */
package com.dormetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.dormetix.request.Urls;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    final MockWebServer shop = new MockWebServer();

    @After
    public void tearDown() throws IOException {
        shop.shutdown();
    }

    @Test
    public void checkingRowsReportsProductIdsToStore() throws Exception {
        shop.enqueue(new MockResponse().setBody("{\"wishlist\":["
                + "{\"id\":1,\"title\":\"Shoe\",\"price\":\"499\",\"url\":\"a/one.jpg\"},"
                + "{\"id\":2,\"title\":\"Hat\",\"price\":\"99\",\"url\":\"b/two.jpg\"}]}"));
        // The response is queued and Urls.wishlist is set before the screen launches, because
        // onCreate sends the request at once.
        shop.start();
        Urls.wishlist = shop.url("/stores/stores/").toString();
        Store store = CatalogShareTest.start(Store.class, "store=mine");
        CatalogShareTest.waitFor(() -> store.wishlist.getChildCount() == 2);
        assertEquals("/stores/stores/mine", shop.takeRequest().getPath());
        assertEquals(Arrays.asList("Shoe", "Hat"), CatalogShareTest.shown(store.wishlist, R.id.title));
        assertEquals(Arrays.asList("INR 499", "INR 99"), CatalogShareTest.shown(store.wishlist, R.id.price));

        CheckBox second = store.wishlist.getChildAt(1).findViewById(R.id.selectImage);
        // One click ticks product id 2, adding "2" to selectedIds and setting the model's flag;
        // the next click undoes both.
        second.performClick();
        assertEquals(Collections.singletonList("2"), store.selectedIds);
        assertTrue(store.productModelsArray.get(1).isChecked());
        second.performClick();
        assertTrue(store.selectedIds.isEmpty());
        assertFalse(store.productModelsArray.get(1).isChecked());

        // After the list changes, the rebound row shows its product's flag and reports nothing.
        second.performClick();
        store.productModelsArray.remove(0);
        store.wishListAdapter.notifyDataSetChanged();
        CatalogShareTest.waitFor(() -> store.wishlist.getChildCount() == 1);
        // The rebound checkbox takes the model's true flag, and selectedIds still holds a single
        // "2", so binding alone called neither checked nor UnChecked.
        assertTrue(((CheckBox) store.wishlist.getChildAt(0).findViewById(R.id.selectImage)).isChecked());
        assertEquals(Collections.singletonList("2"), store.selectedIds);
    }
}

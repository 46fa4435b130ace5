/*
 * Robolectric tests for the catalog screen CatalogShare and for
 * ApplicationController.startActivity, with MockWebServer instances in place of the shop API and
 * the image host. Each test points Urls.catalog at the local shop server and launches a screen the
 * way the app does. It then idles the main looper until the asynchronous response has been
 * applied. The share tests also route the image host through a JVM-wide ProxySelector, redirect
 * external storage and reset Glide and FileProvider state, so tearDown restores the proxy and
 * shuts down Glide and both servers. StoreTest reuses the start, waitFor and shown helpers.
 */
package com.dormetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.dormetix.request.Urls;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CatalogShareTest {
    /**
     * Catalog id "7" names the Catalog_7 folder that the shared images are expected in, and the
     * url fields end in one.jpg and two.jpg, which the image dispatcher tells apart.
     */
    static final String CATALOG = "{\"catalog\":{\"id\":\"7\",\"catalog_name\":\"Summer\",\"product_images\":["
            + "{\"id\":1,\"title\":\"Shoe\",\"price\":\"499\",\"url\":\"a/one.jpg\"},"
            + "{\"id\":2,\"title\":\"Hat\",\"price\":\"99\",\"url\":\"b/two.jpg\"}]}}";
    final MockWebServer shop = new MockWebServer();
    final MockWebServer images = new MockWebServer();
    /**
     * Kept so tearDown can put back the JVM-wide proxy selector that catalogWithImages replaces.
     */
    ProxySelector defaultProxy = ProxySelector.getDefault();
    /**
     * Set by a test before calling catalogWithImages to make the image server answer 404 for
     * one.jpg.
     */
    boolean oneIsMissing;

    @Before
    public void setUp() throws IOException {
        shop.start();
        // Screens append the slug to this base, so "catalog=summer" is requested as
        // /catalogApi/summer.
        Urls.catalog = shop.url("/catalogApi/").toString();
    }

    @After
    public void tearDown() throws IOException {
        ProxySelector.setDefault(defaultProxy);
        // Glide keeps one process-wide instance, so it is torn down to let the next test init its
        // own.
        Glide.tearDown();
        shop.shutdown();
        images.shutdown();
    }

    /** Idles the main looper, bounded, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 25 ms real sleep plus 25 ms of looper time, about five seconds, so
        // background threads and the posts they make to the main thread both get to run; the final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the named screen the way the app does, through ApplicationController. */
    static <T extends Activity> T start(Class<T> screen, String param) {
        // A plain activity acts as the caller, so the intent fired by startActivity can be read
        // back from its shadow and used to build the real screen.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(ApplicationController.startActivity(screen.getName(), caller, param));
        return Robolectric.buildActivity(screen, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, in display order, so callers
     * first wait for the child count they expect.
     */
    static List<String> shown(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void startActivityPassesParamOrReturnsFalse() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(ApplicationController.startActivity("com.dormetix.CatalogShare", caller, "catalog=summer"));
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(CatalogShare.class.getName(), intent.getComponent().getClassName());
        assertEquals("catalog=summer", intent.getStringExtra("param"));

        // An unknown class name yields false and starts nothing, so the next started activity is
        // null.
        assertFalse(ApplicationController.startActivity("com.dormetix.Missing", caller, "catalog=summer"));
        assertNull(shadowOf(caller).getNextStartedActivity());
    }

    @Test
    public void catalogShowsEachProduct() throws Exception {
        shop.enqueue(new MockResponse().setBody(CATALOG));
        CatalogShare screen = start(CatalogShare.class, "catalog=summer");
        // Waits for laid-out rows rather than the model list, so the adapter's binding is covered
        // too.
        waitFor(() -> screen.wishlist.getChildCount() == 2);
        assertEquals("/catalogApi/summer", shop.takeRequest().getPath());
        assertEquals(Arrays.asList("Shoe", "Hat"), shown(screen.wishlist, R.id.title));
        assertEquals(Arrays.asList("INR 499", "INR 99"), shown(screen.wishlist, R.id.price));
        assertEquals("http://images.shopfront.example/images/500/a/one.jpg",
                screen.productModelsArray.get(0).getProductImage());
    }

    @Test
    public void paramWithoutSlugAndEmptyCatalogShowNoRows() throws Exception {
        shop.enqueue(new MockResponse().setBody("{\"catalog\":{\"id\":\"7\",\"product_images\":[]}}"));
        // Without "=" the slug stays empty and the request goes to the bare base path.
        CatalogShare screen = start(CatalogShare.class, "catalog");
        assertEquals("/catalogApi/", shop.takeRequest().getPath());
        // With no rows expected there is nothing on screen to wait for, so the test waits for the
        // call to finish and then idles the looper to run any posted UI work before reading the
        // count.
        waitFor(() -> screen.client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, screen.wishlist.getAdapter().getItemCount());
    }

    @Test
    public void upArrowClosesScreen() {
        shop.enqueue(new MockResponse().setBody(CATALOG));
        CatalogShare screen = start(CatalogShare.class, "catalog=summer");
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    /** Serves JPEGs for the image host; the first product's image comes late, or is missing. */
    CatalogShare catalogWithImages() throws Exception {
        // A tiny real JPEG, so the downloaded bytes decode as an image.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        final Buffer jpeg = new Buffer();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg.outputStream());
        images.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Each response gets a clone, because serving a Buffer consumes it and every
                // request needs the full bytes.
                MockResponse response = new MockResponse().setBody(jpeg.clone());
                if (oneIsMissing && request.getRequestLine().contains("one.jpg")) {
                    return new MockResponse().setResponseCode(404);
                }
                // Delaying one.jpg by a second makes the two downloads finish out of list order,
                // which is why the share tests compare URI sets rather than order.
                return request.getRequestLine().contains("one.jpg") ? response.setBodyDelay(1, TimeUnit.SECONDS) : response;
            }
        });
        images.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Requests to the image host in the fixed image URLs go through the image server
                // as an HTTP proxy, while the shop server is reached directly.
                return Collections.singletonList(uri.getHost().equals("images.shopfront.example")
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(images.getHostName(), images.getPort()))
                        : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        // External storage is set to the parent of the Pictures folder and marked mounted, so
        // saved files land in the same tree the assertions read.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the roots it resolved in a static map; each test has its own storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Lets both images download at once, as on a phone with more cores than this machine.
        Glide.init(RuntimeEnvironment.getApplication(), new GlideBuilder().setSourceExecutor(GlideExecutor.newUnlimitedSourceExecutor()));
        shop.enqueue(new MockResponse().setBody(CATALOG));
        // The screen is started only after the proxy, storage and Glide are set up, because its
        // image loads need all three.
        CatalogShare screen = start(CatalogShare.class, "catalog=summer");
        // Returns once both products are parsed; image downloads may still be running.
        waitFor(() -> screen.productModelsArray.size() == 2);
        return screen;
    }

    static Intent share(CatalogShare screen) throws InterruptedException {
        screen.share.performClick();
        // peek leaves the intent in place, so the following get returns it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void shareSendsEveryImageOnceInOneIntent() throws Exception {
        CatalogShare screen = catalogWithImages();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = share(screen);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        assertEquals("image/jpeg", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Each URI is the fileprovider pictures path, then Catalog_ plus the catalog id, then the
        // last segment of the product url, so "a/one.jpg" becomes Catalog_7/one.jpg.
        List<Uri> expected = Arrays.asList(
                Uri.parse("content://com.dormetix.fileprovider/pictures/shopfront/Catalog_7/one.jpg"),
                Uri.parse("content://com.dormetix.fileprovider/pictures/shopfront/Catalog_7/two.jpg"));
        List<Uri> sent = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, sent.size());
        assertTrue(sent.containsAll(expected));
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shopfront/Catalog_7");
        // Checks that the saved files hold bytes, not just that their URIs were listed.
        assertTrue(new File(folder, "one.jpg").length() > 0 && new File(folder, "two.jpg").length() > 0);

        // A second share must still send each image exactly once, so URIs from the first share are
        // not carried over.
        sent = share(screen).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, sent.size());
        assertTrue(sent.containsAll(expected));
    }

    @Test
    public void shareSendsTheSavedImagesWhenOthersFailToLoadOrSave() throws Exception {
        oneIsMissing = true;
        CatalogShare screen = catalogWithImages();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With one.jpg answering 404, only the image that was saved is sent.
        assertEquals(Collections.singletonList(Uri.parse("content://com.dormetix.fileprovider/pictures/shopfront/Catalog_7/two.jpg")),
                share(screen).getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // A plain file where the shopfront folder goes: no image can be saved, and none is sent.
        File shopfront = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shopfront");
        // Removes the saved image and its folders so that a plain file can take the folder's
        // place.
        assertTrue(new File(shopfront, "Catalog_7/two.jpg").delete() && new File(shopfront, "Catalog_7").delete()
                && shopfront.delete() && shopfront.createNewFile());
        screen.share.performClick();
        // No intent is expected, so the test waits for four entries under the "imageLocation" log
        // tag as a sign the attempt has ended, then checks that nothing started.
        waitFor(() -> ShadowLog.getLogsForTag("imageLocation").size() == 4);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void shareAsksPermissionOrToastsWithoutApp() throws Exception {
        CatalogShare screen = catalogWithImages();
        screen.share.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the storage permission the click only asks for it: the permission request is the
        // one activity started, and no share intent follows.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(shadowOf(screen).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric then starts only intents that resolve to a registered activity; with no
        // share target present, the screen shows its install toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.share.performClick();
        waitFor(() -> "Kindly install whatsapp first".equals(ShadowToast.getTextOfLatestToast()));
    }
}

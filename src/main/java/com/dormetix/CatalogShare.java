/*
 * Shows the products of one catalog in a two-column staggered grid and shares their images as JPEG
 * files. onCreate takes the slug from the "param" extra, sets up the list and the share button,
 * then calls getCatalog, which fetches the catalog JSON with OkHttp and fills productModelsArray
 * on the UI thread. A tap on share, once write storage permission is held, loads each product
 * image with Glide, writes it through saveImage under the public Pictures folder and collects a
 * content URI for each saved file. When every load has either been saved or has failed, one
 * ACTION_SEND_MULTIPLE intent carries all saved images.
 */
package com.dormetix;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dormetix.adapter.CatalogListAdapter;
import com.dormetix.model.ProductModel;
import com.dormetix.request.Urls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogShare extends AppCompatActivity {
    private RecyclerView.LayoutManager layoutManager;
    RecyclerView wishlist;
    GridLayoutManager gridLayoutManager;
    CatalogListAdapter catalogAdapter;
    ArrayList<ProductModel> productModelsArray;
    OkHttpClient client = new OkHttpClient();
    /**
     * Stays empty when the param has no "=", and the request then goes to Urls.catalog with
     * nothing appended.
     */
    String slug = "";
    String catalogName;
    String[] separated;
    ImageView share;
    String catalogId;
    /**
     * Full image URLs of the current share round; its size is the number of Glide callbacks
     * expected before sharing.
     */
    ArrayList<String> imageUrlSelect ;
    /**
     * Content URIs of the images saved so far in the current round; this list is what the share
     * intent sends.
     */
    ArrayList<Uri> imageLocation;
    /**
     * Loads or saves that failed in the current round; added to the size of imageLocation, it
     * tells when every callback has arrived.
     */
    int failedImages;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_share);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        String stringText = getIntent().getStringExtra("param");
        wishlist = findViewById(R.id.wishlist);
        share = findViewById(R.id.share);
        imageLocation = new ArrayList<>();
        if(stringText.length()>0){
            // Example: "slug=summer" splits to ["slug", "summer"] and sets slug to "summer"; with
            // "a=b=c" the slug is "b".
            separated = stringText .split("=");
            if(separated.length>1){
                slug = separated[1];
            }
        }
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        wishlist.setLayoutManager(layoutManager);
        productModelsArray = new ArrayList<>();
        // The adapter holds the same list object that getCatalog appends to, so
        // notifyDataSetChanged there shows the new rows without replacing the adapter.
        catalogAdapter = new CatalogListAdapter(this, productModelsArray,this);
        wishlist.setAdapter(catalogAdapter);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Without permission the system request is shown and nothing is shared on this tap;
            // the user has to tap again after granting.
            if (isStoragePermissionGranted()) {
                // Before the catalog has loaded, or when it had no images, the tap does nothing.
                if (productModelsArray.size() > 0) {
                    Log.e("length", productModelsArray.size() + "");
                    ArrayList<String> imageUrlname = new ArrayList<>();
                    // New lists and a zeroed counter on each tap, so the completion check below
                    // counts only this round's images.
                    imageUrlSelect = new ArrayList<>();
                    imageLocation = new ArrayList<>();
                    failedImages = 0;
                    for (int i = 0; i < productModelsArray.size(); i++) {
                        ProductModel productModel = productModelsArray.get(i);
                        // Index i in both lists belongs to the same product, which keeps each URL
                        // paired with its file name in the loop below.
                        imageUrlSelect.add(productModel.getProductImage());
                        imageUrlname.add(productModel.getImage());
                    }
                    if (imageUrlSelect.size() > 0) {
                        for (int i = 0; i < imageUrlSelect.size(); i++) {
                            final String filename = imageUrlname.get(i);
                            String selectimageUrl = imageUrlSelect.get(i);
                            // Glide delivers these callbacks on the main thread, so the shared
                            // lists and the counter are updated one callback at a time.
                            Glide.with(CatalogShare.this).asBitmap().load(selectimageUrl).into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // Files go under Pictures/shopfront/Catalog_<id>, which needs
                                    // getCatalog to have set catalogId first. A null resource
                                    // is a failed download.
                                    String imagePath = resource == null ? null : saveImage(resource, filename, "/shopfront/Catalog_" + catalogId);
                                    if (imagePath != null) {
                                        Log.e("SavedPath", imagePath);
                                        // Turns the file path into a content URI that the
                                        // receiving app can read; getUriForFile throws
                                        // IllegalArgumentException when the path is not covered by
                                        // that provider's configured paths.
                                        Uri imageUri = FileProvider.getUriForFile(CatalogShare.this, "com.dormetix.fileprovider", new File(imagePath));
                                        imageLocation.add(imageUri);
                                    } else {
                                        failedImages++;
                                    }
                                    Log.e("imageLocation", imageLocation.size() + "");
                                    // Share the saved images once every one of them is saved or
                                    // has failed
                                    if (imageLocation.size() + failedImages == imageUrlSelect.size() && imageLocation.size() > 0) {
                                        Intent waIntent = new Intent();
                                        waIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                        waIntent.putExtra(Intent.EXTRA_TEXT, "");
                                        waIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageLocation);
                                        waIntent.setType("image/jpeg");
                                        // Lets the receiving app read the content URIs in
                                        // EXTRA_STREAM.
                                        waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        try {
                                            startActivity(waIntent);
                                        } catch (ActivityNotFoundException ex) {
                                            Toast.makeText(CatalogShare.this, "Kindly install whatsapp first", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    // A failed load takes the same path with a null bitmap, so the
                                    // failure counter still advances and the share check still
                                    // runs.
                                    onResourceReady(null, null);
                                }
                            });
                        }
                    } else {
                        Toast.makeText(CatalogShare.this, "Select Image to share", Toast.LENGTH_LONG).show();
                    }
                }
            }
            }
        });
        getCatalog();
    }

    /**
     * Loads the catalog for slug asynchronously. Network failures are only logged and leave the
     * list empty.
     */
    public void getCatalog() {
        Request request = new Request.Builder()
                .url(Urls.catalog+slug)
                .header("Accept","application/json")
                .header("Content-Type","application/json")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Log.e("ERR", e.getMessage() + "");
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on OkHttp's background thread; only the resulting string
                // is handed to the UI thread, where the list and adapter are touched.
                final String mMessage = response.body().string();
                CatalogShare.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Expected shape: an object whose "catalog" holds "id", "catalog_name"
                            // and a "product_images" array of objects with "id", "title", "url"
                            // and "price".
                            JSONObject json2 = new JSONObject(mMessage);
                            json2 = json2.getJSONObject("catalog");
                            Log.e("ERR",json2.length()+"");
                            JSONArray productImages = json2.getJSONArray("product_images");
                            // An empty product_images array makes this throw JSONException, caught
                            // below, so no products are added and catalogId stays unset.
                            json2.getJSONArray("product_images").getJSONObject(0);
                            for (int i = 0; i < productImages.length(); i++) {
                               JSONObject dataObj = productImages.getJSONObject(i);
                                // Assigned inside the loop, so catalogName and catalogId are set
                                // only when there is at least one image.
                                catalogName = json2.getString("catalog_name");
                                catalogId = json2.getString("id");
                               String image = dataObj.getString("url");
                               // Example: a url of "products/red/shoe.jpg" gives "shoe.jpg" as the
                               // last segment, which becomes the saved file name.
                               String[] urlSegments = image.split("\\/");
                                ProductModel productModel = new ProductModel();
                                productModel.setProductId(dataObj.getInt("id"));
                                productModel.setProductName(dataObj.getString("title"));
                                // The relative url is appended to a fixed image host path to form
                                // the URL Glide downloads.
                                productModel.setProductImage("http://images.shopfront.example/images/500/"+dataObj.getString("url"));
                                productModel.setImage(urlSegments[urlSegments.length - 1]);
                                productModel.setProductPrice("INR "+dataObj.getString("price"));
                                productModelsArray.add(productModel);
                            }
                            // One refresh after all rows are added rather than one per row.
                            catalogAdapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the absolute path of the written JPEG, or null when the target falls outside
     * Pictures, its folder cannot be created or the file cannot be written.
     */
    private String saveImage(Bitmap finalBitmap, String image_name, String pathfolder) {
        Log.e("dir",pathfolder);
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File myDir = new File(picturesDir + pathfolder);
        File file = new File(myDir, image_name);
        String path;
        // The canonical checks reject names such as "../x.jpg" that would resolve outside the
        // catalog folder; the folder is created only after both checks pass.
        if (isWithin(picturesDir, myDir) && isWithin(myDir, file) && (myDir.exists() || myDir.mkdirs())) {
            path = file.getAbsolutePath();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    // Quality 100; a false return from compress is turned into an IOException so
                    // it takes the same failure path as a write error.
                    if (!finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                        throw new IOException("JPEG not written");
                    }
                } finally {
                    // Closing in finally releases the stream even when compress fails or throws.
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            Log.e("path",path);
            // Broadcasts a media scan so the new file shows up in gallery apps.
            galleryAddPic(path);
        } else {
            // The target lies outside the pictures folder or the folder could not be created
            path = null;
        }
        return path;
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved before
     * the test. Appending the separator makes base itself and siblings such as "Pictures2" fail.
     * Example: base /x/Pictures and child /x/Pictures/../a.jpg resolve to /x/a.jpg, so the result
     * is false.
     */
    private static boolean isWithin(File base, File child) {
        try {
            String basePath = base.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            return childPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void galleryAddPic(String imagePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(imagePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns true at once when the app may write to shared storage; on API 23 and up without the
     * permission it opens the system request with code 1 and returns false.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(CatalogShare.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final int REQUEST_ID_MULTIPLE_PERMISSIONS = grantResults[0];
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the toolbar up arrow enabled in onCreate, closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Loads one wish list from the server and shows it in a RecyclerView, keeping the ids of the rows
 * the user ticks. The slug is taken from the "param" extra of the launching intent. onCreate gives
 * the adapter the same productModelsArray that getWishList later fills, so the response only has
 * to append to that list and notify the adapter. The HTTP call runs on OkHttp's threads, and
 * parsing and list changes are posted to the UI thread. checked and UnChecked keep selectedIds in
 * step with the rows the adapter reports.
 */
package com.dormetix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dormetix.adapter.WishListAdapter;
import com.dormetix.model.ProductModel;
import com.dormetix.request.Urls;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the products of one wish list; WishListAdapter reports each checked or unchecked row here.
 */
public class Store extends AppCompatActivity {
    RecyclerView wishlist;
    WishListAdapter wishListAdapter;
    ArrayList<ProductModel> productModelsArray;
    /**
     * Ids of the ticked rows in click order; being a list, the same id is stored twice if it is
     * added twice.
     */
    ArrayList<String> selectedIds = new ArrayList<>();
    OkHttpClient client = new OkHttpClient();
    String slug = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        // The param looks like "key=slug", as for CatalogShare.
        String[] separated = getIntent().getStringExtra("param").split("=");
        // For "store=mine" the slug becomes "mine"; a param with no "=" splits into one element,
        // so the slug stays empty and the request goes to Urls.wishlist alone.
        if (separated.length > 1) {
            slug = separated[1];
        }
        wishlist = findViewById(R.id.wishlist);
        wishlist.setLayoutManager(new LinearLayoutManager(this));
        productModelsArray = new ArrayList<>();
        // The adapter holds this very list instance, so products appended in getWishList appear
        // once notifyDataSetChanged runs.
        wishListAdapter = new WishListAdapter(this, productModelsArray, this);
        wishlist.setAdapter(wishListAdapter);
        getWishList();
    }

    /**
     * Fetches the wish list for the current slug and fills the list on the UI thread.
     */
    public void getWishList() {
        Request request = new Request.Builder()
                .url(Urls.wishlist + slug)
                .header("Accept", "application/json")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the OkHttp thread, because reading it can block; only
                // the finished string is handed to the UI thread.
                final String mMessage = response.body().string();
                // Posted to the UI thread because productModelsArray backs the adapter, and views
                // may only change there.
                Store.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray products = new JSONObject(mMessage).getJSONArray("wishlist");
                            for (int i = 0; i < products.length(); i++) {
                                JSONObject dataObj = products.getJSONObject(i);
                                ProductModel productModel = new ProductModel();
                                productModel.setProductId(dataObj.getInt("id"));
                                productModel.setProductName(dataObj.getString("title"));
                                // A url field of "a/one.jpg" is appended to the image host's fixed
                                // 500 path to form the full image URL.
                                productModel.setProductImage("http://images.shopfront.example/images/500/" + dataObj.getString("url"));
                                // A price of "499" is stored for display as "INR 499".
                                productModel.setProductPrice("INR " + dataObj.getString("price"));
                                productModelsArray.add(productModel);
                            }
                            // Called once after every product is read; a JSONException jumps past
                            // it to the catch.
                            wishListAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    public void checked(String id) {
        selectedIds.add(id);
    }

    public void UnChecked(String id) {
        // remove(Object) drops only the first equal id and does nothing when the id is absent.
        selectedIds.remove(id);
    }
}

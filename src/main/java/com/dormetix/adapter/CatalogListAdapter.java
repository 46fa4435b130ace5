/*
 * Displays a list of products in a RecyclerView, one row each with an image, a name and a price.
 * onCreateViewHolder inflates a row and its holder finds the child views once; onBindViewHolder
 * then fills them from the product at that position, with Glide fetching the image from its
 * address. The adapter reads the list it was given directly, so edits to that list show only after
 * the RecyclerView is told of them.
 */
package com.dormetix.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dormetix.R;
import com.dormetix.model.ProductModel;

import java.util.ArrayList;
import java.util.List;

public class CatalogListAdapter extends RecyclerView.Adapter<CatalogListAdapter.CustomViewHolder> {
    private List<ProductModel> productItemList;
    private Context mContext;
    private Activity act;
    String TAG = "ProductAdapter";

    public CatalogListAdapter(Context mContext, ArrayList<ProductModel> productItemList, Activity act) {
        this.productItemList = productItemList;
        this.mContext = mContext;
        this.act = act;
    }

    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.catalog_list_item_layout, viewGroup, false);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        ProductModel pi = productItemList.get(i);
        String imgUrl = pi.getProductImage();
        // Glide loads into the holder's ImageView, replacing whatever image an earlier bind put
        // there.
        Glide.with(mContext).load(imgUrl).into(customViewHolder.img);
        customViewHolder.title.setText(pi.getProductName());
        customViewHolder.price.setText(pi.getProductPrice());
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving zero rows.
        return (null != productItemList ? productItemList.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an id follows the row slot rather than the product.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so RecyclerView only recycles a holder back into
        // the same position.
        return position;
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected ImageView img;
        protected RelativeLayout linearLayout;
        protected TextView price;
        protected TextView stock;
        public CustomViewHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.title);
            this.img = view.findViewById(R.id.img);
            this.linearLayout = view.findViewById(R.id.linearLayout);
            this.price                 = view.findViewById(R.id.price);

        }
    }
}

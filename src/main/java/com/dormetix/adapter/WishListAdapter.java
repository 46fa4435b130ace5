/*
 * Shows wishlist products in a RecyclerView with an image, name, price and a checkbox per row.
 * Holders find their views once when created; each bind fills them from the product at that
 * position and wires the checkbox. Toggling a box records the choice in two places: the host Store
 * activity, which is told the product id, and the ProductModel's own flag, which the next bind
 * reads back. The context passed in must therefore be a Store.
 */
package com.dormetix.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dormetix.R;
import com.dormetix.Store;
import com.dormetix.model.ProductModel;

import java.util.ArrayList;
import java.util.List;

public class WishListAdapter extends RecyclerView.Adapter<WishListAdapter.CustomViewHolder> {
    private List<ProductModel> productItemList;
    private Context mContext;
    private Activity act;
    String TAG = "ProductAdapter";

    public WishListAdapter(Context mContext, ArrayList<ProductModel> productItemList, Activity act) {
        this.productItemList = productItemList;
        this.mContext = mContext;
        this.act = act;
    }

    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.wish_list_item_layout, viewGroup, false);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        ProductModel pi = productItemList.get(i);
        String imgUrl = pi.getProductImage();
        Glide.with(mContext).load(imgUrl).into(customViewHolder.img);
        customViewHolder.title.setText(pi.getProductName());
        customViewHolder.price.setText(pi.getProductPrice());

        // The old listener is dropped before the checkbox takes pi's flag, so a rebound holder
        // neither shows a stale state nor reports it for the previous product.
        customViewHolder.selectImage.setOnCheckedChangeListener(null);
        customViewHolder.selectImage.setChecked(pi.isChecked());
        customViewHolder.selectImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // A tick calls Store.checked and an untick Store.UnChecked with the id as a
                // string; the model flag is set too so the row keeps its state after scrolling.
                // The cast throws ClassCastException if mContext is not a Store.
                if (isChecked){
                    ((Store) mContext).checked(String.valueOf(pi.getProductId()));
                    pi.setChecked(true);
                } else {
                    ((Store) mContext).UnChecked(String.valueOf(pi.getProductId()));
                    pi.setChecked(false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving zero rows.
        return (null != productItemList ? productItemList.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not product ids.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A separate view type per position means a holder is only reused for the row it was built
        // for.
        return position;
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected ImageView img;
        protected RelativeLayout linearLayout;
        protected TextView price;
        protected TextView stock;
        CheckBox selectImage;
        public CustomViewHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.title);
            this.img = view.findViewById(R.id.img);
            this.linearLayout = view.findViewById(R.id.linearLayout);
            // The row layout must hold a CheckBox under this id, since onBindViewHolder uses it
            // without a null check.
            this.selectImage        = view.findViewById(R.id.selectImage);
            this.price                 = view.findViewById(R.id.price);

        }
    }
}

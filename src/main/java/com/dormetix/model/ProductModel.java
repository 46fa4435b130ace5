package com.dormetix.model;

/**
 * One product of a catalog or wish list, as the screens show and share it.
 */
public class ProductModel {
    private int productId;
    private String productName;
    private String productImage;
    private String image;
    /**
     * Display text that already carries the currency, e.g. "INR 499".
     */
    private String productPrice;
    /**
     * The selection flag is kept on the model so that a rebound row shows its own product's state.
     */
    private boolean checked;

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * The URL of the product's image.
     */
    public String getProductImage() {
        return productImage;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }

    /**
     * The file name that the shared image is saved under.
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(String productPrice) {
        this.productPrice = productPrice;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

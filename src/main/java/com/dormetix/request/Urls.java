/*
 * Holds the server addresses as public static strings; all but site are built from JSON_BASE_URL
 * at class initialization, so later changing it does not update them.
 */
package com.dormetix.request;

public class Urls {

    public static String JSON_BASE_URL = "https://app.shopfront.example/";

    public static String wishlist = JSON_BASE_URL+"stores/stores/";

    public static String catalog = JSON_BASE_URL+"catalogApi/";

    public static String product = JSON_BASE_URL+"p/";

    public static String removeWish = JSON_BASE_URL+"stores/removeWish";

    public static String singles = JSON_BASE_URL+"sharew/";

    public static String site = "https://www.shopfront.example/";
}

/*
 * Holds one product as decoded from JSON. The two display methods substitute fixed labels when
 * barcode or category is null or only whitespace.
 */
package com.pelletix.app;

public class Product {
    public String product_code;
    public String product_name;
    public String barcode;
    public String category;
    public int image_count;
    public int disabled;

    public String displayBarcode() {
        return barcode == null || barcode.trim().isEmpty() ? "无" : barcode;
    }

    public String displayCategory() {
        return category == null || category.trim().isEmpty() ? "未分类" : category;
    }
}

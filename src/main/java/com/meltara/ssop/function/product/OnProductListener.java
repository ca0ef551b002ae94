/*
 * Start notice, success with the product list, or failure with code and message.
 */
package com.meltara.ssop.function.product;

import com.meltara.ssop.function.product.data.ProductData;

import java.util.List;

public interface OnProductListener {

    void onGetProductStart();

    void onGetProductSuccess(List<ProductData> products);

    void onGetProductFail(int code, String msg);
}

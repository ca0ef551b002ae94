/*
 * Product list request, answered through OnProductListener rather than returned.
 */
package com.meltara.ssop.function.product;

import android.content.Context;

public interface IProduct {

    void getProduct(Context context, OnProductListener l);

    void release();
}

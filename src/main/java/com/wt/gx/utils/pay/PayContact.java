/*
 * A shared, mutable static int for the order type, 0 until set.
 */
package com.wt.gx.utils.pay;

public class PayContact {
    /** type of the order being paid */
    public static int ORDER_TYPE;
}

/*
 * Imitates billing: purchase just returns paid, which is false unless a test sets it.
 */
package com.jalbeza.billing;

import android.app.Activity;

/** Stand-in for the billing module, which is not rebuilt: every purchase answers unpaid. Only tests set paid. */
public class BillingManager {
    static boolean paid;

    public static boolean purchase(Activity activity) {
        return paid;
    }
}

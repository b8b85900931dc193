/*
 * Stand-in for the phone's app-store billing service, a host that is not rebuilt here. Billing is supported,
 * every purchase is answered unpaid (RESULT_USER_CANCELED) and restoring finds nothing owned. Only a test's
 * own call may make it unreachable, drop billing support, or answer a product as paid.
 * Answers are the store's int response codes: 0 OK, 1 user canceled, 3 billing unavailable.
 */
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public final class MarketBillingService {
	public static boolean reachable = true;
	public static boolean billingSupported = true;
	public static final Set<String> paid = new HashSet<String>();

	public static boolean isReachable() {
		return reachable;
	}

	public static boolean checkBillingSupported() {
		return billingSupported;
	}

	public static int requestPurchase(String productId) {
		if (!billingSupported) {
			return 3;
		}
		return paid.contains(productId) ? 0 : 1;
	}

	public static int restoreTransactions() {
		return billingSupported ? 0 : 3;
	}
}

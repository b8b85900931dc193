/*
 * Stand-in for Tapjoy's point-total callback (Tapjoy's offers service is not here).
 */
package com.tapjoy;

public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}

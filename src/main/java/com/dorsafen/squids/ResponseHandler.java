/*
 * Keeps one static observer slot: register replaces any earlier observer and unregister empties
 * it. Every method is synchronized on the class, so a registration change and an answer never
 * interleave. Each answer copies the current observer into a local before posting. The queued
 * Runnable therefore calls the observer registered when the answer arrived, even if it is
 * unregistered before the Runnable runs. Answers that arrive with no observer registered are
 * dropped, not queued.
 */
package com.dorsafen.squids;

import com.dorsafen.squids.BillingService.RequestPurchase;
import com.dorsafen.squids.BillingService.RestoreTransactions;
import com.dorsafen.squids.Consts.PurchaseState;
import com.dorsafen.squids.Consts.ResponseCode;

/**
 * Hands each answer of the store, as BillingService receives it, to the registered PurchaseObserver,
 * on that observer's Handler.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister() {
		sPurchaseObserver = null;
	}

	static synchronized void checkBillingSupportedResponse(final boolean supported) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	/**
	 * The request's static type picks the overload at compile time. A RequestPurchase reaches
	 * onRequestPurchaseResponse and a RestoreTransactions reaches onRestoreTransactionsResponse.
	 */
	static synchronized void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	static synchronized void responseCodeReceived(final RestoreTransactions request, final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}

	static synchronized void purchaseResponse(final PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
				}
			});
		}
	}
}

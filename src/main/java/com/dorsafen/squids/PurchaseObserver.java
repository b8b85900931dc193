/*
 * The activity's purchase observer extends this base class. The four abstract callbacks receive
 * the answers ResponseHandler forwards, and post is the hook ResponseHandler uses to run them on
 * the Handler's looper.
 */
package com.dorsafen.squids;

import android.app.Activity;
import android.os.Handler;

import com.dorsafen.squids.BillingService.RequestPurchase;
import com.dorsafen.squids.BillingService.RestoreTransactions;
import com.dorsafen.squids.Consts.PurchaseState;
import com.dorsafen.squids.Consts.ResponseCode;

/**
 * Receives the store's answers. ResponseHandler runs each callback on the Handler given here.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	void post(Runnable callback) {
		// Queues the callback and returns at once. A null Handler would throw NullPointerException
		// here.
		mHandler.post(callback);
	}
}

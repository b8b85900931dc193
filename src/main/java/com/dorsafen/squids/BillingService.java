/*
 * Turns the game's billing calls into direct calls on MarketBillingService and passes each answer
 * to ResponseHandler, which later delivers it to the registered observer. setContext must be
 * called before any request. Until then, and after unbind, every request returns false without
 * reaching the store. A purchase always produces a response-code report. Only a RESULT_OK answer
 * also produces a PURCHASED state change.
 */
package com.dorsafen.squids;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.MarketBillingService;
import com.dorsafen.squids.Consts.PurchaseState;
import com.dorsafen.squids.Consts.ResponseCode;

/**
 * Sends the game's billing requests to the store and hands the store's answers to ResponseHandler.
 * Each request returns false when it could not be sent: no context, unbound, or the store unreachable.
 */
public class BillingService extends Service {
	private Context mContext;

	// a purchase request for one product
	public static class RequestPurchase {
		public final String mProductId;

		public RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	// a request for the products the player owns
	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void unbind() {
		mContext = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns no binder; callers hand over a Context through setContext instead.
		return null;
	}

	public boolean checkBillingSupported() {
		if (!isConnected()) {
			return false;
		}
		ResponseHandler.checkBillingSupportedResponse(MarketBillingService.checkBillingSupported());
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		if (!isConnected()) {
			return false;
		}
		// The store's int indexes ResponseCode in declaration order: 1 gives RESULT_USER_CANCELED
		// and 3 gives RESULT_BILLING_UNAVAILABLE. A value outside 0 to 6 throws
		// ArrayIndexOutOfBoundsException.
		ResponseCode responseCode = ResponseCode.values()[MarketBillingService.requestPurchase(productId)];
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId), responseCode);
		if (responseCode == ResponseCode.RESULT_OK) {
			// The code report is posted before the state change, so the observer's Handler sees
			// the code first. The quantity is always 1 and the purchase time is the local clock.
			ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, productId, 1,
					System.currentTimeMillis(), developerPayload);
		}
		return true;
	}

	public boolean restoreTransactions() {
		if (!isConnected()) {
			return false;
		}
		ResponseHandler.responseCodeReceived(new RestoreTransactions(),
				ResponseCode.values()[MarketBillingService.restoreTransactions()]);
		return true;
	}

	private boolean isConnected() {
		return mContext != null && MarketBillingService.isReachable();
	}
}

package com.telrobex.iap.amazon;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.telrobex.JniApp;
import com.telrobex.app.GameActivity;

/**
 * Handles the Amazon IAP callbacks. A successful receipt is stored through gameActivity's purchase
 * cache and stays pending there until fulfilled. Each callback caches at most one receipt.
 */
public class AmazonPurchaseListener implements PurchasingListener {

	/**
	 * SKU of the purchase in flight. It is read only when a non-successful purchase response has
	 * no receipt, and it is reset to null at the end of every purchase response.
	 */
	public static String amzPurchaseIapSku = null;

	// IAP requests may be processed asynchronously so we have to know that one is in progress.
	public static boolean isRequestingAmzPurchase = false;
	public static boolean isRequestingAmzPurchaseUpdates = false;

	GameActivity gameActivity;

	// -----------------------------------------------------------
	// Initialization
	// -----------------------------------------------------------

	public AmazonPurchaseListener(GameActivity gameActivity) {
		this.gameActivity = gameActivity;
		JniApp.logAmz("IS_SANDBOX_MODE = " + LicensingService.getAppstoreSDKMode());
	}

	// -----------------------------------------------------------
	// PurchasingListener Callbacks
	// -----------------------------------------------------------

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		// Not implemented, so do not expect to see this called.
		JniApp.warnAmz("onUserDataResponse: Not implemented, doing nothing. Should not be called with current implementation");
	}

	// Looks through the given response for the receipt matching the given cached data and returns it
	// or null if no match.
	private static Receipt _findCachedAmzReceiptInResponse(PurchaseUpdatesResponse response, GameActivity.CachedAmzPurchaseData cachedData) {
		for( Receipt receipt : response.getReceipts() ) {
			// Matches on receipt id alone, so a cancelled receipt is returned too. That lets the
			// caller see that the cached purchase was cancelled.
			if( receipt.getReceiptId().equals(cachedData.receiptId) )
				return receipt;
		}
		return null;
	}

	// Looks through the given response and caches the first Amazon in-app purchase receipt found
	// that is not flagged as cancelled.
	// Returns true if it found a receipt and cached it.
	private boolean _cacheFirstReceiptInResponseIfAny(PurchaseUpdatesResponse response) {
		for( Receipt receipt : response.getReceipts() ) {
			// Returns after the first uncancelled receipt. Any later receipts in the same response
			// are not cached by this call.
			if( receipt.isCanceled() )
				continue;

			// We want to view the IAP as "pending" until it's been fulfilled.
			gameActivity.cacheAmzPurchaseData(receipt.getSku(), receipt.getReceiptId(), response.getUserData().getUserId());
			JniApp.sendClientDoctorLog("AMZIAP", String.format( "Cached an unfulfilled IAP so we'll try to fulfill it in the future:\n%s", receipt.toString() ));
			return true;
		}
		JniApp.logAmz("No uncancelled, unfulfilled IAPs reported - doing nothing.");
		return false;
	}

	private static void _reportCanceledReceipts(PurchaseUpdatesResponse response) {
		for( Receipt receipt : response.getReceipts() ) {
			if (receipt.isCanceled() ) {
				JniApp.sendClientDoctorLog("AMZIAPCancel",
						String.format("Received cancelled IAP in `onPurchaseUpdatesResponse`\nreceipt='%s'", receipt.toString())
				);
			}
		}
	}

	// Returns the number of receipts in the response that are not flagged as being cancelled.
	private static int _numValidReceipts(PurchaseUpdatesResponse response) {
		int result = 0;
		for( Receipt receipt : response.getReceipts() ) {
			if( !receipt.isCanceled() )
				++result;
		}
		return result;
	}

	/**
	 * A cached purchase that the response marks as cancelled is dropped and replaced by the first
	 * uncancelled receipt. A cached purchase that is valid, or that is absent from the response,
	 * is kept as is.
	 */
	private void _validateCachedIap(PurchaseUpdatesResponse response, GameActivity.CachedAmzPurchaseData cachedData) {
		final Receipt cachedReceipt = _findCachedAmzReceiptInResponse(response, cachedData);
		if( cachedReceipt != null ) {
			if( cachedReceipt.isCanceled() ) {
				JniApp.sendClientDoctorLogAndWarn("AMZIAPWarn",
						String.format("Detected cached IAP that is cancelled, removing it.\nreceipt='%s'", cachedReceipt.toString())
				);
				gameActivity.clearCachedPurchaseData();
				// Since we cleared the purchase cache, we can now use the next receipt found.
				_cacheFirstReceiptInResponseIfAny(response);
			} else {
				JniApp.sendClientDoctorLog("AMZIAP",
						String.format("Detected cached IAP, doing nothing so it can complete when we next try to complete cached IAPs.\n%s", cachedData.toString())
				);

			}
		} else {
			// The cached IAP is not in this response; leave it to be completed later.
			JniApp.sendClientDoctorLog("AMZIAP",
					String.format("Detected cached IAP that is not listed in the `PurchaseUpdatesResponse` we've received. doing nothing so it can complete when we next try to complete cached IAPs.\n\n%s\n\nResponse:\n%s", cachedData.toString(), response.toString() )
			);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		// Cleared before the status check, so the failure return also ends the in-progress state.
		isRequestingAmzPurchaseUpdates = false;
		JniApp.logAmz("onPurchaseUpdatesResponse:\n--------\n" + response.toString() + "\n--------");
		PurchaseUpdatesResponse.RequestStatus requestStatus = response.getRequestStatus();
		// On failure the cache is neither read nor changed.
		if( !PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL.equals(requestStatus) ) {
			JniApp.sendClientDoctorLogAndError("AMZIAPFail",
					String.format("onPurchaseUpdatesResponse - requeststatus: '%s'\nIAP info:\n%s", requestStatus.toString(), response.toString())
			);
			return;
		}

		// Cancelled receipts are only logged here. They reach the cache only as an already-cached
		// entry, which is then removed.
		_reportCanceledReceipts(response);

		// See if we have a cached IAP from a previous session.
		final GameActivity.CachedAmzPurchaseData cachedData = gameActivity.getCachedAmzPurchaseData();
		if(gameActivity.cachedAmzPurchaseDataExists(cachedData) ) {
			// A cached IAP exists; check it against this response.
			_validateCachedIap(response, cachedData);
		} else {
			JniApp.logAmz("No cached IAP found");
			_cacheFirstReceiptInResponseIfAny(response);
		}
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		// Not implemented, so do not expect to see this called.
		JniApp.warnAmz("onProductDataResponse: Not implemented, doing nothing. Should not be called with current implementation.");
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		// Cleared first so that every status path ends the in-progress state.
		isRequestingAmzPurchase = false;
		JniApp.logAmz("onPurchaseResponse:\n--------\n" + response.toString() + "\n--------");
		PurchaseResponse.RequestStatus requestStatus = response.getRequestStatus();
		if( requestStatus.equals(PurchaseResponse.RequestStatus.SUCCESSFUL) ) {
			final Receipt receipt = response.getReceipt();
			final String productId = receipt.getSku();
			final String receiptId = receipt.getReceiptId();
			final String userId = response.getUserData().getUserId();
			// Cached before the completion call so the purchase stays pending until fulfilled.
			gameActivity.cacheAmzPurchaseData(productId, receiptId, userId);
			JniApp.amazonInAppPurchaseComplete(productId, receiptId, userId);
			JniApp.sendClientDoctorLog("AMZIAP",
					String.format("onPurchaseResponse - IAP success received. Need to verify receipt then fulfill IAP. \nIAP info:\n%s", response.toString())
			);
		} else {
			final Receipt receipt = response.getReceipt();
			// A non-successful response may carry no receipt. In that case the SKU recorded for
			// the request is used, which may itself be null.
			final String sku = receipt != null ? receipt.getSku() : amzPurchaseIapSku;
			// Every non-successful status reports the same result code.
			JniApp.reportPurchaseResult(sku, 4);
			final String ending = String.format("onPurchaseResponse - requestStatus: '%s'.\nResponse:\n%s", requestStatus.toString(), response.toString());
			// FAILED is logged as a warning. Every other non-successful status is logged as an
			// error.
			if( requestStatus.equals( PurchaseResponse.RequestStatus.FAILED ) ) {
				JniApp.sendClientDoctorLogAndWarn("AMZIAPEndWarn",
						ending + "User either cancelled transaction or it failed for reasons that Amazon doesn't tell us.\n"
				);
			} else {
				JniApp.sendClientDoctorLogAndError("AMZIAPEndFail", ending);
			}
		}
		amzPurchaseIapSku = null;
	}
}

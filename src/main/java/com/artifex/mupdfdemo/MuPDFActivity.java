/*
 * Shows the app name in a TextView, saves the magazine id and category from resources to shared
 * preferences, then asks a new IAPService for the purchase status of the issue named in resources.
 * Results arrive later through the three IAPInterface callbacks, and each one appends a line to
 * the same TextView, so the screen builds up as a log that the tests split on newlines.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import bg.dalvilin.iap.IAPInterface;
import bg.dalvilin.iap.IAPService;
import bg.dalvilin.iap.Transaction;

import com.weldalia.booksforge.gp.ngkidsmay2015.R;

public class MuPDFActivity extends Activity implements IAPInterface {

	// IAP key of the developer
	static final String IAP_KEY = "YOUR_IAP_KEY";

	private TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		textView = new TextView(this);
		textView.setText(R.string.app_name);
		setContentView(textView);

		String magazineId = getString(R.string.magazine_id);
		// Written on every start, before the status check, under the id itself and under the id
		// plus _category; GcmIntentServiceTest launches the activity first so that pushes are
		// judged against these values.
		SharedPreferenceUtility.setValue(this, magazineId, magazineId);
		SharedPreferenceUtility.setValue(this, magazineId + "_category", getString(R.string.category));

		IAPService iapService = new IAPService(this, IAP_KEY);
		// parseInt throws if the payment_type resource is not a number, which ends onCreate;
		// otherwise the answer comes later through onPurchaseStatusResult.
		iapService.checkPurchaseStatus(Integer.parseInt(getString(R.string.payment_type)),
				getString(R.string.issue_id));
	}

	private void showResult(String line) {
		textView.append("\n" + line);
	}

	@Override
	public void onTransactionResult(Transaction transaction) {
		showResult(transaction.getProductId() + ": transaction status " + transaction.getTransactionStatus()
				+ ", purchase " + transaction.getPurchaseId() + ", transaction " + transaction.getTransactionId()
				+ ", user " + transaction.getUserId());
	}

	@Override
	public void onPurchaseStatusResult(String productId, int availability) {
		showResult(productId + ": purchase status " + availability);
	}

	@Override
	public void onUnsubscribeStatusResult(String productId, boolean unsubscribed) {
		showResult(productId + ": unsubscribed " + unsubscribed);
	}
}

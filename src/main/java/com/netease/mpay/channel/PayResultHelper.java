package com.netease.mpay.channel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import com.netease.mpay.widget.AlertDialogHelper;

/**
 * Closes the activity with a fixed result code and an empty Intent.
 */
public class PayResultHelper {

	Activity activity;
	AlertDialogHelper loadingDialog;
	Resources resources;

	public PayResultHelper(Activity activity) {
		this.activity = activity;
		loadingDialog = new AlertDialogHelper(this.activity);

		resources = this.activity.getResources();
	}

	/**
	 * Each finish method sets its result code (success 1, failure 2, unknown 3, error 6), then
	 * finishes the activity.
	 */
	public void finishWithSuccess() {
		Intent intent = new Intent();
		activity.setResult(1, intent);
		activity.finish();
	}

	public void finishWithFailure() {
		Intent intent = new Intent();
		activity.setResult(2, intent);
		activity.finish();
	}

	public void finishWithUnknown() {
		Intent intent = new Intent();
		activity.setResult(3, intent);
		activity.finish();
	}

	/**
	 * Leaving the page on a load error: the outcome is unknown, as notifyStatus reports it when no
	 * result was recorded.
	 */
	public void abortPayment() {
		finishWithUnknown();
	}

	public void finishWithError() {
		Intent intent = new Intent();
		activity.setResult(6, intent);
		activity.finish();
	}

}

/*
 * Stand-in for the GCM client helper library (com.google.android.gcm.GCMBaseIntentService). Not
 * Google's code: written from the app's calls. The intents it handles are the ones GCMRegistrar
 * starts it with, or push intents handed to it (action RECEIVE, the push data as extras).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + Arrays.toString(senderIds));
		this.senderIds = senderIds;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected void onDeletedMessages(Context context, int total) {
	}

	public abstract void onError(Context context, String errorId);

	/** True asks for the registration to be tried again. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	/**
	 * REGISTRATION with "registration_id" goes to onRegistered, with "unregistered" to
	 * onUnregistered (the stored id, then cleared), with "error" to onError, or first to
	 * onRecoverableError for SERVICE_NOT_AVAILABLE. RECEIVE goes to onMessage, or to
	 * onDeletedMessages ("total_deleted") when message_type is deleted_messages.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra("error");
			if (registrationId != null) {
				onRegistered(context, registrationId);
			} else if (intent.getStringExtra("unregistered") != null) {
				String old = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.storeRegistrationId(context, "");
				onUnregistered(context, old);
			} else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
				if (onRecoverableError(context, error)) {
					GCMRegistrar.register(context, senderIds);
				} else {
					onError(context, error);
				}
			} else if (error != null) {
				onError(context, error);
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total_deleted");
				onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
			} else {
				onMessage(context, intent);
			}
		}
	}
}

/*
 * Client-side SMS API with a static instance() accessor and bind and unbind calls that take a
 * Context. Its overloaded send, synchronous send and save-as-draft methods choose the account by
 * an int id, by a bridgeFormat string, or not at all. The int-id overloads with a signature match
 * the ISmsService methods of the same names, and getSms hands back a Cursor.
 */
package com.base.module.providers.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SmsManager {

	/**
	 * Holds the same text as this class's package name.
	 */
	public static final String AUTHORITIES = "com.base.module.providers.sms";

	/**
	 * Public limit of 500 that callers can use when sizing smsContent.
	 */
	public static final int MAX_CONTENT_SIZE = 500;

	public static SmsManager instance() {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Package-private, so code outside com.base.module.providers.sms reaches an instance only
	 * through instance().
	 */
	SmsManager() {
		throw new RuntimeException("Stub!");
	}

	public void bindPhoneService(Context context) {
		throw new RuntimeException("Stub!");
	}

	public void unbindPhoneService(Context context) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Of the four overloads, only the form taking an int accountId plus a signature has the
	 * parameter list of ISmsService.saveSmsAsDraft.
	 */
	public long saveSmsAsDraft(String phoneNumber, String smsContent, String signature) {
		throw new RuntimeException("Stub!");
	}

	public long saveSmsAsDraft(String bridgeFormat, String phoneNumber, String smsContent, String signature) {
		throw new RuntimeException("Stub!");
	}

	public long saveSmsAsDraft(int accountId, String phoneNumber, String smsContent) {
		throw new RuntimeException("Stub!");
	}

	public long saveSmsAsDraft(int accountId, String phoneNumber, String smsContent, String signature) {
		throw new RuntimeException("Stub!");
	}

	public void sendSms(String phoneNumber, String smsContent, String signature) {
		throw new RuntimeException("Stub!");
	}

	public void sendSms(String bridgeFormat, String phoneNumber, String smsContent, String signature) {
		throw new RuntimeException("Stub!");
	}

	public void sendSms(int accountId, String phoneNumber, String smsContent) {
		throw new RuntimeException("Stub!");
	}

	public void sendSms(int accountId, String phoneNumber, String smsContent, String signature) {
		throw new RuntimeException("Stub!");
	}

	public long sendSmsSync(String phoneNumber, String smsContent, String signature) {
		throw new RuntimeException("Stub!");
	}

	public long sendSmsSync(String bridgeFormat, String phoneNumber, String smsContent, String signature) {
		throw new RuntimeException("Stub!");
	}

	public long sendSmsSync(int accountId, String phoneNumber, String smsContent) {
		throw new RuntimeException("Stub!");
	}

	public long sendSmsSync(int accountId, String phoneNumber, String smsContent, String signature) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Returns nothing, while ISmsService.resendFailedSms returns a boolean; sendDraftSms below
	 * returns a boolean where the interface returns an int.
	 */
	public void resendFailedSms(long messageId) {
		throw new RuntimeException("Stub!");
	}

	public boolean sendDraftSms(long messageId) {
		throw new RuntimeException("Stub!");
	}


	public int removeSms(int accountId, int phoneNumberId) {
		throw new RuntimeException("Stub!");
	}

	public Cursor getSms() {
		throw new RuntimeException("Stub!");
	}


	public static class MessageDetail {

		public static final Uri CONTENT_URI = null;

		public MessageDetail() {
			throw new RuntimeException("Stub!");
		}
	}
}

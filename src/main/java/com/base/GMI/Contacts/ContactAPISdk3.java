/*
 * Subclass of ContactAPI that overrides each abstract operation: contact and group reads, writes,
 * deletes and counts, plus the query-state getters and setters. Each overriding body, and the
 * constructor, throws a RuntimeException, so no call returns a value. Because the constructor's
 * implicit super() call reaches the throwing ContactAPI constructor, construction fails even
 * before this class's own body runs.
 */
package com.base.GMI.Contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import org.json.JSONObject;

public class ContactAPISdk3 extends ContactAPI {

	public ContactAPISdk3() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public Intent getContactIntent() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public int getContactCount() {
		throw new RuntimeException("Stub!");
	}
	/**
	 * The parameter is named json here rather than contactJson; overriding matches by type alone,
	 * so the different name has no effect.
	 */
	@Override
	public ContactList getContactList(JSONObject json) {
		throw new RuntimeException("Stub!");
	}
	@Override
	public int deleteContactList(JSONObject contactJson) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public int setContactList(JSONObject contactJson) {
		throw new RuntimeException("Stub!");
	}
	/**
	 * The group count and the four group operations mirror the contact ones but deal in group
	 * data; each throws here as well.
	 */
	@Override
	public int getGroupCount() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public GroupList getGroupList(JSONObject contactJson) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public int setGroupList(JSONObject contactJson) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public int deleteGroupList(JSONObject contactJson) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public int clearGroupList(JSONObject contactJson) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * The query accessors come in get/set pairs, and both sides throw, so nothing set through them
	 * can be read back.
	 */
	@Override
	public Cursor getCursor() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void setCursor(Cursor cursor) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public ContentResolver getContentResolver() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void setContentResolver(ContentResolver contentResolver) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public String[] getProjection() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void setProjection(String[] projection) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public String getSelection() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void setSelection(String selection) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public String[] getSelectionArgs() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void setSelectionArgs(String[] selectionArgs) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public String getSortOrder() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void setSortOrder(String sortOrder) {
		throw new RuntimeException("Stub!");
	}
}

/*
 * Holds only constants: string keys for argument bundles and an enum of three friend list kinds,
 * with no methods or state.
 */
package com.facebook.widget;

public class CustomFriendPickerFragment {

	public enum ListTypes {
		AppUsers, TaggableUsers, InvitableUsers
	}

	public static final String USER_ID_BUNDLE_KEY = "com.facebook.widget.FriendPickerFragment.UserId";
	public static final String MULTI_SELECT_BUNDLE_KEY = "com.facebook.widget.FriendPickerFragment.MultiSelect";
	public static final String TYPE_OF_LIST = "TYPE_OF_LIST";
	public static final String SHOW_TITLE_BAR_BUNDLE_KEY = "SHOW_TITLE_BAR";

}

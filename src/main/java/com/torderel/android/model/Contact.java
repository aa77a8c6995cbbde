/*
 * Extends the user profile with selection and enabled flags, a second alias, a status text and a
 * numeric id, and builds contacts from several JSON shapes. The three static parsers each clear
 * the list they are given, read objects keyed "0", "1" and so on, add contacts to that list and
 * return it. A JSONException ends parsing and leaves the contacts added so far in place. equals
 * and hashCode decide identity by the first key that is set: id, then user id, then handle, then
 * email.
 */
package com.torderel.android.model;

import android.text.TextUtils;

import com.torderel.android.util.UtilityFunctions;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact extends UserProfile implements Serializable {

	private boolean selected;

	private boolean enabled;
	private String status2 = "";
	private String alias2;
	private int id = -1;


	public Contact() {
	}

	/**
	 * Constructor using UserProfile object.
	 * 
	 * @param item
	 *            UserProfile object
	 */
	public Contact(UserProfile item) {
		// The display name is set from the raw names here, though getDisplayName below computes
		// its own value and does not read it.
		setDisplayName(item.getFirstName() + " " + item.getLastName());
		setFirstName(item.getFirstName());
		setLastName(item.getLastName());

		// The thumbnail URL's "_1a" part is swapped for "_5b"; parseMembers applies the same swap.
		setThumbnailUrl(item.getThumbnailUrl().replace("_1a", "_5b"));
		setUserId(item.getUserId());

		setAlias(item.getAlias());
		setEmail(item.getEmail());

	}

	/**
	 * The alias parameter is stored in the alias2 field, which getHandle returns, and the alias2
	 * parameter goes to setAlias. A null last name becomes "", so ("Ann", null) gives the display
	 * name "Ann ".
	 */
	public Contact(String firstName, String lastName, String thumbnailUrl, String userId, String alias,
			String alias2, String email) {
		setFirstName(firstName);
		if (lastName == null)
			setLastName("");
		else
			setLastName(lastName);
		setDisplayName(firstName + " " + getLastName());
		setThumbnailUrl(thumbnailUrl);
		setUserId(userId);
		this.alias2 = alias;
		setAlias(alias2);
		setEmail(email);
		setSelected(false);
	}
	/**
	 * Same as the constructor above, and also sets the flagged state from the extra argument.
	 */
	public Contact(String firstName, String lastName, String thumbnailUrl, String userId, String alias,
			String alias2, String email, boolean BFlagged) {
		setFirstName(firstName);
		if (lastName == null)
			setLastName("");
		else
			setLastName(lastName);
		setDisplayName(firstName + " " + getLastName());
		setThumbnailUrl(thumbnailUrl);
		setUserId(userId);
		this.alias2 = alias;
		setAlias(alias2);
		setEmail(email);
		setFlagged(BFlagged);
		setSelected(false);
	}

	/**
	 * The status text is kept in status2; everything else goes through the seven-argument
	 * constructor.
	 */
	public Contact(String firstName, String lastName, String status, String thumbnailUrl, String userId, String alias,
				   String alias2, String email) {
		this(firstName, lastName, thumbnailUrl, userId, alias, alias2, email);
		this.status2 = status;
		setSelected(false);
		
	}


	/**
	 * Only entries with a non-empty alias are kept. Entries that have a user_id are read as
	 * people; the rest are read as teams, taking team_uid and name. In the constructor call,
	 * team_uid lands in the alias2 field and the alias goes to setAlias, so for people getHandle
	 * returns null.
	 */
	public static List<Contact> parseUsers(JSONObject dataFeeds, List<Contact> dataList) {
		try {

			int n = dataFeeds.length();
			dataList.clear();
			for (int i = 0; i < n; i++) {
				Contact contact = null;
				if (dataFeeds.has("" + i)) {
					JSONObject userInfo = dataFeeds.getJSONObject("" + i);
					String handle = userInfo.optString("alias");
					if (!TextUtils.isEmpty(handle)) {
						String userId = null;
						String fornId = null;
						String firstName = null;
						String lastName = null;
						String thumbnailUrl = null;
						String email = null;
						String status = null;
						if (userInfo.has("user_id")) {
							if (userInfo.has("thumbnail_url")) {
								thumbnailUrl = (String) userInfo.getString("thumbnail_url");
							} else {
								thumbnailUrl = "";
							}
							userId = userInfo.optString("user_id");
							firstName = userInfo.optString("first_name");
							// the raw first name is also passed on as the status
							status = firstName;
							email = userInfo.optString("email");
							// A last name that is empty or the literal text "null" is skipped,
							// leaving null, which the constructor turns into "".
							if (userInfo.has("last_name")
									&& (!TextUtils.isEmpty(userInfo.optString("last_name")))
									&& (!userInfo.getString("last_name").equals("null"))) {
								lastName = userInfo.getString("last_name");
							}
						} else {
							if (userInfo.has("thumbnail_url")) {
								thumbnailUrl = (String) userInfo.getString("thumbnail_url");
							} else {
								thumbnailUrl = "";
							}
							fornId = UtilityFunctions.getJsonString(userInfo, "team_uid");
							firstName = UtilityFunctions.getJsonString(userInfo, "name");
						}

						if (firstName.equals("null"))
							firstName = "";
						contact = new Contact(firstName, lastName, status, thumbnailUrl, userId, fornId, handle,
								email);
						dataList.add(contact);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataList;
	}

	/**
	 * Unlike parseUsers, this keeps entries without an alias. A person is flagged when user_status
	 * is present, non-empty and not the text "null"; team entries are never flagged.
	 */
	public static List<Contact> parseUsersWithStatus(JSONObject dataFeeds, List<Contact> dataList) {
		try {

			int n = dataFeeds.length();
			dataList.clear();
			for (int i = 0; i < n; i++) {
				Contact contact = null;
				if (dataFeeds.has("" + i)) {
					JSONObject userInfo = dataFeeds.getJSONObject("" + i);
					String userId = null;
					String fornId = null;
					String firstName = null;
					String lastName = null;
					String thumbnailUrl = null;
					String email = null;
					boolean BStatus = false;
					String SStatus;
					if (userInfo.has("user_id")) {
						if (userInfo.has("thumbnail_url")) {
							thumbnailUrl = (String) userInfo.getString("thumbnail_url");
						} else {
							thumbnailUrl = "";
						}
						if (userInfo.has("user_status"))
						SStatus  = userInfo.getString("user_status");
						else
							SStatus  = "";

						BStatus = (SStatus!=null)&&(!SStatus.equals(""))&&(!SStatus.equals("null"));
						userId = userInfo.optString("user_id");
						firstName = userInfo.optString("first_name");
						email = userInfo.optString("email");
						if (userInfo.has("last_name")
								&& (!TextUtils.isEmpty(userInfo.optString("last_name")))
								&& (!userInfo.getString("last_name").equals("null"))) {
							lastName = userInfo.getString("last_name");
						}
					} else {
						if (userInfo.has("thumbnail_url")) {
							thumbnailUrl = (String) userInfo.getString("thumbnail_url");
						} else {
							thumbnailUrl = "";
						}
						fornId = UtilityFunctions.getJsonString(userInfo, "team_uid");
						firstName = UtilityFunctions.getJsonString(userInfo, "name");
					}
					String handle = userInfo.optString("alias");

					if (firstName.equals("null"))
						firstName = "";
					contact = new Contact(firstName, lastName, thumbnailUrl, userId, fornId, handle,
							email, BStatus);
					dataList.add(contact);

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataList;
	}

	/**
	 * Each index from 0 to length-1 must exist, because getJSONObject throws on the first gap and
	 * ends the loop. A null is passed as the alias argument, so the alias2 field stays null and
	 * the member's alias goes to setAlias.
	 */
	public static List<Contact> parseMembers(JSONObject dataFeeds, List<Contact> dataList) {
		try {

			int n = dataFeeds.length();
			dataList.clear();
			for (int i = 0; i < n; i++) {
				Contact member = null;
				JSONObject memberInfo = dataFeeds.getJSONObject("" + i);
				String userId = null;
				String firstName = null;
				String lastName = null;
				String thumbnailUrl = null;
				String email = null;
				if (memberInfo.has("thumbnail_url")) {
					thumbnailUrl = (String) memberInfo.getString("thumbnail_url");
					thumbnailUrl = thumbnailUrl.replace("_1a", "_5b");
				} else {
					thumbnailUrl = "";
				}
				userId = UtilityFunctions.getJsonString(memberInfo, "id");
				email = UtilityFunctions.getJsonString(memberInfo, "email");
				firstName = UtilityFunctions.getJsonString(memberInfo, "first_name");
				lastName = UtilityFunctions.getJsonString(memberInfo, "last_name");
				if (memberInfo.has("last_name") && (!TextUtils.isEmpty(memberInfo.optString("last_name")))
						&& (!memberInfo.getString("last_name").equals("null"))) {
					lastName = memberInfo.getString("last_name");
				}
				String alias = UtilityFunctions.getJsonString(memberInfo, "alias");
				if (firstName.equals("null"))
					firstName = "";
				member = new Contact(firstName, lastName, thumbnailUrl, userId, null, alias, email);
				dataList.add(member);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataList;
	}

	/**
	 * Builds {"0": {"is_team": 0, ...}} holding user_id and alias when an alias is set, otherwise
	 * only the email.
	 */
	public JSONObject getWittyUrlValue() {
		JSONObject response = new JSONObject();
		JSONObject data = new JSONObject();

		try {
			String userId = getUserId();

			data.put("is_team", 0);
			if (!TextUtils.isEmpty(getAlias())) {
				data.put("user_id", userId);
				data.put("alias", getAlias());
			} else {
				data.put("email", getEmail());
			}
			response.put("0", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	public String getAlias2() {
		return alias2;
	}

	public void setAlias2(String alias) {
		this.alias2 = alias;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getStatus2() {
		return status2;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Get user handle.
	 * 
	 * @return handle
	 */
	public String getHandle() {
		// Returns the alias2 field, which the constructors fill from their alias parameter.
		return alias2;
	}

	/**
	 * Get user display name.
	 * 
	 * @return User display name
	 */

	public String getDisplayName() {
		// Uses the email when there is no first name, the first name alone when there is no last
		// name, and otherwise both names: ("Ann", "") gives "Ann", and ("", "Lee") with email a@b
		// gives "a@b".
		String displayName;
		if (TextUtils.isEmpty(this.getFirstName())) {
			displayName = this.getEmail();
		} else {
			if (TextUtils.isEmpty(this.getLastName())) {
				displayName = this.getFirstName();
			} else {
				displayName = this.getFirstName() + " " + this.getLastName();
			}
		}
		return displayName;

	}

	/**
	 * The key compared is chosen from this object's fields: id, then user id (exact), then handle
	 * and email (ignoring case). When none is set the result is false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o instanceof Contact) {
			if (getId() != -1) {
				isEqual = (getId() == ((Contact) o).getId());
			} else {
				if (!TextUtils.isEmpty(getUserId())) {
					isEqual = getUserId().equals(((Contact) o).getUserId());
				} else if (!TextUtils.isEmpty(getHandle())) {
					isEqual = getHandle().equalsIgnoreCase(((Contact) o).getHandle());
				} else if (!TextUtils.isEmpty(getEmail())) {
					isEqual = getEmail().equalsIgnoreCase(((Contact) o).getEmail());
				}
			}
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		// Uses the same id, user id, handle and email order as equals. It returns 0 when
		// all four are unset or empty.
		int hashCode = 0;
		if (getId() != -1) {
			hashCode = getId();
		} else if (!TextUtils.isEmpty(getUserId())) {
			hashCode = getUserId().hashCode();
		} else if (!TextUtils.isEmpty(getHandle())) {
			// Lower-casing with Locale.ROOT lets handles that differ only in letter case hash
			// alike, to go with the case-insensitive match in equals.
			hashCode = getAlias2().toLowerCase(Locale.ROOT).hashCode();
		} else if (!TextUtils.isEmpty(getEmail())) {
			hashCode = getEmail().toLowerCase(Locale.ROOT).hashCode();
		}
		return hashCode;
	}

	@Override
	public String toString() {

		return this.getFirstName();
	}
}

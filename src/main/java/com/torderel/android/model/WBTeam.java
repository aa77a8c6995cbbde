/*
 * Models a team filled by one of several parse methods, each matching a different JSON shape
 * (summary, minimal, basic, categorized, icon, membership info, full), and moved between Android
 * components as a Parcelable. Each parser overwrites only the fields its shape carries and then
 * collapses repeated spaces in the name; parseFull also appends members to the shared member list.
 * Equality and hashing go by uid alone. Display helpers derive a mute-prefixed name, a spaced type
 * label and a mute-time text, and toTeamJson wraps the uid into a one-entry JSON object.
 */
package com.torderel.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.util.UtilityFunctions;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WBTeam implements Parcelable, Serializable {

    private String name;
    private String uid;
    private String thumbnailUrl;
    private String ownerUserId;
    private String headerImageUrl;
    private String description;
    private String privacy;
    private String type;
    private String subtype; // "type" of the categorized json
    private String summary;
    private boolean pinned;

    private String membershipStatus;
    private String membershipRule;  // membership_rule

    private boolean requestable; // based on membership rule
    private boolean requestNotNeeded; // based on membership rule
    private boolean reasonRequired; // based on membership rule

    private String magicWord;
    private String ownerThumbnailPath;
    private String ownerName;
    private int memberCount;
    private int appreciationCount;
    private int memberRole; // member_role
    private int requestCount;
    /**
     * Created empty by both public constructors; the Parcel constructor replaces it with the list
     * read back from the parcel.
     */
    private ArrayList<Rapport> members;
    private String creatorFirstName;
    private String creatorLastName;
    private boolean appreciated;

    private String email;

    private boolean muted; // is_muted
    private String muteFreezedHour; // team_mute_freezed_hour

    /**
     * Replaces underscores with spaces and upper-cases only the first character, e.g.
     * "study_group" becomes "Study group"; an empty string makes substring(0, 1) throw
     * StringIndexOutOfBoundsException.
     */
    public static String toTitleCase(String str) {
        str = str.replace("_", " ");
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Two teams are equal only when this team has a non-empty uid and both uids match; a team with
     * a null or empty uid equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof WBTeam) {
            if (!TextUtils.isEmpty(this.getUid()) && !TextUtils.isEmpty(this.getUid())) {
                WBTeam t = (WBTeam) o;

                result = this.getUid().equals(t.getUid());
            }
        }

        return result;
    }

    /**
     * Matches equals, since equal teams share a uid and therefore a hash; a null uid hashes to 0.
     */
    @Override
    public int hashCode() {
        return getUid() != null ? getUid().hashCode() : 0;
    }

    public WBTeam() {
        members = new ArrayList<Rapport>();
    }

    /**
     * Builds a pinned team from a contact, using the handle as uid and the display name as name;
     * other fields keep their defaults.
     */
    public WBTeam(Contact contact) {
        members = new ArrayList<Rapport>();
        this.pinned = true;
        this.setName(contact.getDisplayName());
        this.setUid(contact.getHandle());
        this.setThumbnailUrl(contact.getThumbnailUrl());
        this.setEmail(contact.getEmail());
    }

    /**
     * Reads values in the exact order writeToParcel writes them. Pinned, muted, email, subtype,
     * summary, owner name, membership rule and its flags, and mute time are not parcelled and come
     * back as defaults.
     */
    private WBTeam(Parcel in) {
        setUid(in.readString());
        setOwnerUserId(in.readString());
        setName(in.readString());
        setDescription(in.readString());
        setThumbnailUrl(in.readString());
        setHeaderImageUrl(in.readString());
        setOwnerThumbnailPath(in.readString());
        setMagicWord(in.readString());
        setType(in.readString());
        setMemberRole(in.readInt());
        setMemberCount(in.readInt());
        setAppreciationCount(in.readInt());
        setMembershipStatus(in.readString());
        setPrivacy(in.readString());
        setAppreciated(in.readByte() != 0);
        setRequestCount(in.readInt());
        setMembers(in.readArrayList(Rapport.class.getClassLoader()));
        setCreatorFirstName(in.readString());
        setCreatorLastName(in.readString());
    }

    // Unpack team data from the summary json
    public void parseTeamSummary(JSONObject json) {
        this.uid = json.optString("team_uid");
        this.name = json.optString("team_name");
        this.type = json.optString("team_type");
        this.thumbnailUrl = json.optString("thumbnail_url");
        this.privacy = json.optString("team_privacy");
        this.ownerThumbnailPath = json.optString("owner_thumbnail_path");
        this.magicWord = json.optString("magic_word");
        // optInt gives 0 when member_role is missing or not numeric.
        this.memberRole = json.optInt("member_role");
        // Runs after name is set, because normalizeName dereferences it; optString gives "" rather
        // than null for a missing key.
        this.normalizeName();

        // Any non-zero is_muted, such as 1, marks the team muted; a missing key gives 0, unmuted.
        this.muted = json.optInt("is_muted") != 0;
    }

    // Collapses runs of spaces in the name
    private void normalizeName() {
        // Throws NullPointerException if name is null, so each parser assigns name first. Example:
        // "Red   Team" becomes "Red Team"; leading or trailing runs shrink to one space but are
        // not removed.
        name = name.replaceAll(" +", " ");
    }

    // Unpack team data from the minimal json
    public void parseMinimal(JSONObject json) {
        this.uid = json.optString("team_uid");
        this.name = json.optString("team_name");
        this.type = json.optString("team_type");
        this.privacy = json.optString("team_privacy");
        // In this shape the thumbnail comes from team_icon rather than thumbnail_url.
        this.thumbnailUrl = json.optString("team_icon");
        this.normalizeName();

        this.muted = json.optInt("is_muted") != 0;
    }

    // Unpack team data from a basic json
    public void parseBasic(JSONObject json) throws JSONException {
        // uid and name are required and throw JSONException when missing; isNull is true for both
        // an absent and a null type, and either gives "general".
        this.uid = json.getString("uid");
        this.name = json.getString("name");
        this.thumbnailUrl = json.optString("thumbnail_url");
        this.type = json.isNull("type") ? "general" : json.getString("type");
        this.normalizeName();
        this.muted = json.optInt("is_muted") != 0;
    }

    public void parseCategorized(JSONObject json) throws JSONException {
        this.uid = json.optString("uid");
        this.name = json.optString("name");
        this.thumbnailUrl = json.optString("thumbnail_url");
        // Here category fills type and the JSON type fills subtype; an absent or null category
        // gives "general", an absent or null type gives "".
        this.type = json.isNull("category") ? "general" : json.getString("category");
        this.subtype = json.isNull("type") ? "" : json.getString("type");
        this.muted = json.optInt("is_muted") != 0;
        this.normalizeName();
    }

    // Unpack team data from the icon json
    public void parseIcon(JSONObject json) {
        // Leaves muted unchanged because this shape has no is_muted.
        this.uid = json.optString("team_uid");
        this.name = json.optString("name");
        this.thumbnailUrl = json.optString("team_icon");
        this.type = json.optString("team_type");
        this.normalizeName();
    }

    // Unpack team data from the membership info json
    public void parseMembershipInfo(JSONObject json) {
        this.uid = json.optString("team_uid");
        this.name = json.optString("name");
        this.thumbnailUrl = json.optString("team_thumbnail_url");
        this.type = json.optString("team_type");

        this.setDescription(json.optString("description"));
        this.membershipStatus = json.optString("membership_status_code");
        this.ownerName = json.optString("owner_name");

        // optString returns "" for a missing rule, which matches no case, so the switch cannot
        // throw NullPointerException.
        this.membershipRule = json.optString("membership_rule");
        // Each case sets only some of the three flags, so values from an earlier parse survive an
        // unmatched rule or a case that does not touch them.
        switch (membershipRule) {
            case "membership_request":
                this.requestable = true;
                this.reasonRequired = false;
                break;
            case "membership_request_reason":
                this.requestable = true;
                this.reasonRequired = true;
                break;
            case "request_not_needed":
                this.requestNotNeeded = true;
                break;
            case "can_not_request":
                this.requestable = false;
                break;
        }

        this.normalizeName();

        this.muted = json.optInt("is_muted") != 0;
    }

    /**
     * Leaves uid untouched, so equality still depends on a uid set earlier.
     */
    public void parseFull(JSONObject json) throws JSONException {
        this.name = json.optString("name");
        this.email = json.optString("email");
        this.type = json.optString("type");
        this.thumbnailUrl = json.optString("thumbnail_url");
        this.headerImageUrl = json.optString("header_image_url");
        this.description = json.optString("description");
        // Any positive is_appreciated counts as appreciated.
        this.appreciated = json.optInt("is_appreciated") > 0;
        this.appreciationCount = json.optInt("n_appreciations");
        // Member count is -1 when the field is missing
        if(json.has("n_members")) {
        	this.memberCount = json.optInt("n_members");
        }
        else {
        	this.memberCount = -1;
        }
       
        this.setRequestCount(json.optInt("n_requests"));
        this.membershipStatus = json.optString("membership_status");
        this.magicWord = json.optString("magic_word");
        this.ownerUserId = json.optString("owner_user_id");
        // The owner's witty URL is stored in summary.
        this.setSummary(json.optString("owner_witty_url"));

        // Get member-list info now.
        int memSize = json.getJSONObject("member_list").length();
        // member_list is required and getJSONObject throws JSONException when it is missing;
        // entries must be keyed "0" to size-1 and are appended to the existing list, so parsing
        // twice duplicates them.
        if (memSize > 0) {
            for (int i = 0; i < memSize; i++) {
                Rapport rapport = new Rapport();
                rapport.parseMemberSummary(json.getJSONObject("member_list").getJSONObject(Integer.toString(i)));
                (getMembers()).add(rapport);
            }
        }

        // optJSONObject gives null for a missing team_creator, and that null is passed on to
        // parseMemberSummary.
        Rapport rapport = new Rapport();
        // Object of person that created the team
        rapport.parseMemberSummary(json.optJSONObject("team_creator"));
        // Only the creator's names are kept; the temporary Rapport is discarded.
        this.setCreatorFirstName(rapport.getFirstName());
        this.setCreatorLastName(rapport.getLastName());
        this.normalizeName();

        this.muted = json.optInt("is_muted") != 0;
        // Stored as received; getMuteFreezedText reads it as colon-separated hours, minutes and
        // seconds.
        this.muteFreezedHour = json.optString("team_mute_freezed_hour");
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Muted teams get the name prefixed with the mute icon, using the application instance as
     * context; otherwise the plain name is returned.
     */
    public CharSequence getStyledName() {
        if (muted) return UtilityFunctions.createIconPrefixedText(WBApplication.getInstance(), R.drawable.mute_icon, name);

        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getOwnerThumbnailPath() {
        return ownerThumbnailPath;
    }

    public void setOwnerThumbnailPath(String ownerThumbnailPath) {
		this.ownerThumbnailPath = ownerThumbnailPath;
    }

    public String getMagicWord() {
        return magicWord;
    }

    public void setMagicWord(String magicWord) {
        this.magicWord = magicWord;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Replaces underscores with spaces without changing case, e.g. "study_group" gives "study
     * group"; null stays null.
     */
    public String getTypeLabel() {
        return type != null ? type.replace("_", " ") : null;
    }

    public void setMembershipStatus(String membershipStatus) {
        this.membershipStatus = membershipStatus;
    }

    public int getMemberRole() {
        return memberRole;
    }

    public void setMemberRole(int memberRole) {
        this.memberRole = memberRole;
    }

    public String getDescription() {
        return description;
    }

    public void setHeaderImageUrl(String headerImageUrl) {
        this.headerImageUrl = headerImageUrl;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public String getMembershipStatus() {
        return membershipStatus;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public int getAppreciationCount() {
        return appreciationCount;
    }

    public void setAppreciationCount(int appreciationCount) {
        this.appreciationCount = appreciationCount;
    }

    public boolean isAppreciated() {
        return appreciated;
    }

    public void setAppreciated(boolean appreciated) {
        this.appreciated = appreciated;
    }

    public ArrayList<Rapport> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<Rapport> members) {
        this.members = members;
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(String ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public String getHeaderImageUrl() {
        return headerImageUrl;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public void setRequestCount(int requestCount) {
        this.requestCount = requestCount;
    }

    public String getMuteFreezedHour() {
        return muteFreezedHour;
    }

    public void setMuteFreezedHour(String muteFreezedHour) {
        this.muteFreezedHour = muteFreezedHour;
    }

    // Largest non-zero unit of the hh:mm:ss mute freeze time
    public String getMuteFreezedText() {
        String text = "";
        // Null or empty gives "". Example: "00:05:30" gives "05 minutes", "00:00:00" gives "00
        // seconds". Parts are compared as text, so "0:05:00" gives "0 hours", and input with too
        // few colon-separated parts can throw ArrayIndexOutOfBoundsException.
        if (!TextUtils.isEmpty(muteFreezedHour)) {
            String[] split = muteFreezedHour.split(":");
            if (!split[0].equals("00")) {
                text = split[0] + " hours";
            } else if (!split[1].equals("00")) {
                text = split[1] + " minutes";
            } else {
                text = split[2] + " seconds";
            }
        }
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor field for field; the boolean travels as a byte 1 or
     * 0 and members go through writeList, so Rapport entries must be writable by
     * Parcel.writeValue.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getUid());
        out.writeString(getOwnerUserId());
        out.writeString(getName());
        out.writeString(getDescription());
        out.writeString(getThumbnailUrl());
        out.writeString(getHeaderImageUrl());
        out.writeString(getOwnerThumbnailPath());
        out.writeString(getMagicWord());
        out.writeString(getType());
        out.writeInt(getMemberRole());
        out.writeInt(getMemberCount());
        out.writeInt(getAppreciationCount());
        out.writeString(getMembershipStatus());
        out.writeString(getPrivacy());
        out.writeByte((byte) (isAppreciated() ? 1 : 0));
        out.writeInt(getRequestCount());
        out.writeList(getMembers());
        out.writeString(getCreatorFirstName());
        out.writeString(getCreatorLastName());
    }

    /**
     * Routes Android's unparcelling to the private Parcel constructor.
     */
    public static final Creator<WBTeam> CREATOR = new Creator<WBTeam>() {
        @Override
        public WBTeam createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public WBTeam[] newArray(int size) {
            return createArray(size);
        }

        public WBTeam[] createArray(int size) {
            return new WBTeam[size];
        }

        public WBTeam readFromParcel(Parcel in) {
            return new WBTeam(in);
        }
    };

    public String getPrivacy() {
        return privacy;
    }

    public String getCreatorFirstName() {
        return creatorFirstName;
    }

    public void setCreatorFirstName(String creatorFirstName) {
        this.creatorFirstName = creatorFirstName;
    }

    public String getCreatorLastName() {
        return creatorLastName;
    }

    public void setCreatorLastName(String creatorLastName) {
        this.creatorLastName = creatorLastName;
    }

    /**
     * True for teams built from a Contact or set through setPinned; not parcelled.
     */
    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public String getSubtype() {
        return subtype;
    }

    public boolean isRequestable() {
        return requestable;
    }

    public boolean isReasonRequired() {
        return reasonRequired;
    }

    public boolean isRequestNotNeeded() {
        return requestNotNeeded;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean flag) {
        muted = flag;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Produces {"0": {"is_team": 1, "team_uid": uid}}; if a put throws, the stack trace is printed
     * and the object built so far is returned.
     */
    public JSONObject toTeamJson()
    {
    	JSONObject json = new JSONObject();

        JSONObject object = new JSONObject();
        try {
        	String uid = getUid();
			object.put("is_team", 1);
            object.put("team_uid", uid);
            json.put("0", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}

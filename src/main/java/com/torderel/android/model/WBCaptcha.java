/*
 * Carries a captcha's id, image code, token and hint, parses the first two from JSON and moves all
 * four across Android Parcels. CREATOR reads the fields in exactly the order writeToParcel writes
 * them, so the two must change together.
 */
package com.torderel.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class WBCaptcha implements Parcelable {
    public static final Creator<WBCaptcha> CREATOR = new Creator<WBCaptcha>() {
        @Override
        public WBCaptcha createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public WBCaptcha[] newArray(int size) {
            return createArray(size);
        }

        public WBCaptcha[] createArray(int size) {
            return new WBCaptcha[size];
        }

        // Uses the public no-argument constructor and assigns the public fields directly.
        public WBCaptcha readFromParcel(Parcel in) {
            WBCaptcha captcha = new WBCaptcha();
            captcha.captchaId = in.readString();
            captcha.imageCode = in.readString();
            captcha.token = in.readString();
            captcha.hint = in.readString();
            return captcha;
        }

    };

    public String captchaId;
    public String imageCode;
    public String token;
    public String hint;

    public WBCaptcha() {
    }

    /**
     * Resets every field to an empty string rather than null.
     */
    public void clear() {
        this.token = "";
        this.captchaId = "";
        this.imageCode = "";
        this.hint = "";
    }

    /**
     * Only id and image code come from JSON; token and hint keep their current values. A missing
     * key throws JSONException, and the cast fails if captcha_img_code is not a string.
     */
    public void parseJson(JSONObject record) throws JSONException {
        this.captchaId = record.getString("captcha_id");
        this.imageCode = (String) record.get("captcha_img_code");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        // Writes captchaId, imageCode, token and hint in the order readFromParcel reads them.
        out.writeString(captchaId);
        out.writeString(imageCode);
        out.writeString(token);
        out.writeString(hint);
    }
}

/*
 * Checked exception carrying an ErrorCode that can be written out as a JSON object with code and
 * message keys.
 */
package com.fendetor.android.plugin.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkException extends Exception {

    private ErrorCode code;

    public SdkException(ErrorCode code) {
        super();
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }

    public JSONObject toJSON() throws JSONException {

        JSONObject json = new JSONObject();

        // The enum is serialized by its name. The no-argument super call leaves the message null,
        // and org.json drops a key put with null, so "message" appears only when getMessage
        // returns a value.
        json.put("code", code);
        json.put("message", this.getMessage());

        return json;

    }

}

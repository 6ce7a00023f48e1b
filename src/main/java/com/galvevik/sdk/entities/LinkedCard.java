/*
 * JSON-backed linked card, with numeric status codes and an enabled or disabled state.
 */
package com.galvevik.sdk.entities;

import org.json.JSONObject;

public class LinkedCard extends JsonEntity {

    public LinkedCard(JSONObject object) {
        super(object);
    }

    public enum Status {

        CREATED(1), VERIFYING(2), VERIFIED(3), FAILED_TO_VERIFY(10);

        int value;

        Status(int value) {
            this.value = value;
        }

        /**
         * Linear scan over the status codes; an unknown value such as 4 returns null.
         */
        public static Status FromInt(int value) {
            for (Status s : values()) {
                if (s.value == value) {
                    return s;
                }
            }
            return null;
        }

    }

    public enum State {
        DISABLED, ENABLED;
    }
}

/*
 * Callback pair that receives a JsonObject result on success or on failure.
 */
package com.talverix.b7shop.utils;

import com.talverix.b7core.json.JsonObject;

public interface ResultListener {
    void onSuccess(JsonObject result);

    void onFailure(JsonObject result);

}

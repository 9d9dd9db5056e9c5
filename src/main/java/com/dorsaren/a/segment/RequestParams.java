/*
 * Base for the request types here: a mutable name-to-value map, which getParams returns live
 * rather than copied.
 */
package com.dorsaren.a.segment;

import java.util.HashMap;

public class RequestParams {

    private HashMap<String, String> params = new HashMap<>();

    RequestParams() {
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void putParam(String name, String value) {
        params.put(name, value);
    }
}

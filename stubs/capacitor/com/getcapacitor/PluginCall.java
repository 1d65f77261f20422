// Stand-in for Capacitor's Android runtime: one call from the web layer, with its options and answer.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    private final JSONObject options;
    private JSObject result;
    private String rejection;

    public PluginCall(JSONObject options) {
        this.options = options;
    }

    public String getString(String name) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public String getString(String name, String defaultValue) {
        String value = getString(name);
        return value == null ? defaultValue : value;
    }

    public Integer getInt(String name) {
        Object value = options.opt(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    /**
     * Only stores the result for getResult, whereas Capacitor's PluginCall sends it on to the web
     * layer.
     */
    public void resolve(JSObject result) {
        this.result = result;
    }

    public void reject(String message) {
        rejection = message;
    }

    public void reject(String message, Exception error) {
        reject(message);
    }

    public JSObject getResult() {
        return result;
    }

    public String getRejection() {
        return rejection;
    }
}

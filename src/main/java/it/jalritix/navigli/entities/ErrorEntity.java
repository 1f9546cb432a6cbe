package it.jalritix.navigli.entities;

import org.json.JSONObject;

/**
 * Error info.
 * Example:
 * "err": {
 * "err_title": "ERROR",
 * "err_message": "Not authorized."
 * }
 *
 */
public class ErrorEntity extends BaseEntity {

    /**
     * These fields are set once from the JSON. The setters change only the fields, never the JSON.
     */
    private String err_title;
    private String err_message;

    /**
     * Constructor.
     *
     * @param json JSON string.
     */
    public ErrorEntity(String json) {
        super(json);
        this.initialize();
    }

    /**
     * Constructor.
     *
     * @param json JSON.
     */
    public ErrorEntity(JSONObject json) {
        super(json);
        this.initialize();
    }

    private void initialize() {
        if (this.getJson() != null) {

            // A missing "err" object leaves title and message null. A present one with missing
            // keys gives empty strings.
            JSONObject errJson = getJson().optJSONObject("err");

            if (errJson != null) {
                this.setErr_title(errJson.optString("err_title"));
                this.setErr_message(errJson.optString("err_message"));
            }
        }
    }


    /**
     * @return the err_title
     */
    public String getErr_title() {
        return err_title;
    }

    /**
     * @param err_title the err_title to set
     */
    public void setErr_title(String err_title) {
        this.err_title = err_title;
    }


    /**
     * @return the err_message
     */
    public String getErr_message() {
        return err_message;
    }

    /**
     * @param err_message the err_message to set
     */
    public void setErr_message(String err_message) {
        this.err_message = err_message;
    }


}

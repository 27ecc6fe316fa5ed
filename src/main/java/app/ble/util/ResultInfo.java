/*
 * Serializable holder for a numeric code, a message text and a count.
 */
package app.ble.util;

import java.io.Serializable;

public class ResultInfo implements Serializable {
    public int code;
    public String message;
    public int count;
}

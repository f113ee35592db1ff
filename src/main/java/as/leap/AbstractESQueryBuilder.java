/*
 * Base type for query builders that render their settings as a JSON query object.
 */
package as.leap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractESQueryBuilder {
    protected abstract JSONObject toJson() throws JSONException;
}

/*
 * Builds a query_string search query as JSON. The query text is fixed at construction, an optional
 * default field and a field list are added through chained calls, and toJson wraps them all under
 * a query_string key.
 */
package as.leap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESQueryStringQueryBuilder extends AbstractESQueryBuilder {

    private final String query;
    private String defaultField;
    private List<String> fields;

    public ESQueryStringQueryBuilder(String query) {
        this.query = query;
    }

    /**
     * Returns this for chaining; a later call replaces the earlier value.
     */
    public ESQueryStringQueryBuilder defaultField(String defaultField) {
        this.defaultField = defaultField;
        return this;
    }

    /**
     * Fields accumulate in call order, and duplicates are kept; the list is created on the first
     * call.
     */
    public ESQueryStringQueryBuilder field(String fieldName) {
        if (fields == null) {
            fields = new ArrayList<String>();
        }
        fields.add(fieldName);
        return this;
    }

    /**
     * For example, query "a AND b" with field("title") and field("body") gives
     * {"query_string":{"query":"a AND b","fields":["title","body"]}}.
     */
    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject queryStringJson = new JSONObject();
        queryStringJson.put("query", query);
        if (defaultField != null) {
            queryStringJson.put("default_field", defaultField);
        }
        // The fields key is left out when no field was added.
        if (fields != null && fields.size() > 0) {
            JSONArray fieldsArray = new JSONArray();
            for (String fieldName : fields) {
                fieldsArray.put(fieldName);
            }
            queryStringJson.put("fields", fieldsArray);
        }

        JSONObject queryStringQuery = new JSONObject();
        queryStringQuery.put("query_string", queryStringJson);
        return queryStringQuery;
    }
}

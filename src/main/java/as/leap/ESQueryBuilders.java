/*
 * Static entry point that starts a query_string builder from query text.
 */
package as.leap;

public class ESQueryBuilders {
    public static ESQueryStringQueryBuilder queryString(String query) {
        return new ESQueryStringQueryBuilder(query);
    }
}

package as.leap;

import android.text.TextUtils;

import as.leap.utils.LCUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A search query over one or more classes.
 */
@SuppressWarnings("unused")
public class LCESQuery<T extends LCObject> {

    /**
     * A set, so adding the same class twice has no effect. Iteration order is not defined.
     */
    private Set<String> classNames = new HashSet<String>();

    private int limit;

    private int skip;

    private String order;

    // do{specific query body json}.
    private JSONObject queryBody;

    // do{enable developer using query builder to generate the query}.
    private AbstractESQueryBuilder queryBuilder;

    public static enum Operator {

        OR, AND

    }

    /**
     * Constructs a query. A default query with no further parameters will
     * retrieve all LCObjects of the provided class.
     *
     * @param theClass The class to query on.
     */
    public LCESQuery(Class<T> theClass) {
        this(LCObject.getClassName(theClass));
    }

    /**
     * Constructs a query based upon the LCObject subclass used by LCObject.
     *
     * @param theClass The class to query on.
     */
    public static <T extends LCObject> LCESQuery<T> getQuery(Class<T> theClass) {
        return new LCESQuery<T>(theClass);
    }

    /**
     * Constructs a query on the class with the given name.
     *
     * @param className The class name to query on.
     */
    public static <T extends LCObject> LCESQuery<T> getQuery(String className) {
        return new LCESQuery<T>(className);
    }

    public LCESQuery(String className) {
        super();
        classNames.add(className);

        // -1 marks "no limit". toJson writes size and from only when they are above zero, so a
        // limit of 0 or a skip of 0 or below is not sent.
        limit = -1;
        skip = 0;
        queryBody = null;
        queryBuilder = null;
    }

    public void addClass(String className) {
        classNames.add(className);

    }

    public void applyJson(JSONObject object){

    }

    public JSONObject toJson() throws JSONException{
        JSONObject info = new JSONObject();

        // For example, limit 20 and skip 40 give {"size":20,"from":40}.
        if(limit>0){
            info.put("size", limit);
        }
        if(skip>0){
            info.put("from",skip);
        }
        if(!TextUtils.isEmpty(order)){
            info.put("order",order);
        }

        JSONObject query = null;
        if(queryBody != null){
            query = queryBody;
            info.put("query",query);
        }
       // The builder is written after the body, so it would win. The setters below keep only one
       // of the two non-null.
       if(queryBuilder != null){
           query = queryBuilder.toJson();
           info.put("query",query);
       }

        return info;
    }


    public boolean hasQuery(){
        boolean used = false;
        if(queryBody != null) used = true;
        if(queryBuilder != null) used = true;
        return used;
    }

    /**
     * A raw body and a builder are exclusive: setting one clears the other.
     */
    public void setQueryBody(JSONObject query){
        queryBody = query;
        queryBuilder = null;
    }

    public void setQuery(AbstractESQueryBuilder queryBuilder){
        this.queryBuilder = queryBuilder;
        queryBody = null;
    }


    /**
     * Appends an ascending order on the given key.
     * @param key
     * @return this query
     */
    public LCESQuery<T> addAscendingOrder(String key) {
        // Keys are appended with the COMMA separator and a "-" prefix for descending.
        // addAscendingOrder("a") then addDescendingOrder("b") gives "a", the separator, then "-b".
        if (TextUtils.isEmpty(order)) {
            order = key;
        } else {
            order = order + LCUtils.Separator.COMMA.value() + key;
        }
        return this;
    }

    /**
     * Appends a descending order on the given key.
     * @param key
     * @return this query
     */
    public LCESQuery<T> addDescendingOrder(String key) {
        if (TextUtils.isEmpty(order)) {
            order = "-" + key;
        } else {
            order = order + LCUtils.Separator.COMMA.value() + "-" + key;
        }
        return this;
    }

    /**
     * Replaces any order built so far.
     */
    public LCESQuery<T> orderByAscending(String key) {
        order = key;
        return this;
    }

    public LCESQuery<T> orderByDescending(String key) {
        order = "-" + key;
        return this;
    }

    /**
     * A read-only view. Classes added later through addClass still show up in it.
     */
    public Set<String> getClassNames() {
        return Collections.unmodifiableSet(classNames);
    }

    /**
     * Returns null for an empty set. Names are joined with ",", so {"A","B"} gives "A,B" or "B,A",
     * as the set's order is not fixed.
     */
    public String joinClassNames() {
        if (classNames.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String className : classNames) {
            if (!first) {
                sb.append(",");
            } else {
                first = false;
            }
            sb.append(className);
        }
        return sb.toString();
    }

    public LCESQuery<T> setLimit(int limit) {
        // The accepted range is 0 to 200 inclusive.
        if (limit < 0 || limit > 200) {
            throw new IllegalArgumentException("limit is out of range.");
        }
        this.limit = limit;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public LCESQuery<T> setSkip(int skip) {
        // Not range-checked. Values of 0 or below are left out of toJson.
        this.skip = skip;
        return this;
    }

    public int getSkip() {
        return skip;
    }

}

/*
 * Checks the cloud services against the backend from BackendTest: fetching remote config, its
 * typed getters, its saved copy and change observers, then cloud function calls, provider email,
 * and the search query API with paging, counting, sorting and its callback thread. Tests fill
 * ServicesApi.configs and functions, or the backend's Note table, then start a background call and
 * block in await on a Done holder that the callback fills. The config tests also rely on a saved
 * copy that getCurrentCloudConfig rereads after resetCurrentConfig. Before each test these stores,
 * the mails records and the config state are cleared.
 */
package as.leap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import as.leap.exception.LCException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.ServicesApi;

public class ServicesTest extends BackendTest {

    /**
     * Clears the config and function tables, the mails and Note records, the config observers, and
     * both the saved and the in-memory config. Without the config clears, one test's config could
     * be restored in the next.
     */
    @Before
    public void clearServices() {
        ServicesApi.configs.clear();
        ServicesApi.functions.clear();
        backend.records("mails").clear();
        backend.table("Note").clear();
        LCCloudConfigManager.removeAllObservers();
        LCCloudConfig.clearSavedConfig();
        LCCloudConfig.resetCurrentConfig();
    }

    // ---- jobs ----

    @Test
    public void fetchesConfigReadsTypedValuesAndReadsItBackAfterRestart() throws Exception {
        // One value of each kind a getter reads: string, int, boolean, array, object, and a __type
        // Date object with an iso text that getDate decodes.
        ServicesApi.configs.put("title", "Hello");
        ServicesApi.configs.put("level", 3);
        ServicesApi.configs.put("on", true);
        ServicesApi.configs.put("tags", new JSONArray().put("a").put("b"));
        ServicesApi.configs.put("limits", new JSONObject().put("max", 9));
        ServicesApi.configs.put("launch", new JSONObject().put("__type", "Date").put("iso", "2015-08-14T10:00:00.000Z"));

        LCCloudConfig config = fetchConfig();

        assertEquals("Hello", config.getString("title", null));
        assertEquals(3, config.getInt("level", 0));
        assertTrue(config.getBoolean("on", false));
        assertEquals(Arrays.asList("a", "b"), config.getList("tags", null));
        assertEquals(9, config.getJSONObject("limits", null).getInt("max"));
        // 1439546400000 is the iso instant above in milliseconds since the epoch.
        assertEquals(1439546400000L, config.getDate("launch", null).getTime());
        // A successful fetch also becomes the current config.
        assertEquals(config, LCCloudConfig.getCurrentCloudConfig());

        // Dropping the in-memory config makes the next getCurrentCloudConfig build a new instance
        // from the saved copy. assertNotSame shows it is new, and the values show the saved copy
        // kept each type.
        LCCloudConfig.resetCurrentConfig();
        LCCloudConfig restored = LCCloudConfig.getCurrentCloudConfig();
        assertNotSame(config, restored);
        assertEquals("Hello", restored.getString("title", null));
        assertEquals(3, restored.getInt("level", 0));
        assertEquals(Arrays.asList("a", "b"), restored.getList("tags", null));
        // Restored, the nested object is read through getMap, and max comes back as the number 9.
        assertEquals(9, restored.getMap("limits", null).get("max"));
        assertEquals(1439546400000L, restored.getDate("launch", null).getTime());
    }

    @Test
    public void refreshTellsTheObserversOfChangedKeysButNotRemovedOnes() throws Exception {
        ServicesApi.configs.put("color", "red");
        ServicesApi.configs.put("size", 1);
        fetchConfig();
        // The observers add to this list from their callbacks while waitUntil polls it, so it is
        // synchronized.
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        // This observer is registered and then removed before the refresh, so it must hear
        // nothing.
        ValueChangedCallback removed = observer(heard, "removed");
        LCCloudConfigManager.observeKeyInBackground("color", observer(heard, "color"));
        LCCloudConfigManager.observeKeyInBackground("color", removed);
        LCCloudConfigManager.observeKeyInBackground("size", observer(heard, "size"));
        LCCloudConfigManager.removeObserver("color", removed);

        // Only color changes and size stays 1, so only the color observer is called. Its callback
        // records the new color as color:blue.
        ServicesApi.configs.put("color", "blue");
        LCCloudConfigManager.refreshKeysInBackground();
        waitUntil(() -> !heard.isEmpty());

        assertEquals(Arrays.asList("color:blue"), heard);
        // The refreshed value was saved, as rereading after the reset shows.
        LCCloudConfig.resetCurrentConfig();
        assertEquals("blue", LCCloudConfig.getCurrentCloudConfig().getString("color", null));
    }

    @Test
    public void callsCloudFunctionWithItsParamsAndDecodesTheResult() {
        List<JSONObject> calls = new ArrayList<JSONObject>();
        // The function records the params it receives and returns an object, which the callback
        // gets as a Map.
        ServicesApi.functions.put("greet", params -> {
            calls.add(params);
            return new JSONObject(Collections.singletonMap("greeting", "Hi " + params.optString("name")));
        });
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", "Ann");
        params.put("times", 2);

        // The callback fills done with its value and error, and await blocks until that has
        // happened.
        Done<Map<String, Object>> done = new Done<Map<String, Object>>();
        LCCloudManager.callFunctionInBackground("greet", params, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, LCException e) {
                done.set(result, e);
            }
        });
        await(done);

        assertNull(done.error);
        assertEquals("Hi Ann", done.value.get("greeting"));
        assertEquals(1, calls.size());
        assertEquals("Ann", calls.get(0).optString("name"));
        // The int param reaches the function as a JSON number.
        assertEquals(2, calls.get(0).optInt("times"));
    }

    @Test
    public void sendsEmailByProvider() throws Exception {
        LCEmail email = new LCEmail();
        email.setTemplateName("welcome");
        email.setFrom("team@example.com");
        email.addTo("ann@example.com");
        email.putSubjectArgs("name", "Ann");
        // A null html args map is set on purpose, to check below that it is left out of the
        // request.
        email.setHtmlArgs(null);

        Done<Void> done = new Done<Void>();
        LCEmailManager.sendEmailByProviderInBackground(email, new SendEmailCallback() {
            @Override
            public void done(LCException e) {
                done.set(null, e);
            }
        });
        await(done);

        assertNull(done.error);
        // The send is checked through the backend's mails records, which hold the posted body: app
        // id, template name and a provider object with sender, recipients and args.
        assertEquals(1, backend.records("mails").size());
        JSONObject mail = backend.records("mails").get(0);
        assertEquals(APP_ID, mail.getString("appId"));
        assertEquals("welcome", mail.getString("templateName"));
        JSONObject provider = mail.getJSONObject("provider");
        assertEquals("team@example.com", provider.getString("from"));
        assertEquals("ann@example.com", provider.getJSONArray("to").getString(0));
        assertEquals("Ann", provider.getJSONObject("subjectArgs").getString("name"));
        // Empty or null argument maps are left out.
        assertFalse(provider.has("textArgs"));
        assertFalse(provider.has("htmlArgs"));
    }

    @Test
    public void searchFindsAndCountsMatchingObjects() throws Exception {
        // Three notes are stored with rising createdAt. apple matches two of them, Apple crumble
        // included, so the match ignores case. The expected order is apple first, then apple2.
        String apple = note("apple pie", "2015-01-01T00:00:00.000Z");
        note("pear tart", "2015-01-02T00:00:00.000Z");
        String apple2 = note("Apple crumble", "2015-01-03T00:00:00.000Z");

        Done<List<LCObject>> found = find(titleQuery("apple"));
        assertNull(found.error);
        assertEquals(2, found.value.size());
        assertEquals(apple, found.value.get(0).getObjectId());
        assertEquals("Note", found.value.get(0).getClassName());
        assertEquals("apple pie", found.value.get(0).getString("title"));
        assertEquals(apple2, found.value.get(1).getObjectId());

        // The same query counted gives 2, the number of hits found.
        assertEquals(Integer.valueOf(2), count(titleQuery("apple")).value);
    }

    // ---- rules and branches ----

    @Test
    public void refreshOfGivenKeysAsksForThoseOnlyAndTellsOfRemovedKeys() throws Exception {
        // Only size is refreshed, although the server changes color and drops size. So color stays
        // red locally, and the removed size is still reported.
        ServicesApi.configs.put("color", "red");
        ServicesApi.configs.put("size", 1);
        fetchConfig();
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        LCCloudConfigManager.observeKeyInBackground("color", observer(heard, "color"));
        LCCloudConfigManager.observeKeyInBackground("size", observer(heard, "size"));

        ServicesApi.configs.put("color", "blue");
        ServicesApi.configs.remove("size");
        LCCloudConfigManager.refreshKeysInBackground(Collections.singleton("size"));
        waitUntil(() -> !heard.isEmpty());

        // The size observer is called, and since it records color, its entry shows red because
        // color was not refreshed. The color observer is not called.
        assertEquals(Arrays.asList("size:red"), heard);
        LCCloudConfig current = LCCloudConfig.getCurrentCloudConfig();
        // The removed key now falls back to the default -1.
        assertEquals(-1, current.getInt("size", -1));
        assertEquals("red", current.getString("color", null));
    }

    @Test
    public void configGettersGiveTheDefaultForMissingNullOrOtherTypedValues() throws Exception {
        ServicesApi.configs.put("title", "Hello");
        ServicesApi.configs.put("none", JSONObject.NULL);
        LCCloudConfig config = fetchConfig();

        // title holds a string, so getInt gives the default 7. A missing key and a JSON null both
        // give the default, and getDate on a plain string returns fallback.
        assertEquals(7, config.getInt("title", 7));
        assertEquals("x", config.getString("missing", "x"));
        assertEquals("x", config.getString("none", "x"));
        Date fallback = new Date(5);
        assertEquals(fallback, config.getDate("title", fallback));
    }

    @Test
    public void cloudFunctionArrayResultAndNullParamsAndUnknownFunction() {
        List<JSONObject> calls = new ArrayList<JSONObject>();
        ServicesApi.functions.put("list", params -> {
            calls.add(params);
            // The function returns a JSON array, which the callback gets as a List.
            return new JSONArray(Arrays.asList(1, 2));
        });
        Done<List<Object>> list = new Done<List<Object>>();
        // Null params reach the function as an empty JSON object, as length() of 0 on the recorded
        // call shows.
        LCCloudManager.callFunctionInBackground("list", null, new FunctionCallback<List<Object>>() {
            @Override
            public void done(List<Object> result, LCException e) {
                list.set(result, e);
            }
        });
        await(list);
        assertNull(list.error);
        assertEquals(Arrays.asList(1, 2), list.value);
        assertEquals(0, calls.get(0).length());

        Done<Object> missing = new Done<Object>();
        // A function that is not registered ends with a null result and the 404 code.
        LCCloudManager.callFunctionInBackground("nope", null, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, LCException e) {
                missing.set(result, e);
            }
        });
        await(missing);
        assertNull(missing.value);
        assertEquals(404, missing.error.getCode());
    }

    @Test
    public void emailWithoutRecipientsIsRefusedBeforeSending() {
        LCEmail email = new LCEmail();
        email.setTemplateName("welcome");
        email.setFrom("team@example.com");
        try {
            // With no recipient added, the call throws NullPointerException at once, before any
            // request. So mails stays empty, and the null callback is never used.
            LCEmailManager.sendEmailByProviderInBackground(email, null);
            fail();
        } catch (NullPointerException expected) {
            assertTrue(backend.records("mails").isEmpty());
        }
    }

    @Test
    public void searchPagesCountIgnoresPagingAndNoHitIsAnError() throws Exception {
        note("apple pie", "2015-01-01T00:00:00.000Z");
        String second = note("apple tart", "2015-01-02T00:00:00.000Z");
        note("apple cake", "2015-01-03T00:00:00.000Z");

        // Over the three apple notes, skip 1 and limit 1 give the middle one, which is second.
        Done<List<LCObject>> page = find(titleQuery("apple").setLimit(1).setSkip(1));
        assertNull(page.error);
        assertEquals(1, page.value.size());
        assertEquals(second, page.value.get(0).getObjectId());

        // Counting ignores limit and skip, so all 3 matches are counted.
        Done<Integer> counted = count(titleQuery("apple").setLimit(1).setSkip(1));
        assertNull(counted.error);
        assertEquals(Integer.valueOf(3), counted.value);

        // A query with no hit gives a null list and an error, not an empty list.
        Done<List<LCObject>> none = find(titleQuery("plum"));
        assertNull(none.value);
        assertNotNull(none.error);
    }

    @Test
    public void searchSortsHitsByItsOrder() throws Exception {
        int[] ratings = {7, 9, 8, 6};
        for (int i = 0; i < ratings.length; i++) {
            // The stored record of each note gets a rating: film 0 to 3 are rated 7, 9, 8 and 6,
            // with createdAt on days 01 to 04.
            backend.table("Note").get(note("film " + i, "2015-01-0" + (i + 1) + "T00:00:00.000Z"))
                    .put("rating", ratings[i]);
        }
        LCESQuery<LCObject> query = titleQuery("film");
        // Descending rating gives 9, 8, 7, 6, that is film 1, 2, 0 and then 3, whatever the
        // creation order.
        query.orderByDescending("rating");

        Done<List<LCObject>> found = find(query);
        assertNull(found.error);
        List<Object> sorted = new ArrayList<Object>();
        for (LCObject film : found.value) {
            sorted.add(film.get("rating"));
        }
        assertEquals(Arrays.<Object>asList(9, 8, 7, 6), sorted);
    }

    @Test
    public void foundListReachesTheMainThread() throws Exception {
        note("apple pie", "2015-01-01T00:00:00.000Z");
        Done<Thread> thread = new Done<Thread>();
        LCESQueryManager.findAllInBackground(titleQuery("apple"), new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> list, LCException e) {
                // The callback records the thread it runs on, and the test expects the main
                // looper's thread.
                thread.set(Thread.currentThread(), e);
            }
        });
        await(thread);
        assertNull(thread.error);
        assertSame(Looper.getMainLooper().getThread(), thread.value);
    }

    @Test
    public void searchWithoutQueryIsRefused() {
        try {
            // A query with no setQuery is refused with this RuntimeException message before any
            // request, so the null callback is never reached.
            LCESQueryManager.countInBackground(LCESQuery.getQuery("Note"), null);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("query should not be empty", expected.getMessage());
        }
    }

    // ---- helpers ----

    private LCCloudConfig fetchConfig() {
        // Fetches the config through getInBackground, blocks until the callback runs, and fails
        // the test on any error before returning the config.
        Done<LCCloudConfig> done = new Done<LCCloudConfig>();
        LCCloudConfigManager.getInBackground(new ConfigCallback() {
            @Override
            public void done(LCCloudConfig config, LCException e) {
                done.set(config, e);
            }
        });
        await(done);
        assertNull(done.error);
        return done.value;
    }

    private static ValueChangedCallback observer(List<String> heard, String name) {
        // Each observer records its name with the color in the config it is handed, so even the
        // size observer reports color.
        return new ValueChangedCallback() {
            @Override
            public void done(LCCloudConfig config) {
                heard.add(name + ":" + config.getString("color", null));
            }
        };
    }

    private String note(String title, String createdAt) throws Exception {
        // Puts the record straight into the backend's Note table, with createdAt and updatedAt
        // equal, and returns its new id for the tests to compare.
        String id = backend.newId();
        backend.table("Note").put(id, new JSONObject().put("objectId", id).put("title", title)
                .put("createdAt", createdAt).put("updatedAt", createdAt));
        return id;
    }

    private static LCESQuery<LCObject> titleQuery(String word) {
        // A query-string search for the word, run on the title field of Note.
        LCESQuery<LCObject> query = LCESQuery.getQuery("Note");
        query.setQuery(ESQueryBuilders.queryString(word).defaultField("title"));
        return query;
    }

    private static Done<List<LCObject>> find(LCESQuery<LCObject> query) {
        Done<List<LCObject>> done = new Done<List<LCObject>>();
        // Waits for the find callback and returns the list, or the error that took its place.
        LCESQueryManager.findAllInBackground(query, new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> list, LCException e) {
                done.set(list, e);
            }
        });
        return await(done);
    }

    private static Done<Integer> count(LCESQuery<LCObject> query) {
        Done<Integer> done = new Done<Integer>();
        // Waits for the count callback. The count is boxed into done, so value stays null until
        // set is called.
        LCESQueryManager.countInBackground(query, new CountCallback() {
            @Override
            public void done(int count, LCException e) {
                done.set(count, e);
            }
        });
        return await(done);
    }
}

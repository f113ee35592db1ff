/*
 * Tests saving, fetching, deleting, finding and counting LCObjects against the in-memory stub
 * backend. Each helper starts an LCDataManager or LCQueryManager background call, stores the
 * callback's result and error in a Done, and blocks in await until that callback runs. Assertions
 * then read the stub's tables directly through stored(). storeOnServer puts objects straight into
 * those tables, bypassing the SDK, so fetch, find and count have data to read.
 */
package as.leap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import as.leap.exception.LCException;
import as.leap.external.social.common.AuthType;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Objects and queries: save, fetch, delete, find and count through the app's entries. */
public class ObjectsTest extends BackendTest {

    // ---------------------------------------------------------------- jobs

    @Test
    public void startSignsRequestsWithTheKeptAppId() {
        // The app id given at initialize is kept both in memory and in a file. A count on an empty
        // class returning 0 shows that the stub accepts the SDK's requests.
        assertEquals(APP_ID, LeapCloud.getApplicationId());
        assertEquals(APP_ID, LeapCloud.getAppIdFile().tryReadString());
        assertEquals(0, count(LCQuery.getQuery("Nothing")).value.intValue());
    }

    @Test
    public void saveCreatesWithDirtyChildThenSendsOnlyChanges() throws Exception {
        LCObject child = new LCObject("Child");
        child.put("n", 1);
        LCObject parent = new LCObject("Parent");
        parent.put("title", "a");
        parent.put("mood", "calm");
        parent.put("tmp", "x");
        // The child has not been saved yet; saving the parent must save it first so the pointer
        // can carry its objectId.
        parent.put("child", child);
        assertNull(save(parent).error);

        JSONObject stored = stored("Parent", parent.getObjectId());
        assertEquals("a", stored.getString("title"));
        assertEquals(child.getObjectId(), stored.getJSONObject("child").getString("objectId"));
        assertEquals(1, stored("Child", child.getObjectId()).getInt("n"));
        assertNotNull(parent.get("createdAt"));
        assertFalse(parent.isDirty());

        // stored is the very object held in the stub table, so this edits the server copy
        // directly. The second save must send only the changed keys and leave mood as the server
        // has it.
        stored.put("mood", "changed on the server");
        parent.put("title", "b");
        // Deleting a key removes it both from the server row and from the local object.
        parent.delete("tmp");
        assertNull(save(parent).error);
        assertEquals("b", stored.getString("title"));
        assertEquals("changed on the server", stored.getString("mood"));
        assertFalse(stored.has("tmp"));
        assertFalse(parent.has("tmp"));
    }

    @Test
    public void saveAllSavesEveryObjectInRoundsOfFifty() {
        List<LCObject> notes = new ArrayList<>();
        // 60 objects is more than one round of 50, so at least two rounds are needed; every object
        // must still end up stored with its own value.
        for (int i = 0; i < 60; i++) {
            LCObject note = new LCObject("Many");
            note.put("i", i);
            notes.add(note);
        }
        assertNull(saveAll(notes).error);
        assertEquals(60, backend.table("Many").size());
        for (LCObject note : notes) {
            assertEquals(note.get("i"), stored("Many", note.getObjectId()).opt("i"));
        }
    }

    @Test
    public void fetchLoadsTheStoredData() throws Exception {
        String id = storeOnServer("Fetched", "name", "kept");
        LCObject object = LCObject.createWithoutData("Fetched", id);
        Done<LCObject> done = new Done<>();
        LCDataManager.fetchInBackground(object, new GetCallback<LCObject>() {
            @Override
            public void done(LCObject o, LCException e) {
                done.set(o, e);
            }
        });
        // fetch fills in the caller's own instance rather than returning a copy.
        assertSame(object, await(done).value);
        assertEquals("kept", object.getString("name"));
        assertTrue(object.isDataAvailable());
    }

    @Test
    public void fetchAllMergesIntoTheCallersObjects() throws Exception {
        List<LCObject> objects = Arrays.asList(
                LCObject.createWithoutData("FetchedAll", storeOnServer("FetchedAll", "name", "one")),
                LCObject.createWithoutData("FetchedAll", storeOnServer("FetchedAll", "name", "two")));
        Done<List<LCObject>> done = fetchAll(objects);
        assertNull(done.error);
        // fetchAll hands back the caller's own list, with the server data merged into each
        // element.
        assertSame(objects, done.value);
        assertEquals("one", objects.get(0).getString("name"));
        assertEquals("two", objects.get(1).getString("name"));
        assertTrue(objects.get(1).isDataAvailable());
    }

    @Test
    public void deleteAndDeleteAllRemoveFromTheServer() throws Exception {
        LCObject one = LCObject.createWithoutData("Gone", storeOnServer("Gone", "n", 1));
        Done<Void> done = new Done<>();
        LCDataManager.deleteInBackground(one, new DeleteCallback() {
            @Override
            public void done(LCException e) {
                done.set(null, e);
            }
        });
        assertNull(await(done).error);
        // The delete is checked against the stub table, not only by the absence of an error.
        assertFalse(backend.table("Gone").containsKey(one.getObjectId()));

        List<LCObject> many = Arrays.asList(
                LCObject.createWithoutData("Gone", storeOnServer("Gone", "n", 2)),
                LCObject.createWithoutData("Gone", storeOnServer("Gone", "n", 3)));
        Done<Void> all = new Done<>();
        LCDataManager.deleteAllInBackground(many, new DeleteCallback() {
            @Override
            public void done(LCException e) {
                all.set(null, e);
            }
        });
        assertNull(await(all).error);
        assertTrue(backend.table("Gone").isEmpty());
    }

    @Test
    public void findGivesTheMatchingObjects() throws Exception {
        storeOnServer("Found", "tag", "a");
        storeOnServer("Found", "tag", "b");
        storeOnServer("Found", "tag", "c");
        // Of the tags a, b and c, only a and c match. Results come back in store order, because
        // storeOnServer spaces the createdAt values apart.
        Done<List<LCObject>> done = find(LCQuery.<LCObject>getQuery("Found").whereContainedIn("tag", Arrays.asList("a", "c")));
        assertNull(done.error);
        assertEquals(2, done.value.size());
        assertEquals("a", done.value.get(0).getString("tag"));
        assertEquals("c", done.value.get(1).getString("tag"));
        assertNotNull(done.value.get(1).getObjectId());
    }

    @Test
    public void countGivesTheNumberOfMatches() throws Exception {
        storeOnServer("Counted", "tag", "a");
        storeOnServer("Counted", "tag", "a");
        storeOnServer("Counted", "tag", "b");
        // Only the two objects tagged "a" are counted, not the one tagged "b".
        assertEquals(2, count(LCQuery.<LCObject>getQuery("Counted").whereContainedIn("tag", Arrays.asList("a"))).value.intValue());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void countLeavesTheQueryForALaterFind() throws Exception {
        storeOnServer("Recount", "tag", "a");
        LCQuery<LCObject> query = LCQuery.getQuery("Recount");
        assertEquals(1, count(query).value.intValue());
        // Counting leaves the limit at -1, so a find on the same query afterwards still returns
        // every match.
        assertEquals(-1, query.getLimit());
        assertEquals(1, find(query).value.size());
    }

    @Test
    public void fetchAllReportsAFailedQueryOrAMissingObject() throws Exception {
        // When nothing matches, the callback receives an error and a null list, and the object
        // gets no data.
        List<LCObject> objects = Arrays.asList(LCObject.createWithoutData("Missing", "nosuchid"));
        Done<List<LCObject>> done = fetchAll(objects);
        assertNotNull(done.error);
        assertNull(done.value);
        assertFalse(objects.get(0).isDataAvailable());

        List<LCObject> partly = Arrays.asList(LCObject.createWithoutData("Missing", storeOnServer("Missing", "n", 1)),
                LCObject.createWithoutData("Missing", "nosuchid"));
        // A mix of one existing and one missing object still fails as a whole, with code 101.
        assertEquals(101, fetchAll(partly).error.getCode());
    }

    @Test
    public void newObjectsPointingAtANewObjectAreAllSaved() throws Exception {
        // The post is saved in a round before the comments; it stands past the first 50 objects.
        LCObject post = new LCObject("Post");
        List<LCObject> comments = new ArrayList<>();
        for (int i = 0; i < 51; i++) {
            LCObject comment = new LCObject("Comment");
            comment.put("post", post);
            comments.add(comment);
        }
        assertNull(saveAll(comments).error);
        // The shared post is stored exactly once, not once for each comment.
        assertEquals(1, backend.table("Post").size());
        assertEquals(51, backend.table("Comment").size());
        for (LCObject comment : comments) {
            assertEquals(post.getObjectId(), stored("Comment", comment.getObjectId()).getJSONObject("post").getString("objectId"));
        }
    }

    @Test
    public void newObjectsPointingAtEachOtherGiveAnError() {
        LCObject a = new LCObject("Cycle");
        LCObject b = new LCObject("Cycle");
        a.put("other", b);
        // Two new objects pointing at each other can't be saved in any order, so the save fails
        // and nothing is written.
        b.put("other", a);
        assertNotNull(save(a).error);
        assertTrue(backend.table("Cycle").isEmpty());
    }

    @Test
    public void aBatchHoldingTheCurrentUserSavesEveryObject() throws Exception {
        // Creates an anonymous user who becomes the current user, and includes that user in the
        // batch alongside two plain objects.
        LCUser.createWithAuthData(LCUser.class, AuthType.ANONYMOUS, new JSONObject());
        LCUser user = LCUser.getCurrentUser();
        try {
            LCObject a = new LCObject("WithUser");
            LCObject b = new LCObject("WithUser");
            assertNull(saveAll(Arrays.asList(a, b, user)).error);
            assertEquals(2, backend.table("WithUser").size());
            assertNotNull(a.getObjectId());
            stored("_User", user.getObjectId());
        } finally {
            // Logging out in finally keeps the current user from leaking into later tests, even
            // when an assertion fails.
            LCUser.logOut();
        }
    }

    @Test
    public void aFailedSaveKeepsTheChangesForTheNextSave() throws Exception {
        LCObject object = new LCObject("Retried");
        object.put("title", "first");
        assertNull(save(object).error);
        // Removing the row makes the next save fail on the server; the removed JSON is kept so it
        // can be put back later.
        JSONObject stored = backend.table("Retried").remove(object.getObjectId());

        object.put("title", "second");
        LCException error = save(object).error;
        assertNotNull(error);
        // After the failure the object stays dirty and keeps its new value, so nothing is lost.
        assertTrue(object.isDirty());
        assertEquals("second", object.getString("title"));

        backend.table("Retried").put(object.getObjectId(), stored);
        // With the row restored, the retry sends the kept change into that same JSON object.
        assertNull(save(object).error);
        assertEquals("second", stored.getString("title"));
    }

    // ---------------------------------------------------------------- helpers

    private static Done<Void> save(LCObject object) {
        // Each helper follows the same pattern: it starts the background call, stores the
        // callback's result in a Done, and blocks until the callback has run.
        Done<Void> done = new Done<>();
        LCDataManager.saveInBackground(object, new SaveCallback() {
            @Override
            public void done(LCException e) {
                done.set(null, e);
            }
        });
        return await(done);
    }

    private static Done<Void> saveAll(List<? extends LCObject> objects) {
        Done<Void> done = new Done<>();
        LCDataManager.saveAllInBackground(objects, new SaveCallback() {
            @Override
            public void done(LCException e) {
                done.set(null, e);
            }
        });
        return await(done);
    }

    private static Done<List<LCObject>> fetchAll(List<LCObject> objects) {
        Done<List<LCObject>> done = new Done<>();
        LCDataManager.fetchAllInBackground(objects, new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> list, LCException e) {
                done.set(list, e);
            }
        });
        return await(done);
    }

    private static Done<List<LCObject>> find(LCQuery<LCObject> query) {
        Done<List<LCObject>> done = new Done<>();
        LCQueryManager.findAllInBackground(query, new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> list, LCException e) {
                done.set(list, e);
            }
        });
        return await(done);
    }

    private static Done<Integer> count(LCQuery<LCObject> query) {
        Done<Integer> done = new Done<>();
        LCQueryManager.countInBackground(query, new CountCallback() {
            @Override
            public void done(int n, LCException e) {
                // The int count is boxed into the Done; callers read it with value.intValue().
                done.set(n, e);
            }
        });
        return await(done);
    }

    /** Puts an object straight into the stub's store and gives its id. */
    private static String storeOnServer(String cls, String key, Object value) throws Exception {
        String id = backend.newId();
        String now = backend.now();
        // The row gets objectId, the given key and both timestamps, so the SDK reads it as a
        // complete saved object.
        backend.table(cls).put(id, new JSONObject().put("objectId", id).put(key, value)
                .put("createdAt", now).put("updatedAt", now));
        // Waiting 2 ms between seeded objects keeps their createdAt values apart, which the
        // ordered find assertions rely on.
        Thread.sleep(2);
        return id;
    }

    private static JSONObject stored(String cls, String id) {
        JSONObject object = backend.table(cls).get(id);
        // Fails with the class and id in the message when the row is missing, instead of returning
        // null.
        assertNotNull(cls + "/" + id + " is not stored", object);
        return object;
    }
}

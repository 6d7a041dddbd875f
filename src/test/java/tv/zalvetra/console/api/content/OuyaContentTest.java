/*
 * Tests OuyaContent, the process-wide client of the community content service, against a real
 * CommunityContentService bound through Robolectric's shadow Application. connect() registers the
 * service for bindService, calls init and runs the main looper so the connection callback arrives.
 * From then on most answers arrive through the main looper, which is why calls are followed by
 * idle(). Heard records each listener event as a string, saved() builds a mod that passes every
 * save check, and tearDown resets the singleton by reflection so tests do not see each other's
 * state. Downloads are reported by a poller thread, so those tests wait with await() rather than a
 * single idle().
 */
package tv.zalvetra.console.api.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zalvetra.console.api.content.OuyaContent.SortMethod;
import tv.zalvetra.console.internal.ICCSearchListener;

@RunWith(RobolectricTestRunner.class)
public class OuyaContentTest {
    /**
     * The singleton is shared by every test in the process; its state outlives each test, which is
     * what tearDown undoes.
     */
    private final OuyaContent content = OuyaContent.getInstance();
    private Application app;
    private CommunityContentService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A new service per test; tests that need different answers pass their own subclass to
        // connect().
        service = new CommunityContentService(app);
    }

    /** OuyaContent is a process-wide singleton: disconnect it and forget this test's state. */
    @After
    public void tearDown() throws Exception {
        // Download listeners held by the singleton would otherwise reach the next test; the map is
        // cleared under its own lock.
        Map<?, ?> downloads = (Map<?, ?>) field("downloadListeners").get(content);
        synchronized (downloads) {
            downloads.clear();
        }
        // Only a connected instance is disconnected, so a test that never connected leaves nothing
        // to undo here.
        if (content.isInitialized()) {
            content.onServiceDisconnected(null);
        }
        // Availability goes back to false and initialized listeners are emptied so the next test
        // starts as if never initialized.
        field("available").set(content, false);
        ((List<?>) field("initializedListeners").get(content)).clear();
    }

    @Test
    public void initBindsTheServiceAndTakesItsAvailability() throws Exception {
        Heard heard = new Heard();
        // Before init, each of the three requests fails at once with code 6, without needing
        // idle().
        content.search(SortMethod.Rating, heard);
        content.get("any", heard);
        content.getInstalled(heard);
        assertEquals(Arrays.asList("error 6", "error 6", "error 6"), heard.events);

        // A service that cannot keep its folder says it is unavailable.
        File folder = new File(app.getFilesDir(), "community-content");
        // A plain file sits where the service wants its folder: the service still connects and
        // reports initialized, but as unavailable, and create() returns null.
        assertTrue(folder.createNewFile());
        content.registerInitializedListener(heard);
        connect(service);
        assertTrue(heard.events.contains("initialized"));
        assertFalse(content.isAvailable());
        assertNull(content.create());

        // Disconnecting by hand lets the same singleton bind again once the folder path is free.
        content.onServiceDisconnected(null);
        assertTrue(folder.delete());
        connect(service);
        assertTrue(content.isAvailable());
        assertNotNull(content.create());
    }

    @Test
    public void shutdownReleasesTheServiceAndItsPollerSoInitBindsAgain() throws Exception {
        // As on a device, unbinding delivers no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        connect(service);
        Thread poller = (Thread) field("poller").get(content);
        // Shut down while the poller sleeps between polls.
        while (poller.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        content.shutdown();
        assertFalse(content.isInitialized());
        // Waits up to 2 s for the poller to end before checking it is gone.
        poller.join(2000);
        assertFalse(poller.isAlive());
        // Binding again only works because shutdown reset the initialized state.
        connect(service);
        assertTrue(content.isInitialized());
    }

    @Test
    public void createEditAndSaveStoresTheMod() throws Exception {
        connect(service);
        OuyaMod dependency = saved("Base", "maps");
        OuyaMod mod = content.create();
        OuyaMod.Editor editor = mod.edit();
        editor.setTitle("Canyon");
        editor.setCategory("maps");
        editor.setDescription("A deep one");
        editor.setMetadata("{\"size\":3}");
        editor.addTag("desert");
        // The dependency is a saved mod so its UUID can be found in the stored copy.
        editor.addDependency(dependency);
        write(editor, "level.dat", "rocks");
        editor.addScreenshot(image());
        Heard heard = new Heard();
        editor.save(heard);
        idle();

        assertEquals(Arrays.asList("success"), heard.events);
        // Every field set on the editor above must come back from the mod stored under this UUID.
        OuyaMod stored = content.getLocal(mod.getUUID());
        assertEquals("Canyon", stored.getTitle());
        assertEquals("maps", stored.getCategory());
        assertEquals("A deep one", stored.getDescription());
        assertEquals("{\"size\":3}", stored.getMetaData());
        assertEquals(Arrays.asList("desert"), stored.getTags());
        assertEquals(dependency.getUUID(), stored.getDependencies().get(0).getUUID());
        assertEquals(Arrays.asList("level.dat"), stored.getFilenames());
        assertEquals(1, stored.getScreenshots().size());
    }

    @Test
    public void searchGetAndInstalledAnswerFromStoredMods() throws Exception {
        connect(service);
        OuyaMod first = saved("First", "maps");
        OuyaMod second = saved("Second", "skins");
        OuyaMod third = saved("Third", "maps");
        // The second mod gets a rating, and the first is deleted, which drops it from the
        // installed lists but not from search.
        second.rate();
        first.delete(new Heard());
        idle();

        // CreatedAt lists newest first; count 0 returns all three.
        assertEquals(Arrays.asList("Third", "Second", "First"), titles(search(SortMethod.CreatedAt, null, 0, 0)));
        // Rating puts the rated Second first, so offset 1 leaves First and Third.
        assertEquals(Arrays.asList("First", "Third"), titles(search(SortMethod.Rating, null, 1, 0)));
        // Category "maps" with count 1 keeps one of First and Third; UpdatedAt picks Third.
        assertEquals(Arrays.asList("Third"), titles(search(SortMethod.UpdatedAt, "maps", 0, 1)));

        Heard heard = new Heard();
        content.get(second.getUUID(), heard);
        idle();
        // get() answers through onResults with a one-element list.
        assertEquals(Arrays.asList("Second"), titles(heard.mods));
        assertEquals("Third", content.getLocal(third.getUUID()).getTitle());

        content.getInstalled(heard);
        idle();
        // Both installed lists agree, and First is absent after its delete.
        assertEquals(Arrays.asList("Second", "Third"), titles(heard.mods));
        assertEquals(Arrays.asList("Second", "Third"), titles(content.getInstalledSynchronous()));
    }

    @Test
    public void filesAndScreenshotsReadBack() throws Exception {
        connect(service);
        OuyaMod mod = saved("Canyon", "maps");
        // saved() wrote the title as the file's text, so it reads back as "Canyon".
        InputStream in = mod.openFile("level.dat");
        assertEquals("Canyon", new String(in.readAllBytes()));
        in.close();
        // The thumbnail is 206 pixels high though the saved image is 36, so thumbnails are scaled,
        // not kept as given.
        assertEquals(206, mod.getScreenshots().get(0).getThumbnail().getHeight());

        // A file written again starts anew.
        write(mod.edit(), "level.dat", "Dune");
        in = mod.openFile("level.dat");
        assertEquals("Dune", new String(in.readAllBytes()));
        in.close();

        mod.edit().deleteFile("level.dat");
        // After deleteFile, openFile answers null rather than throwing.
        assertNull(mod.openFile("level.dat"));

        // Not installed: no local screenshot files, so the game's own mod loads the image through
        // the service.
        mod.delete(new Heard());
        idle();
        OuyaModScreenshot shot = mod.getScreenshots().get(0);
        // With no installed screenshot files, the image is null until loaded.
        assertNull(shot.getImage());
        // Saved again, its screenshot fails until its image is loaded.
        Heard heard = new Heard();
        OuyaMod.Editor editor = mod.edit();
        // revert clears what is staged on the shared editor before this save, which fails with
        // CONTENT_SCREENSHOT_SAVE_FAILED while the image is not loaded.
        editor.revert();
        editor.save(heard);
        idle();
        // Once load() brings the image back, the next save succeeds, giving the three events in
        // order.
        shot.load(heard);
        idle();
        mod.edit().save(heard);
        idle();
        assertEquals(Arrays.asList("error " + OuyaContent.CONTENT_SCREENSHOT_SAVE_FAILED, "loaded", "success"), heard.events);
        // The loaded image is the original 64-wide bitmap, not the thumbnail.
        assertEquals(64, shot.getImage().getWidth());
    }

    @Test
    public void publishUnpublishDeleteRateFlagAndReload() throws Exception {
        connect(service);
        OuyaMod mod = content.create();
        OuyaMod.Editor editor = mod.edit();
        editor.setTitle("Canyon");
        editor.setCategory("maps");
        write(editor, "level.dat", "rocks");
        editor.addScreenshot(image());
        Heard heard = new Heard();
        // publish also stores the staged edits: the mod was never saved, yet getLocal finds its
        // title.
        mod.publish(heard);
        idle();
        assertEquals(Arrays.asList("success"), heard.events);
        // The listener gets the very instance that was published.
        assertSame(mod, heard.mod);
        assertTrue(mod.isPublished());
        assertEquals("Canyon", content.getLocal(mod.getUUID()).getTitle());

        mod.unpublish(heard);
        idle();
        assertSame(mod, heard.mod);
        assertFalse(mod.isPublished());

        // rate and flag take no listener; reload brings their effect back into the same instance,
        // which is why the mods list holds mod itself.
        mod.rate();
        mod.flag();
        mod.reload(heard);
        idle();
        assertSame(mod, heard.mods.get(0));
        assertEquals(1f, mod.getUserRating(), 0f);
        assertEquals(1, mod.getRatingCount());
        assertTrue(mod.isFlagged());

        mod.delete(heard);
        idle();
        assertEquals("deleted", last(heard));
        // Deleting uninstalls: the installed revision goes null while revision 1 stays the latest.
        assertNull(mod.getInstalledRevision());
        assertEquals(Integer.valueOf(1), mod.getLatestRevision());
    }

    @Test
    public void downloadReportsProgressThenTheRefreshedMod() throws Exception {
        connect(service);
        OuyaMod mod = saved("Canyon", "maps");
        Heard failed = new Heard();
        // An unpublished mod cannot be downloaded; the failure is reported at once, before any
        // idle().
        mod.download(failed);
        assertEquals(Arrays.asList("failed"), failed.events);

        // One idle() runs publish, delete and reload in order, leaving a published mod that is not
        // installed.
        mod.publish(new Heard());
        mod.delete(new Heard());
        mod.reload(new Heard());
        idle();
        assertNull(mod.getInstalledRevision());
        Heard heard = new Heard();
        mod.download(heard);
        // isDownloading is true as soon as download() returns, before the poller reports anything.
        assertTrue(mod.isDownloading());
        await(heard, "complete");

        // The poller reports 50, then 100, then completion with the same instance.
        assertEquals(Arrays.asList("progress 50", "progress 100", "complete"), heard.events);
        assertSame(mod, heard.mod);
        assertFalse(mod.isDownloading());
        assertEquals(mod.getLatestRevision(), mod.getInstalledRevision());
    }

    @Test
    public void modsCrossTheBinderFieldForField() throws Exception {
        connect(service);
        OuyaMod dependency = saved("Base", "maps");
        OuyaMod mod = content.create();
        OuyaMod.Editor editor = mod.edit();
        editor.setTitle("Canyon");
        editor.setCategory("maps");
        editor.setDescription("A deep one");
        editor.setMetadata("{}");
        editor.addTag("desert");
        editor.addDependency(dependency);
        write(editor, "level.dat", "rocks");
        editor.addScreenshot(image());
        mod.publish(new Heard());
        idle();
        mod.rate();
        mod.flag();

        // The mod as the service sends it is the reference for both read paths below.
        OuyaMod sent = service.getLocalModWithFlags(null, mod.getUUID(), 2);
        // getLocal and get() must each rebuild every compared field, down to screenshots and
        // dependencies.
        assertSameFields(sent, content.getLocal(mod.getUUID()));
        Heard heard = new Heard();
        content.get(mod.getUUID(), heard);
        idle();
        assertSameFields(sent, heard.mods.get(0));
    }

    @Test
    public void editorChecksRequirementsAndStagesEdits() throws Exception {
        connect(service);
        OuyaMod mod = content.create();
        OuyaMod.Editor editor = mod.edit();
        // Checks run in the order title, category, files, screenshots; each fix moves the failure
        // to the next requirement.
        assertSaveFails(editor, OuyaModException.CONTENT_NO_TITLE);
        editor.setTitle("   ");
        // A title of only spaces counts as missing.
        assertSaveFails(editor, OuyaModException.CONTENT_NO_TITLE);
        editor.setTitle("Canyon");
        assertSaveFails(editor, OuyaModException.CONTENT_NO_CATEGORY);
        editor.setCategory("maps");
        assertSaveFails(editor, OuyaModException.CONTENT_NO_FILES);
        write(editor, "level.dat", "rocks");
        assertSaveFails(editor, OuyaModException.CONTENT_NO_SCREENSHOTS);
        Heard refused = new Heard();
        // publish runs the same checks but reports the failure to its listener instead of
        // throwing.
        mod.publish(refused);
        assertEquals(Arrays.asList("error " + OuyaModException.CONTENT_NO_SCREENSHOTS), refused.events);

        // Edits stay staged, on the same editor, until saved.
        editor.addScreenshot(image());
        // Tags are trimmed, so " desert" and "desert " end up as one tag.
        editor.addTag(" desert");
        editor.addTag("desert ");
        OuyaMod dependency = content.create();
        editor.addDependency(dependency);
        // Adding the same dependency twice keeps one.
        editor.addDependency(dependency);
        // Staged edits stay invisible on the mod until save.
        assertNull(mod.getTitle());
        // mod.edit() hands back the editor already open rather than a new one.
        assertSame(editor, mod.edit());
        editor.save(new Heard());
        idle();
        assertEquals("Canyon", mod.getTitle());
        assertEquals(Arrays.asList("desert"), mod.getTags());
        assertEquals(1, mod.getDependencies().size());

        // Outside an edit the editor refuses.
        assertNull(editor.newFile("more.dat"));
        assertNull(editor.addScreenshot(image()));
        assertSaveFails(editor, OuyaModException.CONTENT_NOT_EDITABLE);

        // revert() drops staged changes.
        mod.edit().setTitle("Changed");
        editor.revert();
        editor.save(new Heard());
        idle();
        assertEquals("Canyon", content.getLocal(mod.getUUID()).getTitle());
    }

    @Test
    public void failedRefreshesFallBackOnWhatTheServiceConfirmed() throws Exception {
        // Every per-mod lookup fails, so the operations below must answer from what their own
        // request confirmed instead of a refreshed copy.
        connect(new CommunityContentService(app) {
            @Override
            public synchronized void requestModWithFlags(String key, String uuid, ICCSearchListener listener, int flags) throws RemoteException {
                listener.onStatus(OuyaContent.CONTENT_GENERAL_FAILURE, "Lookup failed");
            }
        });
        OuyaMod mod = saved("Canyon", "maps");
        Heard deleted = new Heard();
        mod.delete(deleted);
        idle();
        // Delete still reports the mod and clears its installed revision although the lookup
        // failed.
        assertSame(mod, deleted.mod);
        assertNull(mod.getInstalledRevision());
        assertEquals(Integer.valueOf(1), mod.getLatestRevision());

        Heard published = new Heard();
        mod.publish(published);
        idle();
        assertEquals(Arrays.asList("success"), published.events);
        assertTrue(mod.isPublished());

        Heard download = new Heard();
        mod.download(download);
        // The download completes and the installed revision becomes 1 without a successful lookup.
        await(download, "complete");
        assertSame(mod, download.mod);
        assertFalse(mod.isDownloading());
        assertEquals(Integer.valueOf(1), mod.getInstalledRevision());

        Heard unpublished = new Heard();
        mod.unpublish(unpublished);
        idle();
        assertEquals(Arrays.asList("success"), unpublished.events);
        // The listener's mod shows the unpublish even though no refreshed copy came back.
        assertFalse(unpublished.mod.isPublished());
    }

    @Test
    public void downloadOfAModUnpublishedMeanwhileFails() throws Exception {
        connect(service);
        OuyaMod mod = saved("Canyon", "maps");
        Heard published = new Heard();
        mod.publish(published);
        idle();
        Heard heard = new Heard();
        // The download starts on the published copy, and the mod is unpublished right after,
        // before the poller checks it.
        published.mod.download(heard);
        mod.unpublish(new Heard());
        await(heard, "failed");
        // 1.2 s covers two more 500 ms poller passes; a poller still watching the download would
        // add a second failure or a completion.
        Thread.sleep(1200);
        idle();
        // A failed download is reported once, then no longer polled.
        assertEquals(1, Collections.frequency(heard.events, "failed"));
        assertFalse(heard.events.contains("complete"));
    }

    @Test
    public void parcelKeepsNullsAndDownloadIds() throws Exception {
        connect(service);
        OuyaMod fresh = content.create();
        OuyaMod copy = roundTrip(fresh);
        // A never-saved mod has null revisions and rating, and the parcel keeps them null rather
        // than 0.
        assertNull(copy.getInstalledRevision());
        assertNull(copy.getLatestRevision());
        assertNull(copy.getUserRating());
        assertFalse(copy.isDownloading());
        assertSameFields(fresh, copy);

        OuyaMod mod = saved("Canyon", "maps");
        mod.publish(new Heard());
        mod.reload(new Heard());
        idle();
        mod.download(new Heard());
        // The download id survives the parcel, so a copy still refers to the running download.
        assertEquals(mod.getDownloadId(), roundTrip(mod).getDownloadId());
        assertSameFields(mod, roundTrip(mod));
        // An Intent may carry it: it holds no file descriptors.
        assertFalse(new Intent().putExtra("mod", mod).hasFileDescriptors());
    }

    /**
     * The component name must be the one OuyaContent binds to, or the shadow would not hand over
     * this binder; idle() then delivers the connection.
     */
    private void connect(CommunityContentService binder) {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("tv.zalvetra", "tv.zalvetra.console.api.content.CommunityContentService"), binder);
        content.init(app, null);
        idle();
    }

    /**
     * Sets everything save requires (title, category, one file, one screenshot) and asserts
     * success, so callers start from a stored mod whose file holds the title.
     */
    private OuyaMod saved(String title, String category) throws Exception {
        OuyaMod mod = content.create();
        OuyaMod.Editor editor = mod.edit();
        editor.setTitle(title);
        editor.setCategory(category);
        write(editor, "level.dat", title);
        editor.addScreenshot(image());
        Heard heard = new Heard();
        editor.save(heard);
        idle();
        assertEquals(Arrays.asList("success"), heard.events);
        return mod;
    }

    /**
     * Returns the mods delivered to onResults, or null if the search reported an error instead.
     */
    private List<OuyaMod> search(SortMethod sort, String categories, int offset, int count) {
        Heard heard = new Heard();
        content.search(sort, categories, offset, count, heard);
        idle();
        return heard.mods;
    }

    private static void write(OuyaMod.Editor editor, String name, String text) throws Exception {
        OutputStream out = editor.newFile(name);
        out.write(text.getBytes());
        out.close();
    }

    private static Bitmap image() {
        // The 64 pixel width is what filesAndScreenshotsReadBack checks after loading.
        return Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
    }

    private static List<String> titles(List<OuyaMod> mods) {
        List<String> titles = new ArrayList<String>();
        for (OuyaMod mod : mods) {
            titles.add(mod.getTitle());
        }
        return titles;
    }

    private static String last(Heard heard) {
        return heard.events.get(heard.events.size() - 1);
    }

    /**
     * Passes only when save throws OuyaModException with this code; a save that returns fails the
     * test.
     */
    private static void assertSaveFails(OuyaMod.Editor editor, int code) {
        try {
            editor.save(new Heard());
            fail("saved");
        } catch (OuyaModException e) {
            assertEquals(code, e.getCode());
        }
    }

    /**
     * Rewinds to position 0 before reading back through CREATOR, as a receiver of the parcel
     * would.
     */
    private static OuyaMod roundTrip(OuyaMod mod) {
        Parcel parcel = Parcel.obtain();
        mod.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        OuyaMod copy = OuyaMod.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Compares every parcelled field, going into screenshots and dependencies. */
    private static void assertSameFields(Object expected, Object actual) throws IllegalAccessException {
        // The copy must be a distinct object, or equal fields would prove nothing.
        assertNotSame(expected, actual);
        for (Field f : expected.getClass().getDeclaredFields()) {
            // Statics, bitmaps, the editor and screenshotsLoaded are skipped so only the parcelled
            // data is compared.
            if (Modifier.isStatic(f.getModifiers()) || f.getType() == Bitmap.class
                    || f.getType() == OuyaMod.Editor.class || f.getName().equals("screenshotsLoaded")) {
                continue;
            }
            f.setAccessible(true);
            Object a = f.get(expected);
            Object b = f.get(actual);
            // Non-empty lists of non-strings, such as screenshots and dependencies, are compared
            // element by element; string and empty lists use equals.
            if (a instanceof List && !((List<?>) a).isEmpty() && !(((List<?>) a).get(0) instanceof String)) {
                assertEquals(f.getName(), ((List<?>) a).size(), ((List<?>) b).size());
                for (int i = 0; i < ((List<?>) a).size(); i++) {
                    assertSameFields(((List<?>) a).get(i), ((List<?>) b).get(i));
                }
            } else {
                assertEquals(f.getName(), a, b);
            }
        }
    }

    /**
     * Opens a private OuyaContent field so tearDown can reset the singleton.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field f = OuyaContent.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The download poller passes every 500 ms; waits at most 10 s for the event. */
    private static void await(Heard heard, String event) throws InterruptedException {
        for (int i = 0; i < 100 && !heard.events.contains(event); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /** Records what each content listener hears, in order. */
    private static class Heard implements OuyaContent.InitializedListener, OuyaContent.SearchListener,
            OuyaContent.SaveListener, OuyaContent.PublishListener, OuyaContent.UnpublishListener,
            OuyaContent.DeleteListener, OuyaContent.DownloadListener, OuyaModScreenshot.ImageLoadedListener {
        /**
         * events keep every callback in order, while mods and mod hold only the latest payload.
         */
        final List<String> events = new ArrayList<String>();
        List<OuyaMod> mods;
        OuyaMod mod;

        @Override public void onInitialized() { events.add("initialized"); }
        @Override public void onDestroyed() { events.add("destroyed"); }
        @Override public void onResults(List<OuyaMod> result, int count) { mods = result; events.add("results " + count); }
        @Override public void onError(int errorCode, String error) { events.add("error " + errorCode); }
        @Override public void onSuccess(OuyaMod mod) { this.mod = mod; events.add("success"); }
        @Override public void onError(OuyaMod mod, int errorCode, String error) { this.mod = mod; events.add("error " + errorCode); }
        @Override public void onError(OuyaMod mod, int errorCode, String error, Bundle details) { this.mod = mod; events.add("error " + errorCode); }
        @Override public void onDeleted(OuyaMod mod) { this.mod = mod; events.add("deleted"); }
        @Override public void onDeleteFailed(OuyaMod mod, int errorCode, String error) { events.add("error " + errorCode); }
        @Override public void onProgress(OuyaMod mod, int progress) { events.add("progress " + progress); }
        @Override public void onComplete(OuyaMod mod) { this.mod = mod; events.add("complete"); }
        @Override public void onFailed(OuyaMod mod) { events.add("failed"); }
        @Override public void onLoaded(OuyaModScreenshot screenshot) { events.add("loaded"); }
        @Override public void onFailure(OuyaModScreenshot screenshot) { events.add("failure"); }
    }
}

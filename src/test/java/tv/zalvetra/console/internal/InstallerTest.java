/*
 * Tests how the framework installer is chosen and run. InstallerFactory takes a store link from a
 * local StoreLinkServer, falls back to a cached copy when the server fails, and falls back to the
 * game's manifest asset when that cache is gone. FrameworkInstaller.installFramework binds
 * FrameworkInstallerService, and the tests show that a success is kept for later callers while a
 * failure is not. Each test starts with cleared static caches and a config pointing at a fresh
 * server. tearDown stops the server and clears the SERVER_BASE_URL system property.
 */
package tv.zalvetra.console.internal;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zalvetra.console.api.OuyaResponseListener;
import tv.zalvetra.console.server.StoreLinkServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    /**
     * Manifest asset whose installer info is a plain uri, used where the server's link should or
     * should not win.
     */
    private static final String MANIFEST_INFO =
            "{\"tv.zalvetra.installer_info\": {\"type\": \"uri\", \"uri\": \"zalvetra://manifest\"}}";
    /**
     * A store link of type intent; the launched Intent must carry this action, package and data
     * uri.
     */
    private static final String INTENT_INFO = "{\"type\": \"intent\", \"action\": \"tv.zalvetra.INSTALL\","
            + " \"package\": \"tv.zalvetra.store\", \"uri\": \"zalvetra://framework\"}";

    private Application app;
    private StoreLinkServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // as on a device, unbinding delivers no onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Cached manifest and install results from an earlier test would otherwise decide the
        // installer before this test's assets and server are consulted.
        TestFiles.resetCaches();
        server = new StoreLinkServer();
        // The config gets the server's base URL, so the factory asks this test's server for the
        // store link.
        TestFiles.writeConfig("SERVER_BASE_URL=" + server.getBaseUrl() + "\n");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("SERVER_BASE_URL");
    }

    @Test
    public void serverStoreLinkPicksAndStartsTheInstaller() throws Exception {
        // The manifest says uri but the server says intent; the server's answer wins, giving an
        // IntentLauncher.
        TestFiles.addAsset(app, "_ouya_manifest.json", MANIFEST_INFO.getBytes());
        server.setStoreLink(INTENT_INFO);

        Launchable installer = InstallerFactory.createInstaller(app);
        assertTrue(installer instanceof IntentLauncher);
        Outcome outcome = new Outcome();
        installer.launch(outcome);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("tv.zalvetra.INSTALL", started.getAction());
        assertEquals("tv.zalvetra.store", started.getPackage());
        assertEquals(Uri.parse("zalvetra://framework"), started.getData());
        // A successful intent launch reports the started Intent's toUri(0) form as its result.
        assertEquals("success " + started.toUri(0), outcome.got);
    }

    @Test
    public void bundledApkGoesToThePackageInstaller() throws Exception {
        // The bundled APK's manifest carries versionCode 42, which getVersionCode must read back.
        byte[] apk = TestFiles.apk(42);
        TestFiles.addAsset(app, "tv.zalvetra.apk", apk);
        server.setStoreLink("{\"type\": \"bundled\"}");

        Launchable installer = InstallerFactory.createInstaller(app);
        assertTrue(installer.isLaunchable());
        assertEquals(42, installer.getVersionCode());
        Outcome outcome = new Outcome();
        installer.launch(outcome);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The installer copies the asset to a file; the Intent's data path points at it, and its
        // bytes must equal the asset's.
        File file = new File(started.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals("success " + file.getPath(), outcome.got);
    }

    @Test
    public void installFrameworkRunsTheServiceAndKeepsItsOutcome() throws Exception {
        server.setStoreLink("{\"type\": \"uri\", \"uri\": \"zalvetra://store/framework\"}");
        // install() binds the service and waits for the answer, so first.got is already filled
        // here.
        Outcome first = install();
        assertEquals("success zalvetra://store/framework", first.got);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("zalvetra://store/framework"), started.getData());

        // given at once, without binding the service or starting anything again
        Outcome second = new Outcome();
        FrameworkInstaller.installFramework(app, second);
        assertEquals(first.got, second.got);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void storeLinkComesFromServerThenItsCacheThenTheManifest() throws Exception {
        TestFiles.addAsset(app, "_ouya_manifest.json", MANIFEST_INFO.getBytes());
        // The server has no link yet, so the manifest's uri installer is used.
        assertTrue(InstallerFactory.createInstaller(app) instanceof UriInstaller);
        server.setStoreLink(INTENT_INFO);
        assertTrue(InstallerFactory.createInstaller(app) instanceof IntentLauncher);

        // With a 500 from the server, and then with the server stopped, the intent link still
        // comes from the cache written on the earlier success.
        server.setStatus(500);
        assertTrue(InstallerFactory.createInstaller(app) instanceof IntentLauncher);
        server.stop();
        assertTrue(InstallerFactory.createInstaller(app) instanceof IntentLauncher);
        // The cache lives in manifest.cache.json under the files dir; once it is deleted, only the
        // manifest is left.
        assertTrue(new File(app.getFilesDir(), "manifest.cache.json").delete());
        assertTrue(InstallerFactory.createInstaller(app) instanceof UriInstaller);
    }

    @Test
    public void failedInstallIsTriedAgainByTheNextCaller() throws Exception {
        // nothing bundled and no store link anywhere: the bundled installer can't be launched
        Outcome first = install();
        // Error code 3001 with this message is the failure reported when no installer can be
        // launched.
        assertEquals("failure 3001 No framework installer available", first.got);

        server.setStoreLink("{\"type\": \"uri\", \"uri\": \"zalvetra://store/framework\"}");
        // A second install succeeds, so the earlier failure was not kept as the cached result.
        assertEquals("success zalvetra://store/framework", install().got);
    }

    /** Binds FrameworkInstallerService as the host would and waits for the installer's answer. */
    private Outcome install() throws Exception {
        Intent intent = new Intent(app, FrameworkInstallerService.class);
        // Creates the service and takes the binder it returns from onBind, then registers that
        // binder as the one a bind to its component receives.
        IBinder binder = Robolectric.setupService(FrameworkInstallerService.class).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);

        Outcome outcome = new Outcome();
        FrameworkInstaller.installFramework(app, outcome);
        // the bind is made from a thread of its own; its connection comes on the main looper
        for (int i = 0; i < 100 && !outcome.done.await(100, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A zero count means exactly one outcome method ran.
        assertEquals(0, outcome.done.getCount());
        return outcome;
    }

    /**
     * Serves both as the facade listener and as the StatusCallback installers report to; every
     * answer becomes one string.
     */
    static class Outcome implements OuyaResponseListener<String>, StatusCallback {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because the answer may be written from the bind thread while the test thread
         * reads it.
         */
        volatile String got;

        @Override
        public void onSuccess(String result) {
            end("success " + result);
        }

        @Override
        public void onFailure(String errorMessage) {
            end("failure " + errorMessage);
        }

        @Override
        public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
            end("failure " + errorCode + " " + errorMessage);
        }

        @Override
        public void onCancel() {
            end("cancel");
        }

        /**
         * got is set before the count-down, so a thread that returns from await sees the value.
         */
        private void end(String result) {
            got = result;
            done.countDown();
        }
    }
}

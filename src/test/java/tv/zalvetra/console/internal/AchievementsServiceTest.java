/*
 * Checks that the achievements binder interface carries every call and argument from a caller to
 * its implementation. A stub implementation records each method name followed by its arguments
 * into one list. The calls go through the object that asInterface returns, and the test then
 * compares the list, in order, with what was sent. Callbacks are recorded by their asBinder(), so
 * the final comparison also shows that each callback arrives as the same object that was passed.
 */
package tv.zalvetra.console.internal;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AchievementsServiceTest {
    @Test
    public void callsReachTheServiceWithEveryArgumentInPlace() throws Exception {
        // Shared by every method below; entries are appended in call order, so a swapped or
        // dropped argument changes the list.
        final List<Object> got = new ArrayList<>();
        // asBinder returns the stub itself, so asInterface below is given the implementation's own
        // binder.
        AchievementsService.AchievementsStub service = new AchievementsService.AchievementsStub() {
            public IBinder asBinder() {
                return this;
            }

            public boolean isAvailable() {
                got.add("isAvailable");
                return true;
            }

            public void registerListener(String listenerId, ListenerCallback callback) {
                // The callback is recorded as callback.asBinder(), which is compared later with
                // the original listener object.
                got.addAll(Arrays.asList("registerListener", listenerId, callback.asBinder()));
            }

            public void fetchAchievements(String listenerId, String developerId, String status, FetchCallback callback) {
                got.addAll(Arrays.asList("fetchAchievements", listenerId, developerId, status, callback.asBinder()));
            }

            public void unlockAchievement(String listenerId, String developerId, String achievementId, AchievementCallback callback) {
                got.addAll(Arrays.asList("unlockAchievement", listenerId, developerId, achievementId, callback.asBinder()));
            }

            public void setProgress(String listenerId, String achievementId) {
                got.addAll(Arrays.asList("setProgress", listenerId, achievementId));
            }

            public void updateProgress(String listenerId, String achievementId, String step, int steps, AchievementCallback callback) {
                got.addAll(Arrays.asList("updateProgress", listenerId, achievementId, step, steps, callback.asBinder()));
            }

            public void resetProgress(String listenerId) {
                got.addAll(Arrays.asList("resetProgress", listenerId));
            }

            public void requestProgress(String listenerId, String developerId, int flags, ProgressCallback callback) {
                got.addAll(Arrays.asList("requestProgress", listenerId, developerId, flags, callback.asBinder()));
            }
        };
        // One callback object of each kind; achievement is passed to two methods, so it appears
        // twice in the expected list.
        ListenerCallback listener = new ListenerBinder(null);
        FetchCallback fetch = new FetchCallback.Stub() {};
        AchievementCallback achievement = new AchievementCallback.Stub() {};
        ProgressCallback progress = new ProgressCallback.Stub() {};

        AchievementsService caller = AchievementsService.AchievementsStub.asInterface(service);
        // A different object means asInterface wrapped the stub instead of returning it, so each
        // call below passes through the binder rather than being a direct method call.
        assertNotSame(service, caller);
        // isAvailable's return value must come back across the binder as well as being recorded.
        assertTrue(caller.isAvailable());
        caller.registerListener("l1", listener);
        caller.fetchAchievements("l2", "dev2", "unlocked", fetch);
        caller.unlockAchievement("l3", "dev3", "a3", achievement);
        caller.setProgress("l4", "a4");
        caller.updateProgress("l5", "a5", "step5", 5, achievement);
        caller.resetProgress("l6");
        caller.requestProgress("l7", "dev7", 7, progress);

        // List equality checks order and types, so the ints 5 and 7 must arrive as the same
        // Integer values and each callback as the very object passed in.
        assertEquals(Arrays.asList("isAvailable",
                "registerListener", "l1", listener,
                "fetchAchievements", "l2", "dev2", "unlocked", fetch,
                "unlockAchievement", "l3", "dev3", "a3", achievement,
                "setProgress", "l4", "a4",
                "updateProgress", "l5", "a5", "step5", 5, achievement,
                "resetProgress", "l6",
                "requestProgress", "l7", "dev7", 7, progress), got);
    }
}

/*
 * Tests MainActivity under Robolectric while the microphone shadow reports an amplitude the test
 * picks. Each test builds a fresh activity, sets a level, and waits in real time so the activity's
 * background poller can read it. It then reads the activity's private fields by reflection to see
 * which player, if any, was left. The last test also checks that destroying the activity ends the
 * poller and releases the recorder.
 */
package co.selrivo.suling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.TestMicrophone.class)
public class MainActivityTest {
    /** The microphone: the recorder hears the level that the test sets. */
    @Implements(MediaRecorder.class)
    public static class TestMicrophone extends ShadowMediaRecorder {
        /**
         * Volatile because the test thread writes it while the activity's poller thread reads it.
         */
        static volatile int level;

        @Implementation
        protected int getMaxAmplitude() {
            // SoundMeter maps this to 20 * log10(level), so 1000 gives 60 dB and 32767 gives about
            // 90 dB.
            return level;
        }
    }

    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        // The field is static, so without this reset a loud level from an earlier test would carry
        // over.
        TestMicrophone.level = 0;
        // Gives an empty media info for every source, so the shadowed players the activity creates
        // can load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopPolling() {
        // Skipped when a test has already destroyed the activity, as the last test does.
        if (!controller.get().isDestroyed()) controller.pause();
    }

    /** Polls a few times at this level and gives the player left. */
    private MediaPlayer pollAt(int level) throws InterruptedException {
        TestMicrophone.level = level;
        // The real-time sleep lets the poller sample the level; the idle then runs any work it
        // posted to the main looper.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        return ReflectionHelpers.getField(controller.get(), "numSound");
    }

    @Test
    public void startLoadsStatsPageAndShowsHolesInOrder() {
        MainActivity activity = controller.get();
        WebView wv = activity.findViewById(R.id.wv);
        assertEquals("http://stats.flute.example/hits/app/12?inf=0.1b", shadowOf(wv).getLastLoadedUrl());
        int[] holes = {R.id.do1, R.id.re, R.id.mi, R.id.fa, R.id.sol, R.id.la, R.id.si, R.id.do2};
        ViewGroup container = (ViewGroup) wv.getParent();
        for (int i = 0; i < holes.length; i++) {
            // The offset of one means the eight holes sit at children 1 to 8 of the WebView's
            // parent, in scale order.
            ImageView hole = (ImageView) container.getChildAt(i + 1);
            assertEquals(holes[i], hole.getId());
            assertTrue(hole.isShown());
            assertNotNull(hole.getDrawable());
        }
    }

    @Test
    public void tapPicksNoteThatLoudBreathPlays() throws InterruptedException {
        assertNull(pollAt(1000)); // about 60 dB: no breath
        MediaPlayer first = pollAt(32767);
        assertEquals(R.raw.s_1, shadowOf(first).getSourceResId());
        pollAt(0);
        controller.get().findViewById(R.id.sol).performClick();
        // The tap alone leaves the same player in place; only the next loud poll plays the chosen
        // note.
        assertEquals(first, pollAt(0));
        MediaPlayer played = pollAt(32767);
        assertTrue(played.isPlaying());
        assertEquals(R.raw.s_5, shadowOf(played).getSourceResId());
    }

    @Test
    public void pausedActivityStopsListeningUntilResumed() throws InterruptedException {
        controller.pause();
        pollAt(0);
        assertNull(pollAt(32767));
        controller.resume();
        assertTrue(pollAt(32767).isPlaying());
        Thread poller = ReflectionHelpers.getField(controller.get(), "t");
        // Taken before destroy so the thread and recorder can still be checked afterwards.
        MediaRecorder mic = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "sM"), "mRecorder");
        controller.pause().destroy();
        // The two-second bound makes a poller that never ends fail the test instead of hanging it.
        poller.join(2000);
        assertFalse(poller.isAlive());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
    }
}

/*
 * Robolectric tests drive Main2Activity on the main looper. Each test builds the activity, either
 * bare or with an imageUri extra, and acts on it through clicks, dialog answers, touch events or
 * recreation. It then calls idle() to run the queued main-thread work before checking the pager
 * page, the step indicator's content description and which buttons are visible. Host.setUp runs
 * before every test.
 */
package priririo.mpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The wizard shell of Main2Activity: the start, deleting the image, moving between pages, recreation. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    static ActivityController<Main2Activity> withImage() throws Exception {
        File image = Host.image(Host.docs("MusPic/Pic/MPC_test.jpg"), 64, 64);
        Intent intent = new Intent().putExtra("imageUri", "file://" + image.getPath());
        return Robolectric.buildActivity(Main2Activity.class, intent).setup();
    }

    /**
     * Runs what is queued on the main looper, so that effects posted by clicks or page changes are
     * in place before the next assert.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the given DialogInterface button of the latest dialog, which must be a support
     * AlertDialog or the cast fails, then drains the looper so the answer takes effect.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void startShowsImagePageAndClearsWorkFolder() throws Exception {
        // A leftover file is written before the activity starts, so the last assert shows that
        // starting without an image removes the whole MusPic folder.
        Host.image(Host.docs("MusPic/Pic/old.jpg"), 8, 8);
        Main2Activity a = Robolectric.setupActivity(Main2Activity.class);
        assertEquals(0, a.pager.getCurrentItem());
        assertEquals("Step 1 of 3", a.findViewById(R.id.step_indicator).getContentDescription());
        assertTrue(shown(((ImageFragment) Host.page(a, 0)).tabBar));
        // With no image loaded, none of these buttons may show, and that includes next.
        for (View button : new View[]{a.nextButton, a.prevButton, a.createVideoButton, a.shareButton,
                a.saveButton, a.deleteButton}) {
            assertFalse(shown(button));
        }
        assertFalse(Host.docs("MusPic").exists());
    }

    @Test
    public void deleteImageAsksThenClears() throws Exception {
        Main2Activity a = withImage().get();
        ImageFragment page = (ImageFragment) Host.page(a, 0);
        assertTrue(shown(a.nextButton));
        assertFalse(shown(page.tabBar));

        // The first round answers no, so the image and the next button stay. The second round
        // answers yes, so the page goes back to its empty state with the tab bar visible.
        page.delImg.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isImageLoaded());
        assertTrue(shown(a.nextButton));

        page.delImg.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(a.imageUri);
        assertFalse(shown(a.nextButton));
        assertTrue(shown(page.tabBar));
        assertFalse(shown(page.delImg));
    }

    @Test
    public void buttonsAndBackMoveOnePageAndSwipesNothing() throws Exception {
        Main2Activity a = withImage().get();
        // Sends a leftward drag at y=100, one event per 30 px and 30 ms. It starts with DOWN at
        // x=300 at time t, sends MOVE events for x=270 down to 30, and ends with UP at x=0 at
        // t+300. The pager must stay on page 0, so a swipe does not change pages.
        long t = SystemClock.uptimeMillis();
        for (int x = 300; x >= 0; x -= 30) {
            int action = x == 300 ? MotionEvent.ACTION_DOWN : x == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            a.pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, action, x, 100, 0));
        }
        idle();
        assertEquals(0, a.pager.getCurrentItem());

        a.nextButton.performClick();
        idle();
        assertEquals(1, a.pager.getCurrentItem());
        assertTrue(shown(a.prevButton));
        // No sound has been chosen yet, so create video stays hidden on page 2 of 3.
        assertFalse(shown(a.createVideoButton));
        assertEquals("Step 2 of 3", a.findViewById(R.id.step_indicator).getContentDescription());

        a.prevButton.performClick();
        idle();
        assertEquals(0, a.pager.getCurrentItem());
        // Next is clicked with no idle, then back is pressed twice; after draining, the pager must
        // be on page 0.
        a.nextButton.performClick();
        a.onBackPressed();
        a.onBackPressed();
        idle();
        assertEquals(0, a.pager.getCurrentItem());
        // On the last page, index 2, back leaves the pager where it is, and save, share and delete
        // all show.
        a.pager.setCurrentItem(2);
        a.onBackPressed();
        assertEquals(2, a.pager.getCurrentItem());
        assertTrue(shown(a.saveButton) && shown(a.shareButton) && shown(a.deleteButton));
    }

    @Test
    public void recreateKeepsChoicesAndPage() throws Exception {
        ActivityController<Main2Activity> controller = withImage();
        Main2Activity a = controller.get();
        a.nextButton.performClick();
        idle();
        File sound = Host.sound(Host.docs("MusPic/Mus/Edit_test.wav"));
        // Page 1 receives a result with request code 10005 and a soundUri extra holding the path
        // of the generated sound. Recreation must then keep the image URI, the sound, page 1 and
        // the create video button.
        Host.page(a, 1).onActivityResult(10005, Activity.RESULT_OK, new Intent().putExtra("soundUri", sound.getPath()));

        a = controller.recreate().get();
        idle();
        assertEquals(1, a.pager.getCurrentItem());
        assertEquals("file://" + Host.docs("MusPic/Pic/MPC_test.jpg"), String.valueOf(a.imageUri));
        assertEquals(sound.getPath(), String.valueOf(a.soundUri));
        assertTrue(shown(a.createVideoButton));

        // An activity recreated without any choices must restore none. Even when forced onto page
        // 1, it shows neither next nor create video.
        Main2Activity empty = Robolectric.buildActivity(Main2Activity.class).setup().recreate().get();
        assertFalse(empty.isImageLoaded() || empty.isSoundLoaded());
        empty.pager.setCurrentItem(1);
        idle();
        assertFalse(shown(empty.nextButton) || shown(empty.createVideoButton));
    }
}

/*
 * Robolectric tests for the image step: the wizard's Gallery and Camera tab buttons lead to
 * EditActivity, the tests answer its picker or camera request by hand, press OK and decode the
 * JPEG it writes under Documents/MusPic/Pic. The helpers chain in order: pickFromGallery feeds an
 * image into EditActivity, crop presses OK and returns the written file, and reddish tells the red
 * left half of a test image from its blue right half, showing which part survived a crop or a
 * turn.
 */
package priririo.mpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** Image from the gallery or the camera, the crop tools, the cropped image screen. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    @Before
    public void setUp() throws Exception {
        // Points external storage at the public directory and empties FileProvider's path cache,
        // so each test resolves provider URIs against the current storage.
        Host.setUp();
    }

    /** Presses the tab bar's button with that title on a wizard page. */
    static void tab(ViewGroup tabBar, String title) {
        // Every child is cast to Button, and each child whose text matches is clicked, not only
        // the first.
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            if (((android.widget.Button) tabBar.getChildAt(i)).getText().toString().equals(title)) {
                tabBar.getChildAt(i).performClick();
            }
        }
    }

    /** EditActivity opened from the wizard's gallery button, with the picker's answer given. */
    static EditActivity pickFromGallery(Uri picked) {
        Main2Activity wizard = Robolectric.setupActivity(Main2Activity.class);
        // The gallery tab starts a chooser, and the intent wrapped in its EXTRA_INTENT is the one
        // aimed at EditActivity; the test launches that inner intent itself.
        tab(((ImageFragment) Host.page(wizard, 0)).tabBar, "Gallery");
        Intent chooser = shadowOf(wizard).getNextStartedActivity();
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(EditActivity.class.getName(), open.getComponent().getClassName());
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, open).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Clears the started list, so crop's getNextStartedActivity sees only what OK starts.
        shadowOf(edit).clearNextStartedActivities();
        return edit;
    }

    /** Presses OK and returns the cropped JPEG that Main2Activity is opened with. */
    static File crop(EditActivity edit) {
        edit.cropButt.performClick();
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
        // imageUri holds a file URI string whose path is the JPEG; the name must be MPC_, six date
        // digits, six time digits and one more part before .jpg.
        File cropped = new File(Uri.parse(next.getStringExtra("imageUri")).getPath());
        assertTrue(cropped.getName().matches("MPC_\\d{6}_\\d{6}_.*\\.jpg"));
        assertEquals(Host.docs("MusPic/Pic"), cropped.getParentFile());
        return cropped;
    }

    /**
     * Thresholds rather than exact colours, since JPEG compression shifts pixel values a little;
     * pure red passes and pure blue does not.
     */
    static boolean reddish(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    @Test
    public void galleryImageIsCroppedSquareAndShown() throws Exception {
        File picked = Host.image(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg"), 1000, 800);
        EditActivity edit = pickFromGallery(Uri.fromFile(picked));
        File cropped = crop(edit);
        // A 1000×800 picture comes out as a 640×640 square; x=100 is still red and x=540 is not,
        // so the left-red, right-blue order is kept.
        Bitmap jpeg = BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(640, jpeg.getWidth());
        assertEquals(640, jpeg.getHeight());
        assertTrue(reddish(jpeg.getPixel(100, 320)));
        assertFalse(reddish(jpeg.getPixel(540, 320)));

        // Reopening the wizard with imageUri, as the started intent does, must show the image and
        // make Next visible.
        Intent shown = new Intent().putExtra("imageUri", "file://" + cropped.getPath());
        Main2Activity wizard = Robolectric.buildActivity(Main2Activity.class, shown).setup().get();
        assertNotNull(((ImageFragment) Host.page(wizard, 0)).imageView.getDrawable());
        assertEquals(View.VISIBLE, wizard.nextButton.getVisibility());
    }

    @Test
    public void cancelledPickerOrUnreadableImageSavesNothing() throws Exception {
        // A file URI that does not exist: OK then starts nothing and the editor stays open.
        EditActivity edit = pickFromGallery(Uri.fromFile(new File("/nonexistent/pick.jpg")));
        edit.cropButt.performClick();
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertFalse(edit.isFinishing());

        // The "gall" action alone makes EditActivity ask the picker at once, and a cancelled pick
        // closes the editor.
        Intent open = new Intent().putExtra("action", "gall");
        EditActivity cancelled = Robolectric.buildActivity(EditActivity.class, open).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(cancelled).getNextStartedActivityForResult();
        shadowOf(cancelled).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void cameraPhotoGoesThroughFileProvider() throws Exception {
        // Registers an activity for ACTION_IMAGE_CAPTURE so the camera request has an app to
        // resolve to.
        Host.installApp(MediaStore.ACTION_IMAGE_CAPTURE, "host.camera");

        Main2Activity wizard = Robolectric.setupActivity(Main2Activity.class);
        tab(((ImageFragment) Host.page(wizard, 0)).tabBar, "Camera");
        ActivityController<EditActivity> controller =
                Robolectric.buildActivity(EditActivity.class, shadowOf(wizard).getNextStartedActivity()).setup();
        ShadowActivity.IntentForResult shot = shadowOf(controller.get()).getNextStartedActivityForResult();
        shadowOf(controller.get()).clearNextStartedActivities();
        // recreate() rebuilds the activity from saved state, and no new capture request afterwards
        // shows the camera is not asked a second time.
        EditActivity edit = controller.recreate().get();
        assertNull(shadowOf(edit).getNextStartedActivityForResult());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.priririo.soniccamera.provider", output.getAuthority());
        assertTrue(output.getLastPathSegment().matches("JPEG_\\d{6}_\\d{6}_.*\\.jpg"));

        // The photo is written through the provider URI named in EXTRA_OUTPUT, as a camera app
        // would, so the result carries no data.
        File photo = Host.image(new File(edit.getCacheDir(), "shot.jpg"), 300, 200);
        try (OutputStream out = edit.getContentResolver().openOutputStream(output)) {
            Files.copy(photo.toPath(), out);
        }
        shadowOf(edit).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // Recreating again after the result must still leave the shot ready to crop; a 300×200
        // photo gives a 200×200 square, the shorter side.
        edit = controller.recreate().get();
        Bitmap jpeg = BitmapFactory.decodeFile(crop(edit).getPath());
        assertEquals(200, jpeg.getWidth());
        assertEquals(200, jpeg.getHeight());
    }

    @Test
    public void cropToolsRotateAndProModesAskForPro() throws Exception {
        File picked = Host.image(new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.jpg"), 300, 100);
        EditActivity edit = pickFromGallery(Uri.fromFile(picked));

        // Free, 4:3 and 16:9 each open a dialog when pressed; it is declined three times, then
        // accepted once, which opens linkToPro with ACTION_VIEW.
        for (View proOnly : new View[]{edit.cropFree, edit.crop43, edit.crop169}) {
            proOnly.performClick();
            WizardTest.answer(DialogInterface.BUTTON_NEGATIVE);
        }
        edit.crop169.performClick();
        WizardTest.answer(DialogInterface.BUTTON_POSITIVE);
        Intent pro = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pro.getAction());
        assertEquals(edit.getString(R.string.linkToPro), pro.getDataString());

        // A square crop of the 300×100 image after one clockwise turn is 100×100, and the red left
        // side is now at the top (y=10).
        edit.cropSquare.performClick();
        edit.cw.performClick();
        Bitmap turned = BitmapFactory.decodeFile(crop(edit).getPath());
        assertEquals(100, turned.getWidth());
        assertEquals(100, turned.getHeight());
        assertTrue(reddish(turned.getPixel(50, 10)));
        assertFalse(reddish(turned.getPixel(50, 90)));

        // Two counter-clockwise turns from there make one counter-clockwise turn from the start,
        // so red ends up at the bottom (y=90).
        edit.ccw.performClick();
        edit.ccw.performClick();
        Bitmap back = BitmapFactory.decodeFile(crop(edit).getPath());
        assertFalse(reddish(back.getPixel(50, 10)));
        assertTrue(reddish(back.getPixel(50, 90)));

        edit.cancelButt.performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void croppedImageScreenShowsAndCancels() throws Exception {
        File image = Host.image(Host.docs("MusPic/Pic/MPC_x.jpg"), 40, 40);
        // The cropped-image screen gets its picture as a file URI string under "uri", and cancel
        // returns RESULT_CANCELED.
        Intent open = new Intent().putExtra("uri", "file://" + image.getPath());
        CroppedImageActivity screen = Robolectric.buildActivity(CroppedImageActivity.class, open).setup().get();
        assertNotNull(((ImageView) screen.findViewById(R.id.croppedImageView)).getDrawable());
        screen.croppCancelButt.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}

/*
 * Robolectric tests for the video step. Each test builds the wizard with an image and an
 * ffmpeg-made sound already chosen, moves to the audio page, presses Create video and waits for
 * the progress dialog to close. It then checks the MP4 that appears beside the image under the
 * same base name, either with ffprobe or through the video page's buttons. create is the shared
 * entry point, and streams lists a file's codec names.
 */
package priririo.mpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.stream.Collectors;

/** Creating the video, the video page, saving, sharing and deleting the video. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    File image;
    File video;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // A fresh 101×75 JPEG for each test; the expected video shares its base name.
        image = Host.image(Host.docs("MusPic/Pic/MPC_test.jpg"), 101, 75);
        video = Host.docs("MusPic/Pic/MPC_test.mp4");
    }

    /** The wizard with the image and a sound of that ending chosen, on page 1, Create video pressed. */
    ActivityController<Main2Activity> create(String soundName) throws Exception {
        // The file's ending picks the format ffmpeg writes: WAV for .wav, AAC in MP4 for .m4a.
        File sound = Host.sound(Host.docs("MusPic/Mus/" + soundName));
        Intent intent = new Intent().putExtra("imageUri", "file://" + image.getPath())
                .putExtra("soundUri", sound.getPath());
        ActivityController<Main2Activity> controller = Robolectric.buildActivity(Main2Activity.class, intent).setup();
        Main2Activity wizard = controller.get();
        wizard.nextButton.performClick();
        WizardTest.idle();
        wizard.createVideoButton.performClick();
        // The dialog must be up right after the press; runUntil then idles the main looper until
        // it closes, for at most 600 × 50 ms, that is 30 s.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return controller;
    }

    static String streams(File video) throws Exception {
        // csv=p=0 prints one bare codec name per stream, joined here with commas, e.g. h264,aac
        // for video then audio.
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name",
                "-of", "csv=p=0", video.getPath()).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(ffprobe.getInputStream()))) {
            return out.lines().collect(Collectors.joining(","));
        }
    }

    @Test
    public void wavSoundMakesVideoThatThePagePlays() throws Exception {
        ActivityController<Main2Activity> controller = create("Edit_test.wav");
        Main2Activity wizard = controller.get();
        // Success moves the pager to page 2.
        assertEquals(2, wizard.pager.getCurrentItem());
        assertEquals("h264,aac", streams(video));

        VideoFragment page = (VideoFragment) Host.page(wizard, 2);
        assertTrue(WizardTest.shown(page.playerButton));
        // Play, pause, then play again; pausing the activity must stop playback and set the icon
        // back to play.
        page.playerButton.performClick();
        assertTrue(page.sp.isPlaying());
        assertEquals(R.drawable.ic_pause_white_48dp, shadowOf(page.playerButton.getDrawable()).getCreatedFromResId());
        page.playerButton.performClick();
        assertFalse(page.sp.isPlaying());
        page.playerButton.performClick();
        controller.pause();
        assertFalse(page.sp.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_48dp, shadowOf(page.playerButton.getDrawable()).getCreatedFromResId());

        // With an unreadable sound, the video page's player button stays hidden.
        Intent unreadable = new Intent().putExtra("imageUri", "file://" + image.getPath()).putExtra("soundUri", "/nonexistent.wav");
        wizard = Robolectric.buildActivity(Main2Activity.class, unreadable).setup().get();
        wizard.nextButton.performClick();
        WizardTest.idle();
        assertFalse(WizardTest.shown(((VideoFragment) Host.page(wizard, 2)).playerButton));
    }

    @Test
    public void otherSoundIsCopiedAndAnExistingVideoFails() throws Exception {
        assertEquals(2, create("Rec_test.m4a").get().pager.getCurrentItem());
        assertEquals("h264,aac", streams(video));
        long made = video.lastModified();

        // A second create with the video already on disk stays on page 1 and leaves the file's
        // modification time unchanged.
        Main2Activity again = create("Rec_test.m4a").get();
        assertEquals(1, again.pager.getCurrentItem());
        assertEquals(made, video.lastModified());
    }

    @Test
    public void saveCopiesVideoToMoviesOnce() throws Exception {
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "InstaMusicPicture");
        Main2Activity wizard = create("Edit_test.wav").get();
        // The first save copies the video byte for byte as IMP_<date>_<time>.mp4; a second press
        // only shows a toast and adds no file.
        wizard.saveButton.performClick();
        assertEquals("Saved to movies/InstaMusicPicture/", ShadowToast.getTextOfLatestToast());
        File[] saved = movies.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("IMP_\\d{6}_\\d{6}\\.mp4"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved[0].toPath()));

        wizard.saveButton.performClick();
        assertEquals("Already saved!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, movies.listFiles().length);
    }

    @Test
    public void shareSendsTheVideo() throws Exception {
        // Share is pressed after a recreate; the sent stream URI must be readable through the
        // content resolver and give the video's bytes.
        Main2Activity wizard = create("Edit_test.wav").recreate().get();
        wizard.shareButton.performClick();
        Intent send = shadowOf(wizard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream stream = wizard.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(Files.readAllBytes(video.toPath()), IOUtils.toByteArray(stream));
        }
    }

    @Test
    public void deleteRemovesVideoAndStartsAfresh() throws Exception {
        Main2Activity wizard = create("Edit_test.wav").get();
        wizard.deleteButton.performClick();
        // Declining keeps the video; confirming deletes it and starts a new wizard.
        WizardTest.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(video.exists());
        wizard.deleteButton.performClick();
        WizardTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(video.exists());
        Intent fresh = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), fresh.getComponent().getClassName());
        // MusPic still exists until the new wizard is set up, and setting it up removes the
        // folder.
        assertTrue(Host.docs("MusPic").exists());
        Robolectric.buildActivity(Main2Activity.class, fresh).setup();
        assertFalse(Host.docs("MusPic").exists());
    }
}

/*
 * Robolectric tests for the sound step: a sound is picked or recorded in the wizard's second page
 * or in MainActivity, handed to AudioEdit through ACTION_EDIT, cut, and its path brought back. A
 * small content provider under the authority host.media acts as the host's media store, answering
 * content URIs with file paths. setUp makes a one-second 440 Hz WAV with ffmpeg for each test. The
 * helpers run in order: audioPage reaches page 1, editor launches the editor from the intent the
 * app started, and save fills the times and returns the result.
 */
package priririo.mpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.ringdroid.soundfile.SoundFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/** Sound from files or a recording, the sound editor, deleting the sound, MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /** The host's media store: answers the DATA column of content://host.media/PATH with PATH. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    File tone;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "host.media");
        // Runs ffmpeg from the PATH; later checks rely on the tone lasting exactly one second.
        tone = Host.sound(new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.wav"));
    }

    static Uri media(File file) {
        // The file path already starts with a slash, so it becomes the URI's path unchanged.
        return Uri.parse("content://host.media" + file.getPath());
    }

    /** The editor as the app opens it: the ACTION_EDIT intent that the activity started. */
    static AudioEdit editor(Activity from, String data) {
        // Takes the next for-result intent, so it must be called right after the app starts the
        // editor, before anything else is started for a result.
        Intent edit = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(AudioEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(data, edit.getDataString());
        return Robolectric.buildActivity(AudioEdit.class, edit).setup().get();
    }

    /** Saves the part from start to end and returns the editor's result. */
    static Intent save(AudioEdit edit, String start, String end) {
        edit.startTime.setText(start);
        edit.endTime.setText(end);
        edit.saveButton.performClick();
        // Asserts RESULT_OK, so the times given must pass saveSound's check and the write must
        // succeed.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        return shadowOf(edit).getResultIntent();
    }

    static ActivityController<Main2Activity> audioPage() throws Exception {
        ActivityController<Main2Activity> controller = WizardTest.withImage();
        controller.get().nextButton.performClick();
        WizardTest.idle();
        return controller;
    }

    @Test
    public void pickedSoundIsEditedAndShownThenDeleted() throws Exception {
        ActivityController<Main2Activity> controller = audioPage();
        Main2Activity wizard = controller.get();
        AudioFragment page = (AudioFragment) Host.page(wizard, 1);
        ImageTest.tab(page.tabBar, "Gallery");
        ShadowActivity.IntentForResult chooser = shadowOf(wizard).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", pick.getType());
        shadowOf(wizard).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(media(tone)));

        // peek leaves the edit request in the list for editor(), while its intent is kept to
        // deliver the editor's result later.
        ShadowActivity.IntentForResult editing = shadowOf(wizard).peekNextStartedActivityForResult();
        // The wizard hands the editor a plain path, not the content URI it received.
        AudioEdit edit = editor(wizard, tone.getPath());
        assertEquals("tone.wav, 1.00 s", ((TextView) edit.findViewById(R.id.soundInfo)).getText().toString());
        edit.playButton.performClick();
        assertTrue(edit.player.isPlaying());
        edit.playButton.performClick();
        assertFalse(edit.player.isPlaying());
        // 0.25 s to 0.75 s is half a second, so the saved file holds half its sample rate in
        // samples.
        Intent result = save(edit, "0.25", "0.75");
        File part = new File(result.getStringExtra("soundUri"));
        assertEquals(Host.docs("MusPic/Mus"), part.getParentFile());
        SoundFile saved = new SoundFile();
        saved.ReadFile(part);
        assertEquals(saved.getSampleRate() / 2, saved.getNumSamples());

        // The result is delivered between restart and resume, the order in which Android returns a
        // result to a stopped activity.
        controller.pause().stop();
        controller.restart();
        shadowOf(wizard).receiveResult(editing.intent, Activity.RESULT_OK, result);
        controller.resume();
        WizardTest.idle();
        assertEquals(part.getPath(), String.valueOf(wizard.soundUri));
        // The dark levels icon, the delete button and Create video show that a sound is set, and
        // the tab bar hides.
        assertEquals(R.drawable.levels_dark, shadowOf(page.imageView.getDrawable()).getCreatedFromResId());
        assertTrue(WizardTest.shown(page.delImg) && WizardTest.shown(wizard.createVideoButton));
        assertFalse(WizardTest.shown(page.tabBar));

        page.delImg.performClick();
        // Declining the delete keeps everything, while confirming clears soundUri and brings back
        // the light icon and the tab bar.
        WizardTest.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(WizardTest.shown(wizard.createVideoButton));
        page.delImg.performClick();
        WizardTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(wizard.soundUri);
        assertEquals(R.drawable.levels_light, shadowOf(page.imageView.getDrawable()).getCreatedFromResId());
        assertTrue(WizardTest.shown(page.tabBar));
        assertFalse(WizardTest.shown(wizard.createVideoButton));
    }

    @Test
    public void recordingGoesToTheEditorOrTellsThereIsNoRecorder() throws Exception {
        // The folder is made first, so writing through the recording's provider URI has a
        // directory to write into.
        Host.docs("MusPic/Mus").mkdirs();
        Main2Activity wizard = audioPage().get();
        AudioFragment page = (AudioFragment) Host.page(wizard, 1);
        // With checkActivities on, starting an intent that no activity resolves fails as on a
        // device, so with no recorder installed the page shows its message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ImageTest.tab(page.tabBar, "Camera");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("There is no program for sound recording!", message.getText().toString());

        Host.installApp(MediaStore.Audio.Media.RECORD_SOUND_ACTION, "host.recorder");
        ImageTest.tab(page.tabBar, "Camera");
        ShadowActivity.IntentForResult record = shadowOf(wizard).getNextStartedActivityForResult();
        Uri output = record.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.priririo.soniccamera.provider", output.getAuthority());
        // The recording is named Rec_ with a date, a time and a unique part, ending in .m4a.
        assertTrue(output.getLastPathSegment().matches("Rec_\\d{6}_\\d{6}_.*\\.m4a"));
        File recording = new File(Host.docs("MusPic/Mus"), output.getLastPathSegment());
        // The test writes a tone through the provider URI, as a recorder app would.
        try (OutputStream out = wizard.getContentResolver().openOutputStream(output)) {
            Files.copy(Host.sound(new File(wizard.getCacheDir(), "rec.m4a")).toPath(), out);
        }
        shadowOf(wizard).receiveResult(record.intent, Activity.RESULT_OK, null);
        assertTrue(editor(wizard, recording.getPath()).player.getLength() > 0);
        ImageTest.tab(page.tabBar, "Camera");
        record = shadowOf(wizard).getNextStartedActivityForResult();
        shadowOf(wizard).receiveResult(record.intent, Activity.RESULT_OK, new Intent().setData(media(recording)));
        assertTrue(editor(wizard, recording.getPath()).player.getLength() > 0);
        ImageTest.tab(page.tabBar, "Camera");
        record = shadowOf(wizard).getNextStartedActivityForResult();
        shadowOf(wizard).receiveResult(record.intent, Activity.RESULT_OK, new Intent().setData(output));
        assertTrue(editor(wizard, output.toString()).isFinishing());
        assertEquals("Can't read this sound file!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editorRefusesBadTimesAndUnreadableSounds() throws Exception {
        // The data is a bare path parsed as a URI, the plain-path form the editor accepts.
        Intent open = new Intent(Intent.ACTION_EDIT, Uri.parse(tone.getPath()));
        AudioEdit edit = Robolectric.buildActivity(AudioEdit.class, open).setup().get();
        // An empty start fails parsing, and 0.5 to 0.2 puts the end before the start; each only
        // shows the toast and keeps the editor open.
        for (String[] times : new String[][]{{"", "1"}, {"0.5", "0.2"}}) {
            edit.startTime.setText(times[0]);
            edit.endTime.setText(times[1]);
            edit.saveButton.performClick();
            assertEquals("Set the start and the end, the start before the end!", ShadowToast.getTextOfLatestToast());
            assertFalse(edit.isFinishing());
        }
        edit.cancelButton.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

        File notSound = new File(edit.getCacheDir(), "text.wav");
        Files.write(notSound.toPath(), "not a sound".getBytes());
        // A .wav file holding text and a missing file each end with the toast, finish and
        // RESULT_CANCELED.
        for (File bad : new File[]{notSound, new File("/nonexistent.wav")}) {
            open = new Intent(Intent.ACTION_EDIT, Uri.parse(bad.getPath()));
            AudioEdit unreadable = Robolectric.buildActivity(AudioEdit.class, open).setup().get();
            assertEquals("Can't read this sound file!", ShadowToast.getTextOfLatestToast());
            assertTrue(unreadable.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(unreadable).getResultCode());
        }
    }

    @Test
    public void mainActivityOpensEditorsAndGetsTheEditedSound() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The camera button sends "cam" under "action", and the gallery button opens EditActivity
        // with "gall".
        main.buttFromCam.performClick();
        assertEquals("cam", shadowOf(main).getNextStartedActivity().getStringExtra("action"));
        main.buttFromGall.performClick();
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("gall", gallery.getStringExtra("action"));

        main.loadAudio.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media(tone)));
        ShadowActivity.IntentForResult editing = shadowOf(main).peekNextStartedActivityForResult();
        // Unlike the wizard, MainActivity hands the editor the content URI itself; 0 to 1 keeps
        // the whole tone.
        Intent result = save(editor(main, media(tone).toString()), "0", "1");
        shadowOf(main).receiveResult(editing.intent, Activity.RESULT_OK, result);
        // The edited path sits in a private field read by reflection; it must equal the returned
        // path and name an existing file.
        java.lang.reflect.Field edited = MainActivity.class.getDeclaredField("mEditedSoundPath");
        edited.setAccessible(true);
        assertEquals(result.getStringExtra("soundUri"), edited.get(main));
        assertTrue(new File((String) edited.get(main)).isFile());
    }
}

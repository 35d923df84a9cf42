/*
 * Lets the user attach a sound to the host activity, by recording it or picking an audio file,
 * then passes it through an edit screen. A tab-bar choice starts an activity for result: the
 * recorder gets a new file from createAudioFile, the picker gets a content chooser.
 * onActivityResult turns the returned URI into a path with getRealPathFromUri and hands it to
 * startSoundEditor. The editor's result is stored in ma.soundUri. soundPath is shared between
 * createAudioFile and the recording result, and ma.soundUri decides whether the tab bar or the
 * delete button is shown.
 */
package priririo.mpc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import client.yalantis.com.foldingtabbar.FoldingTabBar;

import com.flurry.android.FlurryAgent;
import com.ringdroid.SamplePlayer;
import com.ringdroid.soundfile.SoundFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class AudioFragment extends Fragment {
    String TAG = "AudioFragment";
    ImageView imageView;
    ImageButton delImg;
    ImageButton playerButton;
    Intent intent;
    /**
     * Assigned only by loadPlayer, from a fully decoded SoundFile.
     */
    SamplePlayer sp;
    /**
     * Host activity, cast in onCreateView; its soundUri field is the state this fragment reads and
     * writes.
     */
    Main2Activity ma;

    FoldingTabBar tabBar;
    /**
     * Written by createAudioFile just before the recorder starts, so it still names that file when
     * the recorder returns without an Intent.
     */
    private String soundPath;
    private String editedSoundPath;

    /**
     * The three request codes are distinct so onActivityResult can tell the pick, edit and record
     * flows apart.
     */
    private static final int SOUND_REQUEST = 10004;
    private static final int EDITED_SOUND_REQUEST = 10005;
    private static final int RQS_RECORDING = 10006;

    static AudioFragment newInstance() {
        return new AudioFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_audio, null);

//        create reference to imageviews and buttons
        imageView = view.findViewById(R.id.imageView);

//      create reference to ma
        ma = (Main2Activity) getActivity();

//       prepare tabbar
        tabBar = view.findViewById(R.id.folding_tab_bar);
        delImg = view.findViewById(R.id.delImg);
        // Hidden by default and shown only while a sound is set, in either of the two soundUri
        // checks below.
        delImg.setVisibility(View.GONE);

//       if sound is choosen, set image, hide tabbar
        if (ma.soundUri != null) {
            imageView.setImageResource(R.drawable.levels_dark);
            tabBar.setVisibility(View.GONE);
            delImg.setVisibility(View.VISIBLE);
        }

//       delImg to delete sound pick
        delImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext())
                        .setTitle("")
                        .setMessage("Delete this sound?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing soundUri means onResume will no longer hide the tab
                                // bar, so the user can choose a new sound.
                                ma.soundUri = null;
                                imageView.setImageResource(R.drawable.levels_light);
                                delImg.setVisibility(View.GONE);
                                tabBar.setVisibility(View.VISIBLE);
                                // INVISIBLE rather than GONE, so the button keeps its place in the
                                // activity's layout.
                                ma.createVideoButton.setVisibility(View.INVISIBLE);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .setCancelable(false)
                        .show();

            }
        });

        tabBar.setOnFoldingItemClickListener(new FoldingTabBar.OnFoldingItemSelectedListener() {
            @Override
            public boolean onFoldingItemSelected(@NotNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.camera:
                        // Stays null if createAudioFile throws; the recorder is then started with
                        // a null output extra.
                        Uri audioFile = null;
                        try {
                            // The authority must match a FileProvider the app declares;
                            // createAudioFile also sets soundPath as a side effect.
                            audioFile = FileProvider.getUriForFile(getContext(),
                                    "com.priririo.soniccamera.provider", createAudioFile());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, audioFile);
                            // The grant flags let the recording app write to the file through the
                            // content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            startActivityForResult(intent, RQS_RECORDING);
                        } catch (Exception e) {
                            e.printStackTrace();
                            new AlertDialog.Builder(getContext())
                                    .setTitle("")
                                    .setMessage("There is no program for sound recording!")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                            FlurryAgent.logEvent("No recording programm");
                        }

                        break;
                    case R.id.gallery:
                        // Intent to pick audio file

                        Intent i = new Intent();
                        i.setType("audio/*");
                        i.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(i, "Select Audio"), SOUND_REQUEST);

                        return false;


                    default:
                        break;
                }

                // Reached after the camera branch and for any other item id.
                Log.d(TAG, "nothing");
                return false;
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == SOUND_REQUEST && resultCode == Activity.RESULT_OK) {
            Log.d("AudioFragment_log", "not parsed " + data.getDataString());
            Log.d("AudioFragment_log", "parsed " +  Uri.parse(data.getDataString()));
            soundPath = getRealPathFromUri(getContext(), Uri.parse(data.getDataString()));
            startSoundEditor(soundPath);

        }

        // The editor returns its output as a string extra, parsed here into the activity's
        // soundUri.
        if (requestCode == EDITED_SOUND_REQUEST && resultCode == Activity.RESULT_OK) {

            if(data == null) {
                return;
            }

            // The URI must be stored before the activity is told to update its buttons.
            ma.soundUri = Uri.parse(data.getStringExtra("soundUri"));
            // The activity's onStart has already set the buttons, before this result.
            ma.showNavBtn();

        }

        // A recorder may return no Intent; soundPath then still holds the file it was given.
        if (requestCode == RQS_RECORDING && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Log.d("AudioFragment_log", "not parsed " + data.getDataString());
                Log.d("AudioFragment_log", "parsed " + Uri.parse(data.getDataString()));
                soundPath = getRealPathFromUri(getContext(), Uri.parse(data.getDataString()));
            }
            startSoundEditor(soundPath);
        }
    }

    private void startSoundEditor(String path) {
        try {
            // A plain filesystem path parses into a URI without a scheme.
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(path));
            intent.putExtra("was_get_content_intent", false);
            // The editor is addressed by class name, so renaming that activity breaks this launch;
            // a failure is only logged, and no result follows.
            intent.setClassName(getContext(), "priririo.mpc.AudioEdit");
            startActivityForResult(intent, EDITED_SOUND_REQUEST);
        } catch (Exception e) {
            Log.e("Ringdroid", "Couldn't start audio_editor ");
            e.printStackTrace();
        }
    }


    /**
     * Reads the entire file into a SoundFile before wrapping it in a SamplePlayer; a missing or
     * undecodable file throws instead of leaving sp set.
     */
    private void loadPlayer(String path) throws IOException, SoundFile.InvalidInputException {
        SoundFile sf = new SoundFile();
        sf.ReadFile(new File(path));
        sp = new SamplePlayer(sf);
        Log.d("PLAYBACK rate: ", String.valueOf(sp.getLength()));
    }

    @Override
    public void onResume(){
        super.onResume();
        // On return from the editor, onActivityResult runs before onResume, so this check picks up
        // a newly set soundUri and switches the view.
        if (ma.soundUri != null) {
            imageView.setImageResource(R.drawable.levels_dark);
            tabBar.setVisibility(View.GONE);
            delImg.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Content URIs are resolved through the DATA column to a filesystem path. Any other URI string,
     * and a content URI that its provider gives no path for, is returned as-is.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        if (contentUri.toString().contains("content:")) {

            try {
                // The Images DATA constant is the same "_data" column name used by the other
                // MediaStore tables, so it also matches audio URIs.
                String[] proj = {MediaStore.Images.Media.DATA};
                cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                Log.d("AudioFragment_log", contentUri.toString());
                // A null cursor yields -1 and falls through to returning the original string; the
                // finally block closes the cursor on every return path.
                int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // Only the first row is read.
                if (column_index < 0 || !cursor.moveToFirst() || cursor.isNull(column_index)) {
                    return contentUri.toString();
                }
                return cursor.getString(column_index);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            return contentUri.toString();
        }
    }

    private File createAudioFile() throws IOException {

        // Gives names such as Rec_yyMMdd_HHmmss_ plus a random part added by createTempFile.
        String timeStamp = new SimpleDateFormat("yyMMdd_HHmmss").format(new Date());
        String audioFileName = "Rec_" + timeStamp + "_";
        // The directory must already exist; otherwise createTempFile throws IOException, which the
        // camera branch catches.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                + File.separator + "MusPic"
                + File.separator + "Mus");

        // createTempFile puts a random number between prefix and suffix, so two recordings in the
        // same second still get distinct files.
        File audio = File.createTempFile(
                audioFileName,  /* prefix */
                ".m4a",         /* suffix */
                storageDir      /* directory */
        );
        soundPath = audio.getPath();

        return audio;
    }

}

/*
 * Reads the sound named by the launching intent into a SoundFile, wraps it in a SamplePlayer for
 * the play/pause button, and fills the start and end boxes with 0 and the sound's length. The save
 * button parses both boxes, writes that span as a new WAV file and returns its path with
 * RESULT_OK, while cancel returns RESULT_CANCELED. soundFile and player are set in onCreate before
 * any listener can run. When reading fails, the activity finishes early with player still null, so
 * onPause and onDestroy check for null first.
 */
package priririo.mpc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ringdroid.SamplePlayer;
import com.ringdroid.soundfile.SoundFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sound editor, opened by ACTION_EDIT with the sound as data (a plain path or a content URI).
 * Plays the sound, and saves the part between start and end, in seconds, as a WAV file in
 * Documents/MusPic/Mus; its plain path is returned under "soundUri".
 */
public class AudioEdit extends AppCompatActivity {
    String TAG = "AudioEdit";
    /**
     * Decoded sound, shared by the player and by saveSound, which cuts the WAV from it.
     */
    SoundFile soundFile;
    SamplePlayer player;
    TextView soundInfo;
    EditText startTime;
    EditText endTime;
    Button playButton;
    Button saveButton;
    Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_edit);

        soundInfo = findViewById(R.id.soundInfo);
        startTime = findViewById(R.id.startTime);
        endTime = findViewById(R.id.endTime);
        playButton = findViewById(R.id.playButton);
        saveButton = findViewById(R.id.saveButton);
        cancelButton = findViewById(R.id.cancelButton);

        // An unreadable sound closes the editor with nothing returned.
        File file;
        try {
            // The intent data is turned into a file path before reading, and a RuntimeException
            // from that lookup or from the read is caught with the IO and format errors.
            file = new File(AudioFragment.getRealPathFromUri(this, getIntent().getData()));
            soundFile = new SoundFile();
            soundFile.ReadFile(file);
        } catch (IOException | SoundFile.InvalidInputException | RuntimeException e) {
            Log.e(TAG, "Can't read the sound: " + getIntent().getData(), e);
            Toast.makeText(this, "Can't read this sound file!", Toast.LENGTH_SHORT).show();
            finish();
            // finish() does not stop onCreate, so this return keeps the code below from building a
            // player on an unread sound; no result is set, so the caller gets RESULT_CANCELED.
            return;
        }
        player = new SamplePlayer(soundFile);

        // Length in seconds is samples over rate, cast to float first so integer division does not
        // truncate: 44100 samples at 44100 Hz gives "1.00". Locale.US keeps a dot, which
        // Float.parseFloat in saveSound needs when the end box is saved unchanged.
        String length = String.format(Locale.US, "%.2f", (float) soundFile.getNumSamples() / soundFile.getSampleRate());
        soundInfo.setText(file.getName() + ", " + length + " s");
        startTime.setText("0");
        // Unchanged boxes therefore save the whole sound, with the end rounded to two decimals.
        endTime.setText(length);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label follows the player's state, and onPause resets it to Play.
                if (player.isPlaying()) {
                    player.pause();
                    playButton.setText("Play");
                } else {
                    player.start();
                    playButton.setText("Pause");
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSound();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Reads both boxes as seconds and writes that span. Unparsable text becomes -1, so it fails
     * the same check as a negative start: an empty start fails parsing, and "0.5" to "0.2" fails
     * because end <= start. Only a successful write sets RESULT_OK and finishes; an IOException
     * leaves the editor open.
     */
    private void saveSound() {
        float start;
        float end;
        try {
            start = Float.parseFloat(startTime.getText().toString());
            end = Float.parseFloat(endTime.getText().toString());
        } catch (NumberFormatException e) {
            start = end = -1;
        }
        if (start < 0 || end <= start) {
            Toast.makeText(this, "Set the start and the end, the start before the end!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The time stamp plus createTempFile's unique part gives names like
        // Edit_yyMMdd_HHmmss_<digits>.wav, so two saves in the same second still get different
        // files.
        String timeStamp = new SimpleDateFormat("yyMMdd_HHmmss").format(new Date());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                + File.separator + "MusPic" + File.separator + "Mus");
        try {
            // If the folder cannot be made, createTempFile throws IOException and the catch
            // reports it.
            dir.mkdirs();
            File edited = File.createTempFile("Edit_" + timeStamp + "_", ".wav", dir);
            soundFile.WriteWAVFile(edited, start, end);
            setResult(RESULT_OK, new Intent().putExtra("soundUri", edited.getPath()));
            finish();
        } catch (IOException e) {
            Log.e(TAG, "Can't save the sound", e);
            Toast.makeText(this, "Can't save the sound!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // player is null when onCreate ended early; pausing here stops playback when the screen
        // leaves, and the label is reset to match.
        if (player != null && player.isPlaying()) {
            player.pause();
            playButton.setText("Play");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when reading failed; otherwise the player's resources are freed once the activity
        // goes.
        if (player != null) {
            player.release();
        }
    }
}

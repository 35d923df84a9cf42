/*
 * Starts the app. Two buttons open EditActivity with an "action" extra of "cam" or "gall", and a
 * third lets the user pick an audio file. The picked audio's URI string goes to the AudioEdit
 * activity for editing, and the edited sound URI that AudioEdit returns is stored in
 * mEditedSoundPath. Storage and audio permissions are requested first, before the activity's own
 * setup.
 */
package priririo.mpc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_RECORD_AUDIO = 2;
    /**
     * Unlike the other screen's storage list, this one holds no audio permission; audio is
     * requested separately.
     */
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static String[] PERMISSIONS_AUDIO = {
            android.Manifest.permission.RECORD_AUDIO
    };

    private String mSoundPath;
    String TAG = "MPC_Studio";
    public Executor executor;
    private Context context;
    private Activity activity;


    Button buttFromCam;
    Button buttFromGall;
    Button loadAudio;

    /**
     * onActivityResult uses these request codes to tell the picker's result from the editor's
     * result.
     */
    private static final int SOUND_REQUEST = 10004;
    private static final int EDITED_SOUND_REQUEST = 10005;
    private String mEditedSoundPath;



    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // context and activity are set before the permission checks, which use both, and those
        // checks run even before super.onCreate.
        context = getApplicationContext();
        activity = this;
        verifyStoragePermissions();
        verifyAudioRecordPermissions();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        buttFromCam = findViewById(R.id.buttFromCam);
        buttFromGall = findViewById(R.id.buttFromGall);
        loadAudio = findViewById(R.id.loadAudio);

        buttFromCam.setText("Load From Cam");
        buttFromGall.setText("Load From Gallery");

        buttFromCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                Intent intent = new Intent(MainActivity.this, EditActivity.class);
                // The two image buttons differ only in this extra: "cam" here and "gall" below.
                intent.putExtra("action","cam");
                startActivity(intent);
            }
        });

        buttFromGall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                Intent intent = new Intent(MainActivity.this, EditActivity.class);
                intent.putExtra("action","gall");
                startActivity(intent);
            }
        });

        loadAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_PICK with an audio MIME type lets an app that handles it return a chosen
                // sound. The result comes back to onActivityResult under SOUND_REQUEST.
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("audio/*");
                startActivityForResult(i, SOUND_REQUEST);
            }
        });

    }

    private void verifyStoragePermissions() {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(context,android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    private void verifyAudioRecordPermissions() {
        // Check if we have record audio permission
        int permission = ActivityCompat.checkSelfPermission(context,android.Manifest.permission.RECORD_AUDIO);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_AUDIO,
                    REQUEST_RECORD_AUDIO
            );
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SOUND_REQUEST && resultCode == Activity.RESULT_OK) {
            // The picked URI is read as a string and handed straight to the editor, so picking a
            // sound leads directly into editing it.
            mSoundPath = data.getDataString();
            startSoundEditor(mSoundPath);
        }
        if (requestCode == EDITED_SOUND_REQUEST &&
                resultCode == Activity.RESULT_OK &&
                data != null) {
            // The editor returns its result in a "soundUri" string extra. A null data intent is
            // skipped.
            mEditedSoundPath = data.getStringExtra("soundUri");
        }
    }

    /**
     * Sends ACTION_EDIT with the source URI as data. setClassName points it at AudioEdit in this
     * package, so the request goes straight to that activity. If it fails to start, the failure is
     * logged and printed instead of ending the app.
     */
    private void startSoundEditor(String sourceSoundUri){
        try{
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(sourceSoundUri));
            intent.putExtra("was_get_content_intent", false);
            intent.setClassName(MainActivity.this.getPackageName(), "priririo.mpc.AudioEdit");
            startActivityForResult(intent, EDITED_SOUND_REQUEST);
        }catch(Exception e){
            Log.e("Ringdroid", "Couldn't start audio_editor ");
            e.printStackTrace();
        }
    }
}

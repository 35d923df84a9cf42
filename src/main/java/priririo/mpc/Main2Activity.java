/*
 * Runs a three-page wizard that turns a picture and a sound into an MP4 video, then lets the user
 * share, save or delete it. onCreate reads the image, sound and photo URIs from the launching
 * intent, wires the buttons and attaches a non-swipeable pager whose pages the inner adapter
 * builds. Each page change calls showNavBtn, which sets button visibility from the current page
 * and from which URIs are present. The create button passes ffmpeg-style arguments to an Executor,
 * and the output path it derives is then used by the share, save and delete handlers.
 * onSaveInstanceState and onRestoreInstanceState carry the URIs, path and page across recreation.
 */
package priririo.mpc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.layer_net.stepindicator.StepIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class Main2Activity extends AppCompatActivity {

    // Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_RECORD_AUDIO = 2;
    /**
     * Requested together whenever write access is missing, so the audio permission is also asked
     * for here, as well as by verifyAudioRecordPermissions.
     */
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.RECORD_AUDIO
    };
    private static String[] PERMISSIONS_AUDIO = {
            android.Manifest.permission.RECORD_AUDIO
    };
    private static String[] PERMISSIONS_INTERNET = {
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };




    String path;
    String TAG = "MPC_Studio";
    NonSwipeableViewPager pager;
    /**
     * Page count that the adapter returns: the image, audio and video pages.
     */
    int NUM_ITEMS = 3;
    ImageView croppedImg;
    ImageButton nextButton;
    ImageButton prevButton;
    ImageButton createVideoButton;
    ImageButton saveButton;
    ImageButton shareButton;
    ImageButton deleteButton;

    private String mSoundPath;
    private String imagePath;
    private String audioPath;
    public Executor executor;
    private Context context;
    private AppCompatActivity activity;
    Intent intent;



    /**
     * Becomes true only after saveVideo finishes its copy, and blocks another save of the same
     * video. onCreate resets it to false.
     */
    Boolean isSaved;
    // for admob
    private AdView mAdView;
    //for interstitial(full) banner
    InterstitialAd mInterstitialAd;

    /**
     * Null until the launching intent or restored state supplies a value. isImageLoaded and
     * isSoundLoaded treat null as that step not being done.
     */
    Uri imageUri = null;
    Uri soundUri = null;
    Uri photoUri = null;
    /**
     * Output path without an extension. Every user of it appends ".mp4", and it is derived from
     * the image path when the video is created.
     */
    String vOutputPath;
    int imgHeight;
    int imgWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);


        // Starts analytics with the key from resources, with verbose logging and capture of
        // uncaught exceptions. The save handler also reports its caught save errors here.
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10)
                .withLogLevel(Log.VERBOSE)
                .build(this, getString(R.string.flurry_app_key));

        // banner
        mAdView = findViewById(R.id.adView);
        // If app not PRO than show banner (PRO version is without ads)
        if (!getPackageName().contains(".pro")) {
            MobileAds.initialize(this, getString(R.string.admob_app_id));
            // The banner and the interstitial are both loaded with requests built from this one
            // builder.
            AdRequest.Builder builder = new AdRequest.Builder();
            mAdView.loadAd(builder.build());
            // full banner
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            mInterstitialAd.loadAd(builder.build());
        } else mAdView.setVisibility(View.GONE);



        // The launching intent is kept because onStart and onResume read its extras again.
        intent = getIntent();
        // context must be set before the permission checks below, which pass it to
        // checkSelfPermission.
        context = getApplicationContext();
        activity = this;
        getSupportActionBar().hide();
        verifyStoragePermissions();
        verifyAudioRecordPermissions();


        Log.d("Main2act", "onCreate");
        isSaved = false;

        // Each URI arrives as a string extra and is parsed only when present, so a launch without
        // extras leaves all three null.
        if (intent.getStringExtra("imageUri") != null) {
            Log.d(TAG, String.valueOf(imageUri));
            imageUri = Uri.parse(intent.getStringExtra("imageUri"));
        }

        if (intent.getStringExtra("soundUri") != null) {
            Log.d(TAG, String.valueOf(soundUri));
            soundUri = Uri.parse(intent.getStringExtra("soundUri"));
        }

        // photoUri is read from the intent only here. onStart uses it to decide whether to clear
        // the app directory.
        if (intent.getStringExtra("photoUri") != null) {
            Log.d(TAG, String.valueOf(photoUri));
            photoUri = Uri.parse(intent.getStringExtra("photoUri"));
        }



        // A placeholder, so that pager is non-null when showNavBtn first runs. The click listeners
        // read the field when they fire, so they use the layout pager that replaces this one.
        pager = new NonSwipeableViewPager(getApplicationContext());



        nextButton = findViewById(R.id.imageButton2);
        prevButton = findViewById(R.id.imageButton3);
        createVideoButton = findViewById(R.id.imageButton4);
        shareButton = findViewById(R.id.imageButton5);
        saveButton = findViewById(R.id.imageButton8);
        deleteButton = findViewById(R.id.imageButton7);




        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // ViewPager clamps the index to its page range, so next on the last page or
                // previous on the first page leaves the page unchanged.
                pager.setCurrentItem(pager.getCurrentItem()+1, true);
            }
        });




        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                pager.setCurrentItem(pager.getCurrentItem()-1, true);
            }
        });



        createVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                                                                     imagePath = String.valueOf(imageUri).substring(7);
                                                                     // The sound URI string is used whole as the audio
                                                                     // input.
                                                                     audioPath = String.valueOf(soundUri);
                                                                     vOutputPath = imagePath.substring(0,imagePath.length() - 4);

                                                                     Log.d("Main2act", imagePath + " " + audioPath + " " + vOutputPath);
                                                                                Executor executor = new Executor(Main2Activity.this, Main2Activity.this); //inits
                                                                                executor.init();
                // WAV audio is re-encoded to AAC for the MP4 container, and other audio is copied
                // unchanged. In both cases the still image loops at 3 frames per second, and
                // -shortest ends the video when the audio ends. The scale filter rounds each side
                // down to an even number (1081x721 becomes 1080x720), which yuv420p with libx264
                // requires.
                if (audioPath.contains(".wav")) {
                                                        executor.execute(new String[]{ "-loop", "1", "-r", "3", "-i", imagePath, "-i", audioPath, "-c:a", "aac",
                                                                                      "-pix_fmt", "yuv420p", "-c:v", "libx264", "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2",
                                                                                      "-shortest", vOutputPath + ".mp4"}, pager);
                                                                }
                else {
                                                         executor.execute(new String[]{"-loop", "1", "-r", "3", "-i", imagePath, "-i", audioPath, "-c:a", "copy",
                                                                                      "-pix_fmt", "yuv420p", "-c:v", "libx264", "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2",
                                                                                      "-shortest", vOutputPath + ".mp4"}, pager);
                                                                }

            }
        });

        // Shares the file at vOutputPath plus ".mp4", so a video must have been created first. The
        // authority string must match the one the app declares for its FileProvider.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // create the send intent
                Intent shareIntent =
                        new Intent(android.content.Intent.ACTION_SEND);

                // set the type
                shareIntent.setType("video/mp4");

                // attach the video, through the app's FileProvider so that the receiving app may read it
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(Main2Activity.this,
                        "com.priririo.soniccamera.provider", new File(vOutputPath + ".mp4")));
                // Lets the receiving app read the content URI without holding a storage permission
                // itself.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);



                // start the chooser for sharing
                startActivity(Intent.createChooser(shareIntent, "Share Video"));

            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog cannot be cancelled, so the user must choose Yes or No.
                new AlertDialog.Builder(Main2Activity.this)
                        .setTitle("")
                        .setMessage("Delete this video?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The file is deleted first, while vOutputPath still holds its
                                // path, and only then are the fields cleared.
                                removeVideo();
                                vOutputPath = null;
                                imagePath = null;
                                audioPath = null;
                                imageUri = null;
                                soundUri = null;
                                // If we go back etc. to the Main2Activity, On Start it will get forgotten Uris,
                                // That is why after "Delete", we need to open new Main2Activity without Uris.
                                Intent intent = new Intent(Main2Activity.this, Main2Activity.class);
                                startActivity(intent);
                            }})
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // If No button is pressed - do nothing
                            }})
                        .setCancelable(false)
                        .show();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // A failed save is printed, sent to analytics and shown in a toast. isSaved stays
                // false, so the user can press save again.
                if (!isSaved) {
                    try {
                        saveVideo();
                    } catch (IOException e) {
                        e.printStackTrace();
                        FlurryAgent.onError(Main2Activity.this.getLocalClassName(), "Video save error! ", e);
                        Toast.makeText(Main2Activity.this, "Video not saved!", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(Main2Activity.this, "Already saved!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Runs against the placeholder pager, whose current page is 0, so the first-page buttons
        // are set before the layout pager is attached.
        showNavBtn();

        // ViewPager and its adapters use support library
        // fragments, so use getSupportFragmentManager.

        pager = findViewById(R.id.pager);
        // Fragments go through the support fragment manager, and the listener below keeps the
        // buttons in step with the page each time one is selected.
        pager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                showNavBtn();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        StepIndicator stepIndicator = findViewById(R.id.step_indicator); // Step indicator is used as a dots
        stepIndicator.setClickable(false); // Not to go other step by pressing dots.
        stepIndicator.setupWithViewPager(pager);

    }

    /**
     * Checks only write access. When it is missing, read, write and audio permissions are all
     * requested in one prompt. The prompt is asynchronous, so onCreate continues without waiting
     * for the answer.
     */
    private void verifyStoragePermissions() {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(context,android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Checked on its own, so audio is requested even when storage access is already granted.
     */
    private void verifyAudioRecordPermissions() {
        // Check if we have record audio permission
        int permission = ActivityCompat.checkSelfPermission(context,android.Manifest.permission.RECORD_AUDIO);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_AUDIO,
                    REQUEST_RECORD_AUDIO
            );
        }
    }


    /**
     * Returns the current image URI, which may be null, and logs it on each call.
     */
    public Uri getImageUri(){
        Log.d(TAG, "imageUri = " + imageUri);
        return imageUri;
    }

    public Uri getSoundUri(){
        Log.d(TAG, "soundUri = " + soundUri);
        return soundUri;
    }

    /**
     * The URIs, the page index and the output path are kept. The saved flag is lost when the
     * activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as Parcelables, so a missing URI comes back as null.
        outState.putParcelable("imageUri", imageUri);
        outState.putParcelable("soundUri", soundUri);
        outState.putInt("CurrentItem", pager.getCurrentItem());
        outState.putString("vOutputPath", vOutputPath);
        Log.d(TAG, "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        imageUri = savedInstanceState.getParcelable("imageUri");
        soundUri = savedInstanceState.getParcelable("soundUri");
        vOutputPath = savedInstanceState.getString("vOutputPath");
        // The current page is restored without animation. The pager's own state has already
        // selected that page before the URIs were back, so the nav buttons are refreshed here.
        pager.setCurrentItem(savedInstanceState.getInt("CurrentItem"));
        showNavBtn();
        Log.d(TAG, "onRestoreInstanceState");
    }

    /**
     * True once any URI is present. Only null is tested, not whether the URI points to a readable
     * file.
     */
    public boolean isImageLoaded(){
        if (imageUri != null){
            return true;
        }
        else{
            return false;
        }
    }

    public boolean isSoundLoaded(){
        if (soundUri != null){
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Switches on the page index as a string. Page 0 shows only next, and only once an image is
     * loaded. Page 1 always shows previous, and shows create once a sound is loaded. Page 2 shows
     * delete, save and share. On page 1 without a sound, delete and save keep whatever visibility
     * they had before.
     */
    public void showNavBtn(){
        Log.e(TAG, "Item: "+pager.getCurrentItem());
        switch(String.valueOf(pager.getCurrentItem())) {
            case "0":
                // Paveiksliukas jau turejo buti isifotintas ar ikeltas is galerijos
                if (isImageLoaded()) {
                    Log.e(TAG, "Image loaded ");
                    nextButton.setVisibility(View.VISIBLE);
                    prevButton.setVisibility(View.INVISIBLE);
                    createVideoButton.setVisibility(View.INVISIBLE);
                    shareButton.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                    saveButton.setVisibility(View.INVISIBLE);
                } else {
                    Log.e(TAG, "Image not loaded ");
                    nextButton.setVisibility(View.INVISIBLE);
                    prevButton.setVisibility(View.INVISIBLE);
                    createVideoButton.setVisibility(View.INVISIBLE);
                    shareButton.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                    saveButton.setVisibility(View.INVISIBLE);
                }
                break;
            case "1":
                // Dabar bus ikeltas garsas
                if (isSoundLoaded()) {
                    Log.e(TAG, "Sound loaded ");
                    nextButton.setVisibility(View.INVISIBLE);
                    prevButton.setVisibility(View.VISIBLE);
                    createVideoButton.setVisibility(View.VISIBLE);
                    shareButton.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                    saveButton.setVisibility(View.INVISIBLE);
                } else {
                    Log.e(TAG, "Sound not loaded ");
                    nextButton.setVisibility(View.INVISIBLE);
                    prevButton.setVisibility(View.VISIBLE);
                    createVideoButton.setVisibility(View.INVISIBLE);
                    shareButton.setVisibility(View.INVISIBLE);
                }
                break;
            case "2":
                // Video yra
                Log.e (TAG, "Video fragment ");
                nextButton.setVisibility(View.INVISIBLE);
                prevButton.setVisibility(View.INVISIBLE);
                createVideoButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                break;
            default:
                Log.e (TAG, "Default ");
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
        }

    }

    // Deletes the MusPic directory in the public Documents folder.
    public void clearDirectory(){
        // Removes the whole directory tree. An I/O failure is only printed, so callers carry on as
        // if it succeeded.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                + File.separator + "MusPic" + File.separator);
        try {
            FileUtils.deleteDirectory(dir);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Delete the generated video file
    public void removeVideo(){
        // A failed delete, including one where the file does not exist, is only logged.
        File videoFile = new File(vOutputPath + ".mp4");
        if (!videoFile.delete()) {
            Log.d("Main2act", vOutputPath + ".mp4" + " not del");
        }
    }
    // Save video from app to movies
    public void saveVideo() throws IOException {
        File sourceVideo = new File(vOutputPath + ".mp4");
        // destination path and name of the file
        String timeStamp = new SimpleDateFormat("yyMMdd_HHmmss").format(new Date());
        File dstVideo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                + File.separator + "InstaMusicPicture" + File.separator + "IMP_" + timeStamp + ".mp4" );
        // if file does not exist
        if (!dstVideo.exists()) {
            // The InstaMusicPicture folder is made first, if missing.
            dstVideo.getParentFile().mkdirs();
            dstVideo.createNewFile();
        }

        // video location to save
        FileChannel source = null;
        FileChannel destination = null;
        try {
            // transferFrom copies up to source.size() bytes starting at offset 0. Both channels
            // are closed in finally even when the copy throws, and the IOException then reaches
            // the save button handler.
            source = new FileInputStream(sourceVideo).getChannel();
            destination = new FileOutputStream(dstVideo).getChannel();
            destination.transferFrom(source, 0, source.size());
            // The toast and the flag come after the copy, so a failed copy may be tried again.
            Toast.makeText(Main2Activity.this, "Saved to movies" + File.separator +
                    "InstaMusicPicture" + File.separator,
                    Toast.LENGTH_SHORT).show();
            isSaved = true;
        } finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("Main2act", "onStart");
        // Buttons are refreshed before the extras are re-read, so this call uses the URIs as they
        // stood before onStart.
        showNavBtn();
        // Pick up the Uris passed with the intent.
        if (intent.getStringExtra("imageUri") != null) {
            Log.d(TAG, String.valueOf(imageUri));
            imageUri = Uri.parse(intent.getStringExtra("imageUri"));
        }

        if (intent.getStringExtra("soundUri") != null) {
            Log.d(TAG, String.valueOf(soundUri));
            soundUri = Uri.parse(intent.getStringExtra("soundUri"));
        }
        // No image and no photo: clear the app directory.
        if (imageUri == null && photoUri == null) {
            // Deletes Documents/MusPic when the activity starts with no image and no photo.
            clearDirectory();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Main2Act", "onResume ");
        // Pick up the Uris passed with the intent.
        if (intent.getStringExtra("imageUri") != null) {
            Log.d(TAG, String.valueOf(imageUri));
            imageUri = Uri.parse(intent.getStringExtra("imageUri"));
        }

        if (intent.getStringExtra("soundUri") != null) {
            Log.d(TAG, String.valueOf(soundUri));
            soundUri = Uri.parse(intent.getStringExtra("soundUri"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Main2Act", "onPause ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("Main2Act", "onStop ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Main2act", "onDestroy");
    }


    @Override
    public void onBackPressed() {
        // super is not called, so back does not close this screen. It only steps from the audio
        // page to the image page, and does nothing on the image and video pages.
        switch(String.valueOf(pager.getCurrentItem())) {
            case "0":
                break;
            case "1":
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                break;
            case "2":
                break;
        }
    }


    /**
     * FragmentPagerAdapter keeps the fragments it creates in the fragment manager, so getItem runs
     * only when a page's fragment does not exist yet.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        public MyFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Any position other than 1 or 2 falls back to the image page.
            switch (position) {
                case 0:
                    Log.e(TAG, "position " + position);
                    fragment = ImageFragment.newInstance();
                    break;
                case 1:
                    Log.e(TAG, "position " + position);
                    fragment = AudioFragment.newInstance();
                    break;
                case 2:
                    Log.e(TAG, "position " + position);
                    fragment = VideoFragment.newInstance();
                    break;
                default:
                    Log.e(TAG, "position " + position);
                    fragment = ImageFragment.newInstance();
            }
            return fragment;
        }
    }

}

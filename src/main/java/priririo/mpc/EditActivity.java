/*
 * Hosts a picture-cropping screen that first fetches a photo, either from the camera or from an
 * image picker, chosen by the "action" extra, then loads it into a crop view. The picker's result
 * arrives in onActivityResult, which loads the picture from mCurrentPhotoPath. That path is first
 * written by createImageFile and is kept across recreation by onSaveInstanceState and
 * onRestoreInstanceState. Pressing the OK button writes the crop to a new file from
 * createCropedFile and, once it is saved, opens Main2Activity with both the original and the
 * cropped paths. Builds whose package name contains ".pro" hide the ad and unlock the free, 4:3
 * and 16:9 crop modes.
 */
package priririo.mpc;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.flurry.sdk.ls;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class EditActivity extends AppCompatActivity {
    CropImageView cropView;
    ImageButton cancelButt, cropButt;
    Button cropFree, cropSquare, cw, ccw, crop43, crop169;
    /**
     * imgPath is the URI last handed to the crop view for loading; savePath is the destination
     * that startCrop writes the cropped image to.
     */
    Uri imgPath;
    Uri savePath;
    private AdView mAdView;
    private String mCurrentPhotoPath;
    private String mCroppedPhotoPath;
    /**
     * Request codes that onActivityResult uses to tell the camera result from the gallery result.
     */
    private static final int CAMERA_REQUEST = 10001;
    private static final int GALLERY_REQUEST = 10002;
    private static final int CONFIRM_REQUEST = 10003;
    AlertDialog.Builder buyPro;
    String TAG = "MPC_Studio_Edit_Activity";
    Bitmap photo;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        getSupportActionBar().hide();

        cropView = findViewById(R.id.cropImageView);
        cropFree = findViewById(R.id.free_crp);
        cropSquare = findViewById(R.id.square_crp);
        cw = findViewById(R.id.cw);
        ccw = findViewById(R.id.ccw);
        crop43 = findViewById(R.id.cr43_crp);
        crop169 = findViewById(R.id.cr169_crp);

        // Square is the starting mode because it is the only ratio the free version allows besides
        // rotation.
        cropView.setCropMode(CropImageView.CropMode.SQUARE);

        // Must run before any picker starts, because createImageFile creates its file in the Pic
        // folder made here; if that folder is missing, createTempFile throws and no output URI is
        // produced.
        manageDirectory();

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10)
                .withLogLevel(Log.VERBOSE)
                .build(this, getString(R.string.flurry_app_key));

        mAdView = findViewById(R.id.adView);
        // A package name containing ".pro" marks the paid build: ads load only in other builds,
        // and the pro build hides the ad view.
        if (!getPackageName().contains(".pro")) {
            MobileAds.initialize(this, getString(R.string.admob_app_id));

            mAdView.loadAd(new AdRequest.Builder().build());
        }

        else
        {   mAdView.setVisibility(View.GONE);
        }

        final String action = getIntent().getStringExtra("action");
        cancelButt = findViewById(R.id.cancelCropButton);
        cropButt = findViewById(R.id.okCropButton);

        // The "action" extra must be present: a missing extra makes this throw, and any value
        // other than "cam" or "gall" starts no picker and leaves an empty crop view. A recreated
        // activity starts none again: its picker's result or its loaded picture comes back.
        if (savedInstanceState == null && action.equals("cam")) {


            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // Lets the camera app read and write the content URI given as EXTRA_OUTPUT.
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // With no app able to handle image capture, nothing is launched and the screen stays
            // open with an empty crop view.
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                Uri imageUri = null;

                if (android.os.Build.VERSION_CODES.N <= android.os.Build.VERSION.SDK_INT)         {
                    try {
                        imageUri = FileProvider.getUriForFile(
                                EditActivity.this,
                                "com.priririo.soniccamera.provider",
                                createImageFile());
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Log.i(TAG, ex.getMessage());
                        FlurryAgent.logEvent(ex.getMessage());
                    }

                }
                else
                {
                    try {
                        imageUri = Uri.fromFile(createImageFile());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i(TAG, e.getMessage());
                        FlurryAgent.logEvent(e.getMessage());
                    }

                }

                // A null URI means createImageFile failed; the error has only been logged, and no
                // camera is started.
                if (imageUri != null) {

                    // The camera writes the full-size picture into this file, which
                    // onActivityResult later reads back through mCurrentPhotoPath.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                    startActivityForResult(cameraIntent, CAMERA_REQUEST);

                }

            }


       }

        else if (savedInstanceState == null && action.equals("gall")) {

            // The picker branch creates an output file too, which also sets mCurrentPhotoPath; on
            // a successful result that value is replaced by the URI the picker returns.
            Uri photoUri = null;
            if (android.os.Build.VERSION_CODES.N <= android.os.Build.VERSION.SDK_INT)
            {
                try
                {
                    photoUri = FileProvider.getUriForFile(
                            EditActivity.this,
                            "com.priririo.soniccamera.provider",
                            createImageFile());
                } catch (IOException ex) {
                        Log.i(TAG,ex.getMessage());
                        FlurryAgent.logEvent(ex.getMessage());
                }

            }
            else {
                try {
                    photoUri = Uri.fromFile(createImageFile());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i(TAG,e.getMessage());
                    FlurryAgent.logEvent(e.getMessage());
                }
            }

            Intent i = new Intent(Intent.ACTION_PICK);
            i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            i.setType("image/*");
            startActivityForResult(i, GALLERY_REQUEST);

        }

        cancelButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        cropButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays null if the crop file cannot be created; in that case the failure is
                // reported and no crop is started.
                File cropedFile = null;
                try {
                    cropedFile = createCropedFile();
                } catch (IOException ex) {
                    Log.i(TAG,"IOException");
                    FlurryAgent.logEvent("Excepion while createCropedFile();");
                    FlurryAgent.onError("EditAciviy", ex.getMessage(), "");
                }
                if (cropedFile != null) {
                    savePath = Uri.parse(mCroppedPhotoPath);
                    // Cropping and saving are asynchronous. The crop callback only reports
                    // failures, and the next screen is opened only from the save callback, after
                    // the file has been written.
                    cropView.startCrop(
                            savePath,
                            new CropCallback() {
                                @Override public void onSuccess(Bitmap cropped) {
                                }

                                @Override public void onError() {
                                    Log.d(TAG, "can't CROP img: "+imgPath);
                                    FlurryAgent.logEvent("can't CROP img: "+imgPath);
                                }
                            },
                            new SaveCallback() {
                                @Override public void onSuccess(Uri outputUri) {
                                    // Paths travel as strings: "imageUri" is the cropped file and
                                    // "photoUri" is the uncropped source.
                                    Intent intent = new Intent(EditActivity.this, Main2Activity.class);
                                    intent.putExtra("imageUri", mCroppedPhotoPath);
                                    intent.putExtra("photoUri",mCurrentPhotoPath);
                                    startActivity(intent);
                                }
                                @Override public void onError() {
                                    Log.d(TAG, "can't SAVE img: "+savePath);
                                    FlurryAgent.logEvent("can't SAVE img: "+savePath);
                                }
                            });
                }
            }
        });

        // Built once and shown by every locked crop mode in the free build. "Yes" opens the
        // address held in the linkToPro string resource, and the dialog can only be closed with a
        // button.
        buyPro = new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("This feature is not available in the free version.\n Do you want to get PRO version?")

                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.linkToPro)));
                        startActivity(intent);
                    }
                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setCancelable(false);

        cropFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Free, 4:3 and 16:9 crop modes share this gate: the pro build switches mode, and
                // any other build shows the upgrade dialog instead.
                if(getPackageName().contains(".pro"))
                    cropView.setCropMode(CropImageView.CropMode.FREE);
                else buyPro.show();
            }
        });

        cropSquare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropView.setCropMode(CropImageView.CropMode.SQUARE);
            }
        });

        crop43.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getPackageName().contains(".pro"))
                    cropView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                else buyPro.show();
            }
        });

        crop169.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getPackageName().contains(".pro"))
                    cropView.setCropMode(CropImageView.CropMode.RATIO_16_9);
                else buyPro.show();
            }
        });

        cw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns the loaded picture a quarter turn clockwise; the ccw button below uses
                // minus 90 degrees for the opposite turn.
                cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            }
        });

        ccw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
            }
        });
    }

    /**
     * Ensures that three folders exist: Documents/MusPic/Pic, Documents/MusPic/Mus and
     * Movies/InstaMusicPicture, all under public external storage. forceMkdir also creates missing
     * parents, and any failure is only printed, so later file creation in them can still throw.
     */
    public void manageDirectory()
    {
        File folderTmpPic = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)+ File.separator+"MusPic"+ File.separator+"Pic"+ File.separator);
        if(!folderTmpPic.exists())
            try {
                FileUtils.forceMkdir(folderTmpPic);
            } catch (IOException e) {
                e.printStackTrace();
            }

        File folderTmpSound = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)+ File.separator+"MusPic"+ File.separator+"Mus"+ File.separator);
        if(!folderTmpSound.exists())
            try {
                FileUtils.forceMkdir(folderTmpSound);
            } catch (IOException e) {
                e.printStackTrace();
            }


        File folderVideoSave = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)+ File.separator+"InstaMusicPicture"+ File.separator);
        if(!folderVideoSave.exists())
            try {
                FileUtils.forceMkdir(folderVideoSave);
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    @Override protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent mData) {
        // The camera result and a canceled CONFIRM_REQUEST both reload the picture from
        // mCurrentPhotoPath. After recreation that field comes back from onRestoreInstanceState,
        // which runs before this result is delivered.
        if ((requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) || (requestCode == CONFIRM_REQUEST && resultCode == RESULT_CANCELED)) {
                   imgPath = Uri.parse(mCurrentPhotoPath);
                   cropView.startLoad(imgPath,
                           new LoadCallback() {
                               @Override
                               public void onSuccess() {
                                   android.util.Log.d(TAG, String.valueOf(imgPath));
                                   // Bounds the saved crop to 640 by 640 pixels once the picture
                                   // has loaded.
                                   cropView.setOutputMaxSize(640,640);

                               }
                               @Override
                               public void onError() {
                                   Log.d(TAG, "can't load img: "+imgPath);
                                   FlurryAgent.onError(EditActivity.this.getLocalClassName(), "can't LOAD img: "+imgPath, ls.e);
                               }
                           });
                 }

        else if (requestCode == GALLERY_REQUEST && resultCode == RESULT_OK)

                 {
                   // For a gallery result, the returned data URI string becomes the source path,
                   // so it is also what Main2Activity later receives as "photoUri".
                   mCurrentPhotoPath = mData.getDataString();
                   imgPath = Uri.parse(mCurrentPhotoPath);
                   cropView.startLoad(imgPath,
                           new LoadCallback() {
                               @Override
                               public void onSuccess() {
                                   android.util.Log.d(TAG, String.valueOf(imgPath));
                                   // Resets to square for every newly picked picture, so a ratio
                                   // chosen earlier does not carry over.
                                   cropView.setCropMode(CropImageView.CropMode.SQUARE);
                                   cropView.setOutputMaxSize(640,640);
                               }
                               @Override
                               public void onError() {
                                   Log.d(TAG, "can't load img: "+imgPath);
                                   FlurryAgent.onError(EditActivity.this.getLocalClassName(), "can't load img: "+imgPath, ls.e);
                               }
                           });
        }

        else if ((requestCode == CAMERA_REQUEST || requestCode == GALLERY_REQUEST) && resultCode == RESULT_CANCELED) {
                         // Backing out of the camera or picker closes this screen, because it has
                         // nothing to crop.
                         finish();
                 }

        // Passed on to the superclass so that fragments hosted here still receive their own
        // results.
        super.onActivityResult(requestCode, resultCode, mData);
    }

    private File createImageFile() throws IOException {
        // Uses the device's default locale and time zone, giving six date digits, an underscore
        // and six time digits.
        String timeStamp = new SimpleDateFormat("yyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir =
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)+ File.separator+"MusPic"+ File.separator+"Pic");

        // createTempFile adds a generated number between prefix and suffix and creates the empty
        // file, so two calls in the same second still get distinct names.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // Stored as a file URI string so that Uri.parse in onActivityResult gives a URI the crop
        // view can load.
        mCurrentPhotoPath = "file://" + image.getAbsolutePath();
        Log.d(TAG,mCurrentPhotoPath);
        return image;
    }

    private File createCropedFile() throws IOException {
        // Same naming scheme and folder as createImageFile, but with an "MPC_" prefix to keep
        // cropped output apart from camera captures.
        String timeStamp = new SimpleDateFormat("yyMMdd_HHmmss").format(new Date());
        String imageFileName = "MPC_" + timeStamp + "_";
        File storageDir =
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)+ File.separator+"MusPic"+ File.separator+"Pic");
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        mCroppedPhotoPath = "file://" + image.getAbsolutePath();
        Log.d(TAG,mCroppedPhotoPath);
        return image;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the source path is saved; after recreation, imgPath, savePath and mCroppedPhotoPath
        // start out null again.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
        Log.d(TAG, "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        Log.d(TAG, "onRestoreInstanceState");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

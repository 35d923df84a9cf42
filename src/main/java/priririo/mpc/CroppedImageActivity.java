/*
 * Shows an image passed as a URI string in the "uri" extra and prepares two ffmpeg-style argument
 * lists that encode it into an .mp4 beside the image; Cancel returns RESULT_CANCELED and closes
 * the screen.
 */
package priririo.mpc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class CroppedImageActivity extends AppCompatActivity {
    Uri uri;
    ImageView croppedImg;
    Button croppOkButt;
    Button croppCancelButt;
    String[] cmd;
    String[] cmd_video_create;
    String[] cmd_video_create_2;
    String path;
    String vOutputPath;
    public String TAG = "MPC_Studio";
    String audioPath = "/storage/emulated/0/Download/zaparila_jara.wav";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropped_image);

        croppedImg = findViewById(R.id.croppedImageView);
        croppOkButt = findViewById(R.id.croppOkButt);
        croppCancelButt = findViewById(R.id.croppCancelButt);

        Intent intent = getIntent();
        path = intent.getStringExtra("uri").substring(7);
        // Drops a four-character extension: "/sdcard/a.jpg" becomes "/sdcard/a", later written as
        // "/sdcard/a.mp4".
        vOutputPath = path.substring(0, path.length() - 4);
        uri = Uri.parse(intent.getStringExtra("uri"));
        croppedImg.setImageURI(uri);

        // Loops the still image at one frame per second, encodes H.264 with the ultrafast preset
        // and scales to 640x640.
        cmd_video_create = new String[]{"-loop", "1",  "-r", "1", "-i", path, "-i", "/storage/emulated/0/Download/Thirst_1.wav ", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-vf", "scale=640:640", "-r", "1", vOutputPath + ".mp4"};
        // Copies the audio stream unchanged and encodes the image as H.264 video.
        cmd_video_create_2 = new String[]{"-i", path,  "-i", audioPath, "-acodec", "copy", "-vcodec", "libx264", "-pix_fmt", "yuv420p", vOutputPath + ".mp4"};

        croppCancelButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        croppOkButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

}

/*
 * Runs FFmpeg command lines for Main2Activity while showing a blocking spinner dialog. init must
 * be called before execute, because only init assigns the ffmpeg field and loads the binary. On
 * success, execute dismisses the dialog, moves the given pager forward one page and shows the
 * activity's interstitial ad if one is ready.
 */
package priririo.mpc;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.flurry.sdk.ls;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.Serializable;
import java.util.Arrays;

public class Executor implements Serializable {
    Context context;
    Main2Activity ma;
    ProgressDialog pd;
    FFmpeg ffmpeg;
    private TextView tvGetMsg;
    private static final String TAG = "MPC_Executor: ";
    Integer length = 15;
    Integer progress = 5;




    /**
     * Keeps the context, which later owns the progress dialog, and the activity, which supplies
     * the interstitial ad.
     */
    public Executor(Context c, Main2Activity a)
    {
        this.context = c;
        this.ma = a;

    }

    public void init()
    {
        ffmpeg = FFmpeg.getInstance(context);
        try {
            // Every load callback is empty, so whether the binary actually loaded is never
            // recorded; a device the library rejects is only logged and reported.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {}

                @Override
                public void onFailure() {}

                @Override
                public void onSuccess() {}

                @Override
                public void onFinish() {}
            });
        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
            Log.d(TAG, "FFmpeg Starting: not supportet platform");
             FlurryAgent.onError("executor.java ", "cFFmpeg Starting: not supportet platform", e);
        }
    }

    /**
     * cmd holds the FFmpeg arguments, one per element. The call returns at once, and the outcome
     * arrives through the handler callbacks.
     */
    public void execute(String[] cmd, final NonSwipeableViewPager p) {

        // Kept only for logging, for example {"-i", "a.mp3"} becomes "[-i, a.mp3]".
        final String cmd_string = Arrays.toString(cmd);

        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    Log.d(TAG, "FFmpeg Starting: " + cmd_string);
                    // The dialog is created fresh for each run and cannot be canceled by the user,
                    // so only onSuccess or onFailure ever removes it.
                    pd = new ProgressDialog(context);
                    pd.setTitle("Please wait!");
                    pd.setMessage("Creating music picture...");
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.setIndeterminate(true);
                    pd.setCancelable(false);

                    pd.show();
                }

                @Override
                public void onProgress(String message) {
                }

                @Override
                public void onFailure(String message) {
                    Log.d(TAG, "FFmpeg fail: " + message);
                    FlurryAgent.onError("FFmpeg","FFmpeg fail: "+ message, ls.e);
                    pd.cancel();
                }

                @Override
                public void onSuccess(String message) {

                    Log.d(TAG, "FFmpeg success: " + message);
                    pd.dismiss();
                    // The page advances only on success, so a failed command leaves the user on
                    // the same page.
                    p.setCurrentItem(p.getCurrentItem() + 1, true);
                    if (ma.mInterstitialAd != null && ma.mInterstitialAd.isLoaded())
                        ma.mInterstitialAd.show();
                    else
                        Log.d("TAG","The interstitial wasn't loaded yet.");
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "FFmpeg finish: ");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException ex) {
            // Handle if FFmpeg is already running
            ex.printStackTrace();
            // Reached when a previous command is still running; no dialog is shown and the new
            // command is dropped.
            Log.d(null,ex.toString());
            FlurryAgent.onError("FFmpeg","Already Running: ",ex);
        }
    }
}

/*
 * Shows an image taken from the hosting Main2Activity and, when that activity holds a sound URI,
 * lets the user play and pause the sound with one button. onCreateView inflates the layout, sets
 * the image from ma.getImageUri() and wires the button, while onStart decodes the sound through
 * loadPlayer into a SamplePlayer and then reveals the button. The lifecycle callbacks from onPause
 * onward stop the player and set the button back to the play icon, so a later tap starts playback.
 * The host must be a Main2Activity, because onCreateView casts getActivity() to that type.
 */
package priririo.mpc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ringdroid.SamplePlayer;
import com.ringdroid.soundfile.SoundFile;

import java.io.File;
import java.io.IOException;

public class VideoFragment extends Fragment
{
    ImageView iv;
    TextView tv;
    String path,audioPath,vOutputPath;
    SamplePlayer sp;
    ImageButton playerButton;
    TabHost mTabHost;
    Main2Activity ma;


    static VideoFragment newInstance() {
        return new VideoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video, null);
        iv    = view.findViewById(R.id.imageView);
        playerButton = view.findViewById(R.id.imageButton6);
        // Hidden until onStart loads a sound; the click handler calls sp, which stays null until
        // loadPlayer succeeds.
        playerButton.setVisibility(View.INVISIBLE);
        // ma is kept so that onStart, which runs after onCreateView, can ask the activity for the
        // sound URI.
        ma   = ((Main2Activity)getActivity());
        iv.setImageURI(ma.getImageUri());

        // Toggles playback of the loaded sound
        playerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // The icon shows what the next tap does, so it is the play arrow while paused and
                // the pause symbol while playing.
                if(sp.isPlaying()){
                    playerButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                    sp.pause();
                }else {
                    playerButton.setImageResource(R.drawable.ic_pause_white_48dp);
                    sp.start();
                }
            }


        });

        return view;
    }


    @Override
    public void onStart(){
        super.onStart();
        if(ma.getSoundUri()!=null){
            // A failed read leaves sp as it was and the button as it was.
            try {
                // loadPlayer reads the URI's string form as a plain file path.
                loadPlayer(String.valueOf(ma.getSoundUri()));
                playerButton.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SoundFile.InvalidInputException e) {
                e.printStackTrace();
            }

        }


    }


    public void setResultText(String text) {
        tv.setText(text);
    }

    private void loadPlayer(String audioPath) throws IOException, SoundFile.InvalidInputException {

        // The whole file is decoded before the old player is touched, so if ReadFile throws, the
        // earlier player is still there.
        SoundFile sf = new SoundFile();
        sf.ReadFile(new File(audioPath));
        // The player of an earlier start lets its audio track go before it is replaced.
        if (sp != null) {
            sp.release();
        }
        // The new player takes its samples from the decoded SoundFile.
        sp = new SamplePlayer(sf);

        Log.d("PLAYBACK rate: ", String.valueOf(sp.getLength()));

    }



    @Override
    public void onPause(){
        super.onPause();
        Log.d("VideoFragment ","onPause()");
        // sp stays null when no sound was ever loaded, so stopping is skipped then.
        if(sp!=null) {
            playerButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
            this.sp.stop();
        }
    }
    @Override
    public void onStop(){
        super.onStop();
        Log.d("VideoFragment ","onStop()");
        if(sp!=null) {
            playerButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
            sp.stop();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d("VideoFragment ", "onDestroy()");
        // The icon is reset even when sp is null, which relies on playerButton having been set in
        // onCreateView.
        playerButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        if(sp!=null) {
            sp.stop();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("VideoFragment ","onDestroyView()");
        if(sp!=null) {
            playerButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
            this.sp.stop();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();

        Log.d("VideoFragment ","onDetach");
        // The same reset happens here, which again needs playerButton from onCreateView.
        playerButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        if(sp!=null) {
            sp.stop();
        }
    }

}

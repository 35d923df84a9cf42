/*
 * Shows the picture Main2Activity currently holds and lets the user replace it. With no picture, a
 * folding tab bar starts EditActivity with action "gall" or "cam"; with a picture, a delete button
 * offers to clear it. onStart and onResume reload the image from the activity, so a picture
 * produced while this fragment was in the background appears on return.
 */
package priririo.mpc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import client.yalantis.com.foldingtabbar.FoldingTabBar;

import org.jetbrains.annotations.NotNull;

public class ImageFragment extends Fragment {
    ImageView imageView;

    FoldingTabBar tabBar;
    Intent intent;
    Main2Activity ma;
    ImageButton delImg;
    String TAG = "ImageFragment";

    static ImageFragment newInstance() {
        return new ImageFragment();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("ImageFragment", "onCreate");
        // Inflated without a parent, so the layout root's own layout parameters are not applied
        // against the container.
        View view = inflater.inflate(R.layout.fragment_image, null);


        imageView = view.findViewById(R.id.imageView);

        delImg = view.findViewById(R.id.delImg);
        delImg.setVisibility(View.GONE);

        // The host activity must be a Main2Activity, since this cast and all later reads of
        // imageUri and nextButton depend on it.
        ma = (Main2Activity)getActivity();
        tabBar = view.findViewById(R.id.folding_tab_bar);


        // A picture already present hides the tab bar and shows the delete button; otherwise the
        // starting state set above stays.
        if(ma.imageUri!=null)
        {
            tabBar.setVisibility(View.GONE);
            delImg.setVisibility(View.VISIBLE);
            imageView.setImageURI(ma.getImageUri());

        }

        delImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            new AlertDialog.Builder(getContext())
                    .setTitle("")
                    .setMessage("Delete this image?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the activity's imageUri and hiding nextButton returns both
                            // this page and the activity to the state they have before any picture
                            // is chosen.
                            ma.imageUri=null;
                            imageView.setImageURI(null);
                            delImg.setVisibility(View.GONE);
                            tabBar.setVisibility(View.VISIBLE);
                            ma.nextButton.setVisibility(View.INVISIBLE);

                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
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
            case R.id.gallery: {

                // EditActivity reads the "action" extra to decide whether to open the picker or
                // the camera.
                intent = new Intent(getContext(),EditActivity.class);
                intent.setType("image/*");
                intent.putExtra("action","gall");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivity(Intent.createChooser(intent, "Select Image"));
                break;
            }
            case R.id.camera: {

                intent = new Intent(getContext(), EditActivity.class);
                // Without the "cam" or "gall" extra, EditActivity would fail when reading its
                // action, so each tab sets one.
                intent.putExtra("action","cam");
                startActivity(intent);
                break;
            }
            default: {
                Log.d(TAG,"nothing");
                break;
            }
        }

        return false;
    }
});


        return view;
    }


    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("ImageFragment", "onStart");
        // Reloaded on each start and resume, since the activity's image URI may have changed while
        // another screen was showing.
        imageView.setImageURI(ma.getImageUri());

    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("ImageFragment", "onResume");
        imageView.setImageURI(ma.getImageUri());
    }

}

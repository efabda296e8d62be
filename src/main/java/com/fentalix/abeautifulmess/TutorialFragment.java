/*
 * Shows each tutorial's text-bubble image at most once per install, keyed by a tutorial id in the
 * "tutorials" preferences. The bubble starts hidden in onCreateView and hides again when tapped.
 * initTutorial uses the bubble view, so it must run after onCreateView.
 */
package com.fentalix.abeautifulmess;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class TutorialFragment extends Fragment {

    private ImageButton mTextBubble;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tutorial_layout, container, false);

        mTextBubble = (ImageButton) view.findViewById(R.id.tutorialTextBubble);
        mTextBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextBubble.setVisibility(View.GONE);
                // Dropping the drawable lets the bubble image be released while the view stays
                // hidden.
                mTextBubble.setImageDrawable(null);
            }
        });

        mTextBubble.setVisibility(View.GONE);

        return view;
    }

    public void initTutorial(String tutorial_id) {
        SharedPreferences prefs = getActivity().getSharedPreferences("tutorials", Context.MODE_PRIVATE);
        // Ids not yet stored read as false, so each id shows its bubble only on the first call.
        if (!prefs.getBoolean(tutorial_id, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(tutorial_id, true);

            Resources resource = getActivity().getResources();
            // The drawable must have the same name as the tutorial id; a missing name gives 0, and
            // getDrawable then throws.
            int textBubbleDrawable = resource.getIdentifier(tutorial_id, "drawable", getActivity().getPackageName());
            mTextBubble.setImageDrawable(resource.getDrawable(textBubbleDrawable));
            mTextBubble.setVisibility(View.VISIBLE);

            // The flag is committed only after the bubble is shown, so a throw above leaves the id
            // unmarked.
            editor.commit();
        }
    }
}

/*
 * Shows one of two tutorial pages, chosen by the "textNo" argument, and wires its next button to
 * the following step. A missing argument bundle or "0" gives the first page, whose button calls
 * showConfiguration; any other value gives the second page, whose button calls showLocationPage.
 * Both pages hide the back and home buttons and set startup mode.
 */
package com.blogspot.belratia.wearher.pocketweather.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.R;

public class TutorialInfoFragment extends ViewControllerFragment {
    public static String TAG = "sampledevCode" + TutorialInfoFragment.class.getSimpleName();
    /**
     * Page selector, compared as a string below.
     */
    String textNo = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tutorial_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When getArguments() is null, textNo keeps its default "0", so the first page is shown.
        if (getArguments() != null) {
            textNo = getArguments().getString("textNo");
            Log.d(TAG, "text no: " + textNo);
        }

        // Exact string match: only "0" selects the first page, and every other value, such as "1",
        // selects the second.
        if (textNo.equals("0")) {
            getViewController().setTitle(getString(R.string.tutorial_info_title));
            getViewController().setBackButtonVisible(false);
            getViewController().setHomeButtonVisible(false);
            TextView infoText = (TextView) view.findViewById(R.id.infoText);
            infoText.setText(R.string.tutorial_info_text1);
            Button buttonNext = (Button) view.findViewById(R.id.buttonNext);
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getViewController().showConfiguration(true, true);
                }
            });
        } else {
            getViewController().setTitle(getString(R.string.tutorial_info_title2));
            getViewController().setBackButtonVisible(false);
            getViewController().setHomeButtonVisible(false);
            TextView infoText = (TextView) view.findViewById(R.id.infoText);
            infoText.setText(R.string.tutorial_info_text2);
            Button buttonNext = (Button) view.findViewById(R.id.buttonNext);
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getViewController().showLocationPage(true, true);
                }
            });

        }
        // Runs for both pages, after the button listener is set.
        getViewController().setStartupMode(true);
    }
}

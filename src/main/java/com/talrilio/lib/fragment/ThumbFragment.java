/*
 * A single page of the thumbnail pager. create stores only the chosen drawable id in the
 * fragment's arguments, and onCreateView reads it back into a plain ImageView, so the fragment
 * must be built through create.
 */
package com.talrilio.lib.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * One page of the thumbnail pager: shows the drawable thumbs.get(position).
 */
public class ThumbFragment extends Fragment {

    private static final String ARG_THUMB = "thumb";

    /**
     * Throws IndexOutOfBoundsException when position is outside thumbs; the list itself is not
     * kept, only the id at that position.
     */
    public static ThumbFragment create(int position, ArrayList<Integer> thumbs) {
        ThumbFragment fragment = new ThumbFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_THUMB, thumbs.get(position));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code rather than inflated, so container and the inflater go unused.
        ImageView thumb = new ImageView(getActivity());
        // getArguments() is null for an instance not made by create, which would throw here.
        thumb.setImageResource(getArguments().getInt(ARG_THUMB));
        return thumb;
    }
}

/*
 * Shows one help image chosen by the page number passed in the fragment arguments. Pages 1 to 7
 * map to the drawables help_1 to help_7.
 */
package com.ixterex.minnajapanreg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class HelpFragment extends Fragment {

    /**
     * Argument key the creator uses to pass the page number.
     */
    public static final String HELP_PAGE_NO_KEY = "HelpPageNo";

    private int mPageNo = 0;

    public HelpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = this.getArguments();
        // Without arguments the page stays 0, which matches no case below.
        if (args != null)
            mPageNo = args.getInt(HELP_PAGE_NO_KEY, 0);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_help_page, container, false);
        ImageView imageView = (ImageView)rootView.findViewById(R.id.image_help_page);
        if (imageView != null)
        {
            int resource = 0;
            switch (mPageNo)
            {
                case 1:
                    resource = R.drawable.help_1;
                    break;
                case 2:
                    resource = R.drawable.help_2;
                    break;
                case 3:
                    resource = R.drawable.help_3;
                    break;
                case 4:
                    resource = R.drawable.help_4;
                    break;
                case 5:
                    resource = R.drawable.help_5;
                    break;
                case 6:
                    resource = R.drawable.help_6;
                    break;
                case 7:
                    resource = R.drawable.help_7;
                    break;
            }
            // A page number outside 1 to 7 leaves resource at 0, so the image view keeps whatever
            // the layout sets.
            if (resource != 0)
                imageView.setImageResource(resource);
        }

        return rootView;
    }
}

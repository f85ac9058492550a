/*
 * Lets the user choose the storage location with a spinner and saves the chosen position as the
 * app storage index. The saved index is reset to 0 when it is above 1 or no secondary volume is
 * mounted, so the initial selection is 0 or 1. One of two string arrays fills the spinner,
 * depending on whether the secondary volume is available.
 */
package com.ixterex.minnajapanreg;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class StorageOptionsFragment extends Fragment
        implements AdapterView.OnItemSelectedListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_storage_options, container, false);

        int appStorageIndex = StorageHelper.getAppStorageIndex(getActivity());
        // Clamped because only positions 0 and 1 are offered, e.g. a saved 3 shows as position 0.
        if(appStorageIndex > 1) {

            appStorageIndex = 0;
        }

        boolean isSecondaryStorageAvailable = StorageHelper.isSecondaryStorageAvailable(getActivity());
        // Without a mounted secondary volume, the spinner starts on the first entry whatever was
        // saved.
        if(isSecondaryStorageAvailable == false) {

            appStorageIndex = 0;
        }

        Spinner spinner = (Spinner)rootView.findViewById(R.id.spinner);

        // Set an on item selected listener for spinner object
        spinner.setOnItemSelectedListener(this);

        int resourceId = R.array.storage_options_array1;

        // A different option list is used when a secondary volume is mounted.
        if(isSecondaryStorageAvailable) {

            resourceId = R.array.storage_options_array2;
        }

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), resourceId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(appStorageIndex);

        return rootView;
    }

    /**
     * The position is stored unchanged, and StorageHelper.getAppStoragePath treats any position
     * above 0 as a request for the secondary volume.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {

        StorageHelper.setAppStorageIndex(getActivity(), pos);
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }
}

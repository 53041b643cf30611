/*
 * Fetches an army list PDF into app storage and opens it in PDFActivity. onCreateView takes the
 * list name from a sticky String event, then either requests storage permission or calls
 * launchAWSDownload. That method trims the cache, then opens a cached file or starts an S3
 * download whose DownloadListener opens the file when it completes. launchPDFView passes the full
 * file path to PDFActivity by posting it as a sticky String. On failure a toast is shown and the
 * back stack is popped when it has an entry.
 */
package com.ralvalix.playerapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link ListDownloadFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class ListDownloadFragment extends Fragment {

    /**
     * The S3 bucket the list is downloaded from; the list name is used as the object key.
     */
    public static final String BUCKET_NAME = "bcp-army-lists";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_DOWNLOAD_PDF = 4;
    private TransferUtility transferUtility;
    private ProgressDialog progress;
    private OnFragmentInteractionListener mListener;
    /**
     * Holds the list name from the sticky event until launchAWSDownload replaces it with the full
     * local path, which launchPDFView then posts.
     */
    private String armyList;

    public ListDownloadFragment() {
        // Required empty public constructor
    }

    public static ListDownloadFragment newInstance() {
        ListDownloadFragment fragment = new ListDownloadFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_list_download, container, false);
        // Removing the sticky event means a later onCreateView does not find the same name again
        // unless it is posted again.
        armyList = EventBus.getDefault().removeStickyEvent(String.class);
        // When permission is missing, the download waits for onRequestPermissionsResult; armyList
        // still holds the plain name at that point.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_DOWNLOAD_PDF);
        } else {
            launchAWSDownload(armyList);
        }
        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void launchPDFView()
    {
        // Posted as sticky so PDFActivity can read the path after it starts.
        EventBus.getDefault().postSticky(armyList);
        try {
            Intent myIntent = new Intent(getActivity(), PDFActivity.class);
            startActivity(myIntent);
        }
        catch (Exception e)
        {
            Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[], int[] grantResults) {
        // Only the download request code is handled. A granted result starts the download; a
        // denied or cancelled one shows a toast and stays on this screen.
        switch (requestCode) {
            case REQUEST_DOWNLOAD_PDF:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchAWSDownload(armyList);
                }

                else {
                    Toast.makeText(getActivity(), "BCP Player App requires Storage Permission to view lists. You can grant it under your device's Settings app.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    public void launchAWSDownload(final String listName) {
        try {
            // Creates the Lists folder if needed before checkFileCache and the download use it.
            File listFolder = new File(getContext().getFilesDir() + "/Lists");
            if (!listFolder.exists()) {
                listFolder.mkdir();
            }

            // Trimming runs before the new file is written. With 11 files, the oldest is deleted,
            // and the download then brings the folder back to 11.
            checkFileCache();

            // The local file has the same name as the S3 key, so a cached copy is found by name
            // alone.
            final File listFile = new File(getContext().getFilesDir().getPath() + "/Lists/" + listName);

            armyList = getContext().getFilesDir().getPath() + "/Lists/" + listName;

            // A missing file starts a download behind a dialog that cannot be dismissed; an
            // existing file opens at once with no network access.
            if(!listFile.exists()) {
                progress = new ProgressDialog(getActivity());
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                progress.show();

                transferUtility = AmazonUtil.getTransferUtility(getActivity());

                TransferObserver observer = transferUtility.download(BUCKET_NAME, listName, listFile);

                observer.setTransferListener(new DownloadListener());
            }
            else {
                launchPDFView();
            }

        }
        catch (Exception e)
        {
            // Any exception while preparing or starting the transfer shows a toast and returns to
            // the previous screen when the back stack has an entry.
            Toast.makeText(getActivity(),"Unable to download file.",Toast.LENGTH_LONG).show();
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * When the Lists folder holds more than 10 files, deletes the single file with the oldest
     * modification time. Example: with 12 files only the oldest is removed, leaving 11.
     */
    public String checkFileCache() {
        String[] files;
        String currentCache = "";
        File listFolder = new File(getContext().getFilesDir().getPath() + "/Lists");

        if (!listFolder.exists()) {
            listFolder.mkdir();
        }

        files = listFolder.list();
        //cache expire as 10
        if (files.length > 10) {
            File delete = null;
            // Linear scan that keeps the file with the smallest lastModified; when times are
            // equal, the file seen earlier in the listing stays selected.
            for (String fileName : files) {
                File file = new File(listFolder, fileName);
                if (delete == null)
                {
                    delete = file;
                }
                else if (delete.lastModified() > file.lastModified()) {
                    delete = file;
                }
            }

            try {
                delete.delete();
            }
            catch (Exception e)
            {
                Toast.makeText(getActivity(),"File delete failed.",Toast.LENGTH_LONG).show();
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }

            }
        }
        return currentCache;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Reacts only to state changes; onError and onProgressChanged do nothing, so a failure is
     * handled through the FAILED state.
     */
    private class DownloadListener implements TransferListener {

        @Override
        public void onError(int id, Exception e) {
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            // The screen may be gone by the time the download ends.
            if (!isAdded()) {
                return;
            }
            // Completion dismisses the dialog and opens the PDF. Failure shows a toast, dismisses
            // the dialog and goes back. Other states, such as in-progress or paused, are ignored.
            if(newState == TransferState.COMPLETED) {
                progress.dismiss();
                launchPDFView();

            }
            else if(newState == TransferState.FAILED) {
                Toast.makeText(getActivity(),"Download failed.",Toast.LENGTH_SHORT).show();
                progress.dismiss();
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        }

    }
}

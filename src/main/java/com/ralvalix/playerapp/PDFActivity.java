package com.ralvalix.playerapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Shows an army list PDF. The callers post the list as a sticky String: either the list's S3 key,
 * which this activity has ListDownloadFragment download, or (from ListDownloadFragment once the
 * download is done) the local path of the file, which is rendered page by page.
 */
public class PDFActivity extends AppCompatActivity implements ListDownloadFragment.OnFragmentInteractionListener {

    /**
     * The activity hosting a download. The viewer that the download opens closes it, so Back
     * leads to the screen the list was opened from.
     */
    private static PDFActivity downloadHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        // Removing the sticky String consumes it, so it cannot reach another reader of the
        // String channel (the event search text) later.
        String list = EventBus.getDefault().removeStickyEvent(String.class);
        if (list == null) {
            Toast.makeText(this, "No list found.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        File file = new File(list);
        if (file.isAbsolute() && file.exists()) {
            if (downloadHost != null) {
                downloadHost.finish();
                downloadHost = null;
            }
            renderPdf(file);
        } else if (savedInstanceState == null) {
            // ListDownloadFragment takes the key from the sticky String itself.
            downloadHost = this;
            EventBus.getDefault().postSticky(list);
            // A failed download pops the fragment off the back stack; nothing is left to show
            // then, so the activity closes.
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        finish();
                    }
                }
            });
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.pdfContent, ListDownloadFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Each page becomes a bitmap as wide as the screen, shown in its own ImageView.
     */
    private void renderPdf(File file) {
        LinearLayout pages = (LinearLayout) findViewById(R.id.pdfPages);
        int width = getResources().getDisplayMetrics().widthPixels;
        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(descriptor);
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();

                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                image.setImageBitmap(bitmap);
                pages.addView(image);
            }
            renderer.close();
            descriptor.close();
        } catch (Exception e) {
            Toast.makeText(this, "Unable to open list.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * ListDownloadFragment asks for the storage permission through this activity, so the answer
     * arrives here and is passed on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.pdfContent);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        if (downloadHost == this) {
            downloadHost = null;
        }
        super.onDestroy();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}

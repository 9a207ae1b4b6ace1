/*
 * Puts the feed list fragment in R.id.container on first creation and keeps a single loading
 * dialog that callers show and hide around a load.
 */
package com.bravira.chelseatransfer.activity;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.bravira.chelseatransfer.R;
import com.bravira.chelseatransfer.fragment.DetailTransferNewsFragment;
import com.bravira.chelseatransfer.fragment.TransferNewsFragment;

public class MainActivity extends FragmentActivity {

    /**
     * Created on the first show and reused afterwards, so hide always dismisses the same instance.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A null bundle means a first creation; after recreation the fragment manager restores the
        // existing fragment, and adding another would stack two lists.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new TransferNewsFragment()).commit();
        }
    }

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
        }
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // A hide before any show finds null and does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /** Opens the story whose link is in TransferNewsFragment.datasend; Back returns to the list. */
    public void changeDetailTransferNews() {
        // The list fragment is replaced, not covered; the back stack entry lets Back restore it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new DetailTransferNewsFragment())
                .addToBackStack(null)
                .commit();
    }
}

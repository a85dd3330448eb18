/*
 * Hosts the contact list and the contact detail fragments, passing the list's selection or
 * clearing to the detail pane. When a phone number is picked, a background thread writes it into
 * the database cell identified by AppHelper.correctedCell_dataId and correctedCell_column_name.
 * The outcome is left in AppHelper.codeReturn and textException. Progress is shown through
 * MyHandler messages, and the STOP message dismisses the dialog and finishes the activity with
 * RESULT_OK whatever the outcome.
 */
package com.dravolio.dbs3;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import java.lang.ref.WeakReference;

public class ContactsListActivity1 extends AppCompatActivity implements ContactsListFragment1.OnContactsInteractionListener, ContactDetailFragment1.OnContactsSelectNumberListener {

    /**
     * Null when the layout has no contact_detail fragment. Both selection callbacks check for
     * this.
     */
    private ContactDetailFragment1 mContactDetailFragment;

    /**
     * Created lazily by MyHandler on the first START message and reused after that.
     */
    ProgressDialog mProgressDialog;
    /**
     * Created during construction on the main thread, so it posts to the main looper. This lets
     * the worker thread ask for dialog changes that must happen on the UI thread.
     */
    MyHandler mHandler = new MyHandler(this);


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list_activity1);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContactDetailFragment = (ContactDetailFragment1) getFragmentManager().findFragmentById(R.id.contact_detail);
        setTitle(getString(R.string.title_activity_contacts_list1));
    }


    @Override
    public void onContactSelected(Uri contactUri) {
        if (mContactDetailFragment != null) {
            mContactDetailFragment.setContact(contactUri);
        }
    }

    @Override
    public void onSelectionCleared() {
        if (mContactDetailFragment != null) {
            mContactDetailFragment.setContact(null);
        }
    }

    @Override
    public void onPhoneNumberSelected(String phoneNumber) {

        // Stored in the shared field before the thread starts, because the thread reads the value
        // from AppHelper rather than from the parameter.
        AppHelper.CorrValueTextNewStringValue = phoneNumber;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int Orientation;
                DBAdapter dbAdapter = null;
                try {
                    AppHelper.codeReturn = Constants.OK;

                    // keep the current orientation while saving
                    Orientation = getResources().getConfiguration().orientation;
                    // Landscape and portrait are pinned as they are. Any other reported
                    // orientation, such as undefined, falls back to NOSENSOR.
                    if (Orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        if (Orientation == Configuration.ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }

                    mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);

                    dbAdapter = new DBAdapter(ContactsListActivity1.this);
                    dbAdapter.open();

                    // An empty returned string means success. Any non-empty string is treated as
                    // the error text; for example, "" leaves codeReturn at OK.
                    String result = dbAdapter.updateValueText(AppHelper.correctedCell_dataId, AppHelper.correctedCell_column_name, AppHelper.CorrValueTextNewStringValue);

                    if (result.length() > 0) {
                        AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                        AppHelper.textException = result;
                    }

                } catch (Exception e) {
                    // A thrown exception is recorded the same way as a returned error string.
                    AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                    AppHelper.textException = e.getMessage();

                } finally {
                    // The finally block always closes the adapter if it was created, posts STOP
                    // and unlocks the orientation. Without it, a failure would leave the dialog
                    // showing and the activity open.
                    if (dbAdapter != null) dbAdapter.close();
                    mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                }
            }
        });
        thread.start();


    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a destroyed activity
     * alive. If the activity has been collected, the messages are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ContactsListActivity1> myClassWeakReference;

        public MyHandler(ContactsListActivity1 myClassInstance) {
            myClassWeakReference = new WeakReference<>(myClassInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            ContactsListActivity1 mContactsListActivity1 = myClassWeakReference.get();
            if (mContactsListActivity1 != null) {
                switch (msg.what) {
                    case Constants.START_PROGRESSDIALOG:
                        if (mContactsListActivity1.mProgressDialog == null) {
                            mContactsListActivity1.mProgressDialog = new ProgressDialog(mContactsListActivity1);
                            mContactsListActivity1.mProgressDialog.setTitle(mContactsListActivity1.getResources().getString(R.string.wait));
                            mContactsListActivity1.mProgressDialog.setMessage(mContactsListActivity1.getResources().getString(R.string.savingInDatabase));
                        }
                        mContactsListActivity1.mProgressDialog.show();
                        break;
                    case Constants.STOP_PROGRESSDIALOG:
                        if (mContactsListActivity1.mProgressDialog != null)
                            mContactsListActivity1.mProgressDialog.dismiss();
                        // RESULT_OK is set on failure as well. The caller has to read
                        // AppHelper.codeReturn to learn whether the save worked.
                        mContactsListActivity1.setResult(RESULT_OK, null);
                        mContactsListActivity1.finish();
                        break;
                    default:
                        break;
                }
            }
        }
    }


}

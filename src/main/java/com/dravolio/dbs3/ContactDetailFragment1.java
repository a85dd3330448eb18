/*
 * Shows one contact's display name and a button for each of its phone numbers. Both are read from
 * the Contacts provider through two CursorLoaders. The contact URI comes from saved state or from
 * the fragment arguments, and onActivityCreated passes it to setContact. setContact restarts both
 * loaders, and onLoadFinished fills the name view and rebuilds the button list. Tapping a number
 * button passes its text to the hosting activity through OnContactsSelectNumberListener.
 * setContact uses views created in onCreateView, so it must not run before that.
 */
package com.dravolio.dbs3;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ContactDetailFragment1 extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The same key stores the URI both in the fragment arguments and in the saved instance state
     * bundle.
     */
    public static final String EXTRA_CONTACT_URI = "com.dravolio.dbs3.EXTRA_CONTACT_URI";

    private LinearLayout mDetailsLayout;
    private TextView mEmptyView;
    private TextView mContactName;
    private Uri mContactUri;
    private OnContactsSelectNumberListener mOnContactsSelectNumberListener;


    /**
     * Puts the URI into the arguments so it survives fragment recreation by the framework, which
     * uses the no-argument constructor.
     */
    public static ContactDetailFragment1 newInstance(Uri contactUri) {
        final ContactDetailFragment1 fragment = new ContactDetailFragment1();

        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_CONTACT_URI, contactUri);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * A null URI shows the empty view and clears the name and number rows. A non-null URI hides
     * the empty view and reloads both queries. mEmptyView and mDetailsLayout are dereferenced
     * without checks, so this needs onCreateView to have run.
     */
    public void setContact(Uri contactLookupUri) {
        mContactUri = contactLookupUri;

        if (contactLookupUri != null) {
            mEmptyView.setVisibility(View.GONE);
            // restartLoader, not initLoader, so that a loader already holding an earlier contact's
            // cursor is discarded and re-queried with the new mContactUri.
            getLoaderManager().restartLoader(ContactDetailQuery.QUERY_ID, null, this);
            getLoaderManager().restartLoader(ContactAddressQuery.QUERY_ID, null, this);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            mDetailsLayout.removeAllViews();
            if (mContactName != null) {
                mContactName.setText("");
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View detailView = inflater.inflate(R.layout.contact_detail_fragment1, container, false);
        mDetailsLayout = (LinearLayout) detailView.findViewById(R.id.contact_details_layout);
        mEmptyView = (TextView) detailView.findViewById(android.R.id.empty);
        mContactName = (TextView) detailView.findViewById(R.id.contact_name);
        mContactName.setVisibility(View.VISIBLE);
        return detailView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Uri contactUri = null;

        // On recreation the saved URI wins over the arguments. onSaveInstanceState stores
        // mContactUri, so the last contact passed to setContact is shown again rather than the one
        // given to newInstance.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                contactUri = getArguments().getParcelable(EXTRA_CONTACT_URI);
            }

        } else {
            contactUri = savedInstanceState.getParcelable(EXTRA_CONTACT_URI);
        }

        setContact(contactUri);

    }


    /**
     * On API 23 and later this overload runs. The framework's onAttach(Context) forwards to
     * onAttach(Activity), whose SDK check then skips its own cast, so the listener is assigned
     * only once. A host that does not implement the interface causes a ClassCastException here.
     */
    @TargetApi(android.os.Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity)
            activity = (Activity) context;
        try {
            mOnContactsSelectNumberListener = (OnContactsSelectNumberListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactsInteractionListener");
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 only this overload is called, so the cast happens here instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                mOnContactsSelectNumberListener = (OnContactsSelectNumberListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnContactsInteractionListener");
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_CONTACT_URI, mContactUri);
    }

    /**
     * Query 1 reads _ID and the display name from the contact URI itself. Query 2 reads phone rows
     * from that contact's data subdirectory, for example contactUri + "/data", filtered by
     * SELECTION. Any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        Uri baseUri = null;
        switch (id) {
            case ContactDetailQuery.QUERY_ID:
                loader = new CursorLoader(
                        getActivity(),
                        mContactUri,
                        ContactDetailQuery.PROJECTION,
                        null,
                        null,
                        null
                );
                break;
            case ContactAddressQuery.QUERY_ID:
                baseUri = Uri.withAppendedPath(mContactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                loader = new CursorLoader(
                        getActivity(),
                        baseUri,
                        ContactAddressQuery.PROJECTION,
                        ContactAddressQuery.SELECTION,
                        null,
                        null
                );
                break;
        }
        return loader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // Results that arrive after setContact(null) are ignored, so the cleared views are not
        // refilled.
        if (mContactUri == null) {
            return;
        }

        switch (cursorLoader.getId()) {
            case ContactDetailQuery.QUERY_ID:
                // Only the first row is read. The DISPLAY_NAME index 1 matches the second
                // PROJECTION column.
                if (data.moveToFirst()) {
                    final String contactName = data.getString(ContactDetailQuery.DISPLAY_NAME);

                    if (mContactName != null) {
                        mContactName.setText(contactName);
                    }
                }
                break;
            case ContactAddressQuery.QUERY_ID:
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The list is cleared before rows are added, so reloading the same contact does
                // not duplicate buttons.
                mDetailsLayout.removeAllViews();
                if (data.moveToFirst()) {
                    do {
                        String strNumberPhone =
                                data.getString(ContactAddressQuery.NUMBER);
                        final LinearLayout phoneLayout = buildPhoneLayout(strNumberPhone);
                        mDetailsLayout.addView(phoneLayout, layoutParams);
                    } while (data.moveToNext());
                } else {
                    // With no phone rows, a single button with null text is added. TextView shows
                    // null as empty text, so clicking it hands an empty string to the listener.
                    final LinearLayout phoneLayout = buildEmptyPhoneLayout();
                    mDetailsLayout.addView(phoneLayout, layoutParams);
                }
                break;
        }
    }


    /**
     * The phone numbers are copied into button text and no cursor is kept, so there is nothing to
     * release when a loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {


    }

    public interface OnContactsSelectNumberListener {
        public void onPhoneNumberSelected(String phoneNumber);
    }


    private LinearLayout buildEmptyPhoneLayout() {
        return buildPhoneLayout(null);
    }

    /**
     * The item is inflated against mDetailsLayout for its layout params but not attached. The
     * caller adds it with MATCH_PARENT width.
     */
    private LinearLayout buildPhoneLayout(String strPhoneNumber) {
        final LinearLayout itemLayout =
                (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.contact_detail_item, mDetailsLayout, false);
        final Button buttonPhoneNumber = (Button)
                itemLayout.findViewById(R.id.contact_detail_item);
        buttonPhoneNumber.setText(strPhoneNumber);
        buttonPhoneNumber.setOnClickListener(onPhoneNumberClickListener);
        // Focusable for keyboard or D-pad navigation but not in touch mode, so a single tap fires
        // the click instead of first taking focus.
        buttonPhoneNumber.setFocusable(true);
        buttonPhoneNumber.setFocusableInTouchMode(false);
        return itemLayout;
    }


    /**
     * The number is read back from the button's own text, so no per-button data needs to be
     * stored.
     */
    private final View.OnClickListener onPhoneNumberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Button button = (Button) view;
            String strPhoneNumber = button.getText().toString();
            mOnContactsSelectNumberListener.onPhoneNumberSelected(strPhoneNumber);


        }
    };

    /**
     * The index constants must match the PROJECTION order: ID is 0 and DISPLAY_NAME is 1.
     */
    public interface ContactDetailQuery {
        final static int QUERY_ID = 1;
        final static String[] PROJECTION ={
                Contacts._ID, Contacts.DISPLAY_NAME};

        final static int ID = 0;
        final static int DISPLAY_NAME = 1;
    }

    public interface ContactAddressQuery {
        final static int QUERY_ID =2;

        /**
         * Builds the literal filter mimetype='<phone item type>', which keeps only phone rows of
         * the contact's data.
         */
        final static String SELECTION =
                ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" +
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
        final static String[] PROJECTION = {
                ContactsContract.Contacts.Data._ID, ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        final static int ID = 0;
        final static int NUMBER = 1;
    }


}

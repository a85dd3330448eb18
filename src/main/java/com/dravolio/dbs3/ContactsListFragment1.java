/*
 * Drives a contacts list through the loader framework: onAttach keeps the host as the click
 * listener, and onActivityCreated installs an adapter with no cursor and starts loader QUERY_ID.
 * The loader's finished cursor is swapped into the adapter and swapped out again on reset. A click
 * reads the tapped row's id and lookup key by the column indexes in ContactsQuery.
 */
package com.dravolio.dbs3;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the phone's contacts by display name. Tapping a contact passes its lookup URI to the host
 * activity, which must implement OnContactsInteractionListener.
 */
public class ContactsListFragment1 extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private SimpleCursorAdapter mAdapter;
    private OnContactsInteractionListener mOnContactsInteractionListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mOnContactsInteractionListener = (OnContactsInteractionListener) context;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the host, so a host without the interface fails when
            // the fragment attaches rather than at the first click.
            throw new ClassCastException(context.toString()
                    + " must implement OnContactsInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts with no cursor and flag 0, so it neither queries nor observes by
        // itself; rows appear only once onLoadFinished swaps the loader's cursor in.
        mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
                new String[]{Contacts.DISPLAY_NAME_PRIMARY}, new int[]{android.R.id.text1}, 0);
        setListAdapter(mAdapter);

        // initLoader reuses a loader already running under this id, so a recreated activity gets
        // the existing cursor instead of a new query.
        getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Cursor cursor = mAdapter.getCursor();
        cursor.moveToPosition(position);
        // ContactDetailFragment1 queries this URI and its Data sub-directory.
        final Uri uri = Contacts.getLookupUri(
                cursor.getLong(ContactsQuery.ID), cursor.getString(ContactsQuery.LOOKUP_KEY));
        mOnContactsInteractionListener.onContactSelected(uri);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection or arguments, so this gives every row of Contacts.CONTENT_URI, sorted by
        // the primary display name, with the three PROJECTION columns.
        return new CursorLoader(getActivity(), Contacts.CONTENT_URI, ContactsQuery.PROJECTION,
                null, null, Contacts.DISPLAY_NAME_PRIMARY);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open; the loader owns and closes it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    public interface OnContactsInteractionListener {
        public void onContactSelected(Uri contactUri);

        public void onSelectionCleared();
    }

    public interface ContactsQuery {
        final static int QUERY_ID = 1;
        final static String[] PROJECTION = {
                Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME_PRIMARY};

        /**
         * Column indexes must match the order of PROJECTION.
         */
        final static int ID = 0;
        final static int LOOKUP_KEY = 1;
    }
}

/*
 * Lists saved tracks under a non-selectable header. Tapping a track opens it through HistoryHost;
 * long-pressing one offers edit and delete. d(Bundle) creates the DAO, and a(View, Bundle) reads
 * the tracks once into an adapter, which is also passed to the edit and delete dialogs. A long
 * press stores the row's track in selectedTrack, checks the row, and keeps the mode returned for
 * actionModeCallback in actionMode. The callback's menu items open SaveTrackDialog or
 * DeleteTrackDialog. A plain tap finishes any active mode before opening a track.
 */
package org.belvovia.altimeterpro;

import android.os.Bundle;
import android.support.v4.app.u;
import android.support.v7.view.b;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import org.belvovia.altimeterpro.database.AltimeterDao;
import org.belvovia.altimeterpro.dialogs.DeleteTrackDialog;
import org.belvovia.altimeterpro.dialogs.SaveTrackDialog;
import org.belvovia.altimeterpro.model.TrackSummary;

public class HistoryListFragment extends u {
    private static String LOG_TAG = HistoryListFragment.class.getSimpleName();

    private AltimeterDao trackDatabase;
    private HistoryAdapter adapter;
    private b actionMode;
    private TrackSummary selectedTrack;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCreateView()");
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_history_list, container, false);
        return rootView;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        // Add header and handle view click events
        final ListView listView = L();
        LayoutInflater inflater = c(savedInstanceState);
        View header = inflater.inflate(R.layout.history_header, null);
        listView.addHeaderView(header, null, false);
        listView.setHeaderDividersEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onItemClick()");
                }

                // finish the action mode if active
                if (actionMode != null) {
                    actionMode.c();
                }

                // Grab track data and view it
                TrackSummary track = (TrackSummary) parent.getAdapter().getItem(position);
                HistoryHost historyHost = (HistoryHost) d();
                historyHost.openTrack(track);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onItemLongClick()");
                }
                // Kept in a field because the action-mode callback receives only the mode and the
                // item, not the row.
                selectedTrack = (TrackSummary) parent.getAdapter().getItem(position);
                listView.setItemChecked(position, true);
                actionMode = ((android.support.v7.a.d) d()).b(actionModeCallback);
                return true;
            }
        });

        // Grab data and setup the adapter
        List<TrackSummary> trackData = trackDatabase.getTracks();
        adapter = new HistoryAdapter(d().getApplicationContext(), R.layout.history_item, R.id.name, trackData);
        a(adapter);
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

        // create database access
        trackDatabase = new AltimeterDao(BaseApplication.getDatabase());
    }

    @Override
    public void k() {
        super.k();
    }

    @Override
    public void n() {
        super.n();
    }

    @Override
    public void o() {
        super.o();
        // Clears the list's adapter; a(View, Bundle) builds a new one from the database.
        a((ListAdapter) null);
    }

    /**
     * Edit and delete both finish the mode right after showing their dialog, and both dialogs get
     * the track stored by the last long press. Any other item returns false.
     */
    private b.a actionModeCallback = new b.a() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean a(b mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.a();
            inflater.inflate(R.menu.action_mode_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean b(b mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean a(b mode, MenuItem item) {
            boolean result = true;

            switch (item.getItemId()) {
                case R.id.item_edit_track:
                    // The null check guards only the log line; the dialog receives selectedTrack
                    // either way.
                    if (null != selectedTrack && Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "edit track : " + selectedTrack.name);
                    }
                    SaveTrackDialog saveDialog = new SaveTrackDialog(d(), selectedTrack, adapter);
                    saveDialog.showSaveDialog();
                    mode.c();
                    break;
                case R.id.item_delete_track:
                    if (null != selectedTrack && Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "delete track : " + selectedTrack.name);
                    }
                    DeleteTrackDialog deleteDialog = new DeleteTrackDialog(d(), selectedTrack, adapter);
                    deleteDialog.showDeleteDialog();
                    mode.c();
                    break;
                default:
                    result = false;
            }
            return result;
        }

        // Called when the user exits the action mode
        @Override
        public void a(b mode) {
            // Clearing the field stops the tap handler from finishing a mode that has already
            // ended.
            actionMode = null;
        }
    };

}

/*
 * Shows stored crash and ANR records in one list, switched by four tabs: unresolved and resolved
 * crashes, and unresolved and resolved ANRs. Each tab click clears the others, selects itself,
 * recolours the tabs and starts a query on the CrashRecorder singleton. The query result is
 * applied on the UI thread only if its tab is still selected. The two ANR tabs reuse the two crash
 * adapters. Tapping a row opens a reused CrashLogDialog with the record's text. Toggling a row's
 * checkbox reloads the current tab and then calls flush on the recorder.
 */
package com.prilaren.crash.acitivity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.crash.DataCallback;
import com.prilaren.crash.CrashRecorder;
import com.prilaren.crash.adapter.CrashLogAdapter;
import com.prilaren.crash.bean.CrashRecord;
import com.prilaren.crashlib.R;

import java.util.List;

public class CrashBrowseActivity extends AppCompatActivity {

    private RecyclerView listView;
    private TextView unresolvedTab;
    private TextView resolvedTab;
    /**
     * Created on the first row tap and reused after that; onDestroy dismisses it if it is still
     * showing.
     */
    protected CrashLogDialog logDialog;
    private TextView anrUnresolvedTab;
    private TextView anrResolvedTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash_browse);

        initViews();
        setupAdapters();
    }

    private void initViews() {
        listView = findViewById(R.id.rv_list);
        // The next line casts the default item animator, so it throws if another animator type is
        // set first; it turns off change animations so rows rebound after a reload do not
        // cross-fade.
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        ((DefaultItemAnimator) listView.getItemAnimator()).setSupportsChangeAnimations(false);

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashBrowseActivity.this.finish();
            }
        });

        unresolvedTab = findViewById(R.id.tv_unresolved);
        // Starts selected because setupAdapters loads this tab first, and that load's callback
        // drops its result unless this tab is selected.
        unresolvedTab.setSelected(true);
        unresolvedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already open does nothing, so there is no second query.
                if(v.isSelected()) return;
                // The selection must change before the load starts, because the load's callback
                // checks isSelected to decide whether to show its result.
                clearTabSelection();
                v.setSelected(true);
                updateTabColors();

                loadUnresolved();
            }
        });

        resolvedTab = findViewById(R.id.tv_resolved);
        resolvedTab.setSelected(false);
        resolvedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.isSelected()) return;
                clearTabSelection();
                v.setSelected(true);
                updateTabColors();

                loadResolved();
            }
        });

        // The ANR tabs have no adapters of their own: loadAnrUnresolved and loadAnrResolved fill
        // unresolvedAdapter and resolvedAdapter.
        anrUnresolvedTab = findViewById(R.id.tv_anr_unresolved);
        anrUnresolvedTab.setSelected(false);
        anrUnresolvedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.isSelected()) return;
                clearTabSelection();
                v.setSelected(true);
                updateTabColors();

                loadAnrUnresolved();
            }
        });

        anrResolvedTab = findViewById(R.id.tv_anr_resolved);
        anrResolvedTab.setSelected(false);
        anrResolvedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.isSelected()) return;
                clearTabSelection();
                v.setSelected(true);
                updateTabColors();

                loadAnrResolved();
            }
        });

        // Applies the colours for the starting state, where only the unresolved tab is selected.
        updateTabColors();
    }

    /**
     * The selected tab is drawn in orange and every other tab in black.
     */
    private void updateTabColors() {
        resolvedTab.setTextColor(resolvedTab.isSelected() ? Color.parseColor("#FF5722") : Color.parseColor("#000000"));
        unresolvedTab.setTextColor(unresolvedTab.isSelected() ? Color.parseColor("#FF5722") : Color.parseColor("#000000"));
        anrResolvedTab.setTextColor(anrResolvedTab.isSelected() ? Color.parseColor("#FF5722") : Color.parseColor("#000000"));
        anrUnresolvedTab.setTextColor(anrUnresolvedTab.isSelected() ? Color.parseColor("#FF5722") : Color.parseColor("#000000"));
    }

    /**
     * Each click handler calls this and then selects its own tab, so exactly one tab stays
     * selected.
     */
    private void clearTabSelection() {
        unresolvedTab.setSelected(false);
        resolvedTab.setSelected(false);
        anrUnresolvedTab.setSelected(false);
        anrResolvedTab.setSelected(false);
    }

    /**
     * These two adapters serve all four tabs; whichever was filled last is the one attached to
     * listView.
     */
    private CrashLogAdapter resolvedAdapter;
    private CrashLogAdapter unresolvedAdapter;
    private void setupAdapters() {
        unresolvedAdapter = new CrashLogAdapter();
        // Nothing is attached to listView here; the callback attaches the adapter once the records
        // arrive.
        loadUnresolved();
        unresolvedAdapter.setListener(new CrashLogAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(int position, CrashRecord record) {
                showLogDialog(record);
            }

            @Override
            public void onResolveToggled(int position, CrashRecord record) {
                // The toggle has already flipped the record's reported flag, so reloading the open
                // tab moves the row to the other list. If neither tab that uses this adapter is
                // selected, nothing reloads.
                if(unresolvedTab.isSelected()) {
                    loadUnresolved();
                } else if(anrUnresolvedTab.isSelected()) {
                    loadAnrUnresolved();
                }

                // Called after the reload is requested, so the change to the in-memory flag is
                // followed by a flush on the recorder.
                CrashRecorder.getInstance().flush();
            }
        });

        resolvedAdapter = new CrashLogAdapter();
        resolvedAdapter.setListener(new CrashLogAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(int position, CrashRecord record) {
                showLogDialog(record);
            }

            @Override
            public void onResolveToggled(int position, CrashRecord record) {
                if(resolvedTab.isSelected()) {
                    loadResolved();
                } else if(anrResolvedTab.isSelected()) {
                    loadAnrResolved();
                }

                CrashRecorder.getInstance().flush();
            }
        });
    }

    /**
     * The dialog takes the record first and reads it when it shows, so the same dialog can show a
     * different record on each tap.
     */
    private void showLogDialog(CrashRecord record) {
        if(logDialog == null) {
            logDialog = new CrashLogDialog(this);
        }
        logDialog.setRecord(record).show();
    }

    private void loadUnresolved() {
        // The two flags are (false, true) here, (true, true) for resolved crashes, and (false,
        // false) and (true, false) for the two ANR tabs. The UI work is wrapped in runOnUiThread
        // because views may only be changed on the UI thread.
        CrashRecorder.getInstance().queryRecords(new DataCallback<List<CrashRecord>>() {
            @Override
            public void onResult(final List<CrashRecord> records) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops a stale result: if the user taps Unresolved and then Resolved
                        // before this query returns, the list from the older query is not shown.
                        if(!unresolvedTab.isSelected()) return;
                        // A null result keeps whatever list was on screen before.
                        if(records != null) {
                            unresolvedAdapter.setRecords(records);
                            // The adapter is set again on each load because the ANR tabs may have
                            // attached the other adapter.
                            listView.setAdapter(unresolvedAdapter);
                        }
                    }
                });
            }
        }, false, true);
    }

    private void loadResolved() {
        CrashRecorder.getInstance().queryRecords(new DataCallback<List<CrashRecord>>() {
            @Override
            public void onResult(final List<CrashRecord> records) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!resolvedTab.isSelected()) return;
                        if(records != null) {
                            resolvedAdapter.setRecords(records);
                            listView.setAdapter(resolvedAdapter);
                        }
                    }
                });
            }
        }, true, true);
    }

    /**
     * The records go into unresolvedAdapter, so they replace the crash list that adapter held.
     */
    private void loadAnrUnresolved() {
        CrashRecorder.getInstance().queryRecords(new DataCallback<List<CrashRecord>>() {
            @Override
            public void onResult(final List<CrashRecord> records) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!anrUnresolvedTab.isSelected()) return;
                        if(records != null) {
                            unresolvedAdapter.setRecords(records);
                            listView.setAdapter(unresolvedAdapter);
                        }
                    }
                });
            }
        }, false, false);
    }

    private void loadAnrResolved() {
        CrashRecorder.getInstance().queryRecords(new DataCallback<List<CrashRecord>>() {
            @Override
            public void onResult(final List<CrashRecord> records) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!anrResolvedTab.isSelected()) return;
                        if(records != null) {
                            resolvedAdapter.setRecords(records);
                            listView.setAdapter(resolvedAdapter);
                        }
                    }
                });
            }
        }, true, false);
    }

    @Override
    protected void onDestroy() {
        // The showing dialog is dismissed before the activity goes away, so its window does not
        // outlive the activity.
        if(logDialog != null && logDialog.isShowing()) {
            logDialog.dismiss();
            logDialog = null;
        }
        super.onDestroy();
    }
}

/*
 * Shows stored log entries in a filterable list. loadLogs reads viewer logs on a single background
 * thread. It then refills allLogs on the UI thread and calls applyFilters, which rebuilds
 * filteredLogs from the selected category chip and the search text. The adapter reads filteredLogs
 * directly, so applyFilters ends every rebuild with notifyDataSetChanged. Copy and share use
 * filteredLogs, while clear empties the database on the same executor and then empties allLogs.
 */
package com.cyvovik.bydautolock.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.databinding.ActivityLogBinding;
import com.cyvovik.bydautolock.databinding.ItemLogBinding;
import com.cyvovik.bydautolock.log.LogCategory;
import com.cyvovik.bydautolock.log.LogDatabaseHelper;
import com.cyvovik.bydautolock.log.LogEntry;
import com.cyvovik.bydautolock.log.LogExporter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogActivity extends AppCompatActivity {

    private ActivityLogBinding binding;
    private LogAdapter adapter;
    
    // Lists
    private final List<LogEntry> allLogs = new ArrayList<>();
    /**
     * Holds the subset of allLogs that passes the current filters, and adapter positions index
     * into it. It is modified only in applyFilters.
     */
    private final List<LogEntry> filteredLogs = new ArrayList<>();
    
    // Filters
    private String currentSearchQuery = "";
    /**
     * Either "ALL" or a LogCategory constant name. applyFilters compares it against
     * category.name(), so each chip id maps to the exact enum name.
     */
    private String currentFilterTag = "ALL";
    
    /**
     * A single thread runs the database load and the database clear in submission order. A clear
     * confirmed while a load is pending therefore runs after that load.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Row timestamps show time of day only. This formatter is used only from bind on the UI
     * thread, and copying builds its own full-date formatter.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLogBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setupToolbar();
        setupFilters();
        setupRecyclerView();
        setupSearch();
        
        // Loading must come after setupRecyclerView, because applyFilters calls
        // adapter.notifyDataSetChanged and would fail on a null adapter.
        loadLogs();
    }

    private void setupToolbar() {
        // Back button
        binding.btnLogBack.setOnClickListener(v -> finish());
        
        // Copy button: Copy currently filtered logs to clipboard
        binding.btnLogCopy.setOnClickListener(v -> copyLogsToClipboard());
        
        // Share button: share currently filtered logs as text
        binding.btnLogShare.setOnClickListener(v -> {
            // Search text is appended only when non-empty. The exporter gets a copy of
            // filteredLogs, so later filter changes do not alter the list it received.
            String filterInfo = "필터:" + currentFilterTag + (currentSearchQuery.isEmpty() ? "" : " 검색:" + currentSearchQuery);
            LogExporter.shareAsTxt(this, new ArrayList<>(filteredLogs), filterInfo);
        });
        
        // Clear button
        binding.btnLogClear.setOnClickListener(v -> {
            showClearConfirmationDialog();
        });
    }

    private void setupFilters() {
        binding.cgFilterTags.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty set means no chip is checked, so the previous filter tag is kept and
            // nothing is refiltered.
            if (checkedIds.isEmpty()) return;
            // Only the first checked id is used.
            int checkedId = checkedIds.get(0);
            
            if (checkedId == R.id.chip_filter_all) {
                currentFilterTag = "ALL";
            } else if (checkedId == R.id.chip_filter_action) {
                currentFilterTag = "ACTION";
            } else if (checkedId == R.id.chip_filter_signal) {
                currentFilterTag = "SIGNAL";
            } else if (checkedId == R.id.chip_filter_network) {
                currentFilterTag = "NETWORK";
            } else if (checkedId == R.id.chip_filter_system) {
                currentFilterTag = "SYSTEM";
            }
            // An unmatched id leaves the tag unchanged but still refilters.
            applyFilters();
        });
    }

    private void setupSearch() {
        binding.etSearchLogs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is trimmed and lowercased so that matching against the lowercased
                // message ignores case. For example, "  Lock " becomes "lock".
                currentSearchQuery = s.toString().trim().toLowerCase();
                applyFilters();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void setupRecyclerView() {
        adapter = new LogAdapter();
        binding.rvSystemLogs.setLayoutManager(new LinearLayoutManager(this));
        binding.rvSystemLogs.setAdapter(adapter);
    }

    private void loadLogs() {
        // The database read runs off the UI thread. Its result is handed back through
        // runOnUiThread, so allLogs is only changed on the main thread.
        executor.execute(() -> {
            LogDatabaseHelper db = LogDatabaseHelper.getInstance(this);
            List<LogEntry> logs = db.getViewerLogs();
            
            runOnUiThread(() -> {
                // The list is replaced rather than appended to, so calling loadLogs again would
                // not duplicate entries.
                allLogs.clear();
                allLogs.addAll(logs);
                applyFilters();
            });
        });
    }

    private void applyFilters() {
        // The filtered list is rebuilt from scratch on every call, after any filter change, load
        // or clear.
        filteredLogs.clear();
        
        // An entry is kept when it matches both the search and the tag. It matches the search if
        // the query is empty or found in the lowercased message or the category label. It matches
        // the tag if the tag is "ALL" or equals the category name. The category comes from the
        // message text, not from log.getTag(). With tag "NETWORK" and an empty query, only entries
        // whose message maps to the NETWORK category remain.
        for (LogEntry log : allLogs) {
            // 1. Check search query
            boolean matchesSearch = currentSearchQuery.isEmpty() || 
                                    log.getMessage().toLowerCase().contains(currentSearchQuery) ||
                                    LogCategory.of(log.getMessage()).label.contains(currentSearchQuery);
                                    
            // 2. Check category tag
            LogCategory category = LogCategory.of(log.getMessage());
            boolean matchesTag = "ALL".equals(currentFilterTag) || category.name().equals(currentFilterTag);
            
            if (matchesSearch && matchesTag) {
                filteredLogs.add(log);
            }
        }
        
        // A full refresh is used because the list is rebuilt wholesale.
        adapter.notifyDataSetChanged();
        
        // The empty-state text and the list swap visibility, so exactly one of them shows.
        if (filteredLogs.isEmpty()) {
            binding.tvEmptyLogs.setVisibility(View.VISIBLE);
            binding.rvSystemLogs.setVisibility(View.GONE);
        } else {
            binding.tvEmptyLogs.setVisibility(View.GONE);
            binding.rvSystemLogs.setVisibility(View.VISIBLE);
        }
    }

    private void copyLogsToClipboard() {
        // With nothing to copy, a toast is shown and the clipboard is left untouched.
        if (filteredLogs.isEmpty()) {
            Toast.makeText(this, "복사할 로그가 없어요", Toast.LENGTH_SHORT).show();
            return;
        }
        
        StringBuilder sb = new StringBuilder();
        // The copied text includes the full date, unlike the time-only formatter used for the
        // rows.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        for (LogEntry log : filteredLogs) {
            String formattedTime = sdf.format(new Date(log.getTimestamp()));
            // Each line uses the stored tag from getTag(), while the on-screen row shows the
            // category label derived from the message.
            sb.append(String.format("[%s] [%s] %s\n", formattedTime, log.getTag(), log.getMessage()));
        }
        
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied and no toast appears.
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("AutoLock Debug Logs", sb.toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getString(R.string.logs_copied_toast), Toast.LENGTH_SHORT).show();
        }
    }

    private void showClearConfirmationDialog() {
        new AlertDialog.Builder(this, R.style.BydDialog)
                .setTitle(getString(R.string.logs_clear_confirm_title))
                .setMessage(getString(R.string.logs_clear_confirm_desc))
                .setPositiveButton(getString(R.string.btn_clear), (dialog, which) -> {
                    // The database is cleared on the executor, and the in-memory lists are emptied
                    // afterwards on the UI thread.
                    executor.execute(() -> {
                        LogDatabaseHelper.getInstance(LogActivity.this).clearLogs();
                        runOnUiThread(() -> {
                            // allLogs is emptied directly instead of reloading from the database,
                            // and applyFilters then shows the empty state.
                            allLogs.clear();
                            applyFilters();
                            Toast.makeText(LogActivity.this, "로그를 지웠어요", Toast.LENGTH_SHORT).show();
                        });
                    });
                })
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // shutdown stops new tasks from being accepted but lets already submitted ones run.
        executor.shutdown();
        super.onDestroy();
    }

    // ------------------------------------------------------------
    //  CLEAN COMPACT RECYCLERVIEW ADAPTER FOR LOGS
    // ------------------------------------------------------------
    private class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {

        @NonNull
        @Override
        public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToParent is false because RecyclerView attaches item views itself.
            ItemLogBinding itemBinding = ItemLogBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new LogViewHolder(itemBinding);
        }

        @Override
        public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
            // The same list backs getItemCount, so positions stay in range until the next
            // notifyDataSetChanged.
            LogEntry entry = filteredLogs.get(position);
            holder.bind(entry);
        }

        @Override
        public int getItemCount() {
            return filteredLogs.size();
        }

        class LogViewHolder extends RecyclerView.ViewHolder {
            private final ItemLogBinding itemBinding;

            LogViewHolder(ItemLogBinding itemBinding) {
                super(itemBinding.getRoot());
                this.itemBinding = itemBinding;
            }

            void bind(LogEntry entry) {
                // Time
                itemBinding.tvLogTimestamp.setText(timeFormat.format(new Date(entry.getTimestamp())));

                // Tag & Category styling
                LogCategory category = LogCategory.of(entry.getMessage());
                // Label and colour come from the category derived from the message, and the same
                // colour tints both the tag text and the indicator bar.
                itemBinding.tvLogTag.setText(category.label);
                itemBinding.tvLogTag.setTextColor(category.color);
                itemBinding.viewTagIndicator.setBackgroundColor(category.color);

                // Message text
                itemBinding.tvLogMessage.setText(entry.getMessage());
            }
        }
    }
}

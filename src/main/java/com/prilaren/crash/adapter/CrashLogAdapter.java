/*
 * A RecyclerView adapter that shows one row per CrashRecord. A row holds the time, the count, a
 * resolve checkbox, and a name and trace. The name and trace come from exceptionInfo or anrInfo,
 * depending on the record type. Taps on the time, the name or the content area go to onItemClick.
 * A tap on the checkbox flips the record's reported flag in place and then calls onResolveToggled,
 * and the listener decides whether to reload. setRecords replaces the whole list and rebinds every
 * row.
 */
package com.prilaren.crash.adapter;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.crash.bean.CrashRecord;
import com.prilaren.crashlib.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CrashLogAdapter extends RecyclerView.Adapter<CrashLogAdapter.CrashLogViewHolder> {

    /**
     * onItemClick is called for a tap on the row's text; onResolveToggled is called after reported
     * has already been inverted.
     */
    public interface OnItemActionListener {
        void onItemClick(int position, CrashRecord record);

        void onResolveToggled(int position, CrashRecord record);
    }

    class CrashLogViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout contentLayout;
        private TextView timeView;
        private TextView countView;
        private CheckBox resolveBox;
        private TextView nameView;
        private TextView traceView;

        public CrashLogViewHolder(@NonNull View itemView) {
            super(itemView);

            timeView = itemView.findViewById(R.id.tv_time);
            countView = itemView.findViewById(R.id.tv_count);
            resolveBox = itemView.findViewById(R.id.cb_resolve);
            nameView = itemView.findViewById(R.id.tv_exception_name);
            traceView = itemView.findViewById(R.id.tv_exception_trace);
            contentLayout = itemView.findViewById(R.id.ll_exception_content);
        }

        /**
         * The position is captured when the row is bound. setRecords always calls
         * notifyDataSetChanged, so every row is bound again and the captured position matches the
         * new list.
         */
        public void bind(final int position, final CrashRecord record) {
            // Shows month, day, hour and minute, with no year or seconds.
            timeView.setText(dateFormat.format(new Date(record.time)));
            // Concatenating with an empty string passes a String, so setText does not treat the
            // number as a resource id.
            countView.setText("" + record.count);

            // setChecked does not fire the click listener set below, so binding a row never counts
            // as a toggle.
            resolveBox.setChecked(record.reported);

            // type 0 is a crash with an exception, anything else is an ANR
            if(record.type == 0) {
                nameView.setText(record.exceptionInfo != null ? record.exceptionInfo.name : "");
                traceView.setText(record.exceptionInfo != null ? record.exceptionInfo.trace() : "");
            } else {
                nameView.setText(record.anrInfo != null ? record.anrInfo.name : "");
                traceView.setText(record.anrInfo != null ? record.anrInfo.trace() : "");
            }

            // Resolved rows are struck through. Setting the flags to 0 clears the strike when a
            // recycled view is bound to an unresolved record.
            nameView.setPaintFlags(record.reported ? Paint.STRIKE_THRU_TEXT_FLAG : 0);
            traceView.setPaintFlags(record.reported ? Paint.STRIKE_THRU_TEXT_FLAG : 0);

            // One listener is shared by the three clickable areas of the row.
            View.OnClickListener itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(position, record);
                    }
                }
            };
            timeView.setOnClickListener(itemClickListener);
            nameView.setOnClickListener(itemClickListener);
            contentLayout.setOnClickListener(itemClickListener);

            resolveBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The change is made on the record object the list holds, so the next query
                    // and flush see the new value.
                    record.reported = !record.reported;
                    if(listener != null) {
                        listener.onResolveToggled(position, record);
                    }
                }
            });
        }
    }

    /**
     * Held by reference from setRecords and null until the first call.
     */
    private List<CrashRecord> records;
    private OnItemActionListener listener;
    /**
     * Uses the default locale and time zone; SimpleDateFormat is not thread-safe, and it is used
     * only inside bind.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

    public void setRecords(List<CrashRecord> records) {
        this.records = records;
        // A full refresh, with no change animations, and every visible row is bound again.
        notifyDataSetChanged();
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public CrashLogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_crash_log, parent, false);
        return new CrashLogViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CrashLogViewHolder holder, final int position) {
        holder.bind(position, records.get(position));
    }

    @Override
    public int getItemCount() {
        // Before the first setRecords the list is null, which gives zero rows instead of an
        // exception.
        return records == null ? 0 : records.size();
    }


}

/*
 * Binds a list of Channel models to item_channel rows, filling the three text views and loading
 * each logo with Glide. The row at selectedPosition is painted golden and every other row white.
 * Each row gets one click listener when its holder is created. The listener compares the clicked
 * position and time with the previous click to report either a single or a double click. The
 * caller moves the highlight through setSelectedPosition, which refreshes only the two affected
 * rows. The list is kept by reference, so changes to it show only after the usual notify calls.
 */
package com.syranix.localtvshareprime.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syranix.localtvshareprime.R;
import com.syranix.localtvshareprime.model.Channel;

import java.util.List;

/**
 * The channel list: each row shows "number name", the programme now on and the logo. The row at
 * selectedPosition is highlighted. A second click on the same row within DOUBLE_CLICK_DELAY is a
 * double click.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {
    /**
     * Measured with SystemClock.uptimeMillis: a second click on the same row less than 300 ms
     * after the first counts as a double click.
     */
    private static final long DOUBLE_CLICK_DELAY = 300;

    public interface OnItemClickListener {
        void onItemSingleClick(int position);
        void onItemDoubleClick(int position);
    }

    private final Context context;
    private final List<Channel> channels;
    private int selectedPosition;
    private OnItemClickListener listener;
    /**
     * Row and time of the last single click; NO_POSITION here means the next click can only be a
     * single click.
     */
    private int lastClickedPosition = RecyclerView.NO_POSITION;
    private long lastClickTime;

    public ChannelAdapter(Context context, List<Channel> channels, int selectedPosition) {
        this.context = context;
        this.channels = channels;
        this.selectedPosition = selectedPosition;
    }

    public Channel getChannel(int position) {
        return channels.get(position);
    }

    /**
     * Rebinds the old row so it loses the golden background and the new row so it gains it; moving
     * from 0 to 1 rebinds rows 0 and 1 only, and choosing the same row rebinds it twice.
     */
    public void setSelectedPosition(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(previous);
        notifyItemChanged(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false));
        // The listener is attached once per holder rather than on every bind, so it reads the
        // holder's adapter position at click time instead of a position captured when the row was
        // bound.
        holder.itemView.setOnClickListener(v -> {
            int clicked = holder.getAdapterPosition();
            // Clicks are ignored while no listener is set, or while the row has no adapter
            // position, as during removal.
            if (listener == null || clicked == RecyclerView.NO_POSITION) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            // Example: row 2 clicked at 1000 ms reports a single click. Clicked again at 1200 ms,
            // it reports a double click. A third click at 1250 ms is single again, because the
            // double click cleared the record. A click on another row in between also makes the
            // next click single.
            if (clicked == lastClickedPosition && now - lastClickTime < DOUBLE_CLICK_DELAY) {
                lastClickedPosition = RecyclerView.NO_POSITION;
                listener.onItemDoubleClick(clicked);
            } else {
                lastClickedPosition = clicked;
                lastClickTime = now;
                // A double click is always preceded by this single-click report for the same row,
                // so the listener receives both.
                listener.onItemSingleClick(clicked);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Channel channel = channels.get(position);
        holder.textViewChannelInfo.setText(channel.getNumber() + " " + channel.getName());
        holder.textViewProgramTitle.setText(channel.getTitle());
        holder.textViewShortDesc.setText(channel.getShortDesc());
        Glide.with(context)
                .load(channel.getLogo())
                .error(R.drawable.error)
                .into(holder.imageViewChannelLogo);
        // Both branches set a color because a recycled row would otherwise keep the golden
        // background of the row it showed before.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context,
                position == selectedPosition ? R.color.golden : R.color.white));
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageViewChannelLogo;
        final TextView textViewChannelInfo;
        final TextView textViewProgramTitle;
        final TextView textViewShortDesc;

        ViewHolder(View itemView) {
            super(itemView);
            imageViewChannelLogo = itemView.findViewById(R.id.imageViewChannelLogo);
            textViewChannelInfo = itemView.findViewById(R.id.textViewChannelInfo);
            textViewProgramTitle = itemView.findViewById(R.id.textViewProgramTitle);
            textViewShortDesc = itemView.findViewById(R.id.textViewShortDesc);
        }
    }
}

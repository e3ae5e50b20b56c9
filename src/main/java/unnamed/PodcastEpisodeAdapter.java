/*
 * Binds a cursor of podcast episodes into a RecyclerView and can put a collapsible description row
 * ahead of the episode rows. swapCursorWithSort caches the column indexes that bindEpisode later
 * reads, so a cursor must be swapped in before any episode row is bound. When a description is
 * set, position 0 is the header row (view type 1) and every other adapter position is shifted down
 * by one before it reaches the base adapter; getItemCount, getItemId and bindItemAt all apply this
 * same offset. Each episode holder registers itself as a progress listener on its episode's
 * download, and recycling detaches it.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.doubleTwist.cloudPlayer.DownloadService;
import com.doubleTwist.cloudPlayer.MetadataService;
import com.doubleTwist.cloudPlayer.R;

public class PodcastEpisodeAdapter extends BaseItemAdapter
{
    /**
     * Column indexes start at -1 and are refreshed on each non-null cursor swap; getColumnIndex
     * also returns -1 for a column the cursor lacks.
     */
    private int titleColumn = -1;
    private int dateColumn = -1;
    private int durationColumn = -1;
    private int sizeColumn = -1;
    private int locationColumn = -1;
    private int positionColumn = -1;
    private int synopsisColumn = -1;
    private int typeColumn = -1;

    /**
     * HTML text for the header row; while non-null it occupies position 0 and shifts every episode
     * row down by one.
     */
    private String description = null;

    /**
     * Serves both the header row and episode rows; episode rows also receive progress callbacks
     * from the download they are bound to.
     */
    public static class EpisodeViewHolder extends ItemViewHolder implements DownloadService.ProgressListener
    {
        private final TextView dateView;
        private final ImageButton downloadButton;
        private final ImageButton cancelButton;
        private final ImageButton deleteButton;
        private final ImageButton playButton;
        private final ProgressBar progressBar;

        /**
         * Download this holder currently listens to; setDownload keeps the listener registration
         * in step with this field.
         */
        protected DownloadService.Download download;
        private RingProgressDrawable progressDrawable;
        /**
         * Set at bind time from the cursor and handed to the episode dialog when the play button
         * is tapped.
         */
        private String synopsis;

        public EpisodeViewHolder(final View view)
        {
            super(view);

            dateView = (TextView) view.findViewById(R.id.date);
            downloadButton = (ImageButton) view.findViewById(R.id.cancel_btn);
            cancelButton = (ImageButton) view.findViewById(R.id.download_btn);
            deleteButton = (ImageButton) view.findViewById(R.id.delete_btn);
            playButton = (ImageButton) view.findViewById(R.id.play_btn);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);

            final int tintColor = ContextCompat.getColor(view.getContext(), R.color.groupLabelColor);
            // The null check lets a layout leave out any of these buttons.
            ImageButton[] buttons = new ImageButton[] { downloadButton, cancelButton, deleteButton, playButton};
            for (final ImageButton button : buttons) {
                if (button != null) {
                    ButtonTinter.tint(button, tintColor);
                }
            }

            // The ring is only built when a subtitle view exists; bindEpisode sets its level and
            // attaches it as the subtitle's left drawable, which needs these explicit bounds
            // because setCompoundDrawables draws a drawable at its own bounds.
            if (subtitle != null) {
                progressDrawable = new RingProgressDrawable();
                progressDrawable.setBounds(0, 0, 50, 50);
                progressDrawable.setColor(tintColor);
                subtitle.setCompoundDrawablePadding(15);
            }
        }

        /**
         * Keeps the holder registered on at most one download: the old one is detached before the
         * new one is attached, passing null only detaches, and passing the current download
         * changes nothing, so no listener is added twice.
         */
        protected void setDownload(final DownloadService.Download download)
        {
            if (this.download != download) {
                if (this.download != null) {
                    this.download.removeListener(this);
                }
                this.download = download;
                if (this.download != null) {
                    this.download.addListener(this);

                }
            }
        }

        @Override
        public void updateButtons()
        {
            // A pending or running download shows the cancel control, otherwise the download
            // control shows; the progress bar is visible only while running.
            final boolean pending = download != null && download.isPending();
            final boolean downloading = download != null && download.isRunning();
            boolean enabled = true;
            if (!pending && !downloading) {
                enabled = false;
            }

            this.progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
            this.cancelButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
            this.downloadButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }

        @Override
        public void updateProgress()
        {
            if (download == null || download == null) {
                return;
            }
            // The progress value is multiplied by the bar's maximum, so 0.25 with a maximum of 100
            // sets 25; zero progress makes the bar indeterminate, and a download that is not
            // running shows 0.
            final float progress = download.getProgress();
            progressBar.setIndeterminate(progress == 0);
            progressBar.setProgress(download.isRunning() ? (int) (progress * progressBar.getMax()) : 0);
        }
    }

    public PodcastEpisodeAdapter(final Context context, final ItemListener listener)
    {
        super(context, listener);
    }

    @Override
    public Cursor swapCursorWithSort(final Cursor cursor, final String sort)
    {
        // A null cursor keeps the indexes of the previous one.
        if (cursor != null) {
            titleColumn = cursor.getColumnIndex("FullTitle");
            dateColumn = cursor.getColumnIndex("PublicationDate");
            durationColumn = cursor.getColumnIndex("Duration");
            sizeColumn = cursor.getColumnIndex("Size");
            locationColumn = cursor.getColumnIndex("Location");
            positionColumn = cursor.getColumnIndex("LastPlayPosition");
            synopsisColumn = cursor.getColumnIndex("Synopsis");
            typeColumn = cursor.getColumnIndex("Type");
        }
        return super.swapCursorWithSort(cursor, sort);
    }

    /**
     * View type 1 inflates the header layout and gets no click handlers; episode rows get handlers
     * for the row and each button, and these read the holder's fields at click time, so they
     * follow whatever the holder was last bound to.
     */
    public EpisodeViewHolder createEpisodeHolder(final ViewGroup parent, final int viewType)
    {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final int layout = viewType == 1 ? R.layout.podcast_episodes_header : R.layout.video_episode_item;
        final EpisodeViewHolder holder = new EpisodeViewHolder(inflater.inflate(layout, parent, false));

        if (viewType != 1) {
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if (listener != null) {
                        // Position is passed as -1; id, title text, thumbnail key and flags come
                        // from the holder as last bound.
                        listener.onItemClick(-1, holder.getItemId(), holder.title.getText().toString(), holder.thumbnailKey, holder.flags);
                    }
                }
            });

            holder.downloadButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // An existing download is restarted; without one, only a
                    // PodcastEpisodesFragment listener can start a new download, and for any other
                    // listener the tap does nothing.
                    if (holder.download != null) {
                        holder.download.start();
                    } else if (listener instanceof PodcastEpisodesFragment) {
                        ((PodcastEpisodesFragment) listener).downloadEpisode(holder.getItemId());
                    }
                }
            });

            holder.cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Cancel, delete and play all act only when the listener is the episodes
                    // fragment.
                    if (!(listener instanceof PodcastEpisodesFragment)) {
                        return;
                    }
                    ((PodcastEpisodesFragment) listener).cancelDownload(holder.getItemId());
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if (!(listener instanceof PodcastEpisodesFragment)) {
                        return;
                    }
                    ((PodcastEpisodesFragment) listener).deleteEpisode(holder.getItemId());
                }
            });

            holder.playButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if (!(listener instanceof PodcastEpisodesFragment)) {
                        return;
                    }
                    ((PodcastEpisodesFragment) listener).showEpisodeDialog(holder.getItemId(), holder.title.getText().toString(), holder.synopsis);
                }
            });
        }

        return holder;
    }

    public void bindViewHolder(final RecyclerView.ViewHolder holder, final Cursor cursor)
    {
        bindEpisode((EpisodeViewHolder) holder, cursor);
    }

    public void setDescription(final String description)
    {
        // Compared by reference, so an equal string in a new object still triggers a full refresh,
        // while null to null does not.
        if (this.description != description) {
            this.description = description;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final Cursor cursor)
    {
        bindEpisode((EpisodeViewHolder) holder, cursor);
    }

    public void releaseHolder(final EpisodeViewHolder holder)
    {
        // The download is detached after the base recycling so a recycled holder stops receiving
        // progress for its old episode.
        super.recycleHolder(holder);
        holder.setDownload(null);
    }

    public void bindItemAt(final EpisodeViewHolder holder, final int position)
    {
        // Maps an adapter position to a cursor position: with a description, position 0 binds the
        // header and position 3 binds cursor row 2.
        int pos = position;
        if (description != null) {
            if (position == 0) {
                bindDescription(holder);
                return;
            }
            pos = pos - 1;
        }

        super.onBindViewHolder(holder, pos);
    }

    private void bindDescription(final EpisodeViewHolder holder)
    {
        // Long descriptions are cut to about three lines with an accent-coloured "more" label, and
        // tapping the row switches between the cut and full text.
        final Spanned spanned = Html.fromHtml(description);
        final String text = spanned.toString();

        final Context context = holder.itemView.getContext();
        int width = holder.title.getWidth();
        // Before layout the title has no width, so the screen width is used as the estimate.
        if (width == 0) { // not measured yet
            width = MetadataService.getScreenWidth(context);
        }

        // Lines are estimated as measured text width divided by view width, so 3000 px of text in
        // a 1000 px view gives 3 lines and is shown whole.
        final int lines = ViewUtils.measureText(text, holder.title.getPaint()) / width;
        if (lines < 4) { // do not strip down
            // Clears the click handler and background a previous collapsible bind may have left on
            // this reused holder.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setBackground(null);
            holder.title.setText(spanned);
            return;
        }

        // len is the average characters per line; the cut goes at the first space at or after
        // three lines, so 800 characters over 5 lines gives len 160 and a search from index 480.
        final int len = text.length() / lines;
        int offset = len * 3;
        offset = text.indexOf(' ', offset);
        if (offset < 0) { // no space left to break at
            offset = len * 3;
        }
        final String more = context.getString(R.string.more);
        final String moreText = text.substring(0, offset) + "...  " + more.toUpperCase();
        final SpannableString spannable = new SpannableString(moreText);
        // The label starts this many characters before the end, so both spans cover only the label
        // text.
        final int index = moreText.length() - more.length();
        spannable.setSpan(new StyleSpan(Typeface.BOLD), index, moreText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), index, moreText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // a missing or TRUE tag means the text is shown shortened
        final Object state = holder.title.getTag();
        holder.title.setText(state == null || Boolean.TRUE.equals(state) ? spannable : spanned);

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                final Object state = holder.title.getTag();
                // collapse is true while the text is shown shortened, so the tap expands it and
                // stores FALSE; the next tap sees FALSE, shortens it again and stores TRUE.
                final boolean collapse = state == null ||  Boolean.TRUE.equals(state);
                holder.title.setText(collapse ? spanned : spannable);
                holder.title.setTag(!collapse);
            }
        });
    }

    /**
     * Base binding runs first, then title, date, subtitle, play-position ring, download controls
     * and flags are set from the current cursor row.
     */
    public void bindEpisode(final EpisodeViewHolder holder, final Cursor cursor)
    {
        super.onBindViewHolder(holder, cursor);
        final Context context = holder.itemView.getContext().getApplicationContext();

        holder.title.setText(cursor.getString(titleColumn));
        final long date = cursor.getLong(dateColumn);
        // A publication date of 0 is treated as unknown and not formatted.
        if (date != 0) {
            final String dateStr = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
            // Spaces become line breaks so month and day stack, e.g. "Mar 5" becomes "MAR\n5".
            holder.dateView.setText(dateStr.toUpperCase().replace(" ", "\n"));
        }

        String durationStr = "";
        final long duration = cursor.getLong(durationColumn);
        // Under an hour the duration is shown in minutes, so 2,700,000 ms gives 45; longer
        // durations use elapsed-time format, so 5,400,000 ms gives 5400 s and "1:30:00".
        if (duration > 0) {
            if (duration < 60 * 60 * 1000) {
                durationStr = context.getString(R.string.duration_minutes, (duration / (60 * 1000)));
            } else {
                durationStr = DateUtils.formatElapsedTime(duration / 1000);
            }
        }

        String sizeStr = DurationFormatter.formatFileSize(cursor.getLong(sizeColumn));
        CharSequence subtitle = durationStr;
        if (sizeStr != null) {
            // The format puts one space after the duration, so the middot sits at its length plus
            // one; a 6-character duration puts it at index 7, and only that character is bold.
            final int indexOfMiddot = durationStr.length() + 1;
            subtitle = new SpannableString(String.format("%s \u00b7 %s", durationStr, sizeStr));
            ((SpannableString) subtitle).setSpan(new StyleSpan(android.graphics.Typeface.BOLD), indexOfMiddot, indexOfMiddot + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.subtitle.setText(subtitle);

        final long position = cursor.getLong(positionColumn);
        if (position > 0) {
            // With no known duration the ring shows full; otherwise the fraction is capped at 1,
            // so 600,000 ms played of 2,400,000 ms gives 0.25 and level 25.
            final float progress = duration == 0 ? 1.0f : Math.min(1.0f, (float) position / (float) duration);
            holder.progressDrawable.setLevel((int) (progress * 100f));
            holder.subtitle.setCompoundDrawables(holder.progressDrawable, null, null, null);
        } else {
            holder.subtitle.setCompoundDrawables(null, null, null, null);
        }

        // A non-empty Location marks the episode as stored locally and sets flag bit 1.
        boolean offlineAvailable = !TextUtils.isEmpty(cursor.getString(locationColumn));
        if (offlineAvailable) {
            holder.flags |= 1;
        }

        holder.deleteButton.setVisibility(offlineAvailable ? View.VISIBLE : View.GONE);
        // Stored episodes hide every download control and drop the download listener; other
        // episodes look up their download in domain 1 by item id and take button and progress
        // state from it.
        if (offlineAvailable) {
            holder.progressBar.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
            holder.setDownload(null);
        } else {
            holder.setDownload(DownloadService.findDownload(1, holder.getItemId()));
            holder.updateButtons();
            holder.updateProgress();
        }

        holder.synopsis = cursor.getString(synopsisColumn);
        final String type = cursor.getString(typeColumn);
        // A MIME type starting with "video/" sets flag bit 8, which the fragment's onItemClick
        // uses to play the episode as video.
        if (type != null && type.startsWith("video/")) {
            holder.flags |= 8;
        }
    }

    @Override
    public void recycleHolder(final ItemViewHolder holder)
    {
        releaseHolder((EpisodeViewHolder) holder);
    }

    @Override
    public long[] getAllIds()
    {
        // Counts and ids come from the base adapter directly, so the header row is excluded; no
        // rows gives null rather than an empty array.
        final int length = super.getItemCount();
        if (length == 0) {
            return null;
        }

        final long[] ids = new long[length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = super.getItemId(i);
        }
        return ids;
    }

    @Override
    public int getItemCount()
    {
        // The header row, when present, adds one to the base count.
        int count = super.getItemCount();
        if (description != null) {
            // insert description
            count++;
        }
        return count;
    }

    @Override
    public long getItemId(final int position)
    {
        int pos = position;
        if (description != null) {
            if (position == 0) {
                // The header row gets the fixed id Integer.MAX_VALUE; other positions are shifted
                // by one before the base lookup.
                return Integer.MAX_VALUE;
            }
            pos = pos - 1;
        }
        return super.getItemId(pos);
    }

    @Override
    public int getItemViewType(final int position)
    {
        // Only position 0 with a description set is the header type 1.
        return description != null && position == 0 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        bindItemAt((EpisodeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        return createEpisodeHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder)
    {
        // Detaching the download here stops progress callbacks into a holder that is no longer
        // shown.
        releaseHolder((EpisodeViewHolder) holder);
    }
}

/*
 * Wraps an ExoPlayer ID3 chapter frame as a chapter with start and end times in milliseconds and a
 * title, for display and for lookup by playback time. Chapters sort by start time.
 * ItemDiffCallback lets a RecyclerView list treat chapters with the same start time as the same
 * item and compares start, end and title for changed content. updateEndTime can only pull the end
 * earlier.
 */
package com.obnomex.audio.media;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.google.android.exoplayer2.metadata.id3.ChapterFrame;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PodcastChapter implements Comparable<PodcastChapter> {


    public static class ItemDiffCallback extends DiffUtil.ItemCallback<PodcastChapter> {

        @Override
        public boolean areItemsTheSame(@NonNull PodcastChapter podcastChapter, @NonNull PodcastChapter t1) {
            // Start time alone serves as identity, so two chapters starting at the same
            // millisecond count as the same item.
            return podcastChapter.getStartTime() == t1.getStartTime();
        }

        @Override
        public boolean areContentsTheSame(@NonNull PodcastChapter podcastChapter, @NonNull PodcastChapter t1) {
            return ( podcastChapter.getStartTime() == t1.getStartTime() &&
                    podcastChapter.getEndTime() == t1.getEndTime() &&
                    podcastChapter.getTitle().equals( t1.getTitle() ) );
        }
    }



    private String mTitle = "";
    private long mStartTime, mEndTime;

    @Override
    public int compareTo(PodcastChapter podcastChapter) {
        // Ascending order by start time, taken from the difference of the two start times.
        return (int) ( mStartTime - podcastChapter.mStartTime );
    }

    public PodcastChapter(ChapterFrame chapterFrame ) {
        mStartTime = chapterFrame.startTimeMs;
        mEndTime = chapterFrame.endTimeMs;

        // Scans every sub-frame; the title comes from a TIT2 text frame, the ID3v2 title frame,
        // and a later one overwrites an earlier one. With none the title stays empty.
        for ( int index = 0; index < chapterFrame.getSubFrameCount(); ++index ) {
            Id3Frame frame = chapterFrame.getSubFrame(index);
            if ( frame instanceof TextInformationFrame ) {
                TextInformationFrame textFrame = (TextInformationFrame) frame;
                if ( textFrame.id.equals("TIT2") ) {
                    mTitle = textFrame.value;
                }
            }

        }
    }

    public long getDuration() {
        return mEndTime - mStartTime;
    }
    public long getEndTime() {
        return mEndTime;
    }
    public long getStartTime() {
        return mStartTime;
    }
    public String getStartTimeString() {
        String result = "";

        // Splits milliseconds into hours, minutes and seconds: 3725000 gives 1 hour, then 125000
        // ms left is 2 minutes, then 5000 ms is 5 seconds, formatted as "01:02:05".
        long hours = TimeUnit.MILLISECONDS.toHours(mStartTime);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(mStartTime - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(mStartTime - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));

        result = String.format(Locale.getDefault(),"%02d:%02d:%02d", hours, minutes, seconds);

        return result;
    }
    public String getTitle() {
        return mTitle;
    }
    public boolean isInRange( long time ) {
        // Half-open range: the end time belongs to the next chapter.
        return time >= mStartTime && time < mEndTime;
    }

    public void updateEndTime(long duration) {
        // Only shortens the end: a duration of 5000 cuts an end of 8000 to 5000, while 9000 leaves
        // it at 8000.
        if ( duration < mEndTime ) {
            mEndTime = duration;
        }
    }
}

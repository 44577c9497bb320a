/*
 * Feeds a sticky-header list of Status entries grouped into dated sections. setData sorts the
 * given list in place, then derives mSectionIndices (the first position of each section) and
 * mSectionHeaders (each section's date) from that sorted order. Section lookups, header ids and
 * header backgrounds all read these arrays, so they must be rebuilt, in this order, whenever the
 * list changes. getView picks a row view class from the status source and its media, reusing
 * convertView only when it already has that class.
 */
package com.wellavio.today.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.wellavio.today.R;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StatusesAdapter extends BaseAdapter implements StickyListHeadersAdapter,
        SectionIndexer{

    private Context mContext;
    private List<Status> mStatuses;
    private int[] mSectionIndices;
    private String[] mSectionHeaders;
    private LayoutInflater mInflater;

    public StatusesAdapter(Context context, List<Status> statuses) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);

        // setData runs here, so statuses must be non-null, and because getSectionIndices reads
        // element 0 the list must hold at least one status.
        setData(statuses);
    }

    public void setData(List<Status> statuses){
        // The caller's list is kept by reference and reordered by the sort. Later changes to it
        // are not reflected in the section arrays until setData is called again.
        mStatuses = statuses;
        sortStatuses();
        mSectionIndices = getSectionIndices();
        mSectionHeaders = getSectionHeaders();
    }

    private void sortStatuses(){
        if(!mStatuses.isEmpty()){
            Collections.sort(mStatuses, new Comparator<Status>() {
                @Override
                public int compare(Status lhs, Status rhs) {
                    // history events (source 3) always go last
                    if(lhs.getSource() == Status.SOURCE_HISTORY_EVENT && rhs.getSource() != Status.SOURCE_HISTORY_EVENT){
                        return 1;
                    }

                    // Two history events, or two statuses of any other source, fall through to the
                    // date and time comparison.
                    if(lhs.getSource() != Status.SOURCE_HISTORY_EVENT && rhs.getSource() == Status.SOURCE_HISTORY_EVENT){
                        return -1;
                    }

                    // Dates, and then times, are compared as strings, so the order follows their
                    // text. For example, two statuses with the same date text are ordered by their
                    // time text.
                    if(!lhs.getDate().equals(rhs.getDate())){
                        return lhs.getDate().compareTo(rhs.getDate());
                    }

                    return lhs.getTime().compareTo(rhs.getTime());
                }
            });
        }
    }

    //locate the position of each section
    private int[] getSectionIndices(){
        // A new section starts where the date changes, but only while the current section's first
        // status is not a history event; once a section opens on a history event, every later
        // status stays in it. Example: dates d1, d1, d2 followed by history events dated x and y
        // give indices 0, 2, 3. Position 2 changes date, position 3 changes date and opens the
        // history section, and position 4 is absorbed into it.
        List<Integer> sectionIndices = new ArrayList<Integer>();

        String lastDate = mStatuses.get(0).getDate();
        // lastStatus is the first status of the current section, not the previous row, and it
        // changes only when a new section starts.
        Status lastStatus = mStatuses.get(0);
        sectionIndices.add(0);

        for (int i = 1; i < mStatuses.size(); i++) {
            Status status = mStatuses.get(i);
            String date = status.getDate();

            if (lastStatus.getSource() != Status.SOURCE_HISTORY_EVENT && !date.equals(lastDate)) {
                lastStatus = status;
                lastDate = date;
                sectionIndices.add(i);
            }
        }

        int[] sections = new int[sectionIndices.size()];
        for (int i = 0; i < sectionIndices.size(); i++) {
            sections[i] = sectionIndices.get(i);
        }

        return sections;
    }

    //locate the date of each section
    private String[] getSectionHeaders() {
        // Each header is the date of its section's first status; for the history section this is
        // the first history event's date.
        String[] sectionHeaders = new String[mSectionIndices.length];
        for (int i = 0; i < mSectionIndices.length; i++) {
            sectionHeaders[i] = mStatuses.get(mSectionIndices[i]).getDate();
        }
        return sectionHeaders;
    }

    @Override
    public Object[] getSections() {
        return mSectionHeaders;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Out-of-range indices are clamped to the first or last section. With indices 0, 2, 3, a
        // request for section 7 returns position 3 and a request for -2 returns position 0.
        if (sectionIndex >= mSectionIndices.length) {
            sectionIndex = mSectionIndices.length - 1;
        } else if (sectionIndex < 0) {
            sectionIndex = 0;
        }
        return mSectionIndices[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Finds the first section start beyond position and returns the section before it. With
        // indices 0, 2, 3: position 1 stops at i = 1 and yields 0, position 2 stops at i = 2 and
        // yields 1, and position 4 passes every start and yields 2, the last section.
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

    @Override
    public int getCount() {
        return mStatuses.size();
    }

    @Override
    public Object getItem(int position) {
        return mStatuses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Status status = mStatuses.get(position);

        View view;
        // The list may pass back a row of a different class, so each branch reuses convertView
        // only after an instanceof check and otherwise builds a new view of the class it needs.
        if(status.getSource() == Status.SOURCE_HISTORY_EVENT){
            HistoryEventStatusView historyEventStatusView;
            if(convertView instanceof HistoryEventStatusView){
                historyEventStatusView = (HistoryEventStatusView)convertView;
            }else{
                historyEventStatusView = new HistoryEventStatusView(mContext);
            }
            historyEventStatusView.setStatus(status);
            view = historyEventStatusView;
        }else if(status.getSource() == Status.SOURCE_IDLE){
            IdleStatusView idleStatusView;
            // The idle row is reused or created, but no status data is bound to it.
            if(convertView instanceof IdleStatusView){
                idleStatusView = (IdleStatusView)convertView;
            }else{
                idleStatusView = new IdleStatusView(mContext);
            }
            view = idleStatusView;
        }else if(status.getSource() == Status.SOURCE_WEIBO ||
                status.getSource() == Status.SOURCE_FACEBOOK ||
                status.getSource() == Status.SOURCE_INSTAGRAM ||
                status.getSource() == Status.SOURCE_FLICKR ||
                status.getSource() == Status.SOURCE_DROPBOX ||
                status.getSource() == Status.SOURCE_ONE_DRIVE ||
                status.getSource() == Status.SOURCE_TWITTER ||
                status.getSource() == Status.SOURCE_GPLUS){
            // Social sources with a valid image become a video or photo row depending on
            // isVideoValid. Without a valid image they fall back to a text row showing the
            // message.
            if(status.getImageData() != null && status.getImageData().isValid()){
                if(status.isVideoValid()){
                    VideoStatusView videoStatusView;
                    if(convertView instanceof VideoStatusView){
                        videoStatusView = (VideoStatusView) convertView;
                    }else{
                        videoStatusView = new VideoStatusView(mContext);
                    }
                    videoStatusView.setStatus(status);
                    view = videoStatusView;
                }else{
                    PhotoStatusView photoStatusView;
                    if(convertView instanceof PhotoStatusView){
                        photoStatusView = (PhotoStatusView) convertView;
                    }else{
                        photoStatusView = new PhotoStatusView(mContext);
                    }
                    photoStatusView.setStatus(status);
                    view = photoStatusView;
                }
            }else{
                TextStatusView textStatusView;
                if(convertView instanceof TextStatusView){
                    textStatusView = (TextStatusView) convertView;
                }else{
                    textStatusView = new TextStatusView(mContext);
                }
                textStatusView.setStatus(status);
                view = textStatusView;
            }
        } else if(status.getSource() == Status.SOURCE_GALLERY ||
                status.getSource() == Status.SOURCE_WECHAT_PHOTOS){
            // The two photo library sources skip the image check: they become a video row when
            // isVideoValid holds and a gallery row otherwise.
            if(status.isVideoValid()){
                VideoStatusView videoStatusView;
                if(convertView instanceof VideoStatusView){
                    videoStatusView = (VideoStatusView) convertView;
                }else{
                    videoStatusView = new VideoStatusView(mContext);
                }
                videoStatusView.setStatus(status);
                view = videoStatusView;
            }else{
                GalleryStatusView galleryStatusView;
                if(convertView instanceof GalleryStatusView){
                    galleryStatusView = (GalleryStatusView)convertView;
                }else{
                    galleryStatusView = new GalleryStatusView(mContext);
                }
                galleryStatusView.setStatus(status);
                view = galleryStatusView;
            }
        } else{
            // Any other source gets convertView back exactly as passed, with nothing bound.
            view = convertView;
        }
        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Header views use a holder that is filled once at inflation and stored as the tag, so
        // recycled headers skip the findViewById lookups.
        HeaderViewHolder hvh;
        if (convertView == null) {
            hvh = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.item_status_header, parent, false);

            hvh.mHeaderBgView = convertView.findViewById(R.id.header_backgroud);
            hvh.mHeaderYearTV = (TextView) convertView.findViewById(R.id.header_year);
            hvh.mHeaderDayofweekTV = (TextView) convertView.findViewById(R.id.header_dayofweek);

            convertView.setTag(hvh);
        } else {
            hvh = (HeaderViewHolder) convertView.getTag();
        }

        Status status = mStatuses.get(position);
        String fbFormatDate = status.getDate();
        // History events get one fixed literal label and an empty weekday in place of their own
        // date; other sections show the date and weekday formatted by TimeUtils.
        if(status.getSource() == Status.SOURCE_HISTORY_EVENT){
            hvh.mHeaderYearTV.setText("历史上的今天");
            hvh.mHeaderDayofweekTV.setText("");
        }else{
            hvh.mHeaderYearTV.setText(TimeUtils.convertFbFormatDateToDisplayDate(mContext, fbFormatDate));
            hvh.mHeaderDayofweekTV.setText(TimeUtils.getDayOfWeekFromFbFormatDate(mContext, fbFormatDate));
        }
        // The background follows the section index, not the position, so every header of one
        // section looks the same.
        hvh.mHeaderBgView.setBackgroundResource(
                getHeaderBackground(getSectionForPosition(position)));

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Using the section index as the header id makes all positions in a section share one
        // sticky header, and the id changes exactly at the positions stored in mSectionIndices.
        return getSectionForPosition(position);
    }

    class ViewHolder {
        ImageView mImageView;
        TextView mTimeTV;
        TextView mMessageTV;
        ImageView mSourceLogo;
        View mDivider;
        ViewGroup mBottomBar;
        TextView mIdleTV;

        View mTimelineBar;
        View mTimelineAlt;
    }

    class HeaderViewHolder{
        View mHeaderBgView;
        TextView mHeaderYearTV;
        TextView mHeaderDayofweekTV;
    }

    /**
     * Sections 0 to 4 map to five distinct backgrounds. Any other index, including the -1 that
     * getSectionForPosition returns for a negative position, gets the default drawable.
     */
    private int getHeaderBackground(int position){
        int background = R.drawable.bg_header_year_1;
        switch (position){
            case 0:
                background = R.drawable.bg_header_year_1;
                break;
            case 1:
                background = R.drawable.bg_header_year_2;
                break;
            case 2:
                background = R.drawable.bg_header_year_3;
                break;
            case 3:
                background = R.drawable.bg_header_year_4;
                break;
            case 4:
                background = R.drawable.bg_header_year_5;
                break;
            default:
                background = R.drawable.bg_header_year_news;
                break;
        }
        return background;
    }
}

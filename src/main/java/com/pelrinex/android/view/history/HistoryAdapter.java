/*
 * Feeds the history list: each row has a title part with the decoded document name and a
 * reformatted date, and an expandable content part with job status and, for partner endpoints, a
 * release code and warning. Rows are read by position from a documents list that the activity
 * replaces through setDocuments, which redraws the list. View holders are kept in view tags so
 * recycled rows skip view lookups. The partner warning is read once, when the adapter is built.
 */
package com.pelrinex.android.view.history;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrinex.print.R;
import com.pelrinex.print.models.EndpointType;
import com.pelrinex.print.models.JobStatus;
import com.pelrinex.print.models.RecentDocument;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.SdkUtils;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HistoryAdapter extends com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter
{

    private Activity activity;
    private ArrayList<RecentDocument> documents;
    private SimpleDateFormat isoDateFormat;
    private SimpleDateFormat displayDateFormat;
    private String partnerWarning;

    public HistoryAdapter(Activity context, ArrayList<RecentDocument> documents)
    {
        // Gives the base expandable adapter the card layout and the ids of its title and content
        // containers.
        super(context, R.layout.history_list_item_card, R.id.historyItemTitleView, R.id.historyItemContentView);

        this.activity = context;
        this.documents = documents;

        Locale currentLocale = SdkUtils.getCurrentLocale();
        this.isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", currentLocale);
        // Server timestamps are read as UTC, while displayDateFormat keeps the device time zone,
        // so shown times are shifted by the local offset.
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.displayDateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm aa", currentLocale);
        // Read only here, so a changed warning is seen only by a new adapter.
        loadPartnerWarning();
    }

    @Override
    public Object getItem(int position)
    {
        return getDocument(position);
    }

    @Override
    public int getCount()
    {
        if (null == this.documents)
        {
            return 0;
        }
        return this.documents.size();
    }

    @Override
    public long getItemId(int i)
    {
        if (null == this.documents)
        {
            // -1 stands for no id when there is no list.
            return -1;
        }
        RecentDocument document = getDocument(i);
        return document.getDocumentId();
    }

    public RecentDocument getDocument(int position)
    {
        if (null == this.documents)
        {
            return null;
        }
        // A null list gives null; an out-of-range position throws from ArrayList.get.
        return this.documents.get(position);
    }

    public void setDocuments(ArrayList<RecentDocument> documents)
    {
        this.documents = documents;
        this.notifyDataSetChanged();
    }

    @Override
    public View getTitleView (int position, View convertView, ViewGroup parent)
    {
        TitleViewHolder viewHolder;
        View view;
        if (convertView == null)
        {
            // Inflated without a parent; the holder goes in the tag so a recycled view can reuse
            // it.
            view = activity.getLayoutInflater().inflate(R.layout.history_list_item_title, null, false);
            viewHolder = new TitleViewHolder(view);
            view.setTag(viewHolder);
        }
        else
        {
            view = convertView;
            viewHolder = (TitleViewHolder) convertView.getTag();
        }
        bindTitle(position, viewHolder);
        return view;
    }

    @Override
    public View getContentView(int position, View convertView, ViewGroup parent)
    {
        ContentViewHolder holder;
        View view;
        if (convertView == null)
        {
            view = activity.getLayoutInflater().inflate(R.layout.history_list_item_content, null, false);
            holder = new ContentViewHolder(view);
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (ContentViewHolder) convertView.getTag();
        }
        bindContent(position, holder);
        return view;
    }

    private void bindTitle(int position, TitleViewHolder holder)
    {
        RecentDocument document = getDocument(position);
        // Rows whose document is not managed are left unbound, so a recycled view keeps its old
        // text.
        if (document.isManaged())
        {
            try
            {
                // The name is URL-decoded as UTF-8, so "My%20File.pdf" shows as "My File.pdf"; if
                // decoding throws, the raw name is shown.
                holder.documentName.setText(URLDecoder.decode(document.getFriendlyName(), "UTF-8"));
            }
            catch(Exception e)
            {
                LogUtils.logWithException(
                        Log.ERROR,
                        "History Adapter",
                        "Exception while Decoding FriendlyName : " + document.getFriendlyName(),
                        e);
                holder.documentName.setText(document.getFriendlyName());
            }
            holder.date.setText(formatDate(document.getCreatedDate()));
        }
    }

    private void bindContent(int position,ContentViewHolder holder )
    {
        RecentDocument document = getDocument(position);
        // A null or unmanaged document leaves the content view as it was.
        if (document == null || !document.isManaged())
        {
            return;
        }
        // A pending job without an endpoint is shown as uploaded
        int documentCompletionStatus = document.getDocumentCompletionStatus();
        if(JobStatus.Pending.getValue() == documentCompletionStatus && document.getEndPointId() == 0)
        {
            holder.status.setText(activity.getString(R.string.recent_documents_status_uq_document_uploaded));
        }
        else
        {
            holder.status.setText(JobStatus.getHumanReadableValue(documentCompletionStatus));
        }
        if (getEndpointType(position) == EndpointType.Partner)
        {
            holder.releaseCode.setVisibility(View.VISIBLE);
            holder.releaseCodeLabel.setVisibility(View.VISIBLE);
            String releaseCode = document.getReleaseCode();
            // A null release code or "-1" shows the pending text instead of a code.
            holder.releaseCode.setText(null == releaseCode || releaseCode.equalsIgnoreCase("-1") ?
                    activity.getString(R.string.release_code_pending) : releaseCode);
            // A blank warning hides the view so that no empty line is left in the card.
            if (AppUtils.isBlank(partnerWarning))
            {
                holder.partnerWarning.setVisibility(View.GONE);
            }
            else
            {
                holder.partnerWarning.setVisibility(View.VISIBLE);
                holder.partnerWarning.setText(partnerWarning);
            }
        }
        else
        {
            // All three partner views are hidden again, because recycled views may still show them
            // from a partner row.
            holder.releaseCode.setVisibility(View.GONE);
            holder.releaseCodeLabel.setVisibility(View.GONE);
            holder.partnerWarning.setVisibility(View.GONE);
        }
    }

    private EndpointType getEndpointType (int position)
    {
        RecentDocument document = getDocument(position);
        return EndpointType.fromValue(document.getEndPointType());
    }
    private String formatDate(String originalDateString)
    {
        // Blank input is returned unchanged, and so is input that fails to parse (after logging),
        // so the row still shows something.
        if (AppUtils.isBlank(originalDateString))
        {
            return originalDateString;
        }
        try
        {
            // parse reads only the leading part the pattern matches, so trailing text such as
            // fractional seconds or a zone marker is ignored.
            Date datePrintedUTC = isoDateFormat.parse(originalDateString);
            return displayDateFormat.format(datePrintedUTC);
        }
        catch (ParseException e)
        {
            LogUtils.logWithException(Log.ERROR, getClass().getSimpleName(), "Exception while parsing Date", e);
        }
        return originalDateString;
    }

    private void loadPartnerWarning()
    {
        partnerWarning = ClientSettingsStore.getPartnerWarning();
    }

    /**
     * Caches the title row's two text views, found once when the view is inflated.
     */
    private static class TitleViewHolder
    {
        public TextView documentName;
        public TextView date;
        private TitleViewHolder(View parent)
        {
            this.documentName = (TextView) parent.findViewById(R.id.historyDocumentName);
            this.date = (TextView) parent.findViewById(R.id.historyDate);
        }
    }

    /**
     * Caches the content row's text views, found once when the view is inflated.
     */
    private static class ContentViewHolder
    {
        public TextView status;
        public TextView releaseCode;
        public TextView releaseCodeLabel;
        public TextView partnerWarning;
        private ContentViewHolder(View parent)
        {
            this.status = (TextView) parent.findViewById(R.id.historyStatus);
            this.releaseCode = (TextView) parent.findViewById(R.id.historyReleaseCode);
            this.releaseCodeLabel = (TextView) parent.findViewById(R.id.historyReleaseCodeLabel);
            this.partnerWarning = (TextView) parent.findViewById(R.id.partnerEndpointWarningMessage);
        }
    }

}

/*
 * Backs a list of printers from a UserPrinters object, binding each row's name, a location label,
 * a favorite star and, in selectable mode, an online or offline tint. applyPrinters copies the
 * printer and location lists and, outside selectable mode, drops offline printers; the favorite
 * setters and the favorites reload then move favorite printers to the front of that copy. Tapping
 * a row reports the printer or its readable status to the listener. Tapping the star sends the new
 * flag to PrintApiService, and the completion callback reloads the favorite ids, stores them
 * through RealmStore, resorts and refreshes the list.
 */
package com.pelrinex.android.view.printer.work;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrinex.print.R;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.models.EndpointIdList;
import com.pelrinex.print.models.EndpointType;
import com.pelrinex.print.models.FavoritePrinter;
import com.pelrinex.print.models.Location;
import com.pelrinex.print.models.Printer;
import com.pelrinex.print.models.PrinterStatus;
import com.pelrinex.print.models.RealmEntry;
import com.pelrinex.print.models.RealmMap;
import com.pelrinex.print.models.RealmString;
import com.pelrinex.print.models.UserPrinters;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.task.CallbackTask;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 * List Adapter for showing a list of printers 
 */
public class PrinterListAdapter extends BaseAdapter
{

    /**
     * Source object for the rows. applyPrinters(null) does not clear it, only printerList, so
     * getEndPointType and the grouping order still come from the last non-null value.
     */
    private UserPrinters printers;
    /**
     * Working copy of the printers in display order, filtered and re-sorted instead of the source
     * list; null makes the adapter report no rows.
     */
    private List<Printer> printerList;
    /**
     * Locations copied from the same UserPrinters, searched by id to build each row's description.
     */
    private List<Location> locations;
    /**
     * SRC_ATOP tints used only in selectable mode: white for online rows and grey for offline
     * ones, both built once in the constructor.
     */
    private PorterDuffColorFilter selectedFilter;
    private PorterDuffColorFilter unselectedFilter;
    private OnPrinterSelectedListener listener;
    /**
     * Hosting activity, used to inflate rows, resolve resource colors and show toasts, including
     * the error toasts of both callbacks.
     */
    private Activity activity;
    /**
     * Favorite ids held as FavoritePrinter objects; null or empty leaves every row unstarred and
     * the order unchanged.
     */
    private List<FavoritePrinter> favorites;




    /**
     * Receives the favorite id list on the main thread, so it can update the adapter and show
     * toasts; it is started after each favorite toggle finishes.
     */
    private ValueTask<EndpointIdList> favoritesCallback = new ValueTask<EndpointIdList>(ThreadDispatcher.ThreadMode.MAIN_THREAD)
    {
        @Override
        public void onSuccess(EndpointIdList data)
        {
            onFavoritesLoaded(data);
        }


        @Override
        public void onError(Exception e)
        {
            final Context context = activity;
            // A null exception falls back to the generic unexpected-error string instead of
            // calling getMessage on it.
            final String messageTxt = e == null ? context.getString(R.string.unexpected_error) : e.getMessage();
            Toast.makeText(context, "An Error Occurred : "+messageTxt, Toast.LENGTH_SHORT).show();
        }


        @Override
        public void onCancelled()
        {
            //NO OP
        }
    };

    /**
     * True keeps offline printers in the list and greys them out; false removes them and leaves
     * rows untinted.
     */
    private boolean selectable = false;


    /**
     * Completion callback for setPrinterFavorite, also run on the main thread. The star icon is
     * already switched before the request, so this callback only reports errors and reloads the
     * favorites.
     */
    private CallbackTask favoriteCallback = new CallbackTask(ThreadDispatcher.ThreadMode.MAIN_THREAD)
    {
        @Override
        public void onError(Exception e)
        {
            final String message = e.getMessage();
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }


        @Override
        public void onFinished()
        {
            // Reloading the ids after each change replaces the stored favorites with the returned
            // list and resorts the rows.
            PrintApiService.getInstance().loadFavoritePrinterIds(favoritesCallback);
        }


        @Override
        public void onSuccess()
        {
        }
    };



    @Override
    public Object getItem(int position)
    {
        return getPrinter(position);
    }

    /**
     * Constructor to Create the List Adapter
     *
     * @param ctx The hosting Activity
     * @param printers The printers to use in the list
     * @param showOnlySelectableOption if false, offline printers are filtered from the list
     */
    public PrinterListAdapter(Activity ctx, UserPrinters printers, boolean showOnlySelectableOption)
    {
        this.selectable = showOnlySelectableOption;
        this.activity = ctx;
        // applyPrinters reads selectable through removeOfflinePrinters, so the flag has to be
        // assigned before this call.
        applyPrinters(printers);

        //This will be used to show items as inactive on selectable list
        this.selectedFilter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        this.unselectedFilter = new PorterDuffColorFilter(Color.parseColor("#BDBDBD"), PorterDuff.Mode.SRC_ATOP);
    }


    /**
     * Removes offline printers from printerList through the iterator, so the list can shrink
     * during the loop; in selectable mode they are kept so updateSelectionStyle can grey them out.
     */
    private void removeOfflinePrinters()
    {
        if (selectable)
            return;

        if (printerList == null || printerList.isEmpty())
        {
            return;
        }
        Iterator<Printer> iter = printerList.iterator();
        while (iter.hasNext())
        {
            Printer next = iter.next();
            if (!PrinterStatus.isOnline(next.getStatus()))
            {
                iter.remove();
            }
        }
    }


    /**
     * Set optional callback object to receive notification of when
     * a printer is tapped
     *
     * @param listener The listener to notify
     */
    public void setListener(OnPrinterSelectedListener listener)
    {
        this.listener = listener;
    }


    /**
     * @return The number of items in the adapter
     */
    @Override
    public int getCount()
    {
        // Both fields are checked because applyPrinters(null) nulls the list but not printers, and
        // an adapter built with null printers has neither.
        if (printers == null || printerList == null)
            return 0;
        return printerList.size();
    }


    /**
     * Resolve a printer by its index
     *
     * @param index The index to get
     * @return Printer
     */
    public Printer getPrinter(int index)
    {
        if (printerList == null)
        {
            return null;
        }
        // A position outside the current list throws IndexOutOfBoundsException, so callers must
        // pass positions below getCount.
        return  printerList.get(index);
    }


    /**
     * The ID of a printer is its endpoint Id
     *
     * @param position The position to look up
     * @return the endpoint id
     */
    @Override
    public long getItemId(int position)
    {
        if (printerList == null)
        {
            return 0;
        }
        // Endpoint ids are returned as longs here; toggleFavorite and isFavorite narrow them back
        // to int.
        return printerList.get(position).getEndPointId();
    }


    /**
     * Missing printers default to Enterprise, the only type for which rows show the favorite star.
     */
    private EndpointType getEndPointType()
    {
        if (printers == null)
            return EndpointType.Enterprise;
        return EndpointType.fromValue(printers.getEndPointType());
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        final ViewHolder holder;

        if (convertView == null)
        {
            // Inflated against the parent for its layout params but not attached, because the list
            // view adds the row itself.
            convertView = activity.getLayoutInflater().inflate(R.layout.printer_list_item, parent, false);
            holder = new ViewHolder(convertView);
            // The holder is kept in the tag so a recycled row skips the findViewById lookups.
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        bindViewHolder(position, holder);
        final View itemView = convertView;
        updateSelectionStyle(position, itemView, holder);


        // Both click listeners are set again on every bind, because a recycled view still holds
        // lambdas that capture the position it showed last.
        holder.container.setOnClickListener(view -> onPrinterClicked(position, view));

        final ViewHolder finalHolder = holder;
        holder.favoriteIcon.setOnClickListener(view -> toggleFavorite(position, finalHolder, view));

        return convertView;
    }


    /**
     * Offline printers are never passed to onPrinterSelected; the listener gets their readable
     * status text instead, and without a listener a tap does nothing.
     */
    private void onPrinterClicked(int position, View view)
    {
        if (!PrinterStatus.isOnline(getPrinter(position).getStatus()))
        {
            if (listener != null)
            {
                String readableStatus = PrinterStatus.getHumanReadableMessage(getPrinter(position).getStatus());
                listener.onPrinterError(readableStatus);
            }
            return;
        }
        if (listener != null)
        {
            listener.onPrinterSelected(getPrinter(position));
        }
    }


    /**
     * The star is switched before the request so the tap shows at once. favoriteCallback then
     * reloads the ids, and the resulting notifyDataSetChanged redraws the star from the stored
     * favorites and may move the row.
     */
    private void toggleFavorite(int position, ViewHolder holder, View view)
    {
        if (isFavorite(position))
        {
            holder.favoriteIcon.setImageResource(R.drawable.ic_star_border_white);
            // False clears the favorite and true sets it; the cast narrows the endpoint id to int.
            PrintApiService.getInstance().setPrinterFavorite((int) getItemId(position), false, favoriteCallback);
        }

        else
        {
            holder.favoriteIcon.setImageResource(R.drawable.ic_star_white);
            PrintApiService.getInstance().setPrinterFavorite((int) getItemId(position), true, favoriteCallback);
        }
    }


    private void bindViewHolder(int position, ViewHolder holder)
    {
        holder.title.setText(getPrinter(position).getDisplayName());
        // The description is the grouped location label, or the fallback text when the location or
        // its tags are missing.
        holder.description.setText(getLocationLabel(getPrinter(position).getLocationId()));

        // Only Enterprise endpoints show the star; for other types it is GONE and takes no space.
        if (getEndPointType() == EndpointType.Enterprise)
        {
            holder.favoriteIcon.setVisibility(View.VISIBLE);
            if (isFavorite(position))
            {
                holder.favoriteIcon.setImageResource(R.drawable.ic_star_white);
            }
            else
            {
                holder.favoriteIcon.setImageResource(R.drawable.ic_star_border_white);
            }

        }
        else
        {
            holder.favoriteIcon.setVisibility(View.GONE);
        }

    }


    /**
     * Online rows get white text and a white tint over the background and both icons; offline rows
     * get dark grey text and the grey tint. SRC_ATOP keeps each drawable's shape and alpha but
     * replaces its colour.
     */
    private void applySelectionStyle(boolean selected, ViewHolder holder, View itemView)
    {
        // The row root must have a background drawable, because getBackground() is tinted
        // directly.
        itemView.getBackground().setColorFilter(selected ? selectedFilter : unselectedFilter);
        holder.favoriteIcon.setColorFilter(selected ? selectedFilter : unselectedFilter);

        holder.listIcon.setColorFilter(selected ? selectedFilter : unselectedFilter);

        holder.selectButton.setTextColor(activity.getResources().getColor(selected ? android.R.color.white : R.color.dark_grey));
        holder.description.setTextColor(activity.getResources().getColor(selected ? android.R.color.white : R.color.dark_grey));
        holder.title.setTextColor(activity.getResources().getColor(selected ? android.R.color.white : R.color.dark_grey));
    }


    private void updateSelectionStyle(int position, View itemView, ViewHolder holder)
    {
        if (!selectable) // Not in selection mode, no highlighted state
            return;
        // Online status picks the tint, the same test onPrinterClicked uses, so greyed rows are
        // exactly those that report an error when tapped.
        applySelectionStyle(PrinterStatus.isOnline(getPrinter(position).getStatus()), holder, itemView);
    }


    /**
     * Scans favorites linearly on each call, comparing the row's endpoint id narrowed to int; a
     * null printer or null favorites means not a favorite.
     */
    private boolean isFavorite(int index)
    {
        if (getPrinter(index) == null || favorites == null)
            return false;

        int id = (int)getItemId(index);
        for (FavoritePrinter favoritePrinter : favorites)
        {
            if (favoritePrinter.getId() == id)
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Same comparison as isFavorite but on a raw id and without the null check, so favorites must
     * be non-null; sortFavoritesFirst checks this before calling.
     */
    private boolean isFavoriteId(long id)
    {
        for (FavoritePrinter favoritePrinter : favorites)
        {
            if (favoritePrinter.getId() == id)
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Walks the grouping order and, for each grouping key, appends the value of every tag whose
     * key matches it ignoring case. For example, grouping order [Building, Floor] with tags
     * {floor=2, building=HQ} gives "HQ - 2". A location whose tags match no grouping key yields an
     * empty string, not the fallback text.
     */
    private String getLocationLabel(int locationId)
    {
        Location location = findLocation(locationId);
        if (location == null)
        {
            return "No Location Found";
        }

        if (printers == null || printers.getGroupingOrder() == null)
        {
            return "No Location Found";
        }

        RealmMap tagMap = location.getLocationTags();
        if (tagMap == null || tagMap.getEntries().isEmpty())
        {
            return "No Location Found";
        }

        StringBuilder label = new StringBuilder();
        for (RealmString string : printers.getGroupingOrder())
        {
            RealmList<RealmEntry> entries = tagMap.getEntries();
            for (int i=0; i < entries.size(); i++)
            {
                if (entries.get(i).getKey().equalsIgnoreCase(string.getValue()))
                {
                    // separate matched values, without a trailing separator
                    if (label.length() > 0)
                        label.append(" - ");
                    label.append(entries.get(i).getValue());
                }
            }
        }
        return label.toString();
    }


    /**
     * Returns the first location with the id, or null when none matches or locations were never
     * set.
     */
    private Location findLocation(int id)
    {
        if (locations == null)
            return null;
        for (Location location : locations)
        {
            if (location.getLocationId() == id)
                return location;
        }
        return null;
    }

    /**
     * Unlike setPrintersAndFavorites, this does not call sortFavoritesFirst, so the rows keep the
     * source order even when favorites are set.
     */
    public void setPrinters(UserPrinters printers)
    {
        applyPrinters(printers);
        notifyDataSetChanged();
    }

    /**
     * Printers are applied before the sort, since sortFavoritesFirst partitions the new
     * printerList.
     */
    public void setPrintersAndFavorites(UserPrinters printers, List<FavoritePrinter> favorites)
    {
        applyPrinters(printers);
        this.favorites = favorites;
        sortFavoritesFirst();
        notifyDataSetChanged();
    }

    public void setFavorites(List<FavoritePrinter> favorites)
    {
        this.favorites = favorites;
        sortFavoritesFirst();
        notifyDataSetChanged();
    }


    private void onFavoritesLoaded(EndpointIdList favoritesResponse)
    {

        // Ids arrive in server order. A missing id list leaves favorites and the current order
        // unchanged; an empty one clears the favorites.
        if (favoritesResponse == null || favoritesResponse.getEndpointIds() == null)
            return;

        List<Integer> orderedFavsIds = new ArrayList<>();
        for (Integer id : favoritesResponse.getEndpointIds())
        {
            orderedFavsIds.add(id);
        }
        // The ids become new FavoritePrinter objects in server order and go to replaceAll, whose
        // return value becomes the adapter's favorites.
        List<FavoritePrinter> orderedFavoritesRealm = new ArrayList<>();
        for (Integer id : orderedFavsIds)
        {
            FavoritePrinter favorite = new FavoritePrinter();
            favorite.setId(id);
            orderedFavoritesRealm.add(favorite);
        }

        favorites = RealmStore.getInstance().replaceAll(FavoritePrinter.class, orderedFavoritesRealm);
        sortFavoritesFirst();
        notifyDataSetChanged();
    }


    /**
     * Stable partition: favorites keep their existing relative order rather than the server order,
     * and so do the other printers. For example, [A(1), B(2), C(3)] with favorites {3, 1} becomes
     * [A, C, B]. Null or empty favorites and a null list leave the order as it is.
     */
    private void sortFavoritesFirst()
    {
        if (favorites == null || favorites.size() == 0 || printerList == null)
        {
            return;
        }

        List<Printer> orderedPrinters = new ArrayList<>();
        List<Printer> sortedOtherPrinters = new ArrayList<>();
        for (Printer printer : printerList)
        {
            if (isFavoriteId(printer.getEndPointId()))
            {
                orderedPrinters.add(printer);
            }
            else
            {
                sortedOtherPrinters.add(printer);
            }
        }

        // A new list is built instead of reordering in place, so the loop over the old printerList
        // is never disturbed.
        printerList = new ArrayList<>();
        printerList.addAll(orderedPrinters);
        printerList.addAll(sortedOtherPrinters);
    }


    /**
     * Copies the printer and location lists, so filtering and sorting do not change the lists held
     * by UserPrinters, then removes offline printers unless in selectable mode.
     */
    private void applyPrinters(UserPrinters printers)
    {
        if (printers == null)
        {
            // A null argument clears only the list; printers and locations keep their previous
            // values.
            printerList = null;
            return;
        }
        this.printers = printers;
        printerList = new ArrayList<>(this.printers.getPrinters());
        locations = new ArrayList<>(this.printers.getLocations());
        removeOfflinePrinters();
    }


    /**
     * Interface for receiving calls when a printer is selected
     * in {@link PrinterListAdapter}
     */
    public interface OnPrinterSelectedListener
    {

        public void onPrinterSelected(Printer printer);

        public void onPrinterError(String status);

    }


    /**
     * Holds the row's child views, looked up once when the row is inflated.
     */
    private static class ViewHolder
    {
        public TextView title;
        public TextView description;
        public TextView selectButton;
        public ImageView favoriteIcon;
        public ImageView listIcon;
        public RelativeLayout container;

        private ViewHolder(View view)
        {
            this.title = (TextView) view.findViewById(R.id.printerTitle);
            this.description = (TextView) view.findViewById(R.id.printerDescription);
            this.selectButton = (TextView) view.findViewById(R.id.selectButton);
            this.favoriteIcon = (ImageView) view.findViewById(R.id.favoriteIcon);
            this.listIcon = (ImageView) view.findViewById(R.id.listIcon);
            this.container = (RelativeLayout) view.findViewById(R.id.printerItemContainer);
        }
    }
}

/*
 * Shows recently used print endpoints as list rows with a name, a reformatted use date and a fixed
 * description, and lets the user toggle a favorite star on Enterprise-type rows. Tapping a row
 * passes its endpoint to the registered OnEndPointSelectedListener. Tapping a star flips the icon
 * at once and sends the change through PrintApiService. Whether that call succeeds or fails,
 * favoriteCallback then reloads the favorite ids, favoritesCallback stores them in RealmStore, and
 * the rows rebind. The favorites list is shared state: getView reads it through isFavorite, and
 * the setters and the reload write it.
 */
package com.pelrinex.android.view.printer.recent;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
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
import com.pelrinex.print.models.RecentlyUsedEndPoint;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.task.CallbackTask;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.SdkUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class RecentPrintersAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * May be null. getCount then reports 0, so the list shows no rows.
     */
    private List<RecentlyUsedEndPoint> endPoints;
    private Context context;
    private OnEndPointSelectedListener listener;
    /**
     * Parses stored timestamps with millisecond precision and no zone field, so they are read in
     * the device's default time zone before displayDateFormat renders them.
     */
    private SimpleDateFormat isoDateFormat;
    private SimpleDateFormat displayDateFormat;
    /**
     * Only the ids of these entries are used. While it is null, no star is shown as filled.
     */
    private List<FavoritePrinter> favorites;

    /**
     * The list is kept by reference, not copied, and may be null until setEndPoints or
     * setEndPointsAndFavorites supplies one.
     */
    public RecentPrintersAdapter(Activity activity, ArrayList<RecentlyUsedEndPoint> endpoints) {
        context = activity;
        inflater = activity.getLayoutInflater();
        endPoints = endpoints;
        Locale locale = SdkUtils.getCurrentLocale();
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", locale);
        displayDateFormat = new SimpleDateFormat("EEE hh:mm aa, MM-dd-yyyy", locale);
    }

    public void setListener(OnEndPointSelectedListener newListener) {
        listener = newListener;
    }

    @Override
    public int getCount() {
        return endPoints == null ? 0 : endPoints.size();
    }

    public RecentlyUsedEndPoint getEndPoint(int position) {
        return endPoints != null ? endPoints.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The endpoint id doubles as the stable row id, and cast to int, as the printer id sent
        // with favorite changes.
        return endPoints != null ? endPoints.get(position).getEndPointId() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getEndPoint(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as a tag, so the child views are only
        // looked up when a row is first inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.recent_printers_list_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();
        // Only Enterprise endpoints can be favorites. INVISIBLE rather than GONE keeps the star's
        // space, so titles stay aligned across rows.
        if (getEndPoint(position).getEndPointType() == EndpointType.Enterprise.getValue()) {
            holder.favoriteIcon.setVisibility(View.VISIBLE);
            if (isFavorite(position)) {
                holder.favoriteIcon.setImageResource(R.drawable.ic_star_white);
            } else {
                holder.favoriteIcon.setImageResource(R.drawable.ic_star_border_white);
            }
        } else {
            holder.favoriteIcon.setVisibility(View.INVISIBLE);
        }
        bindViewHolder(position, holder);
        // Both listeners are set again on every bind because a recycled row may last have shown a
        // different position.
        holder.container.setOnClickListener(v -> onInfoClicked(position, v));
        holder.favoriteIcon.setOnClickListener(v -> onFavoriteClicked(position, holder, v));
        return view;
    }

    private void onInfoClicked(int position, View view) {
        if (listener != null)
            listener.onEndPointSelected(getEndPoint(position));
    }

    /**
     * The icon is flipped before the server answers. favoriteCallback later reloads the real
     * favorite ids, which redraws the star from the server's list.
     */
    private void onFavoriteClicked(int position, ViewHolder holder, View view) {
        if (isFavorite(position)) {
            holder.favoriteIcon.setImageResource(R.drawable.ic_star_border_white);
            boolean isFavorite = false;
            PrintApiService.getInstance().setPrinterFavorite((int) getItemId(position), isFavorite, favoriteCallback);
        } else {
            holder.favoriteIcon.setImageResource(R.drawable.ic_star_white);
            boolean isFavorite = true;
            PrintApiService.getInstance().setPrinterFavorite((int) getItemId(position), isFavorite, favoriteCallback);
        }
    }

    /**
     * Linear scan that stops at the first match. For example, with favorites holding ids 3 and 7
     * and a row whose endpoint id is 7, it returns true on the second entry. A null endpoint or a
     * null favorites list gives false.
     */
    private boolean isFavorite(int position) {
        boolean isFavorite = false;
        if (getEndPoint(position) != null && favorites != null) {
            int currentId = (int) getItemId(position);
            Iterator<FavoritePrinter> iterator = favorites.iterator();
            boolean found = false;
            while (!found && iterator.hasNext()) {
                FavoritePrinter favoritePrinter = iterator.next();
                if (favoritePrinter.getId() == currentId) {
                    isFavorite = true;
                    found = true;
                }
            }
        }
        return isFavorite;
    }

    private void bindViewHolder(int position, ViewHolder holder) {
        holder.titleView.setText(getEndPoint(position).getDisplayName());
        holder.dateView.setText(formatDate(getEndPoint(position).getDate()));
        // The description text is always the same constant and does not depend on the endpoint.
        holder.descriptionView.setText("No Description Found");
    }

    /**
     * The previous list is emptied in place before it is swapped out, so any other code still
     * holding that list also sees it empty.
     */
    public void setEndPoints(ArrayList<RecentlyUsedEndPoint> endpoints) {
        if (endPoints != null) {
            endPoints.clear();
        }
        endPoints = endpoints;
        notifyDataSetChanged();
    }

    public void setEndPointsAndFavorites(ArrayList<RecentlyUsedEndPoint> endpoints, List<FavoritePrinter> newFavorites) {
        if (endPoints != null) {
            endPoints.clear();
        }
        endPoints = endpoints;
        favorites = newFavorites;
        notifyDataSetChanged();
    }

    /**
     * A blank timestamp or one that does not match isoDateFormat yields the text "Formatting
     * Error" instead of throwing.
     */
    private String formatDate(String timestamp) {
        if (AppUtils.isBlank(timestamp))
            return "Formatting Error";
        try {
            Date date = isoDateFormat.parse(timestamp);
            return displayDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "Formatting Error";
        }
    }

    /**
     * Replaces the favorites without touching the rows' endpoints, then rebinds so the stars
     * reflect the new ids.
     */
    public void setFavorites(List<FavoritePrinter> favorites) {
        this.favorites = favorites;
        notifyDataSetChanged();
    }

    /**
     * Null input or null ids leave the current favorites and stored rows untouched. Otherwise the
     * stored favorites are replaced, an empty list clearing them, and the rows rebind.
     */
    private void handleFavoriteIds(EndpointIdList endpointIdList) {
        if (endpointIdList != null) {
            if(endpointIdList.getEndpointIds() != null) {
                List<Integer> ids = new ArrayList<>();
                for (Integer id : endpointIdList.getEndpointIds()) {
                    ids.add(id);
                }
                List<FavoritePrinter> favorites = new ArrayList<>();
                for (Integer id : ids) {
                    FavoritePrinter printer = new FavoritePrinter();
                    printer.setId(id);
                    favorites.add(printer);
                }

                this.favorites = RealmStore.getInstance().replaceAll(FavoritePrinter.class, favorites);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds the row's child views so a recycled row can be rebound without repeated findViewById
     * calls.
     */
    private static class ViewHolder {
        public RelativeLayout container;
        public TextView titleView, descriptionView, dateView;
        public ImageView favoriteIcon;

        private ViewHolder(View view) {
            favoriteIcon = view.findViewById(R.id.favoriteIcon);
            titleView = view.findViewById(R.id.printerTitle);
            descriptionView = view.findViewById(R.id.printerDescription);
            dateView = view.findViewById(R.id.recent_printer_date);
            container = view.findViewById(R.id.printerItemContainer);
        }
    }

    public interface OnEndPointSelectedListener {
        public void onEndPointSelected(RecentlyUsedEndPoint endPoint);
    }

    /**
     * Created with the MAIN_THREAD mode, and its callbacks touch UI objects (a Toast, adapter
     * rows).
     */
    private CallbackTask favoriteCallback = new CallbackTask(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
        @Override
        public void onSuccess() {
            // no op
        }

        @Override
        public void onError(Exception e) {
            String msg = e.getMessage();
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

        // Runs after either outcome, so the stars are resynced with the server even when the
        // change was rejected.
        @Override
        public void onFinished() {
            PrintApiService.getInstance().loadFavoritePrinterIds(favoritesCallback);
        }
    };

    /**
     * Stores the refreshed favorite ids and rebinds the rows through handleFavoriteIds. On error
     * it only shows a toast, so the current favorites stay as they are.
     */
    private ValueTask<EndpointIdList> favoritesCallback = new ValueTask<EndpointIdList>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
        @Override
        public void onSuccess(EndpointIdList idList) {
            handleFavoriteIds(idList);
        }

        @Override
        public void onError(Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancelled() {
        }
    };
}

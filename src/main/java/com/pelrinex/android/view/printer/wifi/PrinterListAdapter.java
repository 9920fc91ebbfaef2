package com.pelrinex.android.view.printer.wifi;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrinex.print.R;
import com.pelrinex.print.models.ConnectionType;
import com.pelrinex.print.models.Printer;

import java.util.List;

/**
 * Implements the Printer List list view adapter
 */
public class PrinterListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The same list object the fragment owns, not a copy. It may be null, which reads as an empty
     * list.
     */
    private List<Printer> printers;
    private OnPrinterClickListener listener;

    public PrinterListAdapter(Activity activity, List<Printer> printers) {

        this.activity = activity;
        this.storePrinters(printers);
    }

    public void setListener(OnPrinterClickListener listener) {
        this.listener = listener;
    }

    /**
     * How many items are in the list view
     *
     * @return Total Number of items
     */
    @Override
    public int getCount() {

        if (this.printers == null) {

            return 0;
        }

        return this.printers.size();
    }

    public Printer getPrinter(int index) {

        if (this.printers == null || this.printers.size() == 0) {

            return null;
        }

        return this.printers.get(index);

    }

    /**
     * Returns the item at the position
     *
     * @return The printer at the position
     */
    @Override
    public Object getItem(int position) {

        return getPrinter(position);
    }

    /**
     * The id is the device address hash for Wi-Fi Direct printers and the display name hash
     * otherwise. The int hash is widened to long.
     */
    @Override
    public long getItemId(int i) {

        if (this.printers == null) {

            return 0;
        }

        Printer printer = this.printers.get(i);

        if (printer.getPrintTargetType() == ConnectionType.WIFI_DIRECT) {

            return printer.getDeviceAddress().hashCode();
        }

        return printer.getDisplayName().hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(final int position, View view, final ViewGroup parent) {

        ViewHolder holder;

        // Rows are recycled. A view is inflated only when none is offered for reuse, and its
        // holder is kept as the view's tag.
        if (view == null) {

            LayoutInflater inflater = this.activity.getLayoutInflater();
            view = inflater.inflate(R.layout.printer_list_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);

        } else {

            holder = (ViewHolder) view.getTag();
        }

        // Bind the view item
        this.bindView(position, holder);

        // Setup the click listener
        view.setOnClickListener((v) -> onItemClicked(position, v));

        // Return the view
        return view;

    }

    /**
     * The printer is looked up at click time, so the listener gets whatever now sits at that
     * position.
     */
    private void onItemClicked(int position, View view) {
        if (listener != null) {
            listener.onPrinterSelected(getPrinter(position));
        }
    }

    /**
     * Assigns the data to the view for the given position within the list
     *
     * @param position The position of the item within the list to view
     * @param holder   Reference to the View Holder object
     */
    private void bindView(final int position, ViewHolder holder) {

        Printer printer = this.getPrinter(position);

        if (printer == null) {

            return;
        }

        // Set the basics
        holder.titleText.setText(printer.getDisplayName());
        // Reads as the type label, " : ", then the status text, for example "<type> : Available".
        holder.descriptionText.setText(getTypeLabel(printer.getPrintTargetType()) + " : " + WifiPrintersFragment.getConnectionStatusText(printer.getDeviceStatus()));

        // Hide the icon
        holder.icon.setVisibility(View.GONE);
    }


    /**
     * Update the printer list
     *
     * @param printers The new printer list
     */
    public void updatePrinters(List<Printer> printers) {

        this.storePrinters(printers);

        this.notifyDataSetChanged();
    }

    /**
     * Returns Printer type label
     *
     * @param type PrintTargetType
     * @return label
     */
    private String getTypeLabel(ConnectionType type) {

        // Without an activity no string can be loaded, so the type part is left empty.
        if (this.activity == null) {

            return "";
        }

        if (type == ConnectionType.WIFI) {

            return this.activity.getString(R.string.wifi);
        } else if (type == ConnectionType.WIFI_DIRECT) {

            return this.activity.getString(R.string.wifi_direct);
        } else {

            return this.activity.getString(R.string.unknown_printer_type);
        }
    }


    /**
     * Store the printer list
     */
    private void storePrinters(List<Printer> printers) {

        this.printers = printers;
    }

    /**
     * View holder for the list view item.  This will improve performance of the list
     * scroll since we don't have to continually hit the layout inflater to load the view
     */
    private static class ViewHolder {
        public TextView titleText;
        public TextView descriptionText;
        public ImageView icon;

        private ViewHolder(View view) {
            titleText = view.findViewById(R.id.printerTitle);
            descriptionText = view.findViewById(R.id.printerDescription);
            icon = view.findViewById(R.id.favoriteIcon);
        }
    }

    /**
     * Package-private, so only classes in this package, such as WifiPrintersFragment, can
     * implement it.
     */
    interface OnPrinterClickListener {
        void onPrinterSelected(Printer printer);
    }

}

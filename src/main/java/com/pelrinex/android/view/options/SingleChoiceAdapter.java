/*
 * Shows a list of strings as radio buttons, with only the row at selectedPosition checked.
 * setItems replaces the list and picks the selection. A click moves selectedPosition and redraws
 * every row, so the old row unchecks. getSelectedItem reports the current choice. The DetailType
 * held as selectionListener is only stored and returned.
 */
package com.pelrinex.android.view.options;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.pelrinex.print.R;

import java.util.ArrayList;
import java.util.List;

public class SingleChoiceAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private Context context;

    private ArrayList<String> items;

    /**
     * Index of the checked row; it starts at 0 and changes only through setItems or a click.
     */
    private int selectedPosition;

    /**
     * Holds a PrintOptionsPanel.DetailType; the adapter only stores it and hands it back.
     */
    private PrintOptionsPanel.DetailType selectionListener;

    public SingleChoiceAdapter(Context context, ArrayList<String> items)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.items = items;
    }

    @Override
    public int getCount()
    {
        // A null list counts as zero rows.
        return items == null? 0 : items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return getItemText(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public String getItemText(int position)
    {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        View view = convertView;

        if(view == null)
        {
            // Inflates a row only when there is no recycled view; the holder is kept as the tag,
            // so recycled rows skip findViewById.
            view = inflater.inflate(R.layout.advanced_finishing_options_single_choice_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        // Rebinds the listener on every call, because a recycled view may now show a different
        // position.
        bindClickListener(holder, position);
        bindView(holder, position);

        return view;
    }

    public void setItems(List<String> list, String currentItem)
    {
        // Copies the list, so later changes to the caller's list don't reach the adapter.
        this.items = new ArrayList<>(list);

        // For example, with the list [A, B, C] and current item "B" this gives 1; with "D" or null
        // it gives 0.
        this.selectedPosition = indexOfItem(currentItem);

        notifyDataSetChanged();
    }

    // Falls back to the first item when the given one is not in the list.
    private int indexOfItem(String item)
    {
        for(int i=0; i<items.size(); i++)
        {
            if(items.get(i).equals(item))
                return i;
        }
        return 0;
    }

    public void setSelectionListener(PrintOptionsPanel.DetailType selectionListener)
    {
        this.selectionListener = selectionListener;
    }

    public PrintOptionsPanel.DetailType getSelectionListener()
    {
        return selectionListener;
    }

    public String getSelectedItem()
    {
        // Returns "Invalid_Item" for a null or empty list; otherwise returns the item at
        // selectedPosition.
        if(items == null || items.isEmpty())
            return "Invalid_Item";
        else
            return items.get(selectedPosition);
    }

    private static class ViewHolder
    {
        RadioButton radioButton;

        private ViewHolder(View view)
        {
            radioButton = view.findViewById(R.id.radioBox);
        }
    }

    private void bindClickListener(ViewHolder holder, int position)
    {
        holder.radioButton.setOnClickListener(view -> onItemClicked(position, view));
    }

    private void onItemClicked(int newItemPosition, View clickedView)
    {
        this.selectedPosition = newItemPosition;

        // For example, with row 0 selected, a click on row 2 sets selectedPosition to 2; the
        // redraw then checks row 2 and unchecks row 0 through bindView.
        notifyDataSetChanged();
    }

    private void bindView(ViewHolder holder, int position)
    {
        holder.radioButton.setText(getItemText(position));
        holder.radioButton.setChecked(position == selectedPosition);
    }
}

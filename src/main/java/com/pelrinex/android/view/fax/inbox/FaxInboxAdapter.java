/*
 * Backs a RecyclerView of fax inbox rows from a list of documents and tracks selected rows in a
 * SparseBooleanArray keyed by list position. Each view holder keeps its adapter, so its clicks and
 * long presses read and change the adapter's selection mode, selection and listener directly. A
 * long press turns selection mode on, and after that each tap toggles a row. Rows removed by a
 * swipe or by takeSelectedItems are handed back as copies with their old positions. insertItems
 * puts them back lowest position first, so each lands at its old index.
 */
package com.pelrinex.android.view.fax.inbox;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrinex.print.R;
import com.pelrinex.print.models.FaxInboxDocument;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.NetworkState;
import com.pelrinex.print.view.touch.ItemTouchAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FaxInboxAdapter extends RecyclerView.Adapter<FaxInboxAdapter.FaxInboxViewHolder> implements ItemTouchAdapter {

    private List<FaxInboxDocument> documents;
    /**
     * Set by a long press in the view holder or by setSelectionMode; while true, a tap toggles the
     * row's selection before the listener hears of the click.
     */
    private boolean selectionMode = false;
    /**
     * Keys are positions in documents, not document ids; toggleSelection removes a key instead of
     * storing false, so the array's size is the count of selected rows.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Held per adapter; the view holder reaches it through its adapter.
     */
    private FaxInboxListener listener;

    /**
     * The list is held as given, so removals and inserts made here act on the caller's list until
     * refreshList swaps in its own copy.
     */
    public FaxInboxAdapter(List<FaxInboxDocument> documents) {
        this.documents = documents;
        selectedItems = new SparseBooleanArray();
    }

    public void setListener(FaxInboxListener listener) {
        this.listener = listener;
    }

    @Override
    public FaxInboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FaxInboxViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_fax_inbox_list_item, parent, false), this);
    }

    @Override
    public void onBindViewHolder(FaxInboxViewHolder holder, int position) {
        holder.dateText.setText(NetworkState.formatDate(getItem(position).getDateTime()));
        holder.pageCountText.setText(("Page Count : " + getItem(position).getPageCount()));
        holder.senderText.setText(("From : " + (AppUtils.isBlank(getItem(position).getSender()) ? "n/a" : getItem(position).getSender())));
        holder.recipientText.setText(("To : " + (AppUtils.isBlank(getItem(position).getRecipient()) ? "n/a" : getItem(position).getRecipient())));

        // Both the activated state and the background are set on every bind because holders are
        // recycled; a reused row would otherwise keep the look of the position it showed before.
        holder.itemView.setActivated(isSelected(position));

        highlightItem(holder.itemView, position);

    }

    @Override
    public void onItemDismiss(int position) {
        LogUtils.log(Log.DEBUG, "RECYCLER VIEW", "onItemDismiss : " + position);
        // Removes the row and shifts the selection keys above it down one, so later rows stay
        // selected; the copy and old position passed to onItemMoved are what insertItem needs to
        // put the row back.
        FaxInboxDocument faxInboxDocument = documents.remove(position);
        removeSelectionAt(position);
        // A new document is filled field by field instead of returning the removed object; only
        // id, date, page count, sender and recipient are carried over.
        FaxInboxDocument fabInboxDocumentToReturn = new FaxInboxDocument();
        fabInboxDocumentToReturn.setDocumentId(faxInboxDocument.getDocumentId());
        fabInboxDocumentToReturn.setDateTime(faxInboxDocument.getDateTime());
        fabInboxDocumentToReturn.setPageCount(faxInboxDocument.getPageCount());
        fabInboxDocumentToReturn.setSender(faxInboxDocument.getSender());
        fabInboxDocumentToReturn.setRecipient(faxInboxDocument.getRecipient());

        if (listener != null) {
            listener.onItemMoved(fabInboxDocumentToReturn, position);
        }
        // Notified after the list and selection have changed, so the RecyclerView sees a count one
        // lower when it asks.
        notifyItemRemoved(position);
    }



    /**
     * Rebuilds the selection to match the list after one removal: the removed position's key is
     * dropped and every greater key moves down one. Example: selected {1, 3, 5}, removing 3 gives
     * {1, 4}.
     */
    private void removeSelectionAt(int position) {
        SparseBooleanArray shifted = new SparseBooleanArray();
        for (int i = 0; i < selectedItems.size(); i++) {
            int key = selectedItems.keyAt(i);
            if (key != position) {
                shifted.put(key > position ? key - 1 : key, selectedItems.valueAt(i));
            }
        }
        selectedItems = shifted;
    }

    /**
     * Removes one row and returns a field copy; it only deletes that position's key without
     * shifting the rest, which holds up when callers take rows from the highest position down.
     */
    private FaxInboxDocument takeItem(int position) {
        FaxInboxDocument faxInboxDocument = documents.remove(position);
        FaxInboxDocument fabInboxDocumentToReturn = new FaxInboxDocument();
        fabInboxDocumentToReturn.setDocumentId(faxInboxDocument.getDocumentId());
        fabInboxDocumentToReturn.setDateTime(faxInboxDocument.getDateTime());
        fabInboxDocumentToReturn.setPageCount(faxInboxDocument.getPageCount());
        fabInboxDocumentToReturn.setSender(faxInboxDocument.getSender());
        fabInboxDocumentToReturn.setRecipient(faxInboxDocument.getRecipient());

        selectedItems.delete(position);
        notifyItemRemoved(position);
        return fabInboxDocumentToReturn;
    }

    /**
     * Walks the selection from the highest key down so each removal leaves the lower positions
     * still to be taken unchanged. Example: with rows 1 and 3 selected, 3 goes first and row 1 is
     * still at 1. The TreeMap keys each copy by its former position in ascending order.
     */
    public Map<Integer, FaxInboxDocument> takeSelectedItems() {
        Map<Integer, FaxInboxDocument> removedItems = new TreeMap<>();
        for (int i = selectedItems.size() - 1; i >= 0; i--) { // remove selected items from documents list
            if (selectedItems.valueAt(i)) {
                int selectedItemPosition = selectedItems.keyAt(i);
                removedItems.put(selectedItemPosition, takeItem(selectedItemPosition));
            }
        }
        return removedItems;
    }

    /**
     * Copies the incoming list so later removals here leave the caller's untouched; null leaves
     * the adapter empty, as getItemCount then returns 0. Any selection is dropped because its
     * positions referred to the old list.
     */
    public void refreshList(ArrayList<FaxInboxDocument> allDocuments) {
        LogUtils.log(Log.DEBUG, "RECYCLER VIEW", "refreshList : ItemSize : " + (allDocuments != null ? allDocuments.size() : 0));
        if (allDocuments != null) {
            documents = new ArrayList<>(allDocuments);
        }else{
            documents = null;
        }
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public FaxInboxDocument getItem(int position) {
        LogUtils.log(Log.DEBUG, "RECYCLER VIEW", "getItem : " + position);
        // Returns null when there is no list or it is empty; otherwise an out-of-range position
        // throws from List.get.
        return (documents == null || documents.isEmpty()) ? null : documents.get(position);
    }

    public void insertItem(FaxInboxDocument faxInboxDocument, int insertPosition) {
        documents.add(insertPosition, faxInboxDocument);
        notifyItemInserted(insertPosition);
    }

    /**
     * Inserts in the map's iteration order, so with the TreeMap from takeSelectedItems the lowest
     * position goes in first. Example: taking rows 1 and 3 from five leaves three, and inserting
     * at 1 and then at 3 rebuilds the original order.
     */
    public void insertItems(Map<Integer, FaxInboxDocument> undoItems) {
        for (Map.Entry<Integer, FaxInboxDocument> item : undoItems.entrySet()) {
            insertItem(item.getValue(), item.getKey());
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public boolean getSelectionMode(){
        return this.selectionMode;
    }

    public boolean isSelected(int position) {
        // SparseBooleanArray.get returns false for a key that is absent.
        return selectedItems.get(position);
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    private void highlightItem(View itemView, int position){
        if(isSelected(position)){
            itemView.setBackgroundResource(R.color.breezy_blue);
        }else{
            itemView.setBackgroundResource(R.drawable.selector_white_bordered_button);
        }
    }

    /**
     * Compares the row count with the number of selection keys: with 4 rows and 2 selected it
     * selects all 4, and a second call clears them.
     */
    public void toggleSelectAll() {
        if (documents.size() == selectedItems.size()) {
            clearSelection();
        } else {
            selectAll();
        }
    }

    private void selectAll() {
        selectedItems.clear();
        for (int i = 0; i < documents.size(); i++) {
            selectedItems.put(i, true);
        }
        notifyItemRangeChanged(0, documents.size());
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyItemRangeChanged(0, documents.size());
    }

    /**
     * Notifies only the selected rows, then clears; the rebinds run later and so draw those rows
     * unselected.
     */
    public void resetSelection() {
        for(int i=0; i<selectedItems.size(); i++)
            notifyItemChanged(selectedItems.keyAt(i));
        if(selectedItems!=null)
            selectedItems.clear();
    }

    /**
     * Documents come back in ascending position order, because SparseBooleanArray keeps its keys
     * sorted.
     */
    public List<FaxInboxDocument> getSelectedItems() {
        List<FaxInboxDocument> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(documents.get(selectedItems.keyAt(i)));
        }
        return items;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    @Override
    public int getItemCount() {
         return (documents == null ? 0 : documents.size());
    }


    /**
     * The holder reads the adapter's private fields, which a nested class may do; it is the click
     * listener for both the row and its icon.
     */
    public static class FaxInboxViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private FaxInboxAdapter adapter;
        private TextView dateText, senderText, recipientText, pageCountText;
        private ImageView oneDriveIcon;

        FaxInboxViewHolder(View itemView, FaxInboxAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            dateText = (TextView) itemView.findViewById(R.id.faxInboxDate);
            pageCountText = (TextView) itemView.findViewById(R.id.faxInboxPageCount);
            oneDriveIcon = (ImageView) itemView.findViewById(R.id.faxInboxOneDriveIcon);
            senderText = (TextView) itemView.findViewById(R.id.faxInboxSender);
            recipientText = (TextView) itemView.findViewById(R.id.faxInboxRecipient);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            oneDriveIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View itemView) {

            // getAdapterPosition returns -1 while a row is being removed or is not yet laid out,
            // so such taps are ignored. In selection mode the tap toggles the row and is still
            // reported; a tap on the icon reports onItemDelete with the position instead of
            // onItemClick.
            if(adapter.selectionMode && getAdapterPosition() != -1){
                adapter.highlightItem(this.itemView, getAdapterPosition());
                adapter.toggleSelection(getAdapterPosition());
            }

            if (adapter.listener != null && getAdapterPosition() != -1) {
                if(itemView.getId() == oneDriveIcon.getId()){
                    adapter.listener.onItemDelete(getAdapterPosition());
                }else{
                    adapter.listener.onItemClick(adapter.getItem(getAdapterPosition()));
                }
            }

        }

        @Override
        public boolean onLongClick(View itemView) {

            // A long press only starts selection. Once selection mode is on, it is consumed and
            // does nothing, as does a long press on a row being removed.
            if(adapter.selectionMode || getAdapterPosition() == -1){
                return true;
            }

            // Turns selection mode on and selects the pressed row, then onSelectionStarted tells
            // the listener the mode has begun.
            adapter.selectionMode = true;
            adapter.highlightItem(itemView, getAdapterPosition());
            adapter.toggleSelection(getAdapterPosition());

            if (adapter.listener != null && getAdapterPosition() != -1) {
                adapter.listener.onSelectionStarted();
            }
            return true;

        }
    }

    /**
     * onItemMoved is fired by a swipe dismiss with a copy of the removed document and its old
     * position; onItemDelete gets only the position of a row whose icon was tapped.
     */
    public interface FaxInboxListener {
        void onItemClick(FaxInboxDocument item);

        void onSelectionStarted();

        void onItemDelete(int position);

        void onItemMoved(FaxInboxDocument item, int position);

    }

}

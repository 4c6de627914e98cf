/*
 * Shows name/value pairs in a RecyclerView and keeps the adapter informed of appended and removed
 * ranges. The list passed in is kept as is, so the caller and the adapter share it.
 */
package de.quavatra.eticketinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemPairsAdapter extends RecyclerView.Adapter<ItemPairsAdapter.ViewHolder> implements Serializable {

    private ArrayList<Passengerviewitempair> itemPairs;

    ItemPairsAdapter(List<Passengerviewitempair> itemList) {
        // The argument must be an ArrayList; any other List type fails this cast with a
        // ClassCastException.
        this.itemPairs = (ArrayList<Passengerviewitempair>) itemList;
    }

    void addItems(List<Passengerviewitempair> newList) {
        // Appending 3 pairs to 5 reports an insertion at positions 5 to 7.
        int start = this.itemPairs.size();
        this.itemPairs.addAll(newList);
        this.notifyItemRangeInserted(start, newList.size());
    }

    void removeItems(List<Passengerviewitempair> list) {
        // removeAll drops every equal element. The notification assumes the removed pairs were the
        // last list.size() entries and each appeared once: with 8 pairs and 2 removed, positions 6
        // and 7 are reported.
        int size = this.itemPairs.size();
        this.itemPairs.removeAll(list);
        this.notifyItemRangeRemoved(size - list.size(), list.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_data_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Passengerviewitempair itemPair = this.itemPairs.get(position);
        holder.dataName.setText(itemPair.getName());
        holder.dataValue.setText(itemPair.getValue());
    }

    @Override
    public int getItemCount() {
        return this.itemPairs.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView dataName, dataValue;

        ViewHolder(View itemView){
            super(itemView);
            this.dataName = itemView.findViewById(R.id.data_name);
            this.dataValue = itemView.findViewById(R.id.data_value);
        }
    }


}

/*
 * Lists Transaction entries in a RecyclerView, each row showing the name and either the time or
 * the date. A tap opens a dialog with name, date and time. The list given to the constructor is
 * used directly, so the caller and the adapter share it.
 */
package de.quavatra.eticketinfo;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder>{

    /**
     * The empty list is replaced at once by the constructor's argument.
     */
    private ArrayList<Transaction> transactions = new ArrayList<>();

    public HistoryAdapter(ArrayList<Transaction> transactions){
        this.transactions = transactions;
    }

    /**
     * Appends without notifying the adapter; the caller must notify it before the row appears.
     */
    public void addTransaction(Transaction transaction){
        this.transactions.add(transaction);
    }

    public Transaction getHistoryTransaction(int index){
        return this.transactions.get(index);
    }

    @Override
    public int getItemCount() {
        return this.transactions.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_history_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Transaction currentTransaction = this.transactions.get(position);
        holder.transactionName.setText(currentTransaction.getTransactionName());
        // Today's date is formatted as dd.MM.yyyy and compared as a string with the stored date. A
        // match shows only the time; any other date shows the date itself.
        Date currentTime = Calendar.getInstance().getTime();
        System.out.println("Current time => "+currentTime);

        // Created on each bind and uses the device's default locale and time zone.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        String formattedDate = df.format(currentTime);

        if (currentTransaction.getTransactionDate().equals(formattedDate)){
            holder.transactionDateTime.setText(currentTransaction.getTransactionTime());
        } else {
            holder.transactionDateTime.setText(currentTransaction.getTransactionDate());
        }



    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView transactionName, transactionDateTime, transactionDate;

        ViewHolder(View itemView){
            super(itemView);

            this.transactionName = itemView.findViewById(R.id.transaction_name);
            this.transactionDateTime = itemView.findViewById(R.id.transaction_date_time);
            this.transactionDate = itemView.findViewById(R.id.transaction_date_time);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, so it reflects the row's current
                    // place, not the position it was bound at.
                    int position = getAdapterPosition(); //This method returns the clicked item position in the list
                    // No position while the list changes.
                    if (position == RecyclerView.NO_POSITION) return;
                    // Looked up in the shared list at click time, so an appended entry is found
                    // once its row exists.
                    Transaction currentTransaction = transactions.get(position);
                    Dialog historyInfoDialog = new Dialog(itemView.getContext());
                    historyInfoDialog.setContentView(R.layout.dialog_history_item_info);


                    TextView transactionName = historyInfoDialog.findViewById(R.id.title);
                    TextView transactionDate = historyInfoDialog.findViewById(R.id.transaction_date_value);
                    TextView transactionTime = historyInfoDialog.findViewById(R.id.transaction_time_value);

                    transactionName.setText(currentTransaction.getTransactionName());
                    transactionDate.setText(currentTransaction.getTransactionDate());
                    transactionTime.setText(currentTransaction.getTransactionTime());

                    Button closeButton = historyInfoDialog.findViewById(R.id.schliessen_button);
                    // The window layout is changed after show(): the width fills the screen and
                    // the height follows the content.
                    historyInfoDialog.show();
                    // custom width
                    historyInfoDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // Dismissing only closes this dialog; a new one is built on every tap.
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            historyInfoDialog.dismiss();
                        }
                    });
                }
            });

        }
    }
}

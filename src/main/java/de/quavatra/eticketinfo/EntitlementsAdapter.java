/*
 * Shows a list of ticket entitlements as cards, each with a logo chosen from the entitlement's
 * organisation id, a red warning header when its status or validity dates make it invalid, and a
 * nested list of label/value pairs that expands when the footer is tapped. The constructor marks
 * every row collapsed and sorts the list in descending order. onCreateViewHolder stores the
 * parent's context, which onBindViewHolder then uses to build views and look up colours. Each bind
 * reads the row's expand flag to choose the nested list contents and the arrow angle, and the
 * footer's click listener animates the nested list's height and then flips that flag.
 */
package de.quavatra.eticketinfo;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the caller's list itself rather than a copy, so the sort in the constructor also reorders
 * the caller's list.
 */
public class EntitlementsAdapter extends RecyclerView.Adapter<EntitlementsAdapter.ViewHolder> {
    private ArrayList<Entitlement> entitlements;

    /**
     * Expanded flag per adapter position; get returns false for any position never stored, so
     * unknown rows count as collapsed.
     */
    private SparseBooleanArray expandState = new SparseBooleanArray();
    /**
     * Maps an organisation key to the organisation id strings that select its logo;
     * onBindViewHolder searches every array for the entitlement's id.
     */
    private Map<String, String[]> imageHolderDictionary = new HashMap<>();
    /**
     * Result of the last lookup, shared by all binds; each bind either overwrites it with a
     * matching key or clears it to the empty string.
     */
    private String orgIconId ="";
    /**
     * Set in onCreateViewHolder, so it is null until the first holder exists; all view building
     * and colour lookups in onBindViewHolder depend on that order.
     */
    Context context;

    /**
     * Caches one card's child views and a single rotation animator for its expand arrow.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageview;
        private RecyclerView recyclerView;
        TextView ticketName, label1, label2;
        RelativeLayout ticketFooter;
        View buttonView;
        ObjectAnimator buttonRotation;


        ViewHolder(View ticketView) {
            super(ticketView);
            imageview = ticketView.findViewById(R.id.ticket_icon_id);
            recyclerView = ticketView.findViewById(R.id.ticket_fixed_layout);
            label1 = ticketView.findViewById(R.id.ticket_label_1);
            label2 = ticketView.findViewById(R.id.ticket_label_2);
            ticketName = ticketView.findViewById(R.id.ticket_Name);
            buttonView = ticketView.findViewById(R.id.button_icon);
            // Created once per holder; rotateButton replaces its start and end values before every
            // run.
            buttonRotation = ObjectAnimator.ofFloat(buttonView, "rotation", 0.0f, 180f);
            ticketFooter = ticketView.findViewById(R.id.ticket_footer);
        }

        /**
         * Turns the arrow half a turn away from the angle that matches the given expanded flag:
         * true animates 180 to 0, false animates 0 to 180.
         */
        void rotateButton(boolean value) {
            float from = value ? 180f : 0.0f;
            float to = from + 180f;
            // Wraps the end angle into 0..359, so 180 + 180 becomes 0, the same angle
            // onBindViewHolder sets for a collapsed row.
            to = to % 360;
            buttonRotation.setFloatValues(from, to);
            buttonRotation.setDuration(500);
            buttonRotation.start();
        }
    }

    // Pass in the Ticket array into the constructor
   EntitlementsAdapter(ArrayList<Entitlement> entitlements) {
        // Stores false for positions 0 to size-1, so every row starts collapsed.
        int i = 0;
        for(Entitlement elem : entitlements){
           expandState.append(i,false);
           i++;
       }
        this.entitlements = entitlements;

        // Each key lists the organisation ids whose entitlements get that key's logo; if an id sat
        // in two arrays, the key the HashMap iterates last would win.
        imageHolderDictionary.put("avv_id", new String[] {"38840", "6072"});
        imageHolderDictionary.put("vrs_id", new String[] {"102", "32870"});
        imageHolderDictionary.put("vrr_id", new String[] {"70", "32838"});
        imageHolderDictionary.put("nrw_id", new String[] {"6212", "38980", "2", "32770"});
        imageHolderDictionary.put("westfalen_id", new String[] {"77","32845"});
        imageHolderDictionary.put("ivu_id", new String[] {"39050","39051","39052"});
        imageHolderDictionary.put("db_id", new String[] {"6262","39030","6263","39031","6260","39028"});
        // "ticket_id" -> default is set below
        Collections.sort(this.entitlements, Collections.reverseOrder(new Comparator<Entitlement>() {
            @Override
            public int compare(Entitlement left, Entitlement right) {
                return left.compareTo(right);
            }
        }));
    }


    @Override
    public int getItemCount() {
        // The row count follows the list directly; the adapter never adds or removes entitlements
        // itself.
        return entitlements.size();
    }

    @Override
    public EntitlementsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false: the RecyclerView attaches the card itself, while the parent still
        // supplies its layout params.
        View ticketView = inflater.inflate(R.layout.layout_entitlement, parent, false);

        // Return a new holder instance
        context = parent.getContext();
        // The context stored just above is what onBindViewHolder later uses to create views and
        // resolve colours.
        return new ViewHolder(ticketView);
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Get the data model based on position
        final Entitlement entitlement = entitlements.get(position);


        // All texts are set on every bind because a reused holder still shows the previous row's
        // values.
        holder.ticketName.setText(entitlement.getTicketname());
        holder.label1.setText(entitlement.getLabel1());
        holder.label2.setText(entitlement.getLabel2());

        // Checks the organisation id against every array; containsOrg records whether any array
        // held it.
        String value = entitlement.getPvorgid();
        boolean containsOrg = false;
        for (String iconKey : imageHolderDictionary.keySet()) {
            if (Arrays.asList(imageHolderDictionary.get(iconKey)).contains(value)) {
               orgIconId = iconKey;
               containsOrg = true;
            }
        }
        // Without a match the field is cleared here, because it still holds the key from the
        // previous bind.
        orgIconId = containsOrg ? orgIconId :  "";


        // red warning frame for invalid entitlements.
        List<String> statusList = Arrays.asList("gesperrt", "zur\u00fcckgenommen");
        // For a blocked or revoked status, the card is tinted red and gets an added header showing
        // the status text and a cross icon; the holder is then kept out of recycling so this card
        // is not reused for another position.
        if (statusList.contains(entitlement.getStatus())) {
            LinearLayout layout = holder.itemView.findViewById(R.id.ent_layout);
            layout.setBackgroundColor(ContextCompat.getColor(context,R.color.red_50));
            LinearLayout headerLayout = new LinearLayout(context);
            headerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            headerLayout.setOrientation(LinearLayout.HORIZONTAL);

            headerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.red_900));
            // Paddings and sizes in these header views are raw pixels, not dp.
            headerLayout.setPadding(50,8,8,8);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(40,40);
            iconParams.gravity = Gravity.CENTER_VERTICAL;
            ImageView image = new ImageView(context);
            image.setPadding(1,1,1,1);
            image.setImageResource(R.drawable.ic_x_big);
            TextView status = new TextView(context);
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            statusParams.gravity = Gravity.CENTER_VERTICAL;
            status.setPadding(40,0,0,0);
            status.setLayoutParams(statusParams);
            status.setText(entitlement.getStatus());
            status.setTextSize(20);
            status.setTextColor(Color.WHITE);
            headerLayout.addView(image);
            headerLayout.addView(status);
            layout.addView(headerLayout);
            holder.setIsRecyclable(false);
        }

        // red warning frame for date timed invalid tickets
        else {
            // label1 is read as the start of validity and label2 as its end, both in
            // day.month.year hour:minute by default.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy");
            Date currentTime = Calendar.getInstance().getTime();
            String currentTimeStr = sdf.format(currentTime);
            try {
                String dateString1 = entitlement.getLabel1();
                String dateString2 = entitlement.getLabel2();
                // When either label has no colon, and so no time part, both labels and the current
                // time are compared at day granularity using the date-only format.
                if(dateString1 != null && dateString2 != null && !dateString1.contains(":") | !dateString2.contains(":")){
                    sdf = sdf2;
                    currentTimeStr = sdf2.format(currentTime);
                }
                // The card is marked when the start lies after now or the end lies before now.
                // Example: a date-only end label for yesterday parses to yesterday's midnight,
                // which is before today's midnight, so the header appears, while an end label for
                // today is not before and the card stays unmarked. A label that does not fit the
                // chosen pattern throws ParseException.
                if (sdf.parse(dateString1).after(sdf.parse(currentTimeStr)) || sdf.parse(dateString2).before(sdf.parse(currentTimeStr))) {
                    LinearLayout layout = holder.itemView.findViewById(R.id.ent_layout);
                    layout.setBackgroundColor(ContextCompat.getColor(context, R.color.red_50));
                    LinearLayout headerLayout = new LinearLayout(context);
                    headerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    headerLayout.setOrientation(LinearLayout.HORIZONTAL);

                    headerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.red_900));
                    headerLayout.setPadding(50, 8, 8, 8);
                    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(40,40);
                    iconParams.gravity = Gravity.CENTER_VERTICAL;
                    ImageView image = new ImageView(context);
                    image.setPadding(1, 1, 1, 1);
                    image.setImageResource(R.drawable.ic_c_big);
                    TextView status = new TextView(context);
                    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    statusParams.gravity = Gravity.CENTER_VERTICAL;
                    status.setPadding(40, 0, 0, 0);
                    status.setLayoutParams(statusParams);
                    // This header matches the status case but uses a different icon and a fixed
                    // text.
                    status.setText("Zeitlich ungueltig");
                    status.setTextSize(20);
                    status.setTextColor(Color.WHITE);
                    headerLayout.addView(image);
                    headerLayout.addView(status);
                    layout.addView(headerLayout);
                    // As in the status case, the card is kept out of recycling so its added header
                    // stays with this entitlement.
                    holder.setIsRecyclable(false);
                }
            } catch (ParseException e) {
                // Unparsable labels are only logged, and the card is shown without a warning.
                e.printStackTrace();
            }
        }


        // Picks the logo from the key found above; the empty string falls through to the generic
        // ticket icon.
        switch (orgIconId) {
            case "ivu_id":
                holder.imageview.setBackgroundResource(R.drawable.ic_ivu_traffic_technologies_logo);
                break;
            case "avv_id":
                holder.imageview.setBackgroundResource(R.drawable.ic_avv);
                break;
            case "vrs_id":
                holder.imageview.setBackgroundResource(R.drawable.ic_vrs);
                break;
            case "nrw_id":
                holder.imageview.setBackgroundResource(R.drawable.ic_busse_und_bahnen);
                break;
            case "vrr_id":
                holder.imageview.setBackgroundResource(R.drawable.ic_vrr);
                break;
            case "westfalen_id":
                holder.imageview.setBackgroundResource(R.drawable.ic_westfalentarif);
                break;
            case "db_id":
                holder.imageview.setBackgroundResource(R.drawable.ic_db);
                break;
            default: holder.imageview.setBackgroundResource(R.drawable.ic_ticket);
        }

        final RecyclerView recyclerView = holder.recyclerView;
        // The expand animation fixes the list's height; a reused holder measures its own items.
        recyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The arrow shows the row's stored state, not the one its holder last showed.
        holder.buttonView.setRotation(expandState.get(position) ? 180f : 0f);
        // Collapsed rows show only the fixed items; expanded rows append the extended items, which
        // match what the click handler adds or removes.
        List<Passengerviewitempair> mapKeyValueList = new ArrayList<>(entitlement.getFixedItems());
        if (expandState.get(position)){
            mapKeyValueList.addAll(entitlement.getExtendedItems());
        }

        // Each bind gets a new inner adapter built on a fresh list, so toggling the row changes
        // that copy and not the entitlement's fixed-items list.
        recyclerView.setAdapter(new ItemPairsAdapter(mapKeyValueList));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The listener captures this bind's entitlement and nested list, but reads the holder's
        // position at click time, because the position given to this bind can change later.
        holder.ticketFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int layout_position = holder.getAdapterPosition();
                final boolean isExpanded = expandState.get(layout_position);
                // This is null only if no adapter is set; in that case no items change, but the
                // arrow still turns and the flag still flips.
                ItemPairsAdapter adapter = (ItemPairsAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    if (isExpanded) {
                        adapter.removeItems(entitlement.getExtendedItems());
                    } else {
                        adapter.addItems(entitlement.getExtendedItems());
                    }

                    // Workaround to make RecyclerView know it has new height;
                    // on IndexOutOfBoundsException the data set is refreshed and measured again.
                    try {
                        // Measures with the current width as an upper bound and unlimited height,
                        // so getMeasuredHeight returns the height the list wants for its new
                        // contents.
                        recyclerView.measure(
                                View.MeasureSpec.makeMeasureSpec(
                                        recyclerView.getWidth(), View.MeasureSpec.AT_MOST
                                ), View.MeasureSpec.makeMeasureSpec(
                                        0, View.MeasureSpec.UNSPECIFIED
                                )
                        );
                    } catch (IndexOutOfBoundsException ioobe) {
                        // Refreshes every row so the layout works from the adapter's current items
                        // before measuring again.
                        adapter.notifyDataSetChanged();
                        recyclerView.measure(
                                View.MeasureSpec.makeMeasureSpec(
                                        recyclerView.getWidth(), View.MeasureSpec.AT_MOST
                                ), View.MeasureSpec.makeMeasureSpec(
                                        0, View.MeasureSpec.UNSPECIFIED
                                )
                        );
                    }


                    // Animates from the on-screen height to the measured height over 500 ms,
                    // writing each frame as a fixed height; the next bind resets it to
                    // WRAP_CONTENT.
                    ValueAnimator animator = ValueAnimator.ofInt(recyclerView.getHeight(), recyclerView.getMeasuredHeight());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int val = (Integer) valueAnimator.getAnimatedValue();
                            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                            layoutParams.height = val;
                            recyclerView.setLayoutParams(layoutParams);
                        }
                    });
                    animator.setDuration(500);
                    animator.start();
                }

                // Uses the state from before the toggle: a collapsed row animates 0 to 180, and an
                // expanded row animates 180 to 0.
                holder.rotateButton(isExpanded);

                // Stored under the click-time position, so the next bind of that row rebuilds the
                // same expanded or collapsed contents.
                expandState.put(layout_position, !isExpanded);
            }
        });
    }
}

/*
 * Shows the entitlements passed in its arguments as a vertical list, together with an empty-view
 * message chosen from three flags. newInstance packs the list and the flags into a Bundle.
 * onCreate reads them back and builds the adapter once, and onCreateView attaches that adapter to
 * a freshly inflated list and decides the empty view's text and visibility.
 */
package de.quavatra.eticketinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class EntitlementsFragment extends Fragment {

    private EntitlementsAdapter mEntitlementsAdapter;
    private ArrayList<Entitlement> entitlements;
    /**
     * Filled in onCreate and unboxed in onCreateView, so onCreateView relies on onCreate having
     * run first.
     */
    private Boolean isUIC918;
    private Boolean noticket_passengerview;
    private Boolean validTicket;
    Integer imageholder;


    // Store instance variables

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance; the adapter built below sorts this list
        // instance in place.
        entitlements = (ArrayList<Entitlement>) getArguments().getSerializable("entitlements");
        isUIC918 = getArguments().getBoolean("isUIC918");
        noticket_passengerview = getArguments().getBoolean("noticket_passengerview");
        validTicket = getArguments().getBoolean("validTicket");

        mEntitlementsAdapter = new EntitlementsAdapter(entitlements);
    }

    // Inflate the view for the fragment based on layout XML
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View entitlementsLayout = inflater.inflate(R.layout.fragment_entitlements, container, false);
        RecyclerView mRecyclerViewTickets = entitlementsLayout.findViewById(R.id.tickets_list);

        RecyclerView.LayoutManager layoutmanager = new LinearLayoutManager(getActivity());
        // Auto-measure is switched off before the adapter is attached, so the layout manager does
        // not size the list from its children.
        layoutmanager.setAutoMeasureEnabled(false);
        mRecyclerViewTickets.setLayoutManager(layoutmanager);
        mRecyclerViewTickets.setAdapter(mEntitlementsAdapter);

        TextView mEmptyRecycler = entitlementsLayout.findViewById(R.id.empty_view);

        // The UIC case sets its own text, while the passenger-view-only case shows whatever text
        // the layout already gives the empty view.
        if(isUIC918 && noticket_passengerview) {
            mEmptyRecycler.setText("UIC Barcodes werden in der Fahrgastansicht noch nicht vollständig unterstützt.");
            mEmptyRecycler.setVisibility(View.VISIBLE);
        } else if (noticket_passengerview) {
            mEmptyRecycler.setVisibility(View.VISIBLE);
        }

        // Checked after the passenger-view cases, so this text replaces either of theirs.
        if(validTicket == false){
            mEmptyRecycler.setText("kein gültiges Ticket");
            mEmptyRecycler.setVisibility(View.VISIBLE);

        }

        // An empty list shows the empty view with whatever text the checks above left in it.
        if (entitlements.isEmpty()) {
            entitlementsLayout.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }
        return entitlementsLayout;
    }


    /**
     * onCreate reads exactly these four keys back, so a fragment created without this method has
     * no arguments to read; a null Boolean passed here throws when it is unboxed for putBoolean.
     */
    public static EntitlementsFragment newInstance(ArrayList<Entitlement> entitlements, Boolean isUIC918, Boolean noticket_passengerview, Boolean validTicket) {

        EntitlementsFragment entitlementsFragment = new EntitlementsFragment();
        Bundle args = new Bundle();
        args.putSerializable("entitlements", entitlements);
        args.putBoolean("isUIC918", isUIC918);
        args.putBoolean("noticket_passengerview", noticket_passengerview);
        args.putBoolean("validTicket", validTicket);
        entitlementsFragment.setArguments(args);

        return entitlementsFragment;
    }




}

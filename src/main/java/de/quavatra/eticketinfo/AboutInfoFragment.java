/*
 * Shows a list of AboutInfoElement entries in a RecyclerView, each with a logo, a heading and an
 * HTML body. newInstance stores the list in the argument Bundle as parcelables, and onCreate reads
 * it back from there, so the list is restored when the fragment is recreated. onCreateView
 * inflates the RecyclerView and attaches the inner adapter. The adapter binds each element to a
 * view holder and opens the element's URL in a browser when its link area is tapped.
 */
package de.quavatra.eticketinfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class AboutInfoFragment extends Fragment {

	private static final String TAG = "AboutInfoFragment";
    /**
     * Prefixing with the simple class name gives the key
     * "AboutInfoFragment.ARGUMENT_KEY_INFO_LIST".
     */
    private static final String ARGUMENT_KEY_INFO_LIST = AboutInfoFragment.class.getSimpleName() + ".ARGUMENT_KEY_INFO_LIST";
    private ArrayList<AboutInfoElement> infoList;
    private RecyclerView root;

    public static AboutInfoFragment newInstance(final ArrayList<AboutInfoElement> infoList) {
        final AboutInfoFragment aboutInstance = new AboutInfoFragment();
        Bundle args = new Bundle();
        // The list travels in the arguments Bundle rather than a field, so the framework can hand
        // it back after recreation; this requires AboutInfoElement to be Parcelable.
        args.putParcelableArrayList(ARGUMENT_KEY_INFO_LIST, infoList);
        aboutInstance.setArguments(args);
        return aboutInstance;
    }
	
	/**
	 * The framework re-creates fragments through this public no-argument constructor, so all data
	 * has to come through the arguments.
	 */
	public AboutInfoFragment() {	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the fragment was created through newInstance. Without arguments,
        // getArguments() returns null.
        infoList = getArguments().getParcelableArrayList(ARGUMENT_KEY_INFO_LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The root of fragment_about_info must itself be a RecyclerView, because it is cast
        // directly.
        root = (RecyclerView) inflater.inflate(R.layout.fragment_about_info, container, false);
        setupRecyclerView();
        return root;
    }

    private void setupRecyclerView() {
        CompanyInfoRecyclerAdapter compAdapter = new CompanyInfoRecyclerAdapter(infoList);
        // With nested scrolling off, the list does not take part in nested scrolling with its
        // parent, so the surrounding scroll container handles the scrolling.
        root.setNestedScrollingEnabled(false);
        root.setAdapter(compAdapter);
        root.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private class CompanyInfoRecyclerAdapter extends RecyclerView.Adapter<CompanyInfoRecyclerAdapter.AboutInfoViewHolder>{

        /**
         * This is the same list reference the fragment read from its arguments, not a copy.
         */
        private ArrayList<AboutInfoElement> infoList;

        CompanyInfoRecyclerAdapter(ArrayList<AboutInfoElement> infoList){
            this.infoList = infoList;
        }

        @Override
        public AboutInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AboutInfoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_about, parent, false));
        }

        @Override
        public void onBindViewHolder(AboutInfoViewHolder holder, int position) {
            final Context context = holder.logo.getContext();
            final AboutInfoElement info = infoList.get(position);
            // The drawable is resolved by name at runtime; for example, an imageName of "logo"
            // looks up "@drawable/logo". getIdentifier returns 0 when no drawable has that name.
            final int drawableId = context.getResources().getIdentifier("@drawable/" + info.getImageName(), null, context.getPackageName());
            holder.logo.setImageResource(drawableId); // adding the image to the layout
            // OnClickListener gets set to the entire linear layout
            holder.webLinklayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URL is read when the tap happens; a null or empty URL makes the tap do
                    // nothing.
                    final String url = info.getUrl();
                    if(url==null || url.isEmpty()){ return;}
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    context.startActivity(browserIntent);
                }
            });
            // add the remaining dynamic content
            holder.aboutInfoHeader.setText(info.getName());
            // A WebView renders HTML, where plain newlines collapse, so each newline is replaced
            // by a break tag. For example, "a\nb" becomes "a</br>b".
            holder.aboutInfoText.loadData(info.getText().replaceAll("\\n","</br>"), "text/html; charset=UTF-8","UTF-8");
        }

        @Override
        public int getItemCount() {
            return infoList.size();
        }

        class AboutInfoViewHolder extends RecyclerView.ViewHolder{
            /**
             * The views are looked up once per holder and then reused on every bind.
             */
            final ImageButton logo;
            final LinearLayout webLinklayout;
            final TextView aboutInfoHeader;
            final WebView aboutInfoText;

            AboutInfoViewHolder(View layout){
                super(layout);
                logo = layout.findViewById(R.id.homepageButton);
                this.webLinklayout = layout.findViewById(R.id.homepage);
                this.aboutInfoHeader = layout.findViewById(R.id.companyHeader);
                this.aboutInfoText = layout.findViewById(R.id.companyTextView);
                aboutInfoText.getSettings();
                aboutInfoText.setBackgroundColor(Color.TRANSPARENT); // Background should match the background colour of the design elements
            }
        }

    }

}

/*
 * Shows one card. newInstance packs the detail pairs and the transaction list into the fragment's
 * arguments, onCreate reads them back and builds the history adapter, and onCreateView fills the
 * layout. The history list is a RecyclerView fed by that adapter. The first four details fill the
 * status, validity start, validity end and card number. A red banner is added when the status
 * marks the card blocked or revoked, and another when the current time lies outside the validity
 * range, so both banners can appear together.
 */
package de.quavatra.eticketinfo

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Calendar

import org.jetbrains.anko.leftPadding

/**
 * A simple [Fragment] subclass.
 */
class CardFragment : Fragment() {
    /**
     * Created in onCreate from the transactions argument, so it exists before onCreateView
     * attaches it to the list.
     */
    private lateinit var mHistoryAdapter: HistoryAdapter
    companion object {
        /**
         * The data goes into the arguments Bundle so the framework can recreate the fragment with
         * it. putSerializable keeps the lists only if their elements are Serializable too.
         */
        fun newInstance(
                details: ArrayList<Passengerviewitempair>,
                transactions: ArrayList<Transaction>
        ): CardFragment {
            val fragment = CardFragment()
            val args = Bundle()
            args.putSerializable("details", details)
            args.putSerializable("transactions", transactions)
            fragment.setArguments(args)
            return fragment
        }
    }

    private lateinit var details : ArrayList<Passengerviewitempair>
    private lateinit var transactions : ArrayList<Transaction>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These are unchecked casts. Arguments must be present, which holds when the fragment is
        // built through newInstance; otherwise !! throws.
        transactions = arguments!!.getSerializable("transactions") as ArrayList<Transaction>
        details = arguments!!.getSerializable("details") as ArrayList<Passengerviewitempair>
        mHistoryAdapter = HistoryAdapter(transactions)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_card, container, false)
        val list: RecyclerView = view.findViewById(R.id.history_list)
        val dividerItemDecoration = DividerItemDecoration(container!!.context, DividerItemDecoration.VERTICAL)
        val context = activity
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = mHistoryAdapter
        // Nested scrolling is off, and the over-scroll effect never shows for this list.
        list.isNestedScrollingEnabled = false;
        list.overScrollMode = View.OVER_SCROLL_NEVER;
        list.setHasFixedSize(true);

        // With fewer than four details, the status, dates and card number keep their layout
        // defaults and neither banner is checked. Indices 0 to 3 are status, valid from, valid
        // until and card number.
        if (details.size < 4) return view;
        val cardstatus = view.findViewById<TextView>(R.id.card_status);
        cardstatus.setText(details[0].value);
        val validfrom = view.findViewById<TextView>(R.id.valid_from);
        validfrom.setText(details[1].value);
        val validuntil = view.findViewById<TextView>(R.id.valid_until);
        validuntil.setText(details[2].value);
        val cardnr = view.findViewById<TextView>(R.id.card_nr);
        cardnr.setText(details[3].value);
        // This is an exact, case-sensitive match against the German status texts for blocked and
        // revoked.
        val invalid_states = arrayOf("gesperrt", "zur\u00fcckgenommen")
        if (invalid_states.contains(details[0].value)) {
            val card_layout = view.findViewById<LinearLayout>(R.id.card_layout)
            card_layout.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.red_50, null))
            // This banner is built in code as a dark red horizontal row with a cross icon and the
            // status text. It is appended at the end of card_layout.
            val header_layout = LinearLayout(requireContext())
            header_layout.layoutParams =
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            header_layout.orientation = LinearLayout.HORIZONTAL
            header_layout.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.red_900, null))
            header_layout.setPadding(50, 8, 8, 8)
            val icon = ImageView(requireContext())
            val iconParam: LinearLayout.LayoutParams = LinearLayout.LayoutParams(40, 40)
            iconParam.gravity = Gravity.CENTER_VERTICAL
            icon.setPadding(1, 1, 1, 1)
            icon.setImageResource(R.drawable.ic_x_big)
            val textView = TextView(requireContext())
            val param: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            param.gravity = Gravity.CENTER_VERTICAL
            textView.leftPadding = 40
            textView.setLayoutParams(param)
            textView.setText(details[0].value)
            textView.setTextSize(20f)
            textView.setTextColor(Color.WHITE)
            header_layout.addView(icon)
            header_layout.addView(textView)
            card_layout.addView(header_layout)
        }
        // Both validity strings must match this pattern, or parse throws ParseException.
        // Formatting the current time and parsing it again drops the seconds, so 14:37:52 compares
        // as 14:37.
        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm")
        val currentDate = Calendar.getInstance()
        val dateTime = sdf.format(currentDate.time)
        val validFrom =  sdf.parse(details[1].value);
        // Returns without a banner when the current time lies within the validity range, both ends
        // included. For example, a valid-until time equal to the current minute still counts as
        // valid.
        if (!(validFrom.after(sdf.parse(dateTime)) || sdf.parse(details[2].value).before(sdf.parse(dateTime)))) return view;
        val card_layout = view.findViewById<LinearLayout>(R.id.card_layout);
        card_layout.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.red_50, null));
        val header_layout = LinearLayout(requireContext());
        header_layout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        header_layout.orientation = LinearLayout.HORIZONTAL;
        header_layout.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.red_900, null));
        header_layout.setPadding(50, 8, 8, 8);
        val icon = ImageView(requireContext());
        val iconParam: LinearLayout.LayoutParams = LinearLayout.LayoutParams(40, 40);
        iconParam.gravity = Gravity.CENTER_VERTICAL;
        icon.setPadding(1, 1, 1, 1);
        // The time banner uses a different icon and the fixed text set below; otherwise it has the
        // same layout as the status banner.
        icon.setImageResource(R.drawable.ic_c_big)
        val textView = TextView(requireContext());
        val param: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        param.gravity = Gravity.CENTER_VERTICAL;
        textView.leftPadding = 40;
        textView.setLayoutParams(param);
        textView.text = "Zeitlich ungueltig"
        textView.setTextSize(20f);
        textView.setTextColor(Color.WHITE);
        header_layout.addView(icon);
        header_layout.addView(textView);
        card_layout.addView(header_layout);

        return view;
    }

}

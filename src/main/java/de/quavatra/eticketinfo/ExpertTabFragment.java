/*
 * Shows one or more Expertviewitem records as an expandable tree in a RecyclerView, with search
 * and stepping through the hits. onCreate reads the item list from the arguments and builds the
 * top-level roots for each item: a parsed-data root if one exists, an error root if there is an
 * error, an APDU root if there are APDUs, and a serialized-data root. It wraps these roots in a
 * TreeViewAdapter. onCreateView then attaches that adapter, a custom divider decoration and one
 * reusable smooth scroller. searchItems runs SearchHandler over every root on a background task.
 * handleSearchResult then expands each hit's path, and scrollNext/scrollPrev move the highlight
 * using the shared currIndex, currNode and canScroll.
 */
package de.quavatra.eticketinfo;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ExpertTabFragment extends Fragment implements Serializable, OnExpandCollapseListener {

    /**
     * Created in onCreate only when arguments are present; onCreateView, refresh and the scroll
     * methods all use it.
     */
    private TreeViewAdapter mAdapter;
    /**
     * Top-level roots in display order; for each item this is the parsed root, then the error
     * root, then the APDU root, then the meta root, where present.
     */
    private ArrayList<TreeNode> mNodes;
    ArrayList<Expertviewitem> tabItems;
    private RecyclerView mRecyclerView;
    /**
     * Null until the first search finishes; afterwards replaced on the main thread by
     * onPostExecute.
     */
    private ArrayList<TreeNode> searchResult;
    /**
     * Running counter into searchResult; -1 makes the first scrollNext land on hit 0. scrollNext
     * lets it grow past the size and takes it modulo the size.
     */
    private int currIndex = -1;
    /**
     * Hit that is highlighted now; it is unselected before the next hit is selected.
     */
    private TreeNode currNode;
    private RecyclerView.SmoothScroller mSmoothScroller;
    /**
     * True means the next collapseAll call expands; it starts true because roots begin mostly
     * collapsed.
     */
    private boolean collapsed = true;
    /**
     * False while the smooth scroller runs; scrollNext/scrollPrev still move the highlight but
     * start no overlapping scroll.
     */
    private boolean canScroll = true;
    /**
     * Taken from the first item whose getE8 is non-null; later items cannot overwrite it.
     */
    private String e8;

    public boolean isCollapsed() {
        return collapsed;
    }

    public String getE8() {
        return e8;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ExpertTabFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {

            // Unchecked cast; it relies on newInstance having stored an ArrayList of
            // Expertviewitem under "tabItems".
            tabItems = (ArrayList<Expertviewitem>) args.getSerializable("tabItems");
            // generate nodes
            mNodes = new ArrayList<>();
            // Each item contributes two to four roots, so three items can yield up to twelve
            // entries in mNodes.
            for (Expertviewitem item : tabItems) {
                // extract E8 info
                if (e8 == null)
                    e8 = item.getE8();
                // build apdus node
                List<ExpertNodeInterface> children = new ArrayList<>(item.getApdus());

                // The APDU list is copied into a fresh list, wrapped in an "APDUs" inner node and
                // converted recursively, so each APDU becomes a child TreeNode.
                TreeNode<ExpertNodeInterface> apdusNode =
                        convertToNode(new Innernode(null, "APDUs", children));

                // build meta data node
                TreeNode<ExpertNodeInterface> metaNode = createSingletonRootNodeWithContent(
                        "Serialisierte Daten", "Rohdaten", "Hex", item.getBase16());
                // The meta flag excludes these roots from the separator line, the 48 px group gap
                // and collapseAll, and it suppresses the closing line under their lone leaf.
                apdusNode.setMeta(true);
                metaNode.setMeta(true);

                // Create a node for the parsed item
                ExpertNodeInterface parsed = item.getParsed();
                // With parsed data only the parsed root opens; without it the APDU and meta roots
                // open instead, so the tab never shows only closed headers.
                if (parsed != null) {
                    TreeNode<ExpertNodeInterface> parsedNode = convertToNode(parsed);
                    parsedNode.expand();
                    mNodes.add(parsedNode);
                } else {
                    // Expand apdus and meta data nodes since there were no parsed values
                    apdusNode.expand();
                    metaNode.expand();
                }

                // In case of error, create a node with the error message
                if (item.getError() != null) {
                    // The error root is added after the parsed root and before the APDU and meta
                    // roots.
                    TreeNode<ExpertNodeInterface> errorNode = createSingletonRootNodeWithContent("Error", "Message", "String", item.getError());
                    errorNode.expand();
                    mNodes.add(errorNode);
                }
                // Add nodes that contain meta information
                if (children.size() > 0) mNodes.add(apdusNode);
                // The meta root is added for every item, even when the APDU root was skipped
                // because it had no children.
                mNodes.add(metaNode);
            }

            // create adapter
            mAdapter = new TreeViewAdapter(
                    mNodes, Arrays.asList(new LeafNodeBinder(), new InnerNodeBinder()));
            mAdapter.setOnTreeNodeListener(new TreeViewAdapter.OnTreeNodeListener() {
                @Override
                public boolean onClick(TreeNode treeNode, RecyclerView.ViewHolder holder) {
                    // Only a Leafnode sitting on a childless TreeNode opens a LeafDialog; an
                    // Innernode with children only triggers the arrow animation through onToggle.
                    if (treeNode.getContent() instanceof Leafnode && treeNode.isLeaf()) {
                        new LeafDialog((Leafnode) treeNode.getContent()).show(getActivity().getFragmentManager(), "InfoDialog");
                    } else if (treeNode.getContent() instanceof Innernode && !treeNode.isLeaf()) {
                        // Passes the opposite of the current expand flag, so the arrow turns
                        // toward the state the click produces.
                        onToggle(!treeNode.isExpand(), holder);
                    }
                    return false;
                }

                @Override
                public void onToggle(boolean isExpand, RecyclerView.ViewHolder holder) {
                    if (holder instanceof InnerNodeBinder.ViewHolder) {
                        // Rotate arrow
                        ImageView ivArrow = ((InnerNodeBinder.ViewHolder) holder).getImage();

                        // Rotation is relative, so +180 followed by -180 returns the arrow to its
                        // starting angle; repeated toggles alternate between two orientations.
                        int rotateDegree = isExpand ? 180 : -180;
                        ivArrow.animate().rotationBy(rotateDegree).start();
                    }
                }
            });
        }
    }

    /**
     * Builds a meta root labelled label with exactly one Leafnode child carrying descr, type and
     * val, for example "Error" / "Message" / "String" / the error text.
     */
    private TreeNode<ExpertNodeInterface> createSingletonRootNodeWithContent
            (String label, String descr, String type, String val) {
        List<ExpertNodeInterface> children = new ArrayList<>(Collections.singletonList(
                new Leafnode(descr, type, " ", val, null)));
        TreeNode<ExpertNodeInterface> node = convertToNode(
                new Innernode(null, label, children));
        node.setMeta(true);
        return node;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_expert_tab, container, false);
        mRecyclerView = view.findViewById(R.id.tab_items_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        // mAdapter is still null here if the fragment was created without arguments.
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL) {
            // Loaded once per decoration and reused for both group lines and branch-end lines.
            Drawable divider = getContext().getDrawable(R.drawable.divider);
            // divider for separating tree branches
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                if (c == null || parent == null) {
                    return;
                }

                // Saves the canvas state; nothing restores it later in this method.
                c.save();

                final int left = parent.getPaddingLeft();
                final int right = parent.getWidth() - parent.getPaddingRight();

                final int childCount = parent.getChildCount();
                // Starts at 1, so the topmost visible row never gets a line.
                for (int i = 1; i < childCount; i++) {
                    View child = parent.getChildAt(i);

                    int position = parent.getChildAdapterPosition(child);
                    // Rows being removed or still animating report a negative position and are
                    // skipped.
                    if (position < 0)
                        continue;
                    TreeNode currNode = mAdapter.getItem(position);
                    int level = currNode.getDepth();
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Separator above non-meta roots appears only with more than three roots. One
                    // item with parsed, APDU and meta roots (3) gets none; adding an error root
                    // (4) turns it on.
                    if (currNode.isRoot() && mNodes.size() > 3 && !currNode.isMeta()) {
                        // Fetched again on every draw pass, unlike divider.
                        Drawable tempDivider = getContext().getDrawable(R.drawable.divider_temp);
                        // Adds translationY so the line follows rows while they animate, and
                        // places a band of the drawable's intrinsic height directly above the row.
                        final int top = child.getTop() - params.topMargin + Math.round(child.getTranslationY());
                        tempDivider.setBounds(left, top - tempDivider.getIntrinsicHeight(), right, top);
                        // Fades with the row; a child alpha of 0.5 gives 127.
                        tempDivider.setAlpha((int) (255.0 * child.getAlpha()));
                        tempDivider.draw(c);
                    } else if (!currNode.isLeaf() && currNode.isExpand()) {
                        // group divider case: positioned over group header
                        final int top = child.getTop() - params.topMargin +
                                Math.round(child.getTranslationY());
                        // Expanded inner node: line just above its header, indented 32 px per
                        // depth level; depth 2 starts at x = 64.
                        final int bottom = top - divider.getIntrinsicHeight();
                        divider.setBounds(level * 32, bottom, right, top);
                        divider.setAlpha((int) (255.0 * child.getAlpha()));
                        divider.draw(c);
                    } else if (currNode.isLast() &&
                            !(currNode.isLeaf() && currNode.getParent().isRoot() && currNode.getParent().isMeta())) {
                        // last element in branch of nodes
                        int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                        int bottom = top + divider.getIntrinsicHeight();
                        List<TreeNode> parents = currNode.trace();
                        int expiredNodes = 0;
                        for (int j = parents.size() - 1; j >= 0 && parents.get(j).isLast(); j--)
                            expiredNodes++;
                        divider.setBounds((level - expiredNodes) * 32, top, right, bottom);
                        divider.setAlpha((int) (255.0 * child.getAlpha()));
                        divider.draw(c);
                    }

                }
            }

            // Add padding between groups and items
            @Override
            public void getItemOffsets(Rect outRect, View childView, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, childView, parent, state);

                // Position 0 keeps only the default offsets; a row with no position (-1) gets just
                // the divider height.
                int position = parent.getChildAdapterPosition(childView);
                if (position == 0)
                    return;

                int offset = 0;
                if (mNodes.size() > 1 && position > 0) {
                    TreeNode currNode = ((TreeViewAdapter) parent.getAdapter()).getItem(position);
                    // Non-meta roots after the first get a 48 px gap above them; every other row
                    // gets only room for the divider.
                    if (currNode.isRoot() && !currNode.isMeta())
                        offset = 48;
                }
                outRect.top = offset + divider.getIntrinsicHeight();
            }
        });

        // A single scroller is reused for all targets; onStart/onStop gate canScroll so a new
        // scroll is not started while one is running.
        mSmoothScroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected void onStart() {
                super.onStart();
                canScroll = false;
            }

            @Override
            protected void onStop() {
                super.onStop();
                canScroll = true;
            }

            // anchors target to be always at top
            @Override
            protected int getVerticalSnapPreference() {
                // SNAP_TO_START aligns the target row with the top edge.
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        return view;
    }

    /**
     * Wraps the single item in a list, so both factories build the same argument bundle.
     */
    public static ExpertTabFragment newInstance(Expertviewitem tabItems) {
        ArrayList<Expertviewitem> item = new ArrayList<>();
        item.add(tabItems);
        return newInstance(item);
    }


    public static ExpertTabFragment newInstance(ArrayList<Expertviewitem> tabItems) {
        ExpertTabFragment fragment = new ExpertTabFragment();
        Bundle args = new Bundle();
        // Kept in the argument bundle, so a fragment recreated by the system rebuilds the same
        // tree in onCreate.
        args.putSerializable("tabItems", tabItems);
        fragment.setArguments(args);
        return fragment;
    }

    // ########################################## SCROLLER INTEGRATION ###########################################

    // normalize all the items that are currently selected
    public void normalizeItems() {
        // Resets the look of every hit and redraws the whole list; it does nothing before the
        // first search or after one with no hits.
        if (searchResult != null && searchResult.size() > 0) {
            for (TreeNode item : searchResult) {
                ((ExpertNodeInterface) item.getContent()).normalize();
            }
            refresh();
        }
    }


    // scroll to the next search item result
    public void scrollNext() {
        // Advances one hit with wrap-around: with 3 hits and currIndex 2, ++currIndex gives 3 and
        // 3 % 3 = 0, the first hit. If a hit throws, the loop moves on to the next one. It stops
        // after searchResult.size() attempts.
        int tries = 0;
        while (true) {
            int index = (++currIndex) % searchResult.size();
            tries++;
            try {
                // change color of previous pressed scroll node
                if (currNode != null) {
                    // Unselects the old hit and notifies its row before selecting the new one, so
                    // at most one hit is drawn as selected.
                    int prevIndex = mAdapter.getIndexOf(currNode);
                    ((ExpertNodeInterface) currNode.getContent()).unselect();
                    mAdapter.notifyItemChanged(prevIndex);
                }
                // change color of new pressed scroll node
                TreeNode searchNode = searchResult.get(index);
                // index now holds the adapter position, not the position in searchResult; the
                // scroller and notifyItemChanged need that.
                index = mAdapter.getIndexOf(searchNode);
                mSmoothScroller.setTargetPosition(index);
                if (canScroll)
                    mRecyclerView.getLayoutManager().startSmoothScroll(mSmoothScroller);
                ((ExpertNodeInterface) searchNode.getContent()).select();
                mAdapter.notifyItemChanged(index);
                currNode = searchNode;
                break;
            } catch (Exception e) {
                if (tries >= searchResult.size())
                    break;
            }
        }
    }

    // scroll to the previous search item result
    public void scrollPrev() {
        int tries = 0;
        while (true) {
            // Keeps currIndex from going below 0, so previous on the first result stays there.
            if (--currIndex < 0)
                currIndex = 0;
            // Modulo matters when scrollNext pushed currIndex past the size: with 3 hits and
            // currIndex 7, one step back gives 6 % 3 = 0.
            int index = currIndex % searchResult.size();
            tries++;
            try {
                // change color of previous pressed scroll node
                if (currNode != null) {
                    int prevIndex = mAdapter.getIndexOf(currNode);
                    ((ExpertNodeInterface) currNode.getContent()).unselect();
                    mAdapter.notifyItemChanged(prevIndex);
                }
                // change color of new pressed scroll node
                TreeNode searchNode = searchResult.get(index);
                index = mAdapter.getIndexOf(searchNode);
                mSmoothScroller.setTargetPosition(index);
                if (canScroll)
                    mRecyclerView.getLayoutManager().startSmoothScroll(mSmoothScroller);
                ((ExpertNodeInterface) searchNode.getContent()).select();
                mAdapter.notifyItemChanged(index);
                currNode = searchNode;
                break;
            } catch (Exception e) {
                // Failed attempts keep stepping back. Once clamped at 0 they retry hit 0 until
                // searchResult.size() tries are used up.
                if (tries >= searchResult.size())
                    break;
            }
        }
    }
    // #############################################################################################################


    public ArrayList<TreeNode> getTabNodes() {
        // Returns the live list, so changes by callers change what refresh shows.
        return mNodes;
    }

    /**
     * Recursively mirrors an ExpertNodeInterface tree into TreeNodes and copies each node's
     * expanded flag. Only Innernode children are descended into.
     */
    private TreeNode<ExpertNodeInterface> convertToNode(ExpertNodeInterface expertNode) {
        TreeNode node = new TreeNode<>(expertNode);
        if (expertNode.isExpanded())
            node.expand();
        if (expertNode instanceof Innernode)
            for (ExpertNodeInterface item : ((Innernode) expertNode).getChildren()) {
                node.addChild(convertToNode(item));
            }
        return node;
    }

    // refresh content of recycler view
    public void refresh() {
        // Hands the full root list back to the adapter, which rebuilds its rows from the current
        // expand states.
        mAdapter.refresh(mNodes);
    }

    // toggles between expanding and collapsing all non-meta root nodes
    public void collapseAll() {
        // Acts only on non-meta roots and does not call refresh(); the flag flips whichever branch
        // ran.
        if (collapsed) {
            // expand all nodes
            for (TreeNode tabNode : mNodes) {
                if (tabNode.isRoot() && !tabNode.isMeta())
                    tabNode.expandAll();
            }
        } else {
            // collapse all nodes
            for (TreeNode tabNode : mNodes) {
                if (tabNode.isRoot() && !tabNode.isMeta())
                    tabNode.collapseAll();
            }
        }
        collapsed = !collapsed;
    }

    // starts the search task
    public void searchItems(String input) {
        // Each call starts a new task; the result is handled only in onPostExecute on the main
        // thread.
        new BackgroundSearchTask(this).execute(input);
    }

    // scrolls to the first resulting item after search
    private void handleSearchResult() {

        // Reset to -1 so that scrollNext below selects hit 0.
        currIndex = -1;
        for (TreeNode item : searchResult) {
            // Opens every ancestor of each hit, so each hit has a row that scrollNext can target.
            mAdapter.expandTrace(item);
        }
        if (searchResult.size() > 0) {
            Toast.makeText(getContext(), searchResult.size() + " Einträge gefunden", Toast.LENGTH_SHORT).show();
            ((ViewActivity) Objects.requireNonNull(getActivity())).setButtonsVisibility(View.VISIBLE);
            scrollNext();
        } else {
            Toast.makeText(getContext(), "keine Einträge gefunden", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemsPositionChange() { }

    /**
     * Holds the fragment weakly, so a running search does not keep a destroyed fragment alive.
     */
    private static class BackgroundSearchTask extends AsyncTask<String, Void, ArrayList<TreeNode>> {
        WeakReference<ExpertTabFragment> fragmentRef;

        BackgroundSearchTask(ExpertTabFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            ExpertTabFragment fragment = fragmentRef.get();
            ViewActivity activity = (ViewActivity) fragment.getActivity();
            if (activity != null)
                activity.showProgressBar();
        }

        @Override
        protected ArrayList<TreeNode> doInBackground(String... strings) {
            SearchHandler searchHandler = new SearchHandler();
            ExpertTabFragment fragment = fragmentRef.get();
            String input = strings[0];
            // Filled here and handed to the main thread, which alone reads searchResult.
            ArrayList<TreeNode> searchResult = new ArrayList<>();
            // If the fragment is gone, an empty list is returned.
            if (fragment != null) {
                for (int i = 0; i < fragment.mNodes.size(); i++) {
                    // Hits are appended root by root, so the result order follows mNodes and then
                    // SearchHandler's order within each root.
                    searchResult.addAll(
                            searchHandler.search(fragment.mNodes.get(i), input));
                }
            }
            return searchResult;
        }

        @Override
        protected void onPostExecute(ArrayList<TreeNode> searchResult) {
            ExpertTabFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Result is stored even when the activity is gone, but handling and scrolling
                // happen only while an activity is attached.
                fragment.searchResult = searchResult;
                ViewActivity activity = (ViewActivity) fragment.getActivity();
                if (activity != null) {
                    activity.hideProgressBar();
                    fragment.handleSearchResult();
                }
            }
        }
    }

}

/*
 * Shows a tree of nodes in a list, one row per visible node, indented by depth, where the
 * hierarchy comes from slash-separated paths. The full node list stays fixed in copedTreeNodes
 * while treeNodes holds the rows now shown. setSelection rebuilds the shown rows from the full
 * list and the set of expanded nodes; a row click then adds or removes a branch in place and
 * re-sorts by path. The selected node is kept for highlighting, and taps, edits, deletes and long
 * presses go to an OnOperatedListener by row position.
 */
package com.sollerix.smartlight.adapter;

import android.animation.AnimatorInflater;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.log.HFLog;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.utils.ModuleHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class TreeNodeAdapter extends BaseAdapter {

    private Context context;

    /**
     * Rows now shown, kept in path order; always a subset of copedTreeNodes.
     */
    private List<TreeNode> treeNodes = new ArrayList<TreeNodeAdapter.TreeNode>();
    /**
     * Every node given to the constructor; ancestor, descendant and leaf lookups all search this
     * list, not the shown rows.
     */
    private List<TreeNode> copedTreeNodes = new ArrayList<TreeNodeAdapter.TreeNode>();
    /**
     * TreeNode does not override equals or hashCode, so membership here is by object identity.
     */
    private HashSet<TreeNode> expandedTreeNodes = new HashSet<TreeNodeAdapter.TreeNode>();

    /**
     * Both arrays are indexed by node level, one entry per layout id, so every node's level must
     * be a valid index into the layout ids.
     */
    private int[] mPaddingLefts;
    private Drawable[] mBackgrounds;

    private LayoutInflater layoutInflater;
    /**
     * Open width of a row's operate panel in pixels, read from a dimension resource.
     */
    private int operatePanelWidth;
    private Resources resources;
    private OnOperatedListener onOperatedListener;
    /**
     * The node drawn highlighted by TreeNode rows; null means none.
     */
    private TreeNode lastSelectionNode;
    private int[] mLayoutResIds;
    /**
     * Row position last set by a single tap; it starts at 0.
     */
    private int selection;
    public interface OnOperatedListener {
        public void onItemClicked(View view, int position);

        public void onEditViewClicked(View view, int position);

        public void onDeleteViewClicked(View view, int position);

        public void onItemLongClicked(View view, int position);
    }

    public TreeNodeAdapter(Context context, int[] layoutResIds, List<TreeNode> treeNodes) {
        this.context = context;
        this.mLayoutResIds = layoutResIds;
        this.treeNodes.addAll(treeNodes);
        this.copedTreeNodes.addAll(this.treeNodes);
        this.layoutInflater = LayoutInflater.from(context);
        operatePanelWidth = context.getResources().getDimensionPixelSize(
                R.dimen.device_operate_panel_width);
        this.resources = context.getResources();

        mPaddingLefts = new int[layoutResIds.length];
        mBackgrounds = new Drawable[layoutResIds.length];

        // Each layout is inflated once here only to read its left padding and background; the
        // padding is later added to each row's level indent.
        for (int i=0; i<layoutResIds.length; i++) {
        	View view = layoutInflater.inflate(layoutResIds[i], null);
        	mPaddingLefts[i] = view.getPaddingLeft();
        	mBackgrounds[i] = view.getBackground();
        }

        // Passing null builds the first visible list: nothing is expanded yet, so only level 0
        // nodes and nodes whose path has no slash are shown.
        setSelection(null);
    }

    public List<TreeNode> getVisibleNodes() {
        // Returns a copy, so changing it does not change the shown rows.
        return new ArrayList<TreeNode>(treeNodes);
    }

    public List<TreeNode> getAllNodes() {
        return new ArrayList<TreeNode>(copedTreeNodes);
    }

    public HashSet<TreeNode> getExpandedTreeNodes() {
        return new HashSet<TreeNode>(expandedTreeNodes);
    }

    /**
     * Nodes of an earlier adapter are matched by path to this adapter's own nodes, which the
     * collapse flags and later taps compare by identity.
     */
    public void setExpandedTreeNodes(HashSet<TreeNode> treeNodes) {
        // Only adds to the set; the collapse flags and shown rows change on the next setSelection
        // call.
        for (TreeNode treeNode : copedTreeNodes) {
            for (TreeNode tn : treeNodes) {
                if (tn.path.equals(treeNode.path)) {
                    this.expandedTreeNodes.add(treeNode);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return treeNodes.size();
    }

    @Override
    public TreeNode getItem(int position) {
        return treeNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they shift when a branch opens or closes.
        return position;
    }

    public void setOnOperatedListener(OnOperatedListener onOperatedListener) {
        this.onOperatedListener = onOperatedListener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public int getSelection() {
		return selection;
	}

	public int setSelection(TreeNode selectedNode) {
        // Returns the selected node's row index in the rebuilt list, or -1 when it is not among
        // the shown rows; expanding its ancestors first makes it shown if they are in the full
        // list.
        lastSelectionNode = selectedNode;
        //append the selected node path for display
        expandedTreeNodes.addAll(getParentNodes(selectedNode));
        ArrayList<TreeNode> deleteTreeNodes = new ArrayList<TreeNodeAdapter.TreeNode>();
        //reset all information
        treeNodes.clear();
        // Every rebuild starts from the full list and the expanded set alone; clicks keep that set
        // up to date, so branches they open survive the rebuild.
        treeNodes.addAll(copedTreeNodes);
        for (TreeNode treeNode : treeNodes) {

            //判断是否展开
            if (isLeaf(treeNode)) {
            } else {
                // The collapse flag is derived from the expanded set; leaves keep whatever flag
                // they had.
                treeNode.collapse = !expandedTreeNodes.contains(treeNode);
            }

            // Level 0 rows are always shown, even if their path contains a slash.
            if (isRoot(treeNode)) {
                continue;
            }

            // Nodes with a parent path are hidden unless every ancestor is expanded
            if (treeNode.path.lastIndexOf("/") == -1) {
                continue;
            }

            // For example, path "a/b/c" needs "a/b" and "a".
            String parentPath = treeNode.path;

            boolean delete = false;

            // Matched by path, so an expanded node counts only if its path is exactly the
            // ancestor's.
            while (!delete && parentPath.lastIndexOf("/") != -1) {
                // Each pass strips one segment and marks the node for removal unless some expanded
                // node has that path; the loop stops at the first missing ancestor. With only "a"
                // expanded, "a/b/c" checks "a/b" first, finds no match and is dropped.
                parentPath = parentPath.substring(0, parentPath.lastIndexOf("/"));
                delete = true;
                for (TreeNode expandedTreeNode : expandedTreeNodes) {
                    if (expandedTreeNode.path.equals(parentPath)) {
                        delete = false;
                        break;
                    }
                }
            }

            if (delete) {
                deleteTreeNodes.add(treeNode);
            }
        }

        treeNodes.removeAll(deleteTreeNodes);
        notifyDataSetChanged();
        return treeNodes.indexOf(selectedNode);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNode treeNode = treeNodes.get(position);

        // convertView is ignored and each row is inflated anew from its level's layout, since a
        // reused view may have come from another level's layout.
        View view = layoutInflater.inflate(mLayoutResIds[treeNode.level], null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.convertView = view;
        viewHolder.lampImageView = (ImageView) view.findViewById(R.id.imageView_icon);
        viewHolder.nameTextView = (TextView) view.findViewById(R.id.textView_name);
        viewHolder.setup(treeNode, position);
        return view;
    }

    @SuppressLint("NewApi")
	public void showOperatePanel(final View panel, boolean isOpened) {
        // Returns early when the panel is already in the asked state: zero width when closing, or
        // a nonzero width when opening.
        if ((panel.getWidth() == 0 && !isOpened)
                || (panel.getWidth() > 0 && isOpened)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The loaded animator must be a ValueAnimator or the cast fails; its value range is
            // replaced below.
            ValueAnimator ringhtInAnimator = (ValueAnimator) AnimatorInflater.loadAnimator(
                    context, R.animator.device_operate_panel_right_in);

            if (isOpened) {
                // Opening runs from 0 to the panel width; closing runs the other way.
                ringhtInAnimator.setIntValues(0, context
                        .getResources().getDimensionPixelSize(
                                R.dimen.device_operate_panel_width));
            } else {
                ringhtInAnimator.setIntValues(context
                        .getResources().getDimensionPixelSize(
                                R.dimen.device_operate_panel_width), 0);
            }

            ringhtInAnimator
                    .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(
                                ValueAnimator animation) {
                            ViewGroup.LayoutParams layoutParams = panel
                                    .getLayoutParams();
                            // Each frame writes the animated integer as the panel's layout width.
                            layoutParams.width = (Integer) animation
                                    .getAnimatedValue();
                            panel.setLayoutParams(layoutParams);
                        }
                    });

            ringhtInAnimator.start();
        } else {
            // Older platforms skip the animation and jump straight to the final width.
            ViewGroup.LayoutParams layoutParams = panel.getLayoutParams();
            layoutParams.width = isOpened ? operatePanelWidth : 0;
            panel.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns all descendants of node from the full list, not just direct children, in no set
     * order. With a true flag, descendants under any collapsed descendant are dropped: for "a"
     * with "a/b" collapsed and nodes "a/b/c" and "a/d", it returns "a/b" and "a/d".
     */
    private List<TreeNode> getChildNodes(final TreeNode node, boolean... exceptCollapsed) {
        HashSet<TreeNode> childNodes = new HashSet<TreeNodeAdapter.TreeNode>();

        for (TreeNode treeNode : copedTreeNodes) {
            // The trailing slash keeps a path such as "ab" from counting as under "a".
            if (treeNode.path.startsWith(node.path + "/")) {
                childNodes.add(treeNode);
            }
        }

        if (!childNodes.isEmpty() && exceptCollapsed.length > 0
                && exceptCollapsed[0]) {
            HashSet<String> collapsedAncestorNodePaths = new HashSet<String>();

            for (TreeNode tn : childNodes) {
                if (tn.collapse) {
                    collapsedAncestorNodePaths.add(tn.path);
                }
            }

            Iterator<TreeNode> iterator = childNodes.iterator();
            while (iterator.hasNext()) {
                TreeNode tn = iterator.next();
                for (String path : collapsedAncestorNodePaths) {
                    if (tn.path.startsWith(path + "/")) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        return new ArrayList<TreeNode>(childNodes);
    }

    /**
     * A node is a leaf when no node in the full list lies under its path; each call scans the
     * whole list.
     */
    private boolean isLeaf(final TreeNode node) {
        for (TreeNode tn : copedTreeNodes) {
            if (tn.path.startsWith(node.path + "/")) {
                return false;
            }
        }

        return true;
    }

    private boolean isRoot(final TreeNode node) {
        return node.level == 0;
    }

    /**
     * The add row is recognised only by this path suffix; clicking it clears the selection instead
     * of selecting it.
     */
    private boolean isAddOperation(final TreeNode node) {
        return node.path.endsWith("zzzzzzzzzzzzzzzz+");
    }

    /**
     * Collects each ancestor path by stripping one segment at a time, so "a/b/c" gives "a/b" and
     * "a", then returns the full-list nodes with those paths. For null or a path without a slash
     * it returns the shared immutable empty list, which callers only read.
     */
    private List<TreeNode> getParentNodes(TreeNode treeNode) {
        List<TreeNode> parentTreeNodes = Collections.emptyList();

        if (treeNode != null) {
            HashSet<String> parentNodePaths = new HashSet<String>();
            String path = treeNode.path;
            while (path.contains("/")) {
                path = path.substring(0, path.lastIndexOf("/"));
                parentNodePaths.add(path);
            }

            if (parentNodePaths.isEmpty()) {
                return parentTreeNodes;
            }else{
                parentTreeNodes = new ArrayList<TreeNodeAdapter.TreeNode>();
            }


            for (TreeNode tn : copedTreeNodes) {
                if (parentNodePaths.contains(tn.path)) {
                    parentTreeNodes.add(tn);
                }
            }
        }

        return parentTreeNodes;
    }

    /**
     * Ordering is by path string alone; Collections.sort uses it to put an expanded branch back
     * under its parent, since a parent's path is a prefix of its children's paths and so sorts
     * before them.
     */
    public static class TreeNode implements Comparable<TreeNode> {
        public int id;
        public boolean enable;
        public int state;
        public int level;
        public int icon;
        public String name;

        public Object data;

        /**
         * Set only by setSelection and by row clicks.
         */
        private boolean collapse;
        public String path;

        @Override
        public int compareTo(TreeNode another) {
            return path.compareTo(another.path);
        }

        @Override
        public String toString() {
            return "TreeNode [id=" + id + ", enable=" + enable + ", state=" + state + ", level=" + level + ", icon=" + icon + ", name=" + name + ", data=" + data + ", collapse=" + collapse + ", path=" + path + "]";
        }
    }

    /**
     * Binds one row and handles its clicks; it also acts as listener for its own GestureDetector.
     */
    private class ViewHolder implements GestureDetector.OnGestureListener {
        private View convertView;
        private int position;
        private ImageView lampImageView;

        private TextView nameTextView;

        private LinearLayout operatePanel;

        private View editView, deleteView;
        private GestureDetector gestureDetector;

        private boolean operatePanelOpened;

        public ViewHolder() {
            gestureDetector = new GestureDetector(context, this);
        }

        public void setup(Module module, int position) {
            this.position = position;

            // When the module has no name, the default name is shown and also written back into
            // the module.
            if (TextUtils.isEmpty(module.getName())) {
                nameTextView.setText(ModuleHelper.getDefaultModuleName(module));
                module.setName(nameTextView.getText().toString());
            } else {
                nameTextView.setText(module.getName());
            }

            // The highlight here follows the tapped position in selection, not lastSelectionNode.
            if (selection == position) {
                convertView.setBackgroundColor(resources.getColor(R.color.dark_gray_bgd_pressed));
                nameTextView.setTextColor(resources.getColor(R.color.blue));
            } else {
                convertView.setBackgroundColor(resources.getColor(R.color.dark_gray_bgd));
                nameTextView.setTextColor(resources.getColor(R.color.title_text));
            }

            convertView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    // Returning true consumes every touch on the row.
                    return true;
                }
            });

            ViewGroup.LayoutParams layoutParams = operatePanel.getLayoutParams();
            layoutParams.width = operatePanelOpened ? operatePanelWidth : 0;
            operatePanel.setLayoutParams(layoutParams);

            editView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onOperatedListener != null) {
                        onOperatedListener.onEditViewClicked(v, ViewHolder.this.position);
                    }
                }
            });

            deleteView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onOperatedListener != null) {
                        onOperatedListener.onDeleteViewClicked(v, ViewHolder.this.position);
                    }
                }
            });
        }

        public void setup(final TreeNode node, final int position) {
            // The position is captured at bind time; getView binds anew on every redraw, so it
            // matches the row's current place.
            this.position = position;

            lampImageView.setImageResource(node.icon);

            nameTextView.setText(node.name);

            // Indent is 30 pixels per level plus the layout's own left padding; level 2 with a
            // padding of 16 gives 76.
            convertView.setPadding(node.level * 30 + mPaddingLefts[node.level], convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());

            // Only the highlight is set here; a freshly inflated row starts with its layout's
            // default colours.
            if (node.equals(lastSelectionNode)) {
                convertView.setBackgroundColor(resources.getColor(R.color.dark_gray_bgd_pressed));
                nameTextView.setTextColor(resources.getColor(R.color.blue));
            }

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    HFLog.d(TreeNodeAdapter.this, "onClick:" + position);
                    // A leaf click changes the selection only when its data is a Module that is
                    // not a gateway; other leaves just reach the listener.
                    if (isLeaf(node)) {
                        if (node.data instanceof Module) {
                            if (!((Module) node.data).isGateway()) {
                                lastSelectionNode = isAddOperation(node) ? null : node;
                                notifyDataSetChanged();
                            }
                        }
                    } else {
                        // Collapsing removes all descendants, including those inside already
                        // collapsed sub-branches; expanding adds back only those not under a
                        // collapsed descendant, and sorting by path then places them under the
                        // node.
                        node.collapse = !node.collapse;

                        List<TreeNode> childNodes = getChildNodes(node);

                        if (node.collapse) {
                            expandedTreeNodes.remove(node);
                            treeNodes.removeAll(childNodes);
                        } else {
                            expandedTreeNodes.add(node);
                            treeNodes.addAll(getChildNodes(node, true));
                        }

                        Collections.sort(treeNodes);

                        notifyDataSetChanged();
                    }

                    // The listener hears every click, leaf or branch, with the position captured
                    // at bind time.
                    if (onOperatedListener != null) {
                        onOperatedListener.onItemClicked(v, position);
                    }
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (onOperatedListener != null) {
                        onOperatedListener.onItemLongClicked(convertView, ViewHolder.this.position);
                    }

                    // Returning true stops a normal click from also firing after the long press.
                    return true;
                }
            });
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Logs the start and end x and the x velocity of each fling.
            HFLog.d(TreeNodeAdapter.this, "onFling: + e1:" + e1.getX() + "e2:" + e2.getX() + "velocityX" + velocityX);
            if ((e1.getX() - e2.getX() > 60) && (Math.abs(velocityX) > 80)) {
            } else if (e2.getX() - e1.getX() > 60) {
                if (Math.abs(velocityX) > 80) {
                }
            }
            return true;
        }

		@Override
		public void onLongPress(MotionEvent e) {
            if (onOperatedListener != null) {
                // Reports a long press the same way as the row's long-click listener.
                onOperatedListener.onItemLongClicked(convertView, position);
            }
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	// Stores the tapped position, which the Module setup compares to choose the highlight,
        	// then redraws and tells the listener.
        	selection = position;
        	notifyDataSetChanged();
            if (onOperatedListener != null) {
                onOperatedListener.onItemClicked(convertView, position);
            }
            return true;
        }
    }
}

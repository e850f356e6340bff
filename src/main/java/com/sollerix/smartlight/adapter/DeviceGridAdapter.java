/*
 * Supplies a grid with one cell per TreeNode, showing the node's icon and name, with the icon's
 * image level and the name's enabled look taken from the node's state. The adapter keeps its own
 * list, filled by the constructor and the add methods, and reuses cells through a ViewHolder
 * stored in each cell's tag.
 */
package com.sollerix.smartlight.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.sollerix.smartlight.adapter.TreeNodeAdapter.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class DeviceGridAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private List<TreeNode> mTreeNodes;

    // Maps a device state to the icon's image level
    private static final SparseIntArray STATE_TABLE = new SparseIntArray();
    static {
        STATE_TABLE.put(0, 0);
        STATE_TABLE.put(4, 1);
        STATE_TABLE.put(3, 2);
    }

    public DeviceGridAdapter(Context context, List<TreeNode> nodes) {
        // Copying means later changes to the caller's list do not reach the grid.
        mTreeNodes = new ArrayList<>();
        mTreeNodes.addAll(nodes);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mTreeNodes.size();
    }

    @Override
    public TreeNode getItem(int position) {
        return mTreeNodes.get(position);
    }

    public List<TreeNode> getTreeNodes() {
        return mTreeNodes;
    }

    /**
     * Neither add method calls notifyDataSetChanged, so the caller must call it before the grid
     * shows the new nodes.
     */
    public void addTreeNodes(List<TreeNode> nodes) {
        mTreeNodes.addAll(nodes);
    }

    public void addTreeNodes(TreeNode node) {
        mTreeNodes.add(node);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the node itself, not from its position.
        return getItem(position).id;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A reused cell already carries its ViewHolder in its tag, so the view lookups run only
        // for new cells.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.layout_device_grid_item, null);
            holder = new ViewHolder();
            holder.iconImageView = (ImageView) convertView.findViewById(R.id.imageView_icon);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.textView_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.setup(mTreeNodes.get(position));

        return convertView;
    }

    private class ViewHolder {
        private ImageView iconImageView;
        private TextView nameTextView;

        private void setup(TreeNode node) {
            iconImageView.setImageResource(node.icon);
            nameTextView.setText(node.name);
            iconImageView.setImageLevel(STATE_TABLE.get(node.state));
            // Only state 3 leaves the name enabled; state 4, for example, gives icon level 1 with
            // a disabled name.
            nameTextView.setEnabled(node.state == 3);
        }
    }
}

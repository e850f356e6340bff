/*
 * Shows the modules attached to one gateway as a grid of check boxes, each with an icon, an image
 * level taken from the module's state and a display name. Modules already in the given group start
 * out selected. Tapping a cell toggles its box and adds or removes the module in a shared
 * selection set. That set is then handed to OnSelectedChangedListener and can also be read through
 * getSelectModules.
 */
package com.sollerix.smartlight.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.sollerix.iots.dao.impl.ModuleDao;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.controler.ModuleGroup;
import com.sollerix.smartlight.utils.ModuleHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceCheckerGridAdapter extends BaseAdapter {

    // Maps a module state to the image level of its grid icon
    private static final SparseIntArray STATE_TABLE = new SparseIntArray();

    static {
        STATE_TABLE.put(0, 0);
        STATE_TABLE.put(4, 1);
        STATE_TABLE.put(3, 2);
    }

    private LayoutInflater mLayoutInflater;

    private Context mContext;

    private Module mGateway;

    private ModuleGroup mModuleGroup;

    private List<Module> mAllModules;

    private HashSet<Module> mSelectModules;

    public interface OnSelectedChangedListener {
        void onSelectedChanged(int position, View clickView, Set<Module> selectModules);
    }

    private OnSelectedChangedListener mOnSelectedChangedListener;

    public void setOnSelectedChangedListener(OnSelectedChangedListener onSelectedChangedListener) {
        mOnSelectedChangedListener = onSelectedChangedListener;
    }

    public DeviceCheckerGridAdapter(Context context, Module gateway, ModuleGroup moduleGroup) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);

        mGateway = gateway;
        mModuleGroup = moduleGroup;

        // The gateway must not be null; its MAC selects the modules shown, which are loaded once
        // here and never refreshed.
        mAllModules = new ModuleDao(context).getModulesByGateway(mGateway.getMac());
        mSelectModules = new HashSet<Module>();

        // A null group leaves nothing selected.
        if (moduleGroup != null) {
            for (Module module : mAllModules) {
                if (moduleGroup.constainsModule(module.getMac())) {
                    mSelectModules.add(module);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mAllModules.size();
    }

    @Override
    public Module getItem(int position) {
        return mAllModules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.layout_device_grid_item_2, null);

            viewHolder = new ViewHolder();
            viewHolder.iconImageView = (ImageView) convertView.findViewById(R.id.imageView_icon);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.textView_name);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_1);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final View fconvertView = convertView;

        // A new listener is set on each bind, so a click acts on the module now at this position
        // and not the one a recycled cell showed before. The box is toggled first and the set then
        // follows its new state.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.checkBox.toggle();

                if (viewHolder.checkBox.isChecked()) {
                    mSelectModules.add(mAllModules.get(position));
                } else {
                    mSelectModules.remove(mAllModules.get(position));
                }

                if (mOnSelectedChangedListener != null) {
                    // The listener receives the adapter's own set, so any change it makes alters
                    // the selection.
                    mOnSelectedChangedListener.onSelectedChanged(position, fconvertView,
                            mSelectModules);
                }
            }
        });

        viewHolder.setup(mAllModules.get(position));

        return convertView;
    }

    private class ViewHolder {
        private ImageView iconImageView;
        private TextView nameTextView;
        private CheckBox checkBox;

        private void setup(Module module) {
            iconImageView.setImageResource(ModuleHelper.getGridIconResId(module));
            iconImageView.setImageLevel(STATE_TABLE.get(ModuleHelper.getModuleState(module)));
            nameTextView.setText(ModuleHelper.getModuleDisplayName(mContext, module));

            // The box uses the blue drawable only for state 3, and the gray one for every other
            // state.
            checkBox.setButtonDrawable(ModuleHelper.getModuleState(module) == 3 ? R.drawable.check_box_blue
                    : R.drawable.check_box_gray);

            // Restores the box from the selection set, because a recycled cell still shows the
            // previous module's check.
            checkBox.setChecked(mSelectModules.contains(module));
        }
    }

    /**
     * Returns the live set that clicks keep editing.
     */
    public Set<Module> getSelectModules() {
        return mSelectModules;
    }
}

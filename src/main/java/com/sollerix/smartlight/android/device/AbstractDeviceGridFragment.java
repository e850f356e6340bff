package com.sollerix.smartlight.android.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.Welrerio.smartlight.R;
import com.kanak.emptylayout.EmptyLayout;
import com.sollerix.commons.async.HandlerTimer;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.adapter.DeviceGridAdapter;
import com.sollerix.smartlight.adapter.TreeNodeAdapter;
import com.sollerix.smartlight.android.base.BaseModuleFragment;
import com.sollerix.smartlight.controler.ModuleGroup;
import com.sollerix.smartlight.dao.IModuleSettingDao;
import com.sollerix.smartlight.dao.INodePathDao;
import com.sollerix.smartlight.dao.impl.ModuleSettingDao;
import com.sollerix.smartlight.dao.impl.NodePathDao;
import com.sollerix.smartlight.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the devices of one page (a gateway, a group, or the Wi-Fi devices), given by the
 * arguments EXTRA_MODULE_GROUP and, for Zigbee pages, EXTRA_GATEWAY_INFO. While the page is shown
 * (onPageShown to onPageHidden) the device states are polled and the grid is rebuilt after each
 * poll.
 */
public abstract class AbstractDeviceGridFragment extends BaseModuleFragment implements AdapterView.OnItemClickListener {
	private static final long RETRIEVE_DEVICE_STATES_INTERVAL = 10 * 1000;

	protected ModuleGroup mModuleGroup;
	protected INodePathDao mNodePathDao;
	protected IModuleSettingDao mModuleSettingDao;
	protected GridView mGridView;
	protected DeviceGridAdapter mAdapter;
	protected EmptyLayout mEmptyLayout;

	/**
	 * Each tick asks the devices for their states off the UI thread, then rebuilds the grid.
	 */
	protected HandlerTimer mRetrieveDeviceStatesTimer = new HandlerTimer(RETRIEVE_DEVICE_STATES_INTERVAL) {

		@Override
		public void onTask() {
			new Thread(new Runnable() {

				@Override
				public void run() {
					retrieveModulesStates();
					mRetrieveDeviceStatesTimer.post(new Runnable() {

						@Override
						public void run() {
							// the view may be gone by the time the devices answered
							if (getView() != null) {
								refreshDeviceGrid();
							}
						}
					});
				}
			}).start();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mModuleGroup = (ModuleGroup) getArguments().getSerializable("EXTRA_MODULE_GROUP");
		mNodePathDao = new NodePathDao(getActivity());
		mModuleSettingDao = new ModuleSettingDao(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_device_grid, container, false);
		mGridView = (GridView) view.findViewById(R.id.gridView_device);
		mGridView.setNumColumns(Utils.calcureDeviceGridViewColumn(getActivity()));
		mAdapter = new DeviceGridAdapter(getActivity(), new ArrayList<TreeNodeAdapter.TreeNode>());
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mEmptyLayout = Utils.showModuleListEmptyLayout(getActivity(), mGridView);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		refreshDeviceGrid();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mRetrieveDeviceStatesTimer.cancel();
	}

	/**
	 * The grid's nodes, read from the local store.
	 */
	protected abstract List<TreeNodeAdapter.TreeNode> setupDeviceTreeNodes();

	protected abstract void turnAllOn(boolean isOn);

	/**
	 * @param brightness brightness in percent
	 */
	protected abstract void adjustAllBrightness(int brightness);

	/**
	 * Asks the devices for their states; blocks, so it runs off the UI thread.
	 */
	protected abstract void retrieveModulesStates();

	/**
	 * Rebuilds the grid from setupDeviceTreeNodes; on the UI thread.
	 */
	protected void refreshDeviceGrid() {
		List<TreeNodeAdapter.TreeNode> treeNodes = setupDeviceTreeNodes();
		mAdapter.getTreeNodes().clear();
		mAdapter.addTreeNodes(treeNodes);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The page is shown: polling starts at once.
	 */
	public void onPageShown() {
		mRetrieveDeviceStatesTimer.start();
	}

	/**
	 * The page is hidden: polling stops.
	 */
	public void onPageHidden() {
		mRetrieveDeviceStatesTimer.cancel();
	}

	/**
	 * @return 1 for a group node (its data is the String "group_&lt;id&gt;"), 0 for a device
	 */
	protected int getTreeNodeDataType(TreeNodeAdapter.TreeNode treeNode) {
		return treeNode.data instanceof String ? 1 : 0;
	}

	public void showLoadingView() {
		mSmartLightActivity.showLoadingView();
	}

	public void dismissLoadingView() {
		mSmartLightActivity.dismissLoadingView();
	}

	/**
	 * A device opens its control screen, with the page's gateway for a Zigbee device.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object data = mAdapter.getItem(position).data;
		if (data instanceof Module) {
			Intent intent = new Intent(mSmartLightActivity, DeviceControlActivity.class);
			intent.putExtra("EXTRA_MODULE_INFO", (Module) data);
			intent.putExtra("EXTRA_GATEWAY_INFO", mGateway);
			startActivity(intent);
		}
	}
}

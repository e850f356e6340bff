/*
 * Shows the user's smart-light modules as a tree built from stored node paths, and lets the user
 * open, rename, delete, unbind or add devices from it. onCreate builds the list at once and, when
 * the intent or saved state asks for it, starts refresh. refresh fetches modules from the cloud,
 * prunes stale local ones, asks DemonService to refresh zigbee modules and then rebuilds the
 * adapter. Taps go through handleItemClicked to loadModule, which opens DeviceControlActivity;
 * long taps open a context menu whose chosen text is routed to a per-type dispatcher. Every change
 * that succeeds ends by rebuilding the adapter through setupDeviceListAdapter, which keeps
 * expanded nodes and reselects the last used module.
 */
package com.sollerix.smartlight.android.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.Welrerio.ModelCompat;
import com.Welrerio.smartlight.R;
import com.sollerix.commons.log.HFLog;
import com.sollerix.commons.utils.Preferencer;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.helper.UserHelper;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.smartlight.adapter.TreeNodeAdapter;
import com.sollerix.smartlight.adapter.TreeNodeAdapter.OnOperatedListener;
import com.sollerix.smartlight.adapter.TreeNodeAdapter.TreeNode;
import com.sollerix.smartlight.android.base.BaseBackActivity;
import com.sollerix.smartlight.android.service.DemonService;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.controler.IGatewayController;
import com.sollerix.smartlight.controler.impl.ZigbeeGatewayController;
import com.sollerix.smartlight.dao.IModuleSettingDao;
import com.sollerix.smartlight.dao.INodePathDao;
import com.sollerix.smartlight.dao.impl.ModuleSettingDao;
import com.sollerix.smartlight.dao.impl.NodePathDao;
import com.sollerix.smartlight.dto.ModuleSetting;
import com.sollerix.smartlight.dto.NodePath;
import com.sollerix.smartlight.utils.Configuration;
import com.sollerix.smartlight.utils.ModuleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class DeviceChooseActivity extends BaseBackActivity
{
	/**
	 * Used both as the intent extra and as the saved-state key, so a recreated activity reads the
	 * same flag it was started with.
	 */
	public static final String EXTRA_REFRESH_MODULE_LIST = "EXTRA_REFRESH_MODULE_LIST";
	private ListView mListView;
	private TreeNodeAdapter mAdapter;
	/**
	 * Saved in onSaveInstanceState, so a recreated activity with this flag set runs refresh again.
	 */
	private boolean mRefreshModuleList;
	private INodePathDao mNodePathDao;
	private IModuleSettingDao mModuleSettingDao;
	/**
	 * MAC of the last used module; setupDeviceListAdapter selects the node whose path equals it.
	 */
	private String mLastModuleMac;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Read before setupViews, because building the adapter already selects the node matching
		// this MAC.
		mLastModuleMac = Preferencer.readStringPreference(this, "key_last_module");
		mNodePathDao = new NodePathDao(this);
		mModuleSettingDao = new ModuleSettingDao(this);
		setContentView(R.layout.activity_device_choose);
		setTitle(R.string.choose_device);
		setupViews();
		setRightBtnInTitleBarVisibility(View.VISIBLE);
		// A saved state takes priority over the intent, so after recreation the original intent
		// extra is not read again.
		if (savedInstanceState != null)
		{
			mRefreshModuleList = savedInstanceState.getBoolean(EXTRA_REFRESH_MODULE_LIST);
		}
		else
		{
			mRefreshModuleList = getIntent().getBooleanExtra(EXTRA_REFRESH_MODULE_LIST, false);
		}
		if (mRefreshModuleList)
		{
			refresh();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_REFRESH_MODULE_LIST, mRefreshModuleList);
	}
	
	@Override
	protected void onRightBtnInTitleBarClicked()
	{
		refresh();
	}
	
	private void setupViews()
	{
		mListView = (ListView) findViewById(R.id.listView_device);
		setupDeviceListAdapter();
	}
	
	private void setupDeviceListAdapter()
	{
		// Captured before the adapter is replaced, so a rebuild after refresh or an edit keeps the
		// same branches open; on the first call mAdapter is null and the set stays empty.
		HashSet<TreeNode> expandedTreeNodes = new HashSet<>();
		if (mAdapter != null)
		{
			expandedTreeNodes.addAll(mAdapter.getExpandedTreeNodes());
		}
		mAdapter = prepareAdapter();
		mAdapter.setExpandedTreeNodes(expandedTreeNodes);
		mListView.setAdapter(mAdapter);
		
		// Only a top-level path can equal a bare MAC, since child paths contain "/"; when nothing
		// matches, null is passed on to setSelection.
		TreeNode treeNode = indexOfModule(mAdapter, mLastModuleMac);
		int index = mAdapter.setSelection(treeNode);
		mListView.setSelection(index);
		mAdapter.setOnOperatedListener(new OnOperatedListener()
		{
			@Override
			public void onItemClicked(View v, int position)
			{
				HFLog.d(DeviceChooseActivity.this, "onItemClicked-position" + position);
				handleItemClicked(position);
			}
			
			@Override
			public void onItemLongClicked(View v, int position)
			{
				HFLog.d(DeviceChooseActivity.this, "onItemLongClicked-position" + position);
				handleItemLongClicked(position);
			}
			
			@Override
			public void onEditViewClicked(View v, int position)
			{
				HFLog.d(DeviceChooseActivity.this, "onEditViewClicked-position" + position);
			}
			
			@Override
			public void onDeleteViewClicked(View v, int position)
			{
				HFLog.d(DeviceChooseActivity.this, "onDeleteViewClicked-position" + position);
			}
		});
	}
	
	private List<Module> getAllModules()
	{
		List<Module> modules = new ArrayList<>();
		List<Module> storedModules = mModuleDao.getAllModules();
		if (storedModules != null)
		{
			modules.addAll(storedModules);
		}
		ModuleSettingDao moduleSettingDao = new ModuleSettingDao(getApplicationContext());
		for (Module module : modules)
		{
			// Fix module name
			if (TextUtils.isEmpty(module.getName()))
			{
				ModuleSetting moduleSetting = moduleSettingDao.getModuleSetting(module.getMac(), "name");
				if (moduleSetting != null)
				{
					if (!TextUtils.isEmpty(moduleSetting.getValue()))
					{
						module.setName(moduleSetting.getValue());
						mModuleDao.saveModule(module);
					}
				}
			}
		}
		return modules;
	}
	
	/**
	 * Scans every node, not only the visible ones, and returns the first whose path equals mac
	 * exactly, or null.
	 */
	private TreeNode indexOfModule(TreeNodeAdapter adapter, String mac)
	{
		for (TreeNode treeNode : adapter.getAllNodes())
		{
			if (treeNode.path.equals(mac))
			{
				return treeNode;
			}
		}
		return null;
	}
	
	/**
	 * The varargs gateway lets callers omit it; only its first element is used, and a null first
	 * element is ignored.
	 */
	private void loadModule(Module module, Module... gateway)
	{
		HFLog.d(this, "loadModule: module-" + module + ", gateway-" + Arrays.toString(gateway));
		
		// Check module type
		if (module.isGateway())
		{
			return;
		}
		else if (ModelCompat.isWifiModule(module) || module.isZigbee())
		{
			Intent intent = new Intent();
			intent.setClass(this, DeviceControlActivity.class);
			intent.putExtra("EXTRA_MODULE_INFO", module);
			intent.putExtra("EXTRA_SLIDING_MENU_COLLAPSED", true);
			if (gateway.length > 0 && gateway[0] != null)
			{
				intent.putExtra("EXTRA_GATEWAY_INFO", gateway[0]);
			}
			startActivity(intent);
			// This list is finished after the control screen is started.
			finish();
		}
		else
		{
			showToast("Device not supported!");
		}
	}
	
	private void editModule(final Module module)
	{
		final EditText editText = new EditText(this);
		editText.setText(module.getName());
		// Puts the caret after the current name.
		editText.setSelection(editText.getText().length());
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.edit_module_name)
				.setView(editText)
				.setPositiveButton(android.R.string.ok, new OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The edit goes into a clone, so the module held by the tree node keeps
						// its old name; the list shows the new name only after setCloudModule
						// saves it and rebuilds.
						Module clonedModule = module.clone();
						clonedModule.setName(editText.getText().toString().trim());
						setCloudModule(clonedModule);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		dialog.setOnShowListener(new OnShowListener()
		{
			@Override
			public void onShow(DialogInterface shownDialog)
			{
				// AlertDialog.getButton returns the button only once the dialog is shown, which is
				// why this is done in onShow. The OK button starts enabled and is switched off
				// only after an edit leaves the text blank or whitespace-only.
				final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				editText.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}
					
					@Override
					public void afterTextChanged(Editable s)
					{
						okButton.setEnabled(editText.getText().toString().trim().length() > 0);
					}
				});
			}
		});
		dialog.show();
	}
	
	private void deleteModule(final Module module)
	{
	}
	
	private void setCloudModule(final Module module)
	{
		new WebAsyncTask(this)
		{
			@Override
			protected Boolean onDoInBackground()
			{
				boolean success = true;
				// A module with no cloud id is saved locally without a request; with an id, a
				// failed cloud update saves nothing locally and shows the edit-failed toast.
				if (!TextUtils.isEmpty(module.getModuleId()))
				{
					try
					{
						mRemoteManager.setModule(
								UserHelper.getCurrentUserToken(getApplicationContext()),
								module);
					}
					catch (HFIotsException e)
					{
						e.printStackTrace();
						success = false;
					}
				}
				if (success)
				{
					DeviceChooseActivity.this.mModuleDao.saveModule(module);
					IModuleSettingDao moduleSettingDao = new ModuleSettingDao(getApplicationContext());
					// The name is also stored as a module setting under the module's MAC and the
					// key "name".
					moduleSettingDao.saveModuleSetting(new ModuleSetting(module.getMac(), "name", module.getName()));
				}
				return success;
			}
			
			@Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				if (Boolean.TRUE.equals(result))
				{
					setupDeviceListAdapter();
				}
				else
				{
					showToast(R.string.tips_edit_failed);
				}
			}
		}.execute();
	}
	
	private void refresh()
	{
		new WebAsyncTask(this)
		{
			@Override
			protected Boolean onDoInBackground()
			{
				// All node paths are removed before the cloud fetch, so the tree built afterwards
				// shows only paths that are in the DAO by then.
				mNodePathDao.removeAllNodePaths();
				// Without a token the cloud fetch is skipped; a failed fetch is only logged and
				// the pruning below still runs.
				String token = UserHelper.getCurrentUserToken(getApplicationContext());
				if (!TextUtils.isEmpty(token))
				{
					try
					{
						// Get all modules
						mRemoteManager.getAllModule(token);
					}
					catch (HFIotsException e)
					{
						e.printStackTrace();
					}
				}
				// MACs are compared ignoring case, so a stored "aabb" matches a user module
				// "AABB"; only modules that are both unmatched and offline are deleted.
				List<Module> originalModules = mModuleDao.getAllModules();
				User currentUser = UserHelper.getCurrentUser(getApplicationContext());
				// Remove the invalid offline module from local database on the offline mode
				if (currentUser == null)
				{
					for (Module module : originalModules)
					{
						if (!module.getOnline())
						{
							mModuleDao.deleteModule(module.getMac());
						}
					}
				}
				// Remove the deleted offline module from local database on the online mode
				else
				{
					List<Module> userModules = mModuleDao.getModulesByUserId(currentUser.getUserId());
					for (Module module : originalModules)
					{
						boolean find = false;
						for (Module userModule : userModules)
						{
							if (userModule.getMac().equalsIgnoreCase(module.getMac()))
							{
								find = true;
								break;
							}
						}
						if (!find && !module.getOnline())
						{
							mModuleDao.deleteModule(module.getMac());
						}
					}
				}
				try
				{
					// Fixed 3.5 s pause on the background thread before the zigbee refresh is
					// requested.
					Thread.sleep(3500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// The StringBuffer serves only as a monitor: the receiver's notifyAll wakes the
				// background thread waiting on it below.
				final StringBuffer sb = new StringBuffer();
				BroadcastReceiver refreshZigbeeModulesReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						synchronized (sb)
						{
							sb.notifyAll();
						}
					}
				};
				registerReceiver(refreshZigbeeModulesReceiver, new IntentFilter("com.sollerix.smartlight.action.REFRESH_ZIGBEE_MODULES_FINISHED"));
				Intent intent = new Intent(getApplicationContext(), DemonService.class);
				intent.putExtra("EXTRA_ACTION_TYPE", "com.sollerix.smartlight.action.REFRESH_ZIGBEE_MODULES");
				startService(intent);
				// Wait until the service reports the zigbee modules refreshed, or time out
				synchronized (sb)
				{
					try
					{
						// Waits at most 4000 * 4 = 16000 ms, on the background thread rather than
						// the UI thread.
						sb.wait(4000 * 4);
					}
					catch (InterruptedException e)
					{
					}
				}
				// Unregistered whether the broadcast came or the wait timed out; the task always
				// returns true, so the adapter is always rebuilt.
				unregisterReceiver(refreshZigbeeModulesReceiver);
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				HFLog.d(DeviceChooseActivity.this, "Refresh device list:" + result);
				if (Boolean.TRUE.equals(result))
				{
					setupDeviceListAdapter();
				}
			}
		}.execute();
	}
	
	private TreeNodeAdapter prepareAdapter()
	{
		List<TreeNode> treeNodes = new ArrayList<>();
		// A null or empty result becomes an empty list, so the loops below need no null checks.
		List<NodePath> allNodePaths = new NodePathDao(this).getNodePaths("");
		if (allNodePaths == null || allNodePaths.isEmpty())
		{
			allNodePaths = new ArrayList<>();
		}
		
		// With "wifi+zigbee" nothing is filtered. Otherwise each path is judged by the module of
		// its first segment: with "zigbee", "AABB/CCDD" stays if AABB is a gateway, while a
		// top-level wifi light "EEFF" is dropped; with "wifi", gateway paths and all their
		// children are dropped. A path whose first segment has no stored module is dropped in both
		// modes.
		String supportRadioType = Configuration.getInstance().getRadioType();
		// Filter the unsupported devices
		if (!"wifi+zigbee".equals(supportRadioType))
		{
			// Remove node paths of modules not in local database or of an unsupported radio type
			ArrayList<NodePath> deleteNodePaths = new ArrayList<>();
			for (NodePath nodePath : allNodePaths)
			{
				String mac = nodePath.getPath().split("/")[0];
				Module module = mModuleDao.getModule(mac);
				boolean delete = module == null;
				if (module != null)
				{
					if (module.isGateway())
					{
						if ("wifi".equals(supportRadioType))
						{
							delete = true;
						}
					}
					else
					{
						if ("zigbee".equals(supportRadioType))
						{
							delete = true;
						}
					}
				}
				if (delete)
				{
					deleteNodePaths.add(nodePath);
				}
			}
			allNodePaths.removeAll(deleteNodePaths);
			deleteNodePaths.clear();
		}
		
		// Remove if a node path of module that is a candidate
		final String MAC_CANDIDATE = "zzzzzzzzzzzzzzzz";
		ArrayList<NodePath> deleteNodePaths = new ArrayList<>();
		HashSet<String> macarray = new HashSet<String>();
		for (NodePath nodePath : allNodePaths)
		{
			String mac = nodePath.getPath().split("/")[0];
			if (!macarray.contains(mac))
				macarray.add(mac);
			// Any path containing the candidate marker followed by "+" is removed, at any level.
			if (nodePath.getPath().contains(MAC_CANDIDATE + "+"))
			{
				deleteNodePaths.add(nodePath);
			}
		}
		allNodePaths.removeAll(deleteNodePaths);
		
		// Remove duplicates and sort node paths
		HashSet<NodePath> uniqueNodePaths = new HashSet<>();
		uniqueNodePaths.addAll(allNodePaths);
		allNodePaths.clear();
		allNodePaths.addAll(uniqueNodePaths);
		Collections.sort(allNodePaths);
		
		// Generate treeNode
		for (NodePath nodePath : allNodePaths)
		{
			TreeNode treeNode = new TreeNode();
			String[] nodeDirectory = nodePath.getPath().split("/");
			// Level is the segment count minus one: "A" is 0, "A/B" is 1, "A/B/C" is 2.
			treeNode.level = nodeDirectory.length - 1;
			treeNode.path = nodePath.getPath();
			
			// Levels 0 and 2 take the module from the last segment; paths of level 3 or deeper get
			// no data and are dropped below.
			if (treeNode.level == 0 || treeNode.level == 2)
			{
				// Module node
				initTreeNode(treeNode, nodeDirectory[treeNode.level]);
			}
			else if (treeNode.level == 1)
			{
				// Uses contains, so any second segment with "group_" anywhere in it becomes a
				// group node whose data is a String, not a Module.
				if (nodeDirectory[1].contains("group_"))
				{
					treeNode.name = "Group";
					treeNode.data = "ZIGBEE_GROUP";
				}
				else if (nodeDirectory[1].contains(MAC_CANDIDATE + "+"))
				{
					treeNode.name = getString(R.string.add_device);
					treeNode.icon = R.drawable.icon_plus;
					treeNode.data = "ADD_ZIGBEE_LED";
				}
				else
				{
					initTreeNode(treeNode, nodeDirectory[1]);
				}
			}
			// Nodes without data, such as paths whose module is not in the DAO, are left out of
			// the list.
			if (treeNode.data != null)
			{
				treeNodes.add(treeNode);
			}
		}
		
		// The adapter gets three item layouts together with the filtered nodes.
		return new TreeNodeAdapter(this, new int[] { R.layout.layout_device_list_item,
				R.layout.layout_device_list_item_2,
				R.layout.layout_device_list_item_3 }, treeNodes);
	}
	
	private void initTreeNode(TreeNode treeNode, String firstLevelNodePath)
	{
		// Looks the module up by the given path segment; if it is missing, the node keeps null
		// data and is dropped by prepareAdapter.
		Module module = mModuleDao.getModule(firstLevelNodePath);
		if (module != null)
		{
			treeNode.name = ModuleHelper.getModuleDisplayName(this, module);
			treeNode.icon = ModuleHelper.getDefaultModuleIconResId(module);
			treeNode.data = module;
			// Overwrites the loaded module's name with the display name on this instance only;
			// nothing is saved here.
			module.setName(treeNode.name);
		}
	}
	
	private void addZigbeeLed(final Module gateway)
	{
		// An offline gateway gets a toast and no task is started.
		if (!gateway.getOnline())
		{
			showToast(R.string.tips_offline_device);
		}
		else
		{
			new AsyncTask<Void, Void, Boolean>()
			{
				ProgressDialog dialog;
				Module newModule;
				
				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
					dialog = new ProgressDialog(DeviceChooseActivity.this);
					dialog.setTitle(R.string.pls_wait);
					dialog.setMessage(getString(R.string.adding_device));
					// The dialog cannot be dismissed by the user, so it stays until onPostExecute.
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
				
				@Override
				protected Boolean doInBackground(Void... params)
				{
					IGatewayController gatewayController = new ZigbeeGatewayController(
							gateway);
					// Before permitting join, get modules first
					List<Module> modulesBefore = new ArrayList<>();
					// Takes a snapshot up to twice, stopping after the first call that returns,
					// even with null or empty; if both calls fail the snapshot is empty and every
					// module listed later counts as new.
					for (int i = 0; i < 2; i++)
					{
						try
						{
							List<Module> modules = gatewayController.getAllModules();
							if (modules != null)
							{
								modulesBefore.addAll(modules);
							}
							break;
						}
						catch (HFIotsException e)
						{
							e.printStackTrace();
						}
					}
					// Permit join
					boolean permitSuccess = false;
					// Up to three tries; the task returns false only when all three fail.
					for (int i = 0; i < 3; i++)
					{
						try
						{
							gatewayController.permitJoin();
							permitSuccess = true;
							break;
						}
						catch (HFIotsException e)
						{
							e.printStackTrace();
						}
					}
					if (permitSuccess)
					{
						// Get modules again until there is a new one added
						for (int i = 0; i < 10; i++)
						{
							try
							{
								List<Module> modulesAfter = gatewayController.getAllModules();
								List<Module> newModules = findNewModules(modulesBefore, modulesAfter);
								if (!newModules.isEmpty())
								{
									for (Module module : newModules)
									{
										mModuleDao.saveModule(module);
									}
									newModule = newModules.get(0);
									return true;
								}
							}
							catch (HFIotsException e)
							{
								e.printStackTrace();
							}
							try
							{
								Thread.sleep(6000);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
						// Still true when permitJoin succeeded but no new module appeared, so the
						// user sees the add-finished toast and a refresh.
						return true;
					}
					return false;
				}
				
				@Override
				protected void onPostExecute(Boolean result)
				{
					dialog.dismiss();
					if (Boolean.TRUE.equals(result))
					{
						showToast(R.string.tips_add_finished);
						refresh();
					}
					else
					{
						showToast(R.string.tips_add_failed);
					}
				}
			}.execute();
		}
	}
	
	private void handleItemClicked(int position)
	{
		// The position indexes the visible nodes, not all nodes, so collapsed branches do not
		// shift it.
		final TreeNode treeNode = mAdapter.getVisibleNodes().get(position);
		if (treeNode.data != null)
		{
			if (treeNode.data instanceof Module)
			{
				Module module = (Module) treeNode.data;
				// Open the device control activity
				if (!module.isGateway())
				{
					// For "AABB/CCDD" the gateway is the stored module "AABB"; a top-level path
					// has no "/", so the module loads without a gateway.
					Module gateway = getGatewayFromPath(treeNode.path);
					if (gateway != null)
					{
						loadModule(module, gateway);
					}
					else
					{
						loadModule(module);
					}
				}
			}
		}
	}
	
	private void handleItemLongClicked(int position)
	{
		final TreeNode treeNode = mAdapter.getVisibleNodes().get(position);
		// Only module nodes get a menu; group nodes, whose data is a String, are ignored.
		if (treeNode.data != null)
		{
			if (treeNode.data instanceof Module)
			{
				showContextMenuDialog(treeNode);
			}
		}
	}
	
	/**
	 * Returns the entries of modulesAfter whose MAC is absent from modulesBefore. The comparison
	 * here is case-sensitive, unlike in refresh.
	 */
	private List<Module> findNewModules(List<Module> modulesBefore, List<Module> modulesAfter)
	{
		List<Module> newModules = new ArrayList<>();
		for (Module moduleAfter : modulesAfter)
		{
			boolean find = false;
			for (Module moduleBefore : modulesBefore)
			{
				if (moduleBefore.getMac().equals(moduleAfter.getMac()))
				{
					find = true;
					break;
				}
			}
			if (!find)
			{
				newModules.add(moduleAfter);
			}
		}
		return newModules;
	}
	
	private Module getGatewayFromPath(String path)
	{
		// Also returns null when the DAO has no module for the first segment.
		if (path.contains("/"))
		{
			return mModuleDao.getModule(path.split("/")[0]);
		}
		return null;
	}
	
	private Dialog showContextMenuDialog(final TreeNode treeNode)
	{
		final Module module = (Module) treeNode.data;
		// Wifi-light menu is the default; the gateway check comes before the zigbee one.
		int resid = R.array.context_menu_wifi_light;
		if (module.isGateway())
		{
			resid = R.array.context_menu_zigbee_gateway;
		}
		else if (module.isZigbee())
		{
			resid = R.array.context_menu_zigbee_light;
		}
		String[] menuTexts = getResources().getStringArray(resid);
		
		/** 未绑定设备不显示解绑设备项。行为规约 */
		if (!TextUtils.isEmpty(module.getModuleId()))
		{
			List<String> menuTextList = new ArrayList<>(Arrays.asList(menuTexts));
			menuTextList.add(getString(R.string.unbind_device));
			menuTexts = new String[menuTextList.size()];
			menuTextList.toArray(menuTexts);
		}
		
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(treeNode.name)
				.setSingleChoiceItems(menuTexts,
						-1,
						createDialogOnItemClickListener(treeNode, menuTexts))
				.create();
		dialog.show();
		return dialog;
	}
	
	private OnClickListener createDialogOnItemClickListener(final TreeNode treeNode,
			final String[] menuTexts)
	{
		return new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which indexes menuTexts, including the unbind entry appended in
				// showContextMenuDialog.
				dialog.dismiss();
				Module module = (Module) treeNode.data;
				// Checked in the same order as the menu choice, gateway before zigbee before wifi;
				// a module matching none of them does nothing.
				if (module.isGateway())
				{
					dispatchGatewayContextMenuOperations(module, menuTexts[which]);
				}
				else if (module.isZigbee())
				{
					dispatchZigbeeContextMenuOperations(module, menuTexts[which]);
				}
				else if (ModelCompat.isWifiModule(module))
				{
					dispatchWifiModuleContextMenuOperations(module, menuTexts[which]);
				}
			}
		};
	}
	
	private void dispatchGatewayContextMenuOperations(Module module, String selection)
	{
		// Matching is by displayed text against string resources ignoring case, so a menu array
		// entry that matches none of these strings does nothing when chosen.
		if (getString(R.string.edit_module_name).equalsIgnoreCase(selection))
		{
			editModule(module);
		}
		else if (getString(R.string.add_device).equalsIgnoreCase(selection))
		{
			addZigbeeLed(module);
		}
		else if (getString(R.string.unbind_device).equalsIgnoreCase(selection))
		{
			unbindModule(module);
		}
	}
	
	private void dispatchWifiModuleContextMenuOperations(Module module, String selection)
	{
		if (getString(R.string.edit_module_name).equalsIgnoreCase(selection))
		{
			editModule(module);
		}
		else if (getString(R.string.unbind_device).equalsIgnoreCase(selection))
		{
			unbindModule(module);
		}
	}
	
	private void dispatchZigbeeContextMenuOperations(Module module, String selection)
	{
		// This dispatcher has no unbind branch, so an unbind entry appended for a zigbee module
		// with a cloud id does nothing.
		if (getString(R.string.edit_module_name).equalsIgnoreCase(selection))
		{
			editModule(module);
		}
		else if (getString(R.string.delete_device).equalsIgnoreCase(selection))
		{
			deleteZigbeeModule(module);
		}
	}
	
	private void deleteZigbeeModule(final Module module)
	{
		Runnable deleteRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				new WebAsyncTask(DeviceChooseActivity.this)
				{
					@Override
					protected Boolean onDoInBackground()
					{
						boolean result = false;
						// Without a stored gateway MAC, or without that gateway in the DAO, the
						// task fails before any device call.
						String gatewayMac = module.getGateway();
						if (TextUtils.isEmpty(gatewayMac))
						{
							return false;
						}
						Module gateway = mModuleDao.getModule(gatewayMac);
						if (gateway == null)
						{
							return false;
						}
						IGatewayController gatewayController = new ZigbeeGatewayController(gateway);
						try
						{
							// The module is removed on the gateway by its network address.
							gatewayController.deleteModule(module.getNetworkAddress());
							result = true;
						}
						catch (HFIotsException e)
						{
							e.printStackTrace();
						}
						if (result)
						{
							// Local node paths and the module row are removed only after the
							// gateway accepted the delete.
							mNodePathDao.removeNodePaths(module.getMac());
							mModuleDao.deleteModule(module.getMac());
						}
						return result;
					}
					
					@Override
					protected void onPostExecute(Boolean result)
					{
						super.onPostExecute(result);
						if (result)
						{
							setupDeviceListAdapter();
							showToast(R.string.tips_delete_success);
						}
						else
						{
							showToast(R.string.tips_delete_failure);
						}
					}
				}.execute();
			}
		};
		// Nothing is sent here; the task is built inside the Runnable handed to showDialog with
		// yes and cancel labels.
		showDialog(R.string.delete_device,
				R.string.delete_device_message,
				android.R.string.yes,
				android.R.string.cancel,
				deleteRunnable);
	}
	
	/** 解绑设备 */
	private void unbindModule(final Module module)
	{
		Runnable unbindRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				new WebAsyncTask(DeviceChooseActivity.this)
				{
					@Override
					protected Boolean onDoInBackground()
					{
						boolean result = false;
						try
						{
							// Works from the stored copy; a missing row, an empty cloud id or an
							// invalid token ends with false before the service is touched.
							Module storedModule = mModuleDao.getModule(module.getMac());
							if (storedModule == null || TextUtils.isEmpty(storedModule.getModuleId()) || !UserHelper.isUserTokenValid(getApplicationContext()))
							{
								return false;
							}
							// The service is stopped for the cloud delete and the local changes,
							// and it is restarted after them, also when one of them fails.
							stopService(new Intent(DeviceChooseActivity.this, DemonService.class));
							mRemoteManager.deleteModule(UserHelper.getCurrentUserToken(getApplicationContext()), module.getModuleId());
							// With no local IP the module is removed entirely and, for a gateway,
							// the modules under it too; with a local IP it stays in the local
							// database with its cloud properties cleared.
							if (TextUtils.isEmpty(storedModule.getLocalIp()))
							{
								new NodePathDao(getApplicationContext()).removeNodePaths(module.getMac());
								mModuleDao.deleteModule(module.getMac());
								if (storedModule.isGateway())
								{
									mModuleDao.deleteModulesByGateway(module.getMac());
								}
							}
							else
							{
								ModuleHelper.clearModuleCloudPropeities(storedModule);
								mModuleDao.saveModule(storedModule);
							}
							startService(new Intent(DeviceChooseActivity.this, DemonService.class));
							result = true;
						}
						catch (Exception e)
						{
							// Any exception, including from the cloud delete, leaves result false
							// and restarts the service.
							e.printStackTrace();
							startService(new Intent(DeviceChooseActivity.this, DemonService.class));
						}
						return result;
					}
					
					@Override
					protected void onPostExecute(Boolean result)
					{
						super.onPostExecute(result);
						// handle unbind result
						if (result)
						{
							// The list is rebuilt from the DAO so removed or changed modules show
							// at once.
							setupDeviceListAdapter();
							showToast(R.string.unbind_device_success);
						}
						else
						{
							showToast(R.string.unbind_device_failed);
						}
					}
				}.execute();
			}
		};
		showDialog(R.string.unbind_device,
				R.string.unbind_device_message,
				android.R.string.yes,
				android.R.string.cancel,
				unbindRunnable);
	}
	
}

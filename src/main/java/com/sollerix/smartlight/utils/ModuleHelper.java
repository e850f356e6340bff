/*
 * Static helpers that map a device Module to its alarm switch payloads, display name, type label
 * and icons. They also read and save its latest cached state and keep light groups in two stores.
 * A group's name is a module setting keyed "group_" plus its id under the gateway MAC. Its
 * membership is node paths of the form gatewayMac/group_id/memberMac, and readModuleGroupInDB and
 * saveModuleGroupInDB both rely on this layout, so they must change together. Many methods use the
 * application's static context and DAOs, which must be set before they are called.
 */
package com.sollerix.smartlight.utils;

import android.content.Context;
import android.text.TextUtils;

import com.Welrerio.smartlight.R;
import com.hf.lib.util.HexBin;
import com.sollerix.iots.alarmclock.AlarmClock;
import com.sollerix.iots.dao.IModuleDao;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.controler.ModuleGroup;
import com.sollerix.smartlight.controler.ModuleState;
import com.sollerix.smartlight.dao.IModuleSettingDao;
import com.sollerix.smartlight.dao.INodePathDao;
import com.sollerix.smartlight.dao.impl.ModuleSettingDao;
import com.sollerix.smartlight.dao.impl.NodePathDao;
import com.sollerix.smartlight.dto.ModuleSetting;
import com.sollerix.smartlight.dto.ModuleStatePlus;
import com.sollerix.smartlight.dto.NodePath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModuleHelper {

	/**
	 * 生成打开的数据
	 */
	public static final String genAlarmContentOfOpenDevice(Module module) {
		// Zigbee and other devices get different open payloads; isSwitchOn compares converted
		// alarm content against these exact strings, so editing one changes which stored alarms
		// count as on.
		if (module.isZigbee()) {
			return "0001000000";
		} else {
			return "FE0600028201";
		}
	}

	/**
	 * Close counterpart of genAlarmContentOfOpenDevice; isSwitchOn returns false when alarm
	 * content converts to this string.
	 */
	public static final String genAlarmContentOfCloseDevice(Module module) {
		if (module.isZigbee()) {
			return "0000000000";
		} else {
			return "FE0600028200";
		}
	}

	/**
	 * This string differs from both the open and close payloads of the same device kind, so
	 * isSwitchOn does not report such content as on or off.
	 */
	public static final String genVirtualAlarmContent(Module module) {
		if (module.isZigbee()) {
			return "AAAAAAAAAA";
		} else {
			return "FD02000105";
		}
	}

	/**
	 * Builds two labels, index 0 from the alarm's begin contents and index 1 from its end
	 * contents: isSwitchOn true gives enabled, false gives disabled, null gives not_enable.
	 */
	public static final String[] genAlarmDescriptions(Context context,
			Module module, AlarmClock alarmClock) {
		String[] descriptions = new String[2];
		byte[][] contents = new byte[][] { alarmClock.getBeginContents(),
				alarmClock.getEndContents() };
		for (int k = 0; k < contents.length; k++) {
			int msgId = R.string.disabled;
			Boolean isOpen = isSwitchOn(module, contents[k]);
			if (isOpen == null) {
				msgId = R.string.not_enable;
			} else if (isOpen) {
				msgId = R.string.enabled;
			}
			descriptions[k] = context.getString(msgId);
		}
		return descriptions;
	}

	/**
	 * Three-valued result: null for a missing module, null or empty content, or content matching
	 * neither payload; true for the open payload; false for the close payload. String.equals is
	 * case-sensitive, so the converter's letter case must match the payload constants.
	 */
	public static final Boolean isSwitchOn(Module module, byte[] content) {
		if (module == null || content == null || content.length == 0) {
			return null;
		}
		String contentString = HexBin.bytesToString(content);
		String ZB_OPEN_CONTENT = genAlarmContentOfOpenDevice(module);
		String ZB_CLOSE_CONTENT = genAlarmContentOfCloseDevice(module);
		if (module.isZigbee()) { // zigbee灯
			if (contentString.equals(ZB_OPEN_CONTENT)) {
				return true;
			} else if (contentString.equals(ZB_CLOSE_CONTENT)) {
				return false;
			} else {
				return null;
			}
		}
		if (contentString.equals(ZB_OPEN_CONTENT)) {
			return true;
		} else if (contentString.equals(ZB_CLOSE_CONTENT)) {
			return false;
		} else {
			return null;
		}
	}

	/**
	 * 获取模块的名称
	 */
	public static final String getModuleDisplayName(Context context,
			Module module) {
		String name = "";
		// The copy stored in the shared module DAO takes priority over the argument, so a name
		// saved there wins; the argument is used only when that MAC is not stored.
		Module tempModule = SmartLightingApplication.mModuleDao
				.getModule(module.getMac());
		module = tempModule != null ? tempModule : module;
		// Name order: the module's own name, then its "name" module setting, then
		// getDefaultModuleName.
		if (TextUtils.isEmpty(module.getName())) {
			IModuleSettingDao moduleSettingDao = new ModuleSettingDao(context);
			ModuleSetting ms = moduleSettingDao.getModuleSetting(
					module.getMac(), "name");
			if (ms != null && !TextUtils.isEmpty(ms.getValue())) {
				name = ms.getValue();
			} else {
				name = getDefaultModuleName(module);
			}
		} else {
			name = module.getName();
		}
		return name;
	}

	/**
	 * 获取设备类型字符串
	 */
	public static final String getModuleTypeString(Context context,
			int modeulType) {
		// Stays null for any type not listed below, so callers must handle a missing label.
		String moduleTypeString = null;
		// Most labels have two type codes, e.g. 514 and 196616 both give the RGB string, while
		// 196612 and 196609 map alone.
		switch (modeulType) {
		case 769:
		case 770:
			moduleTypeString = context
					.getString(R.string.device_type_zigbee_gateway);
			break;
		case 514:
		case 196616:
			moduleTypeString = context.getString(R.string.device_type_rgb);
			break;
		case 513:
		case 196610:
			moduleTypeString = context.getString(R.string.device_type_ct);
			break;
		case 196612:
			moduleTypeString = context.getString(R.string.device_type_w);
			break;
		case 517:
		case 196624:
			moduleTypeString = context.getString(R.string.device_type_rgbw);
			break;
		case 518:
		case 196640:
			moduleTypeString = context.getString(R.string.device_type_rgbct);
			break;
		case 196609:
			moduleTypeString = context.getString(R.string.device_type_switcher);
			break;
		}
		return moduleTypeString;
	}

	public static final String getDefaultModuleName(Module module) {
		Context context = SmartLightingApplication.mContext;
		// Unlisted types keep this new_device prefix.
		String brand = context.getString(R.string.new_device);

		switch (module.getType()) {
		case 769:
		case 770:
			brand = context.getString(R.string.new_gateway);
			break;
		case 513:
		case 196610:
			brand = context.getString(R.string.new_ct_lamp);
			break;
		case 514:
		case 517:
		case 518:
		case 196616:
		case 196624:
		case 196640:
			brand = context.getString(R.string.new_colorful_lamp);
			break;
		case 196609:
		case 196612:
			brand = context.getString(R.string.new_lamp);
			break;
		default:
			break;
		}
		// Appends a dash and the last six MAC characters, e.g. type 513 with a MAC ending A1B2C3
		// gives the CT lamp string plus "-A1B2C3". A MAC shorter than six characters makes
		// substring throw StringIndexOutOfBoundsException.
		brand += "-"
				+ module.getMac().substring(module.getMac().length() - 6);
		return brand;
	}

	public static final int getDefaultModuleIconResId(Module module) {
		// Unlisted types fall back to the incandescent lamp icon.
		int iconId = R.drawable.icon_incandescent_lamp;
		switch (module.getType()) {
		case 769:
		case 770:
			iconId = R.drawable.icon_gateway;
			break;
		case 514:
		case 517:
		case 518:
		case 196616:
		case 196624:
		case 196640:
			iconId = R.drawable.icon_colorful_lamp;
			break;
		case 513:
		case 196609:
		case 196610:
		case 196612:
			iconId = R.drawable.icon_incandescent_lamp;
			break;
		}
		return iconId;
	}

	/**
	 * Builds an in-memory module of type 513 named after the app, carrying the fixed MAC that
	 * isVirtualModule checks; nothing here stores it.
	 */
	public static Module newVirtualModule() {
		Module virtualModule = new Module();
		virtualModule.setType(513);
		virtualModule.setName(Utils.getString(
				SmartLightingApplication.mContext, R.string.app_name));
		virtualModule.setMac("FFFFFFFFFFFFFFFFFFFFFFFF");
		return virtualModule;
	}

	public static boolean isVirtualModule(Module module) {
		// Calling equals on the literal keeps a null MAC from throwing, though a null module still
		// throws.
		return "FFFFFFFFFFFFFFFFFFFFFFFF".equals(module.getMac());
	}

	/**
	 * 获取模块的最新状态
	 */
	public static ModuleStatePlus getLatestModuleStatePlus(Module module) {
		// Passes 120000 as the maximum time interval, so this matches the two-argument overload
		// called with that value.
		ModuleStatePlus msp = SmartLightingApplication.mModuleStatePlusDao
				.getModuleStatePlus(module.getMac(), 120000L);
		// When the DAO returns null, an offline state for the MAC is substituted, so callers never
		// receive null.
		if (msp == null) {
			msp = ModuleStatePlus.copyFrom(ModuleState
					.newOfflineInstance(module.getMac()));
		}
		return msp;
	}

	/**
	 * 获取模块的最新状态
	 */
	public static ModuleStatePlus getLatestModuleStatePlus(Module module,
			long maxTimeInterval) {
		// Same as the one-argument form, but the caller chooses the interval handed to the DAO.
		ModuleStatePlus msp = SmartLightingApplication.mModuleStatePlusDao
				.getModuleStatePlus(module.getMac(), maxTimeInterval);
		if (msp == null) {
			msp = ModuleStatePlus.copyFrom(ModuleState
					.newOfflineInstance(module.getMac()));
		}
		return msp;
	}

	/**
	 * 保存模块的最新状态
	 */
	public static boolean saveModuleStatePlus(ModuleStatePlus moduleStatePlus) {
		return SmartLightingApplication.mModuleStatePlusDao
				.saveModuleStatePlus(moduleStatePlus);
	}

	public static final int getGridIconResId(Module module) {
		// Unlisted types, including 769 and 770, fall back to the W icon.
		int iconId = R.drawable.icon_device_type_w;
		switch (module.getType()) {
		case 513:
		case 196610:
			iconId = R.drawable.icon_device_type_ct;
			break;
		case 514:
		case 196616:
			iconId = R.drawable.icon_device_type_rgb;
			break;
		case 196609:
		case 196612:
			iconId = R.drawable.icon_device_type_w;
			break;
		case 517:
		case 196624:
			iconId = R.drawable.icon_device_type_rgbw;
			break;
		case 518:
		case 196640:
			iconId = R.drawable.icon_device_type_rgbct;
			break;
		}
		return iconId;
	}

	/**
	 * 获取模块的状态：3 在线打开，4 在线关闭，0 离线
	 */
	public static int getModuleState(Module module) {
		// Because getLatestModuleStatePlus substitutes an offline state, a module with no state
		// within the 120000 interval returns 0.
		ModuleStatePlus moduleStatePlus = getLatestModuleStatePlus(module);
		if (moduleStatePlus != null && moduleStatePlus.isOnline()) {
			return moduleStatePlus.isOpen() ? 3 : 4;
		}
		return 0;
	}

	/**
	 * 获取分组在数据库中的路径
	 */
	public static String getGroupPath(Module gateway, ModuleGroup group) {
		// Yields gatewayMac/group_id, the same node path saveModuleGroupInDB writes for the group
		// itself.
		return gateway.getMac()
				+ "/"
				+ "group_" + group.getId();
	}

	/**
	 * 从数据库中读取分组信息
	 */
	public static ModuleGroup readModuleGroupInDB(String gateway, String groupId) {
		ModuleGroup group = new ModuleGroup();
		group.setId(groupId);

		// 设置分组名称
		IModuleSettingDao msDao = new ModuleSettingDao(
				SmartLightingApplication.mContext);
		// The key matches getGroupNameSettingProperty; without a stored setting the name is left
		// unset.
		ModuleSetting groupName = msDao.getModuleSetting(gateway,
				"group_" + groupId);
		if (groupName != null) {
			group.setName(groupName.getValue());
		}

		// 从路径中获取设备信息
		IModuleDao moduleDao = SmartLightingApplication.mModuleDao;
		INodePathDao pathDao = new NodePathDao(
				SmartLightingApplication.mContext);
		// The trailing slash is the same prefix saveModuleGroupInDB uses to look up existing
		// members, so both work on the same set of paths.
		List<NodePath> paths = pathDao
				.getNodePaths(gateway + "/" + "group_" + groupId
						+ "/");
		List<Module> modules = new ArrayList<Module>();
		if (paths != null) {
			for (NodePath n : paths) {
				String[] parts = n.getPath().split("/");
				// The member MAC is the last path segment, e.g. "gw/group_3/ABC" gives "ABC";
				// blank segments and MACs unknown to the module DAO are skipped, so stale member
				// paths drop out silently.
				String mac = parts[parts.length - 1].trim();
				if (TextUtils.isEmpty(mac)) {
					continue;
				}
				Module m = moduleDao.getModule(mac);
				if (m == null) {
					continue;
				}
				modules.add(m);
			}
		}
		group.addModules(modules);
		return group;
	}

	/**
	 * 保存分组信息到数据库中
	 * 
	 * @param withGroupedModules
	 *            是否同时保存分组设备路径
	 */
	public static void saveModuleGroupInDB(String gatewayMac,
			ModuleGroup group, boolean withGroupedModules) {
		// 设置分组名称
		IModuleSettingDao msDao = new ModuleSettingDao(
				SmartLightingApplication.mContext);
		// The name and the group's own path are saved before the early returns, so both exist even
		// when withGroupedModules is false or the group has no module list.
		ModuleSetting groupName = new ModuleSetting(gatewayMac,
				"group_" + group.getId(),
				group.getName());
		msDao.saveModuleSetting(groupName);

		// 添加路径
		NodePath path = new NodePath(gatewayMac
				+ "/"
				+ "group_" + group.getId());
		INodePathDao pathDao = new NodePathDao(
				SmartLightingApplication.mContext);
		pathDao.saveNodePath(path);
		if (!withGroupedModules) {
			return;
		}

		List<Module> modules = group.getModules();
		if (modules == null) {
			return;
		}
		// Syncs membership: each current member path is saved, then each previously stored path
		// not among them is removed; e.g. old members A,B and new B,C saves B and C and removes A,
		// and an empty list removes all old members.
		List<NodePath> originalNodePaths = pathDao.getNodePaths(path.getPath()
				+ "/");
		List<NodePath> nodePaths = new ArrayList<NodePath>();
		for (Module m : modules) {
			NodePath memberPath = new NodePath(path.getPath()
					+ "/"
					+ m.getMac());
			pathDao.saveNodePath(memberPath);
			nodePaths.add(memberPath);
		}

		// 删除原有的路径
		for (NodePath np : originalNodePaths) {
			// Paths are compared exactly and case-sensitively, so a MAC differing only in letter
			// case counts as a different member.
			if (indexOfNodePath(nodePaths, np.getPath()) == -1) {
				pathDao.removeNodePath(np);
			}
		}
	}

	/**
	 * 保存分组信息到数据库中
	 */
	public static void saveModuleGroupInDB(String gatewayMac, ModuleGroup group) {
		// This overload always syncs member paths too.
		saveModuleGroupInDB(gatewayMac, group, true);
	}

	/**
	 * 删除数据库中的分组
	 */
	public static void removeModuleGroupInDB(String gatewayMac,
			ModuleGroup group) {
		// 删除分组名称
		IModuleSettingDao msDao = new ModuleSettingDao(
				SmartLightingApplication.mContext);
		ModuleSetting groupName = new ModuleSetting(gatewayMac,
				"group_" + group.getId(),
				group.getName());
		msDao.removeModuleSetting(groupName);
		// 删除路径
		INodePathDao pathDao = new NodePathDao(
				SmartLightingApplication.mContext);
		pathDao.removeNodePaths(gatewayMac
				+ "/"
				+ "group_" + group.getId());
	}

	public static String getGroupNameSettingProperty(ModuleGroup group) {
		// Same key format the read, save and remove methods build inline.
		return "group_" + group.getId();
	}

	/**
	 * 保存组名称到数据库
	 */
	public static void saveModuleGroupNameInDB(String gatewayMac,
			ModuleGroup group) {
		// 保存分组名称
		IModuleSettingDao msDao = new ModuleSettingDao(
				SmartLightingApplication.mContext);
		ModuleSetting groupSetting = new ModuleSetting(gatewayMac,
				getGroupNameSettingProperty(group), group.getName());
		msDao.saveModuleSetting(groupSetting);
	}

	public static synchronized int indexOfNodePath(List<NodePath> list,
			String path) {
		// Linear scan by exact path equality; a null list or path gives -1.
		if (list == null || path == null) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getPath().equals(path)) {
				return i;
			}
		}
		return -1;
	}

	public static synchronized int indexOfModule(List<Module> list, String mac) {
		// Matches MACs ignoring case; a null list or MAC gives -1.
		if (list == null || mac == null) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getMac().equalsIgnoreCase(mac)) {
				return i;
			}
		}
		return -1;
	}

	public static synchronized List<Module> findNewModules(
			List<Module> originalModules, List<Module> currentModules) {
		// Returns the current modules whose MAC is absent from the original list, in current
		// order; e.g. original A,B and current B,C gives C. Either list null yields the immutable
		// Collections.emptyList, so callers must not add to it. MACs are compared
		// case-sensitively, unlike indexOfModule.
		if (originalModules == null || currentModules == null) {
			return Collections.emptyList();
		}
		List<Module> result = new ArrayList<Module>();
		for (Module sm : currentModules) {
			boolean exist = false;
			for (Module oldSm : originalModules) {
				if (oldSm.getMac().equals(sm.getMac())) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				result.add(sm);
			}
		}
		return result;
	}

	public static void clearModuleCloudPropeities(Module module) {
		// Clears the four cloud-side fields in place; MAC, type and name are kept.
		module.setModuleId(null);
		module.setUserId(null);
		module.setInternetIp(null);
		module.setBindTime(null);
	}

}

/*
 * Connects the app's user and module operations to a cloud service and keeps a local database copy
 * of users and modules in step with it. Most calls build a typed request, send it through the
 * shared cloud security or module manager, and write the reply into the user or module DAO.
 * Password change and key-value calls instead post hand-built JSON through HttpHelper and check
 * its result code. Login marks one local user active with the session token. It then starts a
 * background sync that pulls the cloud module list and uploads local modules not yet bound to that
 * user.
 */
package com.sollerix.iots.manager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.sollerix.commons.log.HFLog;
import com.sollerix.commons.utils.Utils;
import com.sollerix.iots.HFConfigration;
import com.sollerix.iots.cloud.CloudService;
import com.sollerix.iots.cloud.config.CloudConfig;
import com.sollerix.iots.cloud.exception.HFCloudException;
import com.sollerix.iots.cloud.manager.ICloudModuleManager;
import com.sollerix.iots.cloud.manager.ICloudSecurityManager;
import com.sollerix.iots.cloud.message.module.ModuleDeleteRequest;
import com.sollerix.iots.cloud.message.module.ModuleGetAllRequest;
import com.sollerix.iots.cloud.message.module.ModuleGetAllResponse;
import com.sollerix.iots.cloud.message.module.ModuleGetRequest;
import com.sollerix.iots.cloud.message.module.ModuleInfoResponse;
import com.sollerix.iots.cloud.message.module.ModuleSetRequest;
import com.sollerix.iots.cloud.message.module.payload.ModuleIdPayload;
import com.sollerix.iots.cloud.message.module.payload.ModulePayload;
import com.sollerix.iots.cloud.message.security.CaptchaEmailRequest;
import com.sollerix.iots.cloud.message.security.CaptchaImageRequest;
import com.sollerix.iots.cloud.message.security.CaptchaResponse;
import com.sollerix.iots.cloud.message.security.CaptchaSmsRequest;
import com.sollerix.iots.cloud.message.security.CaptchaTextRequest;
import com.sollerix.iots.cloud.message.security.RetrievePasswordRequest;
import com.sollerix.iots.cloud.message.security.UserGetRequest;
import com.sollerix.iots.cloud.message.security.UserIdResponse;
import com.sollerix.iots.cloud.message.security.UserLoginRequest;
import com.sollerix.iots.cloud.message.security.UserLogoutRequest;
import com.sollerix.iots.cloud.message.security.UserRegisterRequest;
import com.sollerix.iots.cloud.message.security.UserResponse;
import com.sollerix.iots.cloud.message.security.UserSetRequest;
import com.sollerix.iots.cloud.message.security.payload.RetrievePasswordPayload;
import com.sollerix.iots.cloud.message.security.payload.UserLoginPayload;
import com.sollerix.iots.cloud.message.security.payload.UserPayload;
import com.sollerix.iots.dao.IUserDao;
import com.sollerix.iots.dao.impl.ModuleDao;
import com.sollerix.iots.dao.impl.UserDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.helper.UserHelper;
import com.sollerix.iots.info.KeyValueInfo;
import com.sollerix.iots.info.MessageReceiver;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.iots.info.captcha.Captcha;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud failures arrive as HFCloudException and leave as HFIotsException. Some methods keep the
 * cloud error code, while captcha and module lookups replace it with their own fixed code.
 */
public class RemoteManager implements IRemoteManager {

	/**
	 * Shared by both DAOs and by UserHelper, so it must be usable for the whole life of this
	 * manager.
	 */
	private Context context;
	private IUserDao userDao;
	private ModuleDao moduleDao;
	private ICloudSecurityManager cloudSecurityManager;
	private ICloudModuleManager cloudModuleManager;
	
	public RemoteManager(Context context) {
		super();
		this.context = context;
		
		userDao = new UserDao(context);
		moduleDao = new ModuleDao(context);
		
		// The CloudService instance is shared, so each new RemoteManager sets its URL and timeout
		// again from HFConfigration before taking the two sub-managers.
		CloudService cloudService = CloudService.getInstance();
		cloudService.setConfig(new CloudConfig(HFConfigration.cloudServiceUrl, 
				HFConfigration.defautTimeout));
		
		cloudSecurityManager = cloudService.getCloudSecurityManager();
		cloudModuleManager = cloudService.getCloudModuleManager();
	}

	/**
	 * Only receiver types 1 and 2 are accepted here; any other type fails before a request is
	 * sent. In retrievePassword, by contrast, every type other than 1 is sent as e-mail.
	 */
	@Override
	public Captcha captchaText(MessageReceiver captchaReceiver) throws HFIotsException {
		CaptchaTextRequest captchaTextRequest;
		
		// receiver type 2 is e-mail, 1 is SMS
		if (captchaReceiver.getReceiverType() == 2) {
			captchaTextRequest = new CaptchaEmailRequest(captchaReceiver.getAddress());
		}else if (captchaReceiver.getReceiverType() == 1) {
			captchaTextRequest = new CaptchaSmsRequest(captchaReceiver.getAddress());
		}else {
			throw new HFIotsException(HFIotsException.ERR_GET_CAPTCHA, 
					"Unsupported captcha receiver type: " + captchaReceiver.getReceiverType());
		}
		
		try {
			CaptchaResponse captchaResponse = cloudSecurityManager.getCaptcha(captchaTextRequest);
			
			// The Captcha is built from the response payload alone; no local state is touched.
			return new Captcha(captchaResponse.getPayload());
		} catch (HFCloudException e) {
			e.printStackTrace();
			throw new HFIotsException(HFIotsException.ERR_GET_CAPTCHA, e.getMessage());
		}
	}

	/**
	 * Asks for an image captcha, which needs no address, and wraps the payload the same way as
	 * captchaText.
	 */
	@Override
	public Captcha captchaImage() throws HFIotsException {
		try {
			CaptchaResponse captchaResponse = cloudSecurityManager.getCaptcha(new CaptchaImageRequest());
			
			return new Captcha(captchaResponse.getPayload());
		} catch (HFCloudException e) {
			e.printStackTrace();
			throw new HFIotsException(HFIotsException.ERR_GET_CAPTCHA, e.getMessage());
		}
	}

	/**
	 * Synchronized so two logins on one manager cannot interleave their deactivate-then-activate
	 * updates of the local user table. Returns the cloud session id, which later calls take as
	 * sessionId.
	 */
	@Override
	public synchronized String login(String username, String password) throws HFIotsException {
		HFLog.d(this, "login");
		
		UserLoginPayload userLoginPayload = new UserLoginPayload();
		
		userLoginPayload.setAccessKey(HFConfigration.accessKey);
		userLoginPayload.setUserName(username);
		userLoginPayload.setPassword(password);
		
		// Reads the MAC through HFConfigration.appContex rather than this manager's context.
		String mac = Utils.getMacAddress(HFConfigration.appContex);
		
		// When no MAC can be read, a fixed value of twelve zeros is sent so the payload always
		// carries a MAC.
		if (mac == null) {
			mac = "000000000000";
		}else {
			// Separators are stripped, so "AA:BB:CC:DD:EE:FF" or "AA-BB-CC-DD-EE-FF" is sent as
			// "AABBCCDDEEFF".
			mac = mac.replaceAll(":", "").replaceAll("-", "");
		}
		userLoginPayload.setMac(mac);
		userLoginPayload.setClientName(Build.MANUFACTURER);
		
		UserLoginRequest userLoginRequest = new UserLoginRequest();
		userLoginRequest.setPayload(userLoginPayload);
		
		try {
			UserIdResponse userIdResponse = cloudSecurityManager.login(userLoginRequest);
			
			String sessionId = userIdResponse.getSessionId();
			String userId = userIdResponse.getPayload().getUserId();
			
			// deactivate every currently active user
			while (true) {
				// The loop ends only when getActiveUser returns null. Each pass saves the found
				// user as inactive before asking again, which leaves exactly the target user
				// active afterwards.
				User localUser = userDao.getActiveUser();
				
				if (localUser != null) {
					localUser.setActive(false);
					userDao.saveUser(localUser);
				}else {
					break;
				}
			}
				
			// The local record is reused when this cloud user id was seen before; otherwise a new
			// user is created under that id.
			User targetUser = userDao.getUser(userId);
			
			if (targetUser == null) {
				targetUser = new User();
				targetUser.setUserId(userId);
			}

			targetUser.setUserName(username);
			targetUser.setPassword(password);
			targetUser.setToken(sessionId);
			// The local token is treated as valid for one hour: 60 * 60 * 1000 = 3,600,000 ms
			// after the login time.
			targetUser.setTokenExpiredTime(System.currentTimeMillis() + 60 * 60 * 1000);
			targetUser.setActive(true);
			targetUser.setAccessKey(userLoginPayload.getAccessKey());
						
			userDao.saveUser(targetUser);
			
			// Runs after the user is saved as active, because the sync thread finds its user and
			// token through UserHelper.getCurrentUser. A null listener means no completion
			// callback.
			syncCloudModules(null);
			
			return sessionId;
		} catch (HFCloudException e) {
			e.printStackTrace();
			// The cloud error code is kept, so callers can tell login failures apart.
			throw new HFIotsException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * Local users are changed only after the cloud logout succeeds; if it throws, the active user
	 * and stored password stay as they were.
	 */
	@Override
	public void logout(String sessionId) throws HFIotsException {
		UserLogoutRequest userLogoutRequest = new UserLogoutRequest();
		userLogoutRequest.setSessionId(sessionId);
		
		try {
			cloudSecurityManager.logout(userLogoutRequest);
			
			// Clears every active user, not just the one holding this sessionId, and wipes the
			// stored password of each.
			while (true) {
				User user = userDao.getActiveUser();
				if (user != null) {
					user.setActive(false);
					user.setPassword(null);
					userDao.saveUser(user);
				}else {
					break;
				}
			}
		} catch (HFCloudException e) {
			e.printStackTrace();
			throw new HFIotsException(e.getErrorCode(),e.getMessage());
		}
	}

	/**
	 * On success the passed-in User is modified: it gets the cloud user id and is saved locally,
	 * and the same id is returned.
	 */
	@Override
	public String registerUser(User user, String captcha) throws HFIotsException {
		UserPayload userPayload = new UserPayload();
		userPayload.setAccessKey(user.getAccessKey());
		userPayload.setCaptcha(captcha);
		userPayload.setCellPhone(user.getCellPhone());
		userPayload.setDisplayName(user.getDisplayName());
		userPayload.setEmail(user.getEmail());
		userPayload.setIdNumber(user.getIdNumber());
		userPayload.setPassword(user.getPassword());
		userPayload.setUserName(user.getUserName());
		
		UserRegisterRequest userRegisterRequest = new UserRegisterRequest();
		userRegisterRequest.setPayload(userPayload);
		
		try {
			UserIdResponse userIdResponse = cloudSecurityManager.registerUser(userRegisterRequest);

			String userId = userIdResponse.getPayload().getUserId();
			// No token is set here, so the new local user is not logged in until login is called.
			user.setUserId(userId);
			user.setAccessKey(userPayload.getAccessKey());
			
			userDao.saveUser(user);
			
			return userId;
		} catch (HFCloudException e) {
			e.printStackTrace();
			throw new HFIotsException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void unregisterUser(String sessionId) throws HFIotsException {
	}

	/**
	 * Profile fields from the cloud overwrite those of the local user who holds this token. If no
	 * local user matches, a new User with only these fields is saved and returned.
	 */
	@Override
	public User getUser(String sessionId) throws HFIotsException {
		UserGetRequest userGetRequest = new UserGetRequest();
		userGetRequest.setSessionId(sessionId);
		
		try {
			UserResponse userResponse = cloudSecurityManager.getUser(userGetRequest);
			
			UserPayload userPayload = userResponse.getPayload();
			
			User user = userDao.getUserByToken(sessionId);
			if (user == null) {
				user = new User();
			}
			// The access key comes from HFConfigration, not from the cloud payload.
			user.setAccessKey(HFConfigration.accessKey);
			user.setCellPhone(userPayload.getCellPhone());
			user.setCreateTime(userPayload.getCreateTime());
			user.setDisplayName(userPayload.getDisplayName());
			user.setEmail(userPayload.getEmail());
			user.setIdNumber(userPayload.getIdNumber());
			user.setUserName(userPayload.getUserName());
			userDao.saveUser(user);
			
			return user;
		} catch (HFCloudException e) {
			e.printStackTrace();
			throw new HFIotsException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * Sends only cell phone, display name, e-mail and ID number. Name, password and access key are
	 * not changed by this call.
	 */
	@Override
	public void setUser(String sessionId, User user) throws HFIotsException {
		UserPayload userPayload = new UserPayload();
		userPayload.setCellPhone(user.getCellPhone());
		userPayload.setDisplayName(user.getDisplayName());
		userPayload.setEmail(user.getEmail());
		userPayload.setIdNumber(user.getIdNumber());
		
		UserSetRequest userSetRequest = new UserSetRequest();
		userSetRequest.setSessionId(sessionId);
		userSetRequest.setPayload(userPayload);
		
		try {
			cloudSecurityManager.setUser(userSetRequest);
			// The local copy is updated only when a user with this token exists locally; otherwise
			// the cloud change goes through and nothing local is written.
			User savedUser = userDao.getUserByToken(sessionId);
			if (savedUser != null) {
				savedUser.setCellPhone(user.getCellPhone());
				savedUser.setDisplayName(user.getDisplayName());
				savedUser.setEmail(user.getEmail());
				savedUser.setIdNumber(user.getIdNumber());
				userDao.saveUser(savedUser);
			}
		} catch (HFCloudException e) {
			e.printStackTrace();
			throw new HFIotsException(e.getErrorCode(),e.getMessage());
		}
	}

	/**
	 * Sends raw JSON through HttpHelper instead of the cloud security manager. Success needs an
	 * "RC" of exactly 1 in the reply, and every failure, including unparsable JSON, ends as
	 * ERR_CHANGE_PSWD.
	 */
	@Override
	public void changePassword(String sessionId, String originalPassword,
			String newPassword) throws HFIotsException {
		try {
			JSONObject joReq = new JSONObject();
			JSONObject pl = new JSONObject();
			
			joReq.put("CID", 10241);
			joReq.put("SID", sessionId);

			pl.put("oldPwd", originalPassword);
			pl.put("newPwd", newPassword);
			
			joReq.put("PL", pl);

			String req = joReq.toString();

			String rsp = HttpHelper.reqByHttpPost(req);

			JSONObject jo = new JSONObject(rsp);

			// A reply without "RC", or with a null one, is failure; checking first keeps getInt
			// from throwing on a missing key.
			if (jo.isNull("RC")) {
				throw new HFIotsException(HFIotsException.ERR_CHANGE_PSWD, "can not change passwd");
			}

			int rc = jo.getInt("RC");

			// For example, a reply {"RC":0} or {"RC":2} is rejected even though it parsed.
			if (rc != 1) {
				throw new HFIotsException(HFIotsException.ERR_CHANGE_PSWD, "can not change passwd");
			}

		} catch (JSONException e) {
			// Parse errors are reported with the same code and message as a refused change, so
			// callers cannot tell them apart.
			throw new HFIotsException(HFIotsException.ERR_CHANGE_PSWD, "can not change passwd");
		}
	}
	
	@Override
	public void retrievePassword(MessageReceiver receiver)
			throws HFIotsException {
		// The access key in the payload comes from HFConfigration. Nothing local changes; only the
		// cloud request is made.
		RetrievePasswordPayload payload = new RetrievePasswordPayload();
		payload.setAccessKey(HFConfigration.accessKey);
		
		// receiver type 1 is SMS, anything else is treated as e-mail
		if (1 == receiver.getReceiverType()) {
			payload.setSms(receiver.getAddress());
		}else {
			payload.setEmail(receiver.getAddress());
		}
		
		RetrievePasswordRequest retrievePasswordRequest = 
				new RetrievePasswordRequest(payload);
		
		try {
			cloudSecurityManager.retrievePassword(retrievePasswordRequest);
		} catch (HFCloudException e) {
			e.printStackTrace();
			throw new HFIotsException(e.getErrorCode(), e.getMessage());
		}
	}	
	
	/**
	 * Same request shape and RC check as changePassword, carrying the key and value in "PL".
	 */
	@Override
	public void setKeyValueInfo(String sessionId, KeyValueInfo keyValueInfo)
			throws HFIotsException {
		JSONObject joReq = new JSONObject();
		JSONObject pl = new JSONObject();
	
		try {
			// "PL" is attached before it is filled. This still works because the JSONObject holds
			// a reference to pl, so the later puts appear when joReq is serialized.
			joReq.put("PL", pl);
			joReq.put("CID", 30511);
			joReq.put("SID", sessionId);
			
			pl.put("key", keyValueInfo.key);
			pl.put("value", keyValueInfo.value);
			
			String req = joReq.toString();

			String rsp = HttpHelper.reqByHttpPost(req);

			JSONObject jo = new JSONObject(rsp);

			if (jo.isNull("RC")) {
				throw new HFIotsException(HFIotsException.ERR_SET_KEYVALUE, "can not set keyvalue");
			}

			int rc = jo.getInt("RC");

			if (rc != 1) {
				throw new HFIotsException(HFIotsException.ERR_SET_KEYVALUE, "can not set keyValue");
			}
		} catch (JSONException e) {
			throw new HFIotsException(HFIotsException.ERR_SET_KEYVALUE, "can not set keyValue");
		}
	}

	/**
	 * Only the "value" field of the reply payload is read; the returned key is the one passed in,
	 * not one echoed by the server.
	 */
	@Override
	public KeyValueInfo getKeyvalueInfo(String sessionId, String key)
			throws HFIotsException {
		
		try {
			JSONObject joReq = new JSONObject();
			JSONObject pl = new JSONObject();

			joReq.put("PL", pl);
			joReq.put("CID", 30521);
			joReq.put("SID", sessionId);
			
			pl.put("key", key);

			String req = joReq.toString();

			String rsp = HttpHelper.reqByHttpPost(req);

			JSONObject jo = new JSONObject(rsp);

			if (jo.isNull("RC")) {
				throw new HFIotsException(HFIotsException.ERR_GET_KEYVALUE, "can not set keyvalue");
			}

			int rc = jo.getInt("RC");

			if (rc != 1) {
				throw new HFIotsException(HFIotsException.ERR_GET_KEYVALUE, "can not set keyvalue");
			}

			// Reached only after RC is 1. A missing "PL" or "value" raises JSONException and
			// becomes ERR_GET_KEYVALUE.
			JSONObject rspPL = jo.getJSONObject("PL");
			
			KeyValueInfo kv = new KeyValueInfo();
			kv.key = key;
			kv.value = rspPL.getString("value");
			
			return kv;
		} catch (JSONException e) {
			throw new HFIotsException(HFIotsException.ERR_GET_KEYVALUE, "can not set keyvalue");
		}
	}

	/**
	 * Same shape as the other key-value calls, with no payload read from the reply.
	 */
	@Override
	public void deleteKeyValueInfo(String sessionId, String key)
			throws HFIotsException {
		try {
			JSONObject joReq = new JSONObject();
			JSONObject pl = new JSONObject();

			joReq.put("PL", pl);
			joReq.put("CID", 30531);
			joReq.put("SID", sessionId);
			
			pl.put("key", key);

			String req = joReq.toString();

			String rsp = HttpHelper.reqByHttpPost(req);

			JSONObject jo = new JSONObject(rsp);

			if (jo.isNull("RC")) {
				throw new HFIotsException(HFIotsException.ERR_DELETE_KEYVALUE, "can not delete keyvalue");
			}

			int rc = jo.getInt("RC");

			if (rc != 1) {
				throw new HFIotsException(HFIotsException.ERR_DELETE_KEYVALUE, "can not delete keyvalue");
			}
		} catch (JSONException e) {
			throw new HFIotsException(HFIotsException.ERR_DELETE_KEYVALUE, "can not delete keyvalue");
		}
	}
	
	/**
	 * Requires a non-empty sessionId and a non-null module. The module's access key is overwritten
	 * with the configured key before it is sent.
	 */
	@Override
	public Module setModule(String sessionId, Module module)
			throws HFIotsException {
		if (TextUtils.isEmpty(sessionId)) {
			throw new HFIotsException(HFIotsException.ERR_SET_MODULE, "Parameter sessionId is null or empty");
		}
		
		if (module == null) {
			throw new HFIotsException(HFIotsException.ERR_SET_MODULE, "Parameter module is Null");
		}
		module.setAccessKey(HFConfigration.accessKey);
		ModuleSetRequest moduleSetRequest = new ModuleSetRequest(module.toModulePayload());
		moduleSetRequest.setSessionId(sessionId);
		
		try {
			ModuleInfoResponse moduleInfoResponse = cloudModuleManager.setModule(moduleSetRequest);
			
			// The saved and returned module is rebuilt from the cloud reply, so cloud-assigned
			// fields win. Only the local IP, which the cloud does not hold, is copied from the
			// argument.
			Module localModule = new Module(moduleInfoResponse.getPayload());
			localModule.setLocalIp(module.getLocalIp());
			// Is null unless sessionId is the current user's token; see getUserId.
			localModule.setUserId(getUserId(sessionId));
			
			moduleDao.saveModule(localModule);
			
			return localModule;
		} catch (HFCloudException e) {
			e.printStackTrace();
			throw new HFIotsException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * The cloud copy wins for every field except the local IP, which is kept from any local record
	 * with the same MAC so LAN address data survives a refresh.
	 */
	@Override
	public Module getModule(String sessionId, String moduleId)
			throws HFIotsException {
		if (TextUtils.isEmpty(sessionId)) {
			throw new HFIotsException(HFIotsException.ERR_GET_REMOTE_MODULEINFO, "Parameter sessionId is null or empty");
		}
		
		if (TextUtils.isEmpty(moduleId)) {
			throw new HFIotsException(HFIotsException.ERR_GET_REMOTE_MODULEINFO, "Parameter moduleId is null or empty");
		}
		
		ModuleIdPayload moduleIdPayload = new ModuleIdPayload();
		moduleIdPayload.setModuleId(moduleId);
		ModuleGetRequest moduleGetRequest = new ModuleGetRequest(moduleIdPayload);
		moduleGetRequest.setSessionId(sessionId);
		
		try {
			ModuleInfoResponse moduleInfoResponse = cloudModuleManager.getModule(moduleGetRequest);
			
			Module module = new Module(moduleInfoResponse.getPayload());
			
			Module localModule = moduleDao.getModule(module.getMac());
			if (localModule != null) {
				module.setLocalIp(localModule.getLocalIp());
			}
			module.setUserId(getUserId(sessionId));
			
			moduleDao.saveModule(module);
			
			return module;
		} catch (HFCloudException e) {
			e.printStackTrace();
			// Any cloud failure is reported as ERR_GET_REMOTE_MODULEINFO, dropping the cloud error
			// code.
			throw new HFIotsException(HFIotsException.ERR_GET_REMOTE_MODULEINFO, e.getMessage());
		}
	}

	@Override
	public void deleteModule(String sessionId, String moduleId)
			throws HFIotsException {
		if (TextUtils.isEmpty(sessionId)) {
			throw new HFIotsException(HFIotsException.ERR_DELETE_MODULE, "Parameter sessionId is null or empty");
		}
		
		if (TextUtils.isEmpty(moduleId)) {
			throw new HFIotsException(HFIotsException.ERR_DELETE_MODULE, "Parameter moduleId is null or empty");
		}
		
		ModuleDeleteRequest moduleDeleteRequest = new ModuleDeleteRequest(new ModuleIdPayload(moduleId));
		moduleDeleteRequest.setSessionId(sessionId);
		
		try {
			cloudModuleManager.deleteModule(moduleDeleteRequest);
			
			// The local record is looked up by module id, not MAC. Nothing local happens if the
			// module was never stored.
			Module module = moduleDao.getModuleByModuleId(moduleId);
			if (module != null) {
				// modules known only from the cloud are removed, locally found ones just lose their binding
				if (TextUtils.isEmpty(module.getLocalIp())) {
					// The delete is keyed by MAC, the same key saveModule lookups use elsewhere in
					// this class.
					moduleDao.deleteModule(module.getMac());
				}else {
					module.setModuleId(null);
					module.setUserId(null);
					module.setInternetIp(null);
					module.setBindTime(null);
					moduleDao.saveModule(module);
				}
			}
		} catch (HFCloudException e) {
			e.printStackTrace();
			throw new HFIotsException(HFIotsException.ERR_DELETE_MODULE, e.getMessage());
		}
	}

	/**
	 * Fetches the user's modules from the cloud and merges each into the local table by MAC. A
	 * null cloud list returns an empty list without touching the local table.
	 */
	@Override
	public List<Module> getAllModule(String sessionId) throws HFIotsException {
		if (TextUtils.isEmpty(sessionId)) {
			throw new HFIotsException(HFIotsException.ERR_GET_ALL_MODULES, "Parameter sessionId is null or empty");
		}
		
		ModuleGetAllRequest moduleGetAllRequest = new ModuleGetAllRequest();
		moduleGetAllRequest.setSessionId(sessionId);
		
		try {
			ModuleGetAllResponse moduleGetAllResponse = cloudModuleManager.getAllModule(moduleGetAllRequest);
			
			List<ModulePayload> payloadList = moduleGetAllResponse.getPayload();
			List<Module> moduleList;
			if (payloadList == null) {
				// The empty list from Collections.emptyList cannot be added to, so callers must
				// not change it.
				moduleList = Collections.emptyList();
			}else {
				moduleList = new ArrayList<Module>();
				
				for (ModulePayload payload : payloadList) {
					Module module = new Module(payload);
					moduleList.add(module);
				}
				
				// Computed once for the whole batch; every saved module gets the same owner, or
				// null when sessionId is not the current user's token.
				String userId = getUserId(sessionId);
				
				for (Module module : moduleList) {
					// Matching by MAC keeps the LAN IP found locally, since the cloud payload does
					// not provide it.
					Module localModule = moduleDao.getModule(module.getMac());
					if (localModule != null) {
						module.setLocalIp(localModule.getLocalIp());
					}
					module.setUserId(userId);
					
					moduleDao.saveModule(module);
				}
			}
			
			return moduleList;
		} catch (HFCloudException e) {
			e.printStackTrace();
			throw new HFIotsException(HFIotsException.ERR_GET_ALL_MODULES, e.getMessage());
		}
	}
	
	/**
	 * Returns the current user's id only when sessionId equals that user's token, and null
	 * otherwise, including when no user is current. Callers pass a non-empty sessionId, so equals
	 * is never called on null from this class.
	 */
	private String getUserId(String sessionId){
		User currentUser = UserHelper.getCurrentUser(context);
		String userId = null;
		if (currentUser != null) {
			if (sessionId.equals(currentUser.getToken())) {
				userId = currentUser.getUserId();
			}
		}
		
		return userId;
	}
	
	/**
	 * Returns at once; the work runs on a new thread and the listener, if any, is called on that
	 * thread. Without a current user whose token is valid, nothing is synced and the listener
	 * still gets true.
	 */
	@Override
	public void syncCloudModules(final OnSyncCloudModulesListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean syncSuccess = true;
				User currentUser = UserHelper.getCurrentUser(context);
				
				if (currentUser != null && currentUser.isTokenValid()) {
					try {
						// The returned list is ignored; the call is made for its side effect of
						// saving cloud modules locally. A failure here still lets the upload step
						// run.
						getAllModule(currentUser.getToken());
					} catch (HFIotsException e) {
						e.printStackTrace();
						syncSuccess = false;
					}
					
					// Each unbound local module for this user is pushed with setModule. One
					// failure marks the sync failed but does not stop the remaining uploads.
					List<Module> unbindedModules = moduleDao.getUnbindedModulesByUserId(currentUser.getUserId());
					if (unbindedModules != null && !unbindedModules.isEmpty()) {
						for (Module module : unbindedModules) {
							try {
								setModule(currentUser.getToken(), module);
							} catch (HFIotsException e) {
								e.printStackTrace();
								syncSuccess = false;
							}
						}
					}
				}
				
				// Receives false if the download or any upload threw, and true otherwise.
				if (listener != null) {
					listener.onFinished(syncSuccess);
				}
			}
		}).start();
	}
}

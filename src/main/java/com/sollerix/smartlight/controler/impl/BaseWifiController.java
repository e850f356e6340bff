/*
 * Reads and writes a module's firmware version and name along one of two paths. When the module
 * has a local IP, a T2 local message goes through the shared sender, cast to T2MessageSender, and
 * the reply bytes are parsed. Otherwise, if the module has an id and the current user has a valid
 * token, the module record is fetched from the remote manager. The local path needs the sender set
 * up in BaseController to be a T2MessageSender, or the cast throws. The getters return null when
 * neither path applies or a reply is too short.
 */
package com.sollerix.smartlight.controler.impl;

import android.text.TextUtils;

import com.hf.lib.util.HexBin;
import com.sollerix.commons.log.HFLog;
import com.sollerix.commons.utils.ByteTool;
import com.sollerix.iots.HFConfigration;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.cmd.T2MessageSender;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.helper.UserHelper;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.iots.manager.IRemoteManager;
import com.sollerix.smartlight.controler.ISmartController;

import java.nio.ByteBuffer;

public class BaseWifiController extends BaseController implements ISmartController {

    @Override
    public String getFirmwareVersion(Module module) throws HFIotsException {
        String result = null;
        if (!TextUtils.isEmpty(module.getLocalIp())) {
            T2MessageSender t2MessageSender = (T2MessageSender) this.messageSender;
            byte[] bytes = t2MessageSender.sendLocalMessage(module, (byte) 11, (byte) 65, (byte) 67, new byte[0]);
            if (bytes != null && bytes.length > 0) {
                HFLog.v(this, String.format("%s getFirmwareVersion:%s", module.getMac(), HexBin.bytesToString(bytes)));
                // Reply layout: byte 0 is the length of a leading block to skip, then one
                // version-length byte, then the version characters. For example, 02 AA BB 03 31 2E
                // 30 gives dataLen 2 and vLen 3 (read at index 3), and indexes 4 to 6 decode to
                // "1.0".
                int dataLen = bytes[0] & 0xFF;
                if (bytes.length > dataLen + 1) {
                    int vLen = bytes[dataLen + 1];
                    // This bounds check makes every index the loop reads, up to dataLen + 1 +
                    // vLen, fall inside the array.
                    if (bytes.length >= vLen + 1 + dataLen + 1) {
                        StringBuffer version = new StringBuffer();
                        for (int i = dataLen + 2; i < dataLen + 2 + vLen; ++i) {
                            // Each byte is masked to unsigned and taken as one character, so 0x80
                            // to 0xFF map to Latin-1 code points.
                            version.append((char) (bytes[i] & 0xFF));
                        }
                        result = version.toString().trim();
                    }
                }
            }
        } else if (!TextUtils.isEmpty(module.getModuleId())) {
            User user = UserHelper.getCurrentUser(HFConfigration.appContex);
            if (null != user && user.isTokenValid()) {
                Module m = HFIotSystem.getRemoteManager().getModule(user.getToken(), module.getModuleId());
                // The remote path returns at once; a null record from the server yields null.
                return null != m ? m.getSoftwareVer() : null;
            }
        }
        return result;
    }

    @Override
    public String getName(Module module) throws HFIotsException {
        String result = null;
        if (!TextUtils.isEmpty(module.getLocalIp())) {
            T2MessageSender t2MessageSender = (T2MessageSender) this.messageSender;
            byte[] bytes = t2MessageSender.sendLocalMessage(module, (byte) 4, (byte) 65, (byte) 67, new byte[0]);
            // The two length bytes must both be present before they are read.
            if (bytes != null && bytes.length > 1) {
                HFLog.v(this, String.format("%s getName:%s", module.getMac(), HexBin.bytesToString(bytes)));
                // Name reply: two length bytes, combined by ByteTool.Byte2Int, then the name
                // bytes, decoded with the platform default charset and trimmed.
                int nameLen = ByteTool.Byte2Int(new byte[]{bytes[0], bytes[1]});
                if (bytes.length >= 2 + nameLen) {
                    result = new String(bytes, 2, nameLen).trim();
                }
            }
        } else if (!TextUtils.isEmpty(module.getModuleId())) {
            User user = UserHelper.getCurrentUser(HFConfigration.appContex);
            if (null != user && user.isTokenValid()) {
                Module m = HFIotSystem.getRemoteManager().getModule(user.getToken(), module.getModuleId());
                return null != m ? m.getName() : null;
            }
        }
        return result;
    }

    @Override
    public boolean setName(Module module, String name) throws HFIotsException {
        boolean result = false;

        if (!TextUtils.isEmpty(module.getLocalIp())) {
            // The name is trimmed and cut to at most 16 encoded bytes; the buffer leaves two bytes
            // ahead of it for the length from ByteTool.Int2Byte.
            byte[] nameBytes = Utils.getNameBytesIn16Length(name);
            ByteBuffer contentBuffer = ByteBuffer.allocate(2 + nameBytes.length);
            contentBuffer.put(ByteTool.Int2Byte(nameBytes.length));
            contentBuffer.put(nameBytes);
            T2MessageSender t2MessageSender = (T2MessageSender) this.messageSender;
            byte[] bytes = t2MessageSender.sendLocalMessage(module, (byte) 3, (byte) 65, (byte) 67, contentBuffer.array());
            HFLog.v(this, String.format("%s setName:%s", module.getMac(), HexBin.bytesToString(bytes)));
            // The local reply is only logged; result becomes true whenever the send returns
            // without throwing.
            result = true;
        } else {
            if (!TextUtils.isEmpty(module.getModuleId())) {
                User user = UserHelper.getCurrentUser(HFConfigration.appContex);
                // A remote rename is allowed only when the current user's id equals the module's
                // user id.
                if (null != user && user.isTokenValid() && user.getUserId().equals(module.getUserId())) {
                    IRemoteManager cloudManager = HFIotSystem.getRemoteManager();
                    // The server copy is fetched and only its name is changed, so the other fields
                    // written back by setModule come from the server rather than from the caller's
                    // module.
                    Module tmp = cloudManager.getModule(user.getToken(), module.getModuleId());
                    if (null != tmp) {
                        tmp.setName(name);
                        cloudManager.setModule(user.getToken(), tmp);
                        return true;
                    }
                }
            }
        }
        return result;
    }
}

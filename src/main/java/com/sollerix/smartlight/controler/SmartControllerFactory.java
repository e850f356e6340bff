/*
 * Chooses an IModuleController implementation from a module's numeric type code and returns a
 * fresh instance on each call.
 */
package com.sollerix.smartlight.controler;

import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.controler.impl.WifiCtLedController;
import com.sollerix.smartlight.controler.impl.WifiRgbCtLedController;
import com.sollerix.smartlight.controler.impl.WifiRgbLedController;
import com.sollerix.smartlight.controler.impl.WifiRgbWLedController;
import com.sollerix.smartlight.controler.impl.ZigbeeBrightnessController;
import com.sollerix.smartlight.controler.impl.ZigbeeCtLedController;
import com.sollerix.smartlight.controler.impl.ZigbeeModuleController;
import com.sollerix.smartlight.controler.impl.ZigbeeRgbCtLedController;
import com.sollerix.smartlight.controler.impl.ZigbeeRgbLedController;
import com.sollerix.smartlight.controler.impl.ZigbeeRgbWLedController;

public final class SmartControllerFactory {

    /**
     * 得到灯光控制实例工具类
     *
     * @param module   灯控设备
     * @param gateway  网关 控制实现类在 impl 包下
     * @return 灯光控制实例工具类 该实例根据 module 的类型创建
     */
    public static IModuleController getLedController(Module module, Module... gateway) {

        // A null module fails fast instead of throwing NullPointerException at getType.
        if (module == null) {
            throw new IllegalArgumentException("Arguments module is null");
        }
        IModuleController ledController;

        // The first four codes map to Wi-Fi controllers that ignore gateway; the later six build
        // Zigbee controllers from gateway[0], so calling with no gateway throws
        // ArrayIndexOutOfBoundsException, while a null element is passed through.
        if (module.getType() == 513) {
            ledController = new WifiCtLedController();
        } else if (module.getType() == 514) {
            ledController = new WifiRgbLedController();
        } else if (module.getType() == 517) {
            ledController = new WifiRgbWLedController();
        } else if (module.getType() == 518) {
            ledController = new WifiRgbCtLedController();
        } else if (module.getType() == 196609) {
            ledController = new ZigbeeModuleController(gateway[0]);
        } else if (module.getType() == 196610) {
            ledController = new ZigbeeCtLedController(gateway[0]);
        } else if (module.getType() == 196612) {
            ledController = new ZigbeeBrightnessController(gateway[0]);
        } else if (module.getType() == 196616) {
            // Example: type 196616 builds a new ZigbeeRgbLedController bound to gateway[0].
            ledController = new ZigbeeRgbLedController(gateway[0]);
        } else if (module.getType() == 196624) {
            ledController = new ZigbeeRgbWLedController(gateway[0]);
        } else if (module.getType() == 196640) {
            ledController = new ZigbeeRgbCtLedController(gateway[0]);
        } else {
            // Any other code, such as 515, fails here instead of returning null.
            throw new IllegalArgumentException(
                    "Cannot find any controller supportes this module:" + module);
        }
        return ledController;
    }

}

/*
 * Returns false for a null module; otherwise it returns the module's own isWifiModule answer.
 */
package com.Welrerio;

import com.sollerix.iots.info.Module;

public class ModelCompat {

    public static boolean isWifiModule(Module module) {
        return module != null && module.isWifiModule();
    }
}

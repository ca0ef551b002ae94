package com.meltara.basis.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

/**
 * The kind of device the SDK runs on, as the servers' devType: "TV" or "MOBILE".
 */
public class EquipmentInfoUtil {

    public static String getEquipmentType(Context context) {
        UiModeManager ui = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as mobile, as does every mode but television, such as a
        // car or desk dock.
        boolean tv = ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        return tv ? "TV" : "MOBILE";
    }
}

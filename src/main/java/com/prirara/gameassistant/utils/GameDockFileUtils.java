/*
 * Gives, as absolute path strings, the folder the app writes reports to and the folder of the
 * running script's resources.
 */
package com.prirara.gameassistant.utils;

import com.prirara.gameassistant.Env.AppEnv;

import java.io.File;

public class GameDockFileUtils {

    /** A folder under the app's files dir, made when missing. */
    public static String getReportPath() {
        File dir = new File(AppEnv.getContext().getFilesDir(), "report");
        if (!dir.exists()) {
            // mkdirs also creates any missing parent folders.
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** The running script's folder, ending in a separator. */
    public static String getScriptResPrefix() {
        // Needs a script to have been started through ScriptManager.runScript. For example, a
        // script at dir/a.lua gives the absolute path of dir followed by the separator.
        return ScriptManager.getInstance().getScript().getParentFile().getAbsolutePath() + File.separator;
    }
}

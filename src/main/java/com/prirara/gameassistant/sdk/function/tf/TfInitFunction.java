/*
 * Lua function tf_init(model, labels, width, height) loads a TensorFlow Lite model and its labels
 * file, both named relative to the running script's directory, into the shared classifier and
 * returns true on success or false otherwise.
 */
package com.prirara.gameassistant.sdk.function.tf;

import com.prirara.gameassistant.sdk.base.BaseScriptFunction;
import com.prirara.gameassistant.sdk.base.ScriptException;
import com.prirara.gameassistant.sdk.classifier.ClassifierHolder;
import com.prirara.gameassistant.utils.ScriptManager;

import java.io.File;

import org.keplerproject.luajava.LuaState;

public class TfInitFunction extends BaseScriptFunction {

    private final String functionName = "tf_init";

    @Override
    public String getFuncName() {
        return functionName;
    }

    public TfInitFunction(LuaState lua) {
        super(lua);
    }

    @Override
    public int execute() throws ScriptException {
        String modelFilename = getFuncStrParam(0);
        String labelsFilename = getFuncStrParam(1);
        int inputWidth = getFuncIntParam(2);
        int inputHeight = getFuncIntParam(3);
        // Load files
        File model = new File(ScriptManager.getInstance().getScript().getParentFile(), modelFilename);
        File labels = new File(ScriptManager.getInstance().getScript().getParentFile(), labelsFilename);
        // Also false when a classifier is already held, since ClassifierHolder.init builds one
        // only when none exists; tf_close must run first to switch models.
        if (!model.exists() || !labels.exists() || !ClassifierHolder.init(model, labels, inputWidth, inputHeight)) {
            pushFuncReturnBoolean(false);
            return 1;
        }
        pushFuncReturnBoolean(true);
        return 1;
    }

}

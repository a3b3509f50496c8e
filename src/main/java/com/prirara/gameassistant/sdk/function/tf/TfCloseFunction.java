/*
 * Lua function tf_close releases the shared classifier through ClassifierHolder and returns no
 * values; with no classifier held it does nothing, and tf_init may then load a new model.
 */
package com.prirara.gameassistant.sdk.function.tf;

import com.prirara.gameassistant.sdk.base.BaseScriptFunction;
import com.prirara.gameassistant.sdk.base.ScriptException;
import com.prirara.gameassistant.sdk.classifier.ClassifierHolder;

import org.keplerproject.luajava.LuaState;

public class TfCloseFunction extends BaseScriptFunction {

    private final String functionName = "tf_close";

    @Override
    public String getFuncName() {
        return functionName;
    }

    public TfCloseFunction(LuaState lua) {
        super(lua);
    }

    @Override
    public int execute() throws ScriptException {
        ClassifierHolder.close();
        return 0;
    }

}

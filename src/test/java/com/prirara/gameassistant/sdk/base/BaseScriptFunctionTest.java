/*
 * Runs a Lua script through a ScriptManager that registers Probe, checking that
 * BaseScriptFunction's parameter readers, type checks and return pushers agree with Lua's view of
 * the values. The script asserts on the ten values Probe returns and catches the error from a call
 * with no arguments. A null result from runScript means every assert held.
 */
package com.prirara.gameassistant.sdk.base;

import static org.junit.Assert.assertNull;

import com.prirara.gameassistant.utils.ScriptManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.keplerproject.luajava.LuaState;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseScriptFunctionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** probe(number, numeric string, boolean, table, function) answers what the base read. */
    static class Probe extends BaseScriptFunction {
        Probe(LuaState L) {
            super(L);
        }

        @Override
        public String getFuncName() {
            return "probe";
        }

        @Override
        public int execute() {
            // The script's pcall(probe) sees this as a failed call with the message no args.
            if (getFuncParamNum() == 0) {
                throwError("no args");
                return 0;
            }
            pushFuncReturnNumber(getFuncParamNum());
            // Parameters are indexed from 0: for 2.9 the int and long readers give 2 and the
            // number reader gives 2.9.
            pushFuncReturnNumber(getFuncIntParam(0));
            pushFuncReturnNumber(getFuncLongParam(0));
            pushFuncReturnNumber(getFuncNumberParam(0));
            // The string '12' read as an object is a Double, and Lua also counts '12' as a number
            // and 2.9 as a string, which the type checks below rely on.
            pushFuncReturnString(getFuncObjectParam(1).getClass().getSimpleName());
            pushFuncReturnBoolean(getFuncBooleanParam(2));
            pushFuncReturnString(getFuncStrParam(1).getBytes());
            pushFuncReturnBoolean(isNumberParameter(1) && isStringParameter(0) && isFunctionParamter(4) && !isFunctionParamter(3));
            Map<String, String> map = new HashMap<>();
            // Table numbers arrive as Doubles, so a = 1 becomes the string 1.0.
            for (Map.Entry<Object, Object> e : getFuncTableParamAsMap(3).entrySet()) {
                map.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            pushFuncReturnTable(map);
            // Pushing the table object back returns the same Lua table, which rawequal checks.
            pushFuncReturnLuaObject(getFuncTableParam(3));
            // The count of pushed values, matching the ten locals the script assigns.
            return 10;
        }
    }

    @Test
    public void scriptCallsAFunctionThatReadsPushesAndThrows() throws Exception {
        File script = tmp.newFile("probe.lua");
        Files.writeString(script.toPath(), String.join("\n",
                "local t = {a = 1, b = 'x'}",
                "local n, i, l, d, cls, b, s, is, map, same = probe(2.9, '12', true, t, print)",
                "assert(n == 5 and i == 2 and l == 2 and d == 2.9 and cls == 'Double' and b and s == '12' and is)",
                "assert(map.a == '1.0' and map.b == 'x' and rawequal(same, t))",
                "local ok, msg = pcall(probe)",
                "assert(not ok and msg == 'no args', msg)"));
        ScriptManager manager = new ScriptManager() {
            @Override
            protected void registerFunctions(LuaState L) {
                // There is no super call, so this method registers only Probe.
                new Probe(L).registerToEngine();
            }
        };
        assertNull(manager.runScript(script));
    }
}

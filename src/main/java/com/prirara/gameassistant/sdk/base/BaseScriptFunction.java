/*
 * Base for Java functions exposed to Lua scripts: a subclass names itself through getFuncName, is
 * bound as a Lua global by registerToEngine, and in execute reads its arguments with the
 * getFunc*Param helpers, pushes results with the pushFuncReturn* helpers and returns how many
 * values it pushed. Argument access takes a zero-based index shifted by two onto the Lua stack,
 * because stack position 1 is not an argument. The stack helpers resolve the live LuaState from
 * the inherited mLuaStateCPoniter pointer, so they act on the state that made the call.
 */
package com.prirara.gameassistant.sdk.base;

import com.prirara.gameassistant.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public abstract class BaseScriptFunction extends JavaFunction {

    protected String defaultName = "ScriptFunction";

    public BaseScriptFunction(LuaState luaState){
        super(luaState);
    }

    protected LuaState getLuaState(){
        // Looks the state up by its native pointer on every call rather than caching it.
        return LuaStateFactory.getExistingState(mLuaStateCPoniter.get());
    }

    /**
     * 获取第index参数为bool类型
     * @param index 下标
     * @return bool
     */
    public boolean getFuncBooleanParam(int index) {
        return getParam(index + 2).getBoolean();
    }

    /**
     * 获取第index参数为int类型
     * @param index 下标
     * @return int
     */
    public int getFuncIntParam(int index) {
        // The cast truncates toward zero and saturates out of range, e.g. 3.9 gives 3, -2.5 gives
        // -2 and 1e10 gives Integer.MAX_VALUE.
        return (int) getFuncNumberParam(index);
    }

    /**
     * 获取第index参数为long类型
     * @param index 下标
     * @return long
     */
    public long getFuncLongParam(int index) {
        // Lua numbers arrive as doubles, so longs above 2^53 may already have lost precision
        // before the cast truncates toward zero.
        return (long) getFuncNumberParam(index);
    }

    /**
     * 获取函数名字
     * @return 函数名字
     */
    abstract public String getFuncName();

    /**
     * 获取第index参数为数字类型
     * @param index 下标
     * @return double/long的值
     */
    public double getFuncNumberParam(int index) {
        // Index 0 reads stack position 2, the first script argument.
        return getParam(index + 2).getNumber();
    }


    /**
     * 获取第index参数大的类型
     * @param index 下标
     * @return 参数对应类型
     */
    public Object getFuncObjectParam(int index) {
        // Numbers come back boxed as Double; nil, userdata, functions, tables and Java objects
        // come back as the LuaObject itself, and any other type gives null.
        LuaObject luaObject = getParam(index + 2);
        if(luaObject.isNumber()){
            return luaObject.getNumber();
        }else if (luaObject.isBoolean()){
            return luaObject.getBoolean();
        }else if (luaObject.isString()){
            return luaObject.getString();
        }else if (luaObject.isNil() || luaObject.isUserdata() || luaObject.isFunction() || luaObject.isTable()){
            return luaObject;
        }else if (luaObject.isJavaObject()){
            return luaObject;
        }
        return null;
    }

    /**
     * 获取参数数量
     *
     * @return int值
     */
    public int getFuncParamNum() {
        // Stack size minus the one non-argument slot, e.g. a call f(a, b) leaves a top of 3 and
        // gives 2.
        return LuaStateFactory.getExistingState(mLuaStateCPoniter.get()).getTop() - 1;
    }


    /**
     * 获取第index参数为string类型
     * @param index 下标
     * @return String
     */
    public String getFuncStrParam(int index) {
        return getParam(index + 2).getString();
    }

    /**
     * 获取第index参数为字典类型
     *
     * @return MetaTable as LuaObject
     */
    public LuaObject getFuncTableParam(int index) {
        return getParam(index + 2);
    }

    /**
     * 获取第index参数为字典类型
     *
     * @return MetaTable as Map
     */
    public Map<Object, Object> getFuncTableParamAsMap(int index) {
        // Returns null, not an empty map, when the argument is not a table.
        if (!getFuncTableParam(index).isTable()) {
            return null;
        }

        // Extract to map
        Map<Object, Object> data = new HashMap<>();
        LuaState lua = getLuaState();
        // A nil key starts the traversal; next pops the key and pushes the following key and
        // value, returning 0 after the last pair.
        lua.pushNil();
        while (lua.next(index + 2) != 0) {
            LuaObject key = lua.getLuaObject(-2);
            LuaObject value = lua.getLuaObject(-1);
            data.put(getLuaObjectJavaValue(key), getLuaObjectJavaValue(value));
            // Pops only the value so the key stays for the next call; once next returns 0 the
            // stack is back to its size before pushNil.
            lua.pop(1);
        }

        // return
        return data;
    }

    public Object getLuaObjectJavaValue(LuaObject luaObject) {
        if (luaObject.isNil()) {
            return null;
        } else if (luaObject.isNumber()) {
            return luaObject.getNumber();
        } else if (luaObject.isBoolean()) {
            return luaObject.getBoolean();
        } else if (luaObject.isString()) {
            return luaObject.getString();
        }
        return new ScriptException("unknown luaObject value!");
    }


    /**
     * 第index参数值是否为Function类型
     * @param index 函数下标
     * @return true/false
     */
    public boolean isFunctionParamter(int index) {
        LuaObject luaObject = getParam(index + 2);
        if(luaObject == null){
            return false;
        }
        return luaObject.isFunction();
    }

    /**
     * 第index参数值是否为Number类型
     * @param index 下标
     * @return 调用结果
     */
    public boolean isNumberParameter(int index) {
        LuaObject luaObject = getParam(index + 2);
        if(luaObject == null){
            return false;
        }
        return luaObject.isNumber();
    }

    /**
     * 第index参数值是否为String类型
     * @param index 下标
     * @return 调用结果
     */
    public boolean isStringParameter(int index) {
        LuaObject luaObject = getParam(index + 2);
        if(luaObject == null){
            return false;
        }
        return luaObject.isString();
    }

    /**
     * 户端返回值为boolean类型
     * @param v1 boolean值
     */
    public void pushFuncReturnBoolean(boolean v1) {
        LuaStateFactory.getExistingState(mLuaStateCPoniter.get()).pushBoolean(v1);
    }

    public void pushFuncReturnLuaObject(LuaObject object){
        try {
            LuaStateFactory.getExistingState(mLuaStateCPoniter.get()).pushObjectValue(object);
        } catch (LuaException e) {
            // A failed push is only logged, and nothing is left on the stack for this value.
            Logger.e("GameDocker", "[BaseScriptFunction|pushFuncReturnLuaObject] error:" + e);
        }
    }

    /**
     * 服务端返回值为double类型
     * @param v1 double值
     */
    public void pushFuncReturnNumber(double v1) {
        LuaStateFactory.getExistingState(mLuaStateCPoniter.get()).pushNumber(v1);
    }

    /**
     * 服务端返回值为int类型
     * @param v1 int值
     */
    public void pushFuncReturnNumber(int v1) {
        LuaStateFactory.getExistingState(mLuaStateCPoniter.get()).pushInteger(v1);
    }

    /**
     * 服务端返回值为long类型
     * @param v1 long值
     */
    public void pushFuncReturnNumber(long v1) {
        // pushNumber stores a double, so longs beyond 2^53 are rounded, e.g. 2^53 + 1 arrives as
        // 2^53.
        LuaStateFactory.getExistingState(mLuaStateCPoniter.get()).pushNumber(v1);
    }

    /**
     * 服务端返回值为String类型
     * @param v1 String值
     */
    public void pushFuncReturnString(String v1) {
        LuaStateFactory.getExistingState(mLuaStateCPoniter.get()).pushString(v1);
    }

    /**
     * 服务端返回值为String类型
     * @param v1 String值
     */
    public void pushFuncReturnString(byte[] v1) {
        // Pushes the bytes unchanged as a Lua string, so binary data reaches the script intact.
        LuaStateFactory.getExistingState(mLuaStateCPoniter.get()).pushString(v1);
    }

    public void pushFuncReturnTable(Map<String, String> table) {
        // The table is pushed even for a null map, so the script still receives one table, empty
        // in that case.
        getLuaState().newTable();
        if(table == null){
            return;
        }
        for (Map.Entry<String, String> entry : table.entrySet()) {
            getLuaState().pushString(entry.getKey());
            getLuaState().pushString(entry.getValue());
            // Sets table[key] = value with the table three slots down, popping key and value so
            // the table stays on top for the next entry.
            getLuaState().setTable(-3);
        }
    }

    /**
     * 向lua注册函数
     */
    public void registerToEngine() {
        try {
            // Binds this object as a Lua global named by getFuncName, e.g. tf_init.
            super.register(getFuncName());
        } catch (LuaException e) {
            // registration failures are ignored
        }
    }

    /**
     * 调用throwError函数
     * @param error 错误提示
     */
    public void throwError(String error){
        LuaState luaState= LuaStateFactory.getExistingState(mLuaStateCPoniter.get());
        luaState.pushString(error);
        // Raises a Lua error whose value is the message just pushed.
        luaState.error();
    }
}

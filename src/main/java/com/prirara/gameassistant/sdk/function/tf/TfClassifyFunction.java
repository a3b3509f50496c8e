/*
 * Lua function tf_classify(rect, exclusions) classifies the scaled screen rectangle {left, top,
 * right, bottom} with the shared classifier and returns the best label and its score. An optional
 * second argument lists rectangles to black out in the resized classifier input. With unreadable
 * rectangle data, no classifier or an empty result it returns no values.
 */
package com.prirara.gameassistant.sdk.function.tf;

import android.graphics.Rect;

import com.prirara.gameassistant.sdk.base.ScaledScriptFunction;
import com.prirara.gameassistant.sdk.base.ScriptException;
import com.prirara.gameassistant.sdk.classifier.ClassifierHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

public class TfClassifyFunction extends ScaledScriptFunction {

    private final String functionName = "tf_classify";

    @Override
    public String getFuncName() {
        return functionName;
    }

    public TfClassifyFunction(LuaState lua) {
        super(lua);
    }

    @Override
    public int execute() throws ScriptException {
        // Bitmap region
        Rect region;
        LuaObject posTable = getFuncTableParam(0);
        try {
            // Only the region is scaled to the screen. Exclusion rects stay unscaled because the
            // classifier paints them onto the bitmap after it has been resized to its input size.
            int left = scaleX((int)posTable.getField(1).getNumber());
            int top = scaleY((int)posTable.getField(2).getNumber());
            int right = scaleX((int)posTable.getField(3).getNumber());
            int bottom = scaleY((int)posTable.getField(4).getNumber());
            region = new Rect(left, top, right, bottom);
        } catch (Exception e) {
            // Any exception while reading the four fields makes the call return no values.
            return 0;
        }

        // Exclusion
        List<Rect> exclusion = new ArrayList<>();
        // The exclusion list is optional; a call with one argument leaves it empty.
        if (getFuncParamNum() >= 2) {
            LuaObject excTable = getFuncTableParam(1);
            try {
                for (int i = 1; ; i++) {
                    LuaObject t = excTable.getField(i);
                    // Reading stops at the first entry that is not a table, e.g. {{...}, {...}}
                    // yields two rects; an entry that throws ends the list, keeping those already
                    // added.
                    if (t == null || !t.isTable()) break;
                    int left = (int)t.getField(1).getNumber();
                    int top = (int)t.getField(2).getNumber();
                    int right = (int)t.getField(3).getNumber();
                    int bottom = (int)t.getField(4).getNumber();
                    exclusion.add(new Rect(left, top, right, bottom));
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // Classify
        Map<String, Float> classified = ClassifierHolder.classify(region, exclusion);
        // Null when no classifier is held, that is before a successful tf_init or after tf_close.
        if (classified != null) {
            if (classified.size() < 1) {
                return 0;
            }
            String maxLabel = null;
            Float maxScore = null;
            for (Map.Entry<String, Float> item : classified.entrySet()) {
                // Only a strictly higher score replaces the current best, so on a tie the entry
                // met first in HashMap iteration order wins.
                if (maxLabel == null || item.getValue().floatValue() > maxScore.floatValue()) {
                    maxLabel = item.getKey();
                    maxScore = item.getValue();
                }
            }
            if (maxLabel != null && maxScore != null) {
                pushFuncReturnString(maxLabel);
                // The Float unboxes to the double overload, so the score reaches Lua as a plain
                // number.
                pushFuncReturnNumber(maxScore);
                // Tells Lua two values were pushed: the label, then the score.
                return 2;
            }
        }

        return 0;
    }

}

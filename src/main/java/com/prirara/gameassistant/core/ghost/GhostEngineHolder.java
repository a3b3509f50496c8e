package com.prirara.gameassistant.core.ghost;

/**
 * The engine threads wait on this class's monitor until FunctionNativeInterface wakes them.
 */
public class GhostEngineHolder {
}

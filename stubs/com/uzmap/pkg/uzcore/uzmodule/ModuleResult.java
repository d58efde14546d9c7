package com.uzmap.pkg.uzcore.uzmodule;

/**
 * Stand-in for the engine's synchronous answer: the value a jsmethod_x_sync method returns.
 */
public class ModuleResult {

    public final Object value;

    public ModuleResult() {
        this(null);
    }

    public ModuleResult(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

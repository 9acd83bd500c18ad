/*
 * Base for THRU-command compilers. It stores the compatibility level given at construction and
 * exposes it through a public getter, unlike the FROM-compiler base, whose getter is protected.
 */
package com.splunk.commons.compiler;

import com.splunk.commons.CompatibilityLevel;

public abstract class AbstractThruCommandCompiler implements ThruCommandCompiler {

    private final CompatibilityLevel compatibilityLevel;

    protected AbstractThruCommandCompiler(CompatibilityLevel compatibilityLevel) {
        this.compatibilityLevel = compatibilityLevel;
    }

    public CompatibilityLevel getCompatibilityLevel() {
        return compatibilityLevel;
    }

}

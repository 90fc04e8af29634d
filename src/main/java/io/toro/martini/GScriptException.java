/*
 * Checked exception for a script that fails validation. It carries the AST node at fault, the
 * class that owns it and the bare reason, along with a formatted message.
 */
package io.toro.martini;

import com.google.common.base.Strings;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.control.SourceUnit;

public final class GScriptException extends Exception {
    private final ReadOnlyASTNode astCause;
    private final ReadOnlyClassNode astCauseOwner;
    private final String reason;

    /**
     * astCauseOwner must be non-null, since its node builds the message before any field is set.
     */
    public GScriptException(ReadOnlyASTNode astCause, ReadOnlyClassNode astCauseOwner, String reason) {
        super(buildMessage(astCauseOwner.classNode, reason));
        this.astCause = astCause;
        this.astCauseOwner = astCauseOwner;
        this.reason = reason;
    }

    public ReadOnlyASTNode getASTCause() {
        return astCause;
    }

    public ReadOnlyClassNode getASTCauseOwner() {
        return astCauseOwner;
    }

    public String getReason() {
        return reason;
    }

    private static String buildMessage(ClassNode cn, String reason) {
        String name = cn.getModule().getDescription();
        if (Strings.isNullOrEmpty(name)) {
            name = "Script.groovy";
        }
        String message = name + ": " + cn.getLineNumber() + ": " + reason + ": '" + cn.getName() + "' @ line " +
                cn.getLineNumber() + ", column " + cn.getColumnNumber() + ".";
        SourceUnit source = cn.getModule().getContext();
        if (source != null) {
            String sample = source.getSample(cn.getLineNumber(), cn.getColumnNumber(), null);
            if (!Strings.isNullOrEmpty(sample)) {
                message += "\n" + sample;
            }
        }

        return message;
    }
}

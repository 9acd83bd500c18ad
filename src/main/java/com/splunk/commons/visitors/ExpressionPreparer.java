/*
 * Rewrites expression trees bottom-up, replacing generic function calls with specialized node
 * types chosen by function name. Each replacement is built from the rewritten arguments and the
 * function info resolved for those arguments. Children are rewritten first by the parent
 * TreeRewriter, so nested calls are already specialized when the outer call is matched. mvfilter
 * is handled differently: its first argument goes through a helper that replaces every field
 * reference with one shared data node and records the field, and both are handed to the resulting
 * node. Names not listed come back as the rewritten generic node.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.CryptoFunctionNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.MVFilterDataNode;
import com.splunk.commons.ast.nodes.expressions.MVFilterFunctionNode;
import com.splunk.commons.ast.nodes.expressions.MultiValueFunctionNode;
import com.splunk.commons.ast.nodes.expressions.PrintfFunctionNode;
import com.splunk.commons.ast.nodes.expressions.RelativeTimeFunctionNode;
import com.splunk.commons.ast.nodes.expressions.ReplaceFunctionNode;
import com.splunk.commons.ast.nodes.expressions.SpathFunctionNode;
import com.splunk.commons.ast.nodes.expressions.StrftimeFunctionNode;
import com.splunk.commons.ast.nodes.expressions.StrptimeFunctionNode;
import com.splunk.commons.ast.nodes.expressions.TrimFunctionNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.functions.FunctionCatalog;

import java.util.List;

/**
 * This visitor rewrites an expression tree, replacing calls of specific functions with their specialized function
 * nodes.
 */
public class ExpressionPreparer extends TreeRewriter {
    private static final FunctionCatalog catalog = new FunctionCatalog();
    @Override
    public Node visit(FunctionNode functionNode) {
        // super.visit rewrites the arguments first. The cast relies on TreeRewriter returning a
        // FunctionNode when it visits a FunctionNode.
        FunctionNode newFunctionNode = (FunctionNode) super.visit(functionNode);

        String functionName = newFunctionNode.getFunctionName();
        List<TypeNode> newArgs = newFunctionNode.getArguments();

        // Matching is on the exact, case-sensitive name. For example, "TRIM" falls through to the
        // default branch and stays a plain FunctionNode.
        switch(functionName) {
            case "ltrim":
            case "rtrim":
            case "trim":
                return new TrimFunctionNode(functionName, newArgs, Function.resolveFunctionInfo(functionName, newArgs));
            case "md5":
            case "sha1":
            case "sha256":
            case "sha512":
                return new CryptoFunctionNode(
                        functionName, newArgs, Function.resolveFunctionInfo(functionName, newArgs));
            case "printf":
                return new PrintfFunctionNode(functionName, newArgs, Function.resolveFunctionInfo(functionName, newArgs));
            case "replace":
                return new ReplaceFunctionNode(functionName, newArgs, Function.resolveFunctionInfo(functionName, newArgs));
            case "spath":
                return new SpathFunctionNode(functionName, newArgs, Function.resolveFunctionInfo(functionName, newArgs));
            case "strptime":
                return new StrptimeFunctionNode(functionName, newArgs, Function.resolveFunctionInfo(functionName, newArgs));
            case "relative_time":
                return new RelativeTimeFunctionNode(
                        functionName, newArgs, Function.resolveFunctionInfo(functionName, newArgs));
            case "strftime":
                return new StrftimeFunctionNode(functionName, newArgs, Function.resolveFunctionInfo(functionName, newArgs));
            case "mvappend":
            case "mvcount":
            case "mvdedup":
            case "mvjoin":
            case "mvzip":
            case "mvindex":
            case "mvsort":
                return new MultiValueFunctionNode(
                        functionName, newArgs, Function.resolveFunctionInfo(functionName, newArgs));
            case "mvfilter":
                // A fresh helper for each mvfilter call keeps the recorded field from leaking
                // between calls.
                MvfilterPreparer mvfilterPreparer = new MvfilterPreparer();
                // Only the first argument goes through the helper. Function info is still resolved
                // from newArgs, the arguments before the field replacement.
                TypeNode newFunction = (TypeNode) newFunctionNode.getArguments().get(0).accept(mvfilterPreparer);
                // If the filter expression contains no field, the field and the data node passed
                // here are both null.
                return new MVFilterFunctionNode(functionName, mvfilterPreparer.getFieldNode(), newFunction, mvfilterPreparer.getMVFilterDataNode(), Function.resolveFunctionInfo(functionName, newArgs));
            default:
                return newFunctionNode;
        }
    }

    /**
     * mvfilter() does not take a field argument but some of its arguments use values from a 'field'.  We simplify the
     * code generation for a filter argument by taking the field name from the first occurrence of a field and turning
     * it into a MVFilterDataNode.
     */
    private static class MvfilterPreparer extends TreeRewriter {
        /**
         * Both stay null until the first field is visited, and are then fixed for the rest of the
         * walk.
         */
        private FieldNode fieldNode;
        private MVFilterDataNode mvFilterDataNode;

        @Override
        public Node visit(FieldNode fieldNode) {
            // Every field in the filter is expected to have the same name. This is checked only
            // when assertions are enabled.
            assert this.fieldNode == null || this.fieldNode.getFieldName().equals(fieldNode.getFieldName());
            if (this.fieldNode == null) {
                assert mvFilterDataNode == null;
                this.fieldNode = fieldNode;
                // Later fields reuse this node, so in mvfilter(x > 1 AND x < 5) both x references
                // become the same MVFilterDataNode instance.
                mvFilterDataNode = new MVFilterDataNode(fieldNode);
            }
            return mvFilterDataNode;
        }

        public FieldNode getFieldNode() {
            return fieldNode;
        }

        public MVFilterDataNode getMVFilterDataNode() {
            return mvFilterDataNode;
        }
    }
}

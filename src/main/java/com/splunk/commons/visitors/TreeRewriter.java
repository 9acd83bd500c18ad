package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.IExpression;
import com.splunk.commons.ast.nodes.INode;
import com.splunk.commons.ast.nodes.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Base class for {@link NodeVisitor}s that rewrite the tree.
 * <p>By default a node is rewritten through {@code node.rewrite(this)}. Subclasses overriding {@code
 * Node visit(Node)} are expected to call {@code node.rewrite(this)} if children nodes are to be traversed.</p>
 */
public abstract class TreeRewriter extends NodeVisitor<Node> {
    @Override
    public Node visit(Node node) {
        // Default rewrite delegates to the node. Overrides must call node.rewrite(this) themselves
        // if children are to be visited.
        return node.rewrite(this);
    }

    /**
     * Rewrites the nodes of each element in {@code nodes}. If nothing changed, the parameter reference
     * is returned; otherwise a new list is returned in which null results are left out.
     * @param nodes a list of INodes to try to rewrite
     * @param <T> the type of nodes
     * @return the parameter list, or a new list of the rewritten nodes
     */
    public <T extends INode> List<T> rewriteNodes(List<T> nodes) {
        return rewriteCollection(nodes, INode::getNode);
    }

    /**
     * Rewrites the type nodes of each expression in {@code nodes}. If nothing changed, the parameter reference
     * is returned; otherwise a new list is returned in which null results are left out.
     * @param nodes a list of expressions to try to rewrite
     * @param <T> the type of expressions
     * @return the parameter list, or a new list of the rewritten expressions
     */
    public <T extends IExpression> List<T> rewriteExpressions(List<T> nodes) {
        return rewriteCollection(nodes, IExpression::getTypeNode);
    }

    /**
     * Copy-on-write: a new list is allocated only at the first element whose result differs.
     */
    private <T> List<T> rewriteCollection(List<T> nodes, Function<T, Node> typeNodeAccessor) {
        List<T> newNodes = null;
        for (int i = 0; i < nodes.size(); i++) {
            T newNode = (T) typeNodeAccessor.apply(nodes.get(i)).accept(this);
            if (newNodes != null) {
                if (newNode != null) {
                    newNodes.add(newNode);
                }
            } else if (newNode != nodes.get(i)) {
                newNodes = new ArrayList<>();

                // Copies the unchanged prefix so the new list keeps the original positions.
                for (int j = 0; j < i; ++j) {
                    newNodes.add(nodes.get(j));
                }

                if (newNode != null) {
                    // The list holds exactly i elements here, so this appends. For example, with
                    // [a, b, c], rewriting b to b2 gives [a, b2, c], and rewriting b to null gives
                    // [a, c].
                    newNodes.add(i, newNode);
                }
            }
        }

        return newNodes == null ? nodes : newNodes;
    }

    /**
     * Rewrites the nodes of each element in {@code nodes}. As soon as a rewritten node is the same reference
     * as its element, the parameter reference is returned; otherwise a new list of the rewritten nodes is returned.
     * @param nodes a list of INodes to try to rewrite
     * @param <T> the type of nodes
     * @return the parameter list, or a new list of the rewritten nodes
     */
    public <T extends INode> List<T> rewriteAllOrNone(List<T> nodes) {
        List<T> newNodes = null;

        for(int i = 0; i < nodes.size(); ++i) {
            T rewritten = (T) nodes.get(i).getNode().accept(this);
            // Any element returned as the same reference aborts the whole rewrite. Rewrites
            // already made for earlier elements are discarded.
            if (rewritten == nodes.get(i)) {
                return nodes;
            }

            if (newNodes == null) {
                newNodes = new ArrayList<>();
            }

            newNodes.add(rewritten);
        }

        // An empty input list yields the parameter list.
        return newNodes == null ? nodes : newNodes;
    }
}

package com.splunk.commons.visitors;

import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.ExistsNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.NotNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.RelativeTimeModifierNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchModifier;
import com.splunk.commons.ast.nodes.search.SearchNotNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.util.IndexingUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This visitor traverses the parse tree, and returns a new parse tree with those nodes containing searchable data thereby converting them to search AST
 * syntax. If a node cannot be converted, it is returned as-is.
 * <p>
 * Some nodes (AND, OR, NOT) are rewritten to search predicate nodes only if all of their rewritten arguments changed.
 */
public class WhereToSearchRewriter extends TreeRewriter {
    /**
     * The no-argument constructor uses this modifier for string comparisons.
     */
    private static final SearchModifier DEFAULT_SEARCH_MODIFIER = SearchModifier.CASE;
    private final NormalizingVisitor normalizer = new NormalizingVisitor();
    private final SearchModifier searchModifier;
    /* searchmatch() function nodes that were replaced by parsed search predicates; eliminateRedundantNodes drops them. */
    private final Collection<Node> removableNodes = new HashSet<>();

    public WhereToSearchRewriter() {
        this(DEFAULT_SEARCH_MODIFIER);
    }

    public WhereToSearchRewriter(SearchModifier searchModifier) {
        this.searchModifier = searchModifier;
    }

    /**
     * Returns the predicate with all nodes recorded as removable taken out, or the predicate itself if there are none.
     */
    public IWherePredicate eliminateRedundantNodes(IWherePredicate predicate) {
        // Nothing in this class clears the removable set, so it covers every searchmatch() this
        // instance has replaced. With none recorded, the predicate comes back as the same object
        // and is not walked.
        return this.removableNodes.isEmpty() ? predicate : (IWherePredicate) predicate.getNode().accept(new TreeRewriter() {
            @Override
            public Node visit(Node node) {
                // Returning null for a recorded node takes it out of the rebuilt tree.
                return WhereToSearchRewriter.this.removableNodes.contains(node) ? null : super.visit(node);
            }
        });
    }

    /**
     * visit a function node. If it is searchmatch with a single string argument that parses as a search predicate, the parsed node is returned.
     */
    @Override
    public Node visit(FunctionNode functionNode) {
        Node retval;
        // The name match is case-sensitive, and only calls with exactly one argument are
        // considered.
        if (functionNode.getFunctionName().equals("searchmatch") && functionNode.getArguments().size() == 1) {
            TypeNode argument = functionNode.getArguments().get(0);
            if (argument instanceof StringNode) {
                StringNode stringNode = (StringNode) argument;
                SplV2Parser splV2Parser = new SplV2Parser();
                SplV2Parser.ParseResult result = splV2Parser.parseSearchPredicate(stringNode.getValue());
                // If the string does not parse, the searchmatch() call stays as an ordinary
                // function, and its arguments are visited as usual.
                if (!result.isError()) {
                    // Here we return the parsed node and mark the original function node (searchmatch) as removable.
                    this.removableNodes.add(functionNode);
                    retval = result.getNode();
                } else {
                    retval = super.visit(functionNode);
                }
            } else {
                retval = super.visit(functionNode);
            }
        } else {
            retval = super.visit(functionNode);
        }
        return retval;
    }

    /**
     * Never rewrite EXISTS().
     */
    @Override
    public Node visit(ExistsNode existsNode) {
        // The arguments of EXISTS() are not visited, so nothing inside it is converted either.
        return existsNode;
    }

    @Override
    public TypeNode visit(AndNode andNode) {
        List<TypeNode> newArguments = rewriteAllOrNone(andNode.getArguments());
        // The reference check tells whether the arguments were all converted or left alone. The
        // casts to ISearchPredicate depend on every argument having been converted.
        return newArguments == andNode.getArguments() ? andNode :
                new SearchAndNode(newArguments.stream()
                        .map(arg -> (ISearchPredicate) arg)
                        .collect(Collectors.toList()));
    }


    @Override
    public TypeNode visit(OrNode orNode) {
        List<TypeNode> newArguments = rewriteAllOrNone(orNode.getArguments());
        return newArguments == orNode.getArguments() ? orNode :
                new SearchOrNode(newArguments.stream()
                        .map(arg -> (ISearchPredicate) arg)
                        .collect(Collectors.toList()));
    }


    @Override
    public TypeNode visit(NotNode notNode) {
        // Only the first argument is rewritten.
        List<TypeNode> args = notNode.getArguments();
        // Only the first argument is used, so a NotNode with no arguments throws
        // IndexOutOfBoundsException.
        Node rewritten =  args.get(0).accept(this);

        // if the rewrite returns the original node, we can't rewrite a NotNode.
        return rewritten == args.get(0) ? notNode : new SearchNotNode((IPredicate) rewritten);
    }

    @Override
    public TypeNode visit(ComparisonNode inputNode) {
        // The instance-wide modifier applies only to comparisons with strings. Comparisons with
        // numbers and relative times always use NONE.
        return visit(inputNode, searchModifier);
    }

    /**
     * Rewrites comparisons of a field with a string, number or relative time as search predicates.
     */
    protected TypeNode visit(ComparisonNode inputNode, SearchModifier stringFieldSearchModifier) {
        // Normalization runs first so that the field check sees the normalized left side. When
        // nothing is rewritten, the input node is returned and the normalized copy is dropped.
        ComparisonNode node = (ComparisonNode) inputNode.accept(normalizer);
        if (node.getLhs() instanceof FieldNode) {
            FieldNode fieldNode = (FieldNode) node.getLhs();
            boolean indexedField = IndexingUtils.isIndexedField(fieldNode.getFieldName());
            if (node.getRhs() instanceof StringNode) {
                // string values use the given search modifier
                return new SearchComparisonNode(node.getOperator(), fieldNode, node.getRhs(), false, false, true, indexedField, stringFieldSearchModifier);
            } else if (node.getRhs() instanceof NumberNode
                    || node.getRhs() instanceof RelativeTimeModifierNode) {
                // numbers and relative times are compared without a search modifier
                return new SearchComparisonNode(node.getOperator(), fieldNode, node.getRhs(), false, false, false, indexedField, SearchModifier.NONE);
            } else {
                // otherwise do nothing.
                return inputNode;
            }
        } else {
            // bail if the LHS isn't a fieldNode AFTER we've applied some normalization rules
            return inputNode;
        }
    }
}

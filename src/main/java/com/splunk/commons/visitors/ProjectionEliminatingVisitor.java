package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.FieldsAndProperties;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Optimizes a Spl2 AST tree by eliminating projection operators that are not being used by their parent.
 */
public class ProjectionEliminatingVisitor extends NodeVisitor<Node> {
    /**
     * The top of the stack is what the consumer of the current command needs from it. Entries are
     * field names, "*" for every field, "_*" for every field starting with "_", and "-name" for a
     * field dropped downstream.
     */
    private final Stack<HashSet<String>> requiredFields = new Stack<>();

    /**
     * The root starts with "*" so the final output of the query keeps every field.
     */
    public ProjectionEliminatingVisitor() {
        HashSet<String> fields = new HashSet<>();
        fields.add("*");
        this.requiredFields.push(fields);
    }

    @Override
    public Node visit(Node node) {
        return node;
    }

    @Nullable
    @Override
    public Node visit(CommandNode node) {
        // A generating command has no source, so it is returned unchanged.
        if (node.isGenerating()) { // Nothing below a generating command to optimize.
            return node; // No reason to continue on.
        }
        if (node.isSingleSourced()) {
            // The source must supply what the consumer needs plus everything this command
            // references.
            HashSet<String> requiredFromSource = computeRequiredFromSource(node);
            return node.setSource(visitSource(node.getSource(), requiredFromSource));
        }
        throw new UnsupportedOperationException("Need special handling for Generating or Multi-Sourced commands.");
    }

    @NotNull
    @Override
    public Node visit(EvalCommand node) {
        Collection<String> requiredByNext = this.requiredFields.peek();
        HashSet<String> reallyRequired = new HashSet<>(requiredByNext);
        ReferencedFieldsVisitor referencedFieldsVisitor = new ReferencedFieldsVisitor();
        LinkedList<AssignmentNode> requiredAssignments = new LinkedList<>();
        // Walking from the last assignment up lets a later assignment shadow an earlier one to the
        // same name. For "a=1, b=a+1, a=2" with a and b required, a=2 satisfies a, then b=a+1
        // needs a again, so a=1 is kept for it.
        for (int i = node.getAssignments().size() - 1; i > -1; i--) {
            // Walk the chain bottom-to-top, to avoid conflating the visibility of variables names. This means we must walk in reverse
            AssignmentNode assignment = node.getAssignments().get(i);
            if (assignment.getField().hasConstantAssignmentName()) {
                String fieldName = assignment.getField().getAssignmentField().getFieldName();
                if (isRequired(fieldName, reallyRequired)) {
                    reallyRequired.remove(fieldName); // We are here to serve the eval now.
                    // push adds at the head, so the reverse walk ends up in the original order.
                    requiredAssignments.push(assignment); // We want to respect the original ordering, so this is a stack.
                    Set<String> referenced = assignment.getExpression().accept(referencedFieldsVisitor);
                    reallyRequired.addAll(referenced);
                }
            } else {
                // The target name is only known at runtime, so the assignment is kept and the
                // source must supply every field.
                requiredAssignments.push(assignment);
                reallyRequired.add("*");
                reallyRequired.addAll(assignment.getExpression().accept(referencedFieldsVisitor));
            }
        }
        CommandNode source = visitSource(node.getSource(), reallyRequired);
        if (requiredAssignments.isEmpty()) {
            // No assignment is needed, so the eval is removed and its source takes its place.
            return source; // Nothing required, so we return what is below.
        }
        return source.eval(requiredAssignments);
    }


    @Override
    public Node visit(FieldsCommand node) {
        // Two adjacent fields commands are merged before projecting.
        if (node.getSource() instanceof FieldsCommand) {
            ConsecutiveFieldsCommandsCollapseResult result = ProjectionEliminatingVisitor.collapse(node);
            if (result.collapsed) {
                // The merged command is visited again from the start, so it can merge further with
                // what lies below.
                return result.result.accept(this);
            } else { // Not collapsed; continue with the rewritten command.
                node = (FieldsCommand) result.result;
            }
        }
        HashSet<String> requiredByNext = this.requiredFields.peek();
        HashSet<String> requiredFromPrevious = new HashSet<>();
        List<FieldNode> projections = new ArrayList<>();
        if (node.isInKeepMentionedFieldsMode()) {
            for (FieldNode field : node.getFields()) {
                if (isRequired(field.getFieldName(), requiredByNext)) {
                    projections.add(field);
                }
            }
        } else {
            projections.addAll(node.getFields());
        }
        if (node.isInKeepMentionedFieldsMode()) {
            // A keep does not remove internal fields. A wildcard from downstream therefore becomes
            // "_*", and all other fields below are limited to the kept list.
            if (requiredByNext.contains("*") || requiredByNext.contains("_*")) {
                requiredFromPrevious.add("_*");
            }
            // The required from previous is just all the next nodes are requiring, only those that we keep.
            for (FieldNode field : projections) {
                if (isRequired(field.getFieldName(), requiredByNext)) {
                    requiredFromPrevious.add(field.getFieldName());
                }
            }
        } else {
            // In drop mode the source gets the downstream needs plus a "-name" marker for each
            // dropped field. isRequired then reports a dropped field as not required unless it is
            // named exactly.
            requiredFromPrevious.addAll(requiredByNext); // Whatever we don't remove is needed.
            for (FieldNode field : projections) {
                requiredFromPrevious.add('-' + field.getFieldName());
                if (isRequired(field.getFieldName(), requiredByNext)) {
                    requiredByNext.remove(field.getFieldName()); // We won't be here on the next command, so we have to assume it is not going to be required by below.
                }
            }
        }
        CommandNode sourceVisited = this.visitSource(node.getSource(), requiredFromPrevious);
        return new FieldsCommand(
            sourceVisited,
            projections,
            node.isRemoveFields(),
            node.isKeepColumnOrder()
        );
    }

    @NotNull
    @Override
    public Node visit(StatsCommand node) {
        HashSet<String> requiredByNext = this.requiredFields.peek();
        HashSet<String> requiredFromPrevious = new HashSet<>();
        boolean requireSomething = false;
        for (IGroupBy by : node.getByFields()) {
            // Every by field is requested from the source, since stats groups by all of them.
            requiredFromPrevious.add(by.getByName());
            if (isRequired(by.getByName(), requiredByNext)) {
                requireSomething = true;
            }
        }
        List<ISelection> requiredAggregates = new ArrayList<>();
        for (ISelection agg : node.getAggregates()) {
            if (isRequired(agg.getOutputField().getFieldName(), requiredByNext)) {
                requireSomething = true;
                requiredAggregates.add(agg);
                // Each kept aggregate needs the fields its expression references.
                requiredFromPrevious.addAll(agg.getTypeNode().accept(new ReferencedFieldsVisitor()));
            }
        }
        // The consumer reads neither a group key nor an aggregate. The stats and its whole source
        // subtree are replaced by a noop.
        if (!requireSomething) {
            // Nothing needs anything from us, so let's just get this out of the way.
            return new UnknownCommand("noop", "", CommandType.SP_STREAM, new FieldsAndProperties().toList());
        }
        // Group keys are needed but no aggregate is. A count over _raw keeps the stats valid while
        // still producing one row per group.
        if (requiredAggregates.isEmpty()) {
            // And get the number of rows out
            requiredAggregates.add(new FunctionNode(AggregateFunction.COUNT, Expression.field("_raw")));
        }
        CommandNode sourceVisited = this.visitSource(node.getSource(), requiredFromPrevious);
        return new StatsCommand(sourceVisited, requiredAggregates, node.getByFields(), node.getPartitions(), node.getAllnum(), node.getDelim(), node.isPrestatsMode());
    }

    @NotNull
    private CommandNode visitSource(@NotNull CommandNode source, HashSet<String> requiredFromSource) {
        // The child reads its requirements through peek, and the pop restores the parent's set.
        this.requiredFields.push(requiredFromSource);
        CommandNode sourceVisited = (CommandNode) source.accept(this);
        this.requiredFields.pop();
        return sourceVisited;
    }

    /**
     * Precedence is: exact name, then the "-name" drop, then "*", then "_*" for underscore names.
     * With {"*", "-x"}, x is false and y is true. With {"_*"}, "_time" is true and "host" is
     * false.
     */
    private static boolean isRequired(@NotNull String fieldName, @NotNull Collection<String> requiredFields) {
        if (requiredFields.contains(fieldName)) {
            return true;
        }
        if (requiredFields.contains('-' + fieldName)) {
            return false; // We have a direct drop for this field means it is not required, obviously.
        }
        if (requiredFields.contains("*")) {
            return true;
        }
        return requiredFields.contains("_*") && fieldName.startsWith("_");
    }

    @NotNull
    private HashSet<String> computeRequiredFromSource(@NotNull CommandNode generator) {
        Set<String> requiredFromGenerator = this.requiredFields.peek();
        Set<String> referenced = generator.getFieldsAndProperties().getReferenced();
        // "*" absorbs every other name, so a wildcard on either side leaves only "*".
        if (requiredFromGenerator.contains("*") || referenced.contains("*")) {
            HashSet<String> fields = new HashSet<>();
            fields.add("*");
            return fields; // Nothing else to do because above we require all fields, or down stairs they require all fields, so we can settle for the less efficient * search.
        }
        HashSet<String> all = new HashSet<>();
        all.addAll(referenced);
        all.addAll(requiredFromGenerator);
        return all;
    }

    /**
     * collapsed true means the result replaces both commands and can be visited as is. false means
     * the caller keeps going with the rewritten outer command.
     */
    private static final class ConsecutiveFieldsCommandsCollapseResult {
        private final CommandNode result;
        private final boolean collapsed;

        private ConsecutiveFieldsCommandsCollapseResult(CommandNode result, boolean collapsed) {
            this.result = result;
            this.collapsed = collapsed;
        }
    }

    private static ProjectionEliminatingVisitor.ConsecutiveFieldsCommandsCollapseResult collapse(@NotNull FieldsCommand right) {
        if (!(right.getSource() instanceof FieldsCommand)) {
            throw new RuntimeException("Expected source to be another FieldsCommand, it is not, therefore Collapsing is impossible");
        }
        FieldsCommand left = (FieldsCommand) right.getSource();
        CommandNode source = left.getSource();
        // Keeps are merged in the right command's field order, and only names both lists share are
        // kept.
        if (left.isInKeepMentionedFieldsMode() && right.isInKeepMentionedFieldsMode()) {
            // The result is just the intersection of things, so that we don't call it again.
            Set<String> mfields = new LinkedHashSet<>();
            for (FieldNode r : right.getFields()) {
                for (FieldNode l : left.getFields()) {
                    if (l.getFieldName().equals(r.getFieldName())) {
                        mfields.add(r.getFieldName());
                        break;
                    }
                }
            }
            return new ProjectionEliminatingVisitor.ConsecutiveFieldsCommandsCollapseResult(new FieldsCommand(
                source,
                ProjectionEliminatingVisitor.getFields(mfields)
            ), true);
        }
        // Two drops merge into one drop of the union, in order and without duplicates.
        if (left.isRemoveFields() && right.isRemoveFields()) {
            // The result is the union, dropping first and then removing next.
            Set<String> mfields = ProjectionEliminatingVisitor.getFieldNames(left.getFields());
            for (FieldNode n : right.getFields()) {
                mfields.add(n.getFieldName());
            }
            return new ProjectionEliminatingVisitor.ConsecutiveFieldsCommandsCollapseResult(new FieldsCommand(
                source,
                ProjectionEliminatingVisitor.getFields(mfields),
                true
            ), true);
        }
        // For keep a,b,_c followed by drop b,d,_e, b is removed from both lists and d is removed
        // because it was never kept. The result is keep a,_c followed by drop _e. If every kept
        // field is also dropped, the keep list becomes empty.
        if (left.isInKeepMentionedFieldsMode()) {
            // We have a keep followed by drop.
            Set<String> lfields = ProjectionEliminatingVisitor.getFieldNames(left.getFields());
            Set<String> rfields = ProjectionEliminatingVisitor.getFieldNames(right.getFields());
            Collection<String> allFields = new LinkedHashSet<>();
            allFields.addAll(lfields);
            allFields.addAll(rfields);
            for (String f : allFields) {
                boolean leftContains = lfields.contains(f);
                boolean rightContains = rfields.contains(f);
                if (leftContains && rightContains) {
                    lfields.remove(f); // Kept and then dropped, so it is neither kept nor dropped in the result.
                    rfields.remove(f);
                } else if (!leftContains && rightContains) {
                    // Not kept by the left, so dropping it again is only needed for internal fields.
                    if (!f.startsWith("_")) {
                        rfields.remove(f);
                    }
                }
            }
            // At this point lfields will have a keep field and rfields should have a drop field
            int renameCount = 1;
            source = new FieldsCommand(source, ProjectionEliminatingVisitor.getFields(lfields));
            if (!rfields.isEmpty()) {
                source = new FieldsCommand(source, ProjectionEliminatingVisitor.getFields(rfields), true);
                ++renameCount;
            }
            // With a drop left over, the result is again two fields commands. Reporting false
            // stops the caller from collapsing it again, which would produce the same pair
            // forever.
            return new ProjectionEliminatingVisitor.ConsecutiveFieldsCommandsCollapseResult(source, renameCount != 2);
        }
        // Names the left command already drops are removed from the right keep list. The left drop
        // stays as the source.
        if (right.isInKeepMentionedFieldsMode()) {// A drop followed by a keep
            Set<String> rfields = ProjectionEliminatingVisitor.getFieldNames(right.getFields());
            for (FieldNode r : right.getFields()) {
                for (FieldNode l : left.getFields()) {
                    if (l.getFieldName().equals(r.getFieldName())) {
                        rfields.remove(r.getFieldName());
                    }
                }
            }
            return new ProjectionEliminatingVisitor.ConsecutiveFieldsCommandsCollapseResult(new FieldsCommand(
                left,
                ProjectionEliminatingVisitor.getFields(rfields)
            ), false);
        }
        // Reached only when neither command is in keep mode and they are not both drops.
        throw new RuntimeException("The collapse(FieldCommand) ran into an theoretically impossible situation.");
    }

    private static Set<String> getFieldNames(@NotNull List<FieldNode> array) {
        // A LinkedHashSet keeps the first occurrence order and removes duplicate names.
        Set<String> ret = new LinkedHashSet<>();
        for (FieldNode n : array) {
            ret.add(n.getFieldName());
        }
        return ret;
    }

    private static List<FieldNode> getFields(@NotNull Set<String> set) {
        String[] fieldNames = set.toArray(new String[0]);
        List<FieldNode> fields = new ArrayList<>();
        for (String fieldName : fieldNames) {
            // New FieldNodes carry only the name.
            fields.add(new FieldNode(fieldName));
        }
        return fields;
    }
}

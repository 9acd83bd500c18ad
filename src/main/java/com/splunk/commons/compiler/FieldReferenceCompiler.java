/*
 * Rewrites references to nested fields, and field or string templates, into flat fields computed
 * by an eval step placed before each command. Visiting a command gives it fresh sets of
 * assignments. The field and template visits below it add to those sets, and the command visit
 * then turns them into an eval over the command's source, followed by a fields removal of the
 * temporary names. Three flags decide what a nested reference becomes: in a keep-fields command it
 * keeps its dotted name, on an assignment's right side it is inlined as an expression, and
 * elsewhere it becomes a tmp__ field.
 */
package com.splunk.commons.compiler;

import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentTarget;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FieldTemplateNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.StringTemplateNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class FieldReferenceCompiler extends TreeRewriter {

    /**
     * Assignments to tmp__ fields, which are removed again after the command; insertion order is
     * the eval order.
     */
    private Set<AssignmentNode> tempFieldAssignments;
    /**
     * Assignments made inside a keep-fields command; they keep their dotted names and are not
     * removed.
     */
    private Set<AssignmentNode> fieldAssignments;

    private boolean inFieldsCommand;
    private boolean inEvalCommand;
    private boolean inAssignmentLhs = false;

    @Override
    public Node visit(CommandNode commandNode) {
        // The sets belong to the command being visited, so the enclosing command's sets are saved
        // here and restored before returning.
        Set<AssignmentNode> oldFieldAssignments = fieldAssignments;
        Set<AssignmentNode> oldTempFieldAssignments = tempFieldAssignments;

        fieldAssignments = new LinkedHashSet<>();
        tempFieldAssignments = new LinkedHashSet<>();

        CommandNode newCommandNode = (CommandNode) super.visit(commandNode);

        // Kept fields are computed before temporary ones, each set in its insertion order.
        ArrayList<AssignmentNode> assignments = new ArrayList<>(fieldAssignments);
        assignments.addAll(tempFieldAssignments);

        // The eval takes the command's old source as its own source, so the computed fields exist
        // before the command reads them.
        if (!assignments.isEmpty()) {
            // if there are computed field values, stick them into an eval command
            newCommandNode = newCommandNode.setSource(new EvalCommand(
                newCommandNode.getSource(),
                assignments
            ));
        }

        // Only targets with a constant name can be listed for removal; other temporary fields stay
        // in the output.
        if (!tempFieldAssignments.isEmpty()) {
            // if there are temp fields used, clean them up with a fields command
            newCommandNode = newCommandNode.fields(tempFieldAssignments
                    .stream()
                    .filter(an -> an.getField().hasConstantAssignmentName())
                    .map(an -> an.getField().getAssignmentField())
                    .collect(Collectors.toList()), true);
        }

        tempFieldAssignments = oldTempFieldAssignments;
        fieldAssignments = oldFieldAssignments;
        return newCommandNode;
    }

    @Override
    public Node visit(FieldsCommand fieldsCommand) {
        // A removal list is not turned into coalesce assignments; only its source is rewritten,
        // and when that changed the listed fields are reduced with toSimpleField, otherwise the
        // node is returned as is.
        if (fieldsCommand.isRemoveFields()) {
            CommandNode newSource = (CommandNode) fieldsCommand.getSource().accept(this);
            if (newSource != fieldsCommand.getSource()) {
                return new FieldsCommand(newSource,
                        fieldsCommand.getFields().stream().map(FieldNode::toSimpleField)
                                .collect(Collectors.toList()), true);
            }
            return fieldsCommand;
        }
        // Restored in finally so an exception leaves the flag as it was.
        boolean oldInFieldsCommand = inFieldsCommand;
        inFieldsCommand = true;
        try {
            return super.visit(fieldsCommand);
        } finally {
            inFieldsCommand = oldInFieldsCommand;
        }
    }

    @Override
    public Node visit(AssignmentNode assignmentNode) {
        boolean oldInEvalCommand = inEvalCommand;
        boolean oldInAssignmentLHS = inAssignmentLhs;
        // Set the in assignment flag so that when we visit the field, we know we should be using temp fields.
        inAssignmentLhs = true;
        // Visiting the target with inAssignmentLhs set lets a field template there be accepted and
        // turned into a tmp__ field.
        AssignmentTarget newField = (AssignmentTarget) assignmentNode.getField().getTypeNode().accept(this);
        inAssignmentLhs = false;
        // On the right side, nested references are inlined as coalesce expressions rather than
        // adding further assignments.
        inEvalCommand = true;
        TypeNode newExpression = (TypeNode) assignmentNode.getExpression().accept(this);
        inEvalCommand = oldInEvalCommand;
        inAssignmentLhs = oldInAssignmentLHS;

        // An unchanged node is returned as the same object, so callers comparing by identity can
        // tell nothing changed.
        if (newExpression != assignmentNode.getExpression() || newField != assignmentNode.getField()) {
            return new AssignmentNode(newField, newExpression);
        }
        return assignmentNode;
    }

    @Override
    public Node visit(FieldTemplateNode fieldTemplateNode) {
        // A template reached anywhere but an assignment target fails here.
        if (!inAssignmentLhs) {
            throw new IllegalStateException("Field templates are only supported for assignments.");
        }
        // Cleared while the parts are visited, so a template nested inside a part throws.
        inAssignmentLhs = false;
        List<TypeNode> templateFunctionArguments = fieldTemplateNode.getTemplateExpressionParts()
                .stream()
                .map(p -> (TypeNode) p.accept(this))
                .collect(Collectors.toList());

        // The temp name joins the parts' mangled names with underscores, so equal part lists map
        // to the same tmp__ field.
        String tempFieldName = templateFunctionArguments.stream().
                map(Node::toMangledName).
                collect(Collectors.joining("_")
        );

        // One %s per part, so printf concatenates the parts; three parts give the format "%s%s%s".
        FunctionNode generatedTemplateFunction = Function.printf(
                Expression.string(String.join("", Collections.nCopies(templateFunctionArguments.size(), "%s"))),
                templateFunctionArguments);

        // Restores the flag as it was on entry; the assignment visit clears it afterwards.
        inAssignmentLhs = true;

        FieldNode evaledFieldExpressionName = Expression.field("tmp__" + tempFieldName);

        // The computed name goes into the eval before the command and is later dropped with the
        // other temporary fields.
        tempFieldAssignments.add(new AssignmentNode(evaledFieldExpressionName, generatedTemplateFunction));
        return new FieldTemplateNode(Collections.singletonList(evaledFieldExpressionName));
    }

    @Override
    public Node visit(StringTemplateNode stringTemplateNode) {
        List<TypeNode> templateFunctionArguments = stringTemplateNode.getTemplateExpressionParts()
                .stream()
                .map(p -> (TypeNode) p.accept(this))
                .collect(Collectors.toList());
        // Same concatenation as field templates but returned inline, with no temporary field; two
        // parts give "%s%s".
        return Function.printf(Expression.string(
                String.join("", Collections.nCopies(templateFunctionArguments.size(), "%s"))),
                templateFunctionArguments);
    }

    @Override
    public Node visit(FieldNode fieldNode)  {
        List<String> navigationPath = fieldNode.getNavigationPath();
        // A field with no navigation path is returned unchanged.
        if (!navigationPath.isEmpty()) {
            List<String> fullPath = new ArrayList<>(navigationPath);
            fullPath.add(fieldNode.getFieldName());
            // E.g. navigation path [a, b] and name c give the full path [a, b, c] and the dotted
            // name a.b.c; outside a fields command the new name is tmp__a_b_c.
            String dottedFieldName = String.join(".", fullPath);

            // If we're in a fields command, then select the dotted field name directly, otherwise select the temp field name.
            String newFieldName = inFieldsCommand ? dottedFieldName : "tmp__" + String.join("_", fullPath);
            FieldNode newField = Expression.field(newFieldName, fieldNode.isIndexed());
            // Keep-fields commands record into the set that is not removed afterwards.
            Set<AssignmentNode> targetSet = inFieldsCommand ? fieldAssignments : tempFieldAssignments;

            // Use a coalesce function to fetch the value. The first index is the flat dotted field, then it
            // looks at the top-level field and attempts to navigate the path. The third option is to try the
            // raw json.
            FunctionNode valueExpression = Function.coalesce(
                    Expression.field(dottedFieldName, fieldNode.isIndexed()),
                    Function.json_extract(
                            Expression.field(fullPath.get(0)),
                            Expression.string(String.join(".", fullPath.subList(1, fullPath.size()))
                            )
                    ),
                    Function.json_extract(
                            Expression.field("_raw"),
                            Expression.string(String.join(".", fullPath))
                    ));
            // If we're in an eval command, we can just return the expression directly instead of adding another assignment.
            if (inEvalCommand) {
                // For a.b.c the value is coalesce(a.b.c, json_extract(a, "b.c"),
                // json_extract(_raw, "a.b.c")), returned here as is on an assignment's right side.
                return valueExpression;
            }
            // Otherwise the value is recorded for the eval before the command, and the reference
            // becomes the new flat field.
            targetSet.add(new AssignmentNode(newField, valueExpression));
            return newField;
        }
        return fieldNode;
    }
}

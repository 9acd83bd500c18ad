/*
 * Rewrites a histogram-percentile command into a fixed pipeline of ordinary commands, each built
 * on top of the previous one. Rows are sorted by group and bucket bound. Per-group totals give
 * each group a rank (the percentage times the group's largest target value), and the first row
 * whose target value reaches that rank is kept. The result is interpolated between that row's
 * bound and the carried-over gr/last_rat values, then projected to the group fields plus histperc.
 * The helper fields total_rat, rank, gr, last_rat, uppermost_bound, num_buckets and res are shared
 * by name between steps, so the call order in generateCommand must be kept.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.HistpercCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.StreamStatsCommand;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.CaseNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HistpercSplV1Generator {
    /**
     * Tail of the pipeline built so far; each append step uses it as the source of the command it
     * adds and wraps the result in a new generator, so no instance is ever changed.
     */
    private final CommandNode command;

    public HistpercSplV1Generator(CommandNode source) {
        this.command = source;
    }

    @NotNull
    private HistpercSplV1Generator appendSort(@NotNull FieldNode buckets, @NotNull Iterable<IGroupBy> byFields) {
        // Sorting by the group fields first and the bound last keeps each group's rows together in
        // bound order, which the later last(), streamstats and dedup steps rely on.
        IOrdering sortWithBucketBoundary = new SortNode(buckets.getFieldName());

        List<IOrdering> sortByNodes = new ArrayList<>();
        for (IGroupBy byField : byFields) {
            sortByNodes.add(new SortNode(byField.getByName()));
        }
        sortByNodes.add(sortWithBucketBoundary);

        return new HistpercSplV1Generator(new SortCommand(this.command, sortByNodes, SortCommand.DEFAULT_COUNT));
    }

    @NotNull
    private HistpercSplV1Generator appendEventstats(FieldNode targetField, FieldNode buckets, @NotNull Collection<IGroupBy> byFields) {
        // Per group, this computes the largest target value (total_rat), the bound of the last row
        // (uppermost_bound) and the number of buckets. The bound is read from the buckets field.
        FieldNode totalRate = new FieldNode("total_rat");
        FieldNode upperMostBound = new FieldNode("uppermost_bound");
        FieldNode numBuckets = new FieldNode("num_buckets");
        StringBuilder unknownCommandArguments = new StringBuilder();
        unknownCommandArguments.append(String.format("max(%s) AS %s, last(%s) AS %s, count AS %s",
                targetField, totalRate, buckets, upperMostBound, numBuckets));
        // With no group fields the BY clause is left out, so the statistics cover all rows as one
        // group; appendDedup matches this with head 1.
        if (!byFields.isEmpty()) {
            unknownCommandArguments.append(" BY ");
            unknownCommandArguments.append(StringUtils.commaSeparate(byFields, false));
        }
        return new HistpercSplV1Generator(new UnknownCommand(
                this.command, "eventstats", unknownCommandArguments.toString(), CommandType.SP_STREAM,
                new ArrayList<>()
        ));
    }

    @NotNull
    private HistpercSplV1Generator appendRankEval(NumberNode percentage) {
        // Example: percentage 0.9 and total_rat 200 give rank 180, the target value the chosen row
        // must reach.
        FieldNode totalRate = new FieldNode("total_rat");
        FieldNode rank = new FieldNode("rank");
        FunctionNode exactPerc = Function.exact(percentage);
        FunctionNode rankExpression = Function.multiply(exactPerc, totalRate);
        return new HistpercSplV1Generator(new EvalCommand(this.command, Collections.singletonList(
                new AssignmentNode(rank, rankExpression)
        )));
    }

    private HistpercSplV1Generator appendStreamStats(
            FieldNode buckets, FieldNode targetField, @NotNull List<IGroupBy> byFields
    ) {
        // stream stats for gr and last_rat
        ISelection asGr = new AliasNode(Function.last(buckets.getFieldName()), "gr");
        ISelection asLastRate = new AliasNode(Function.last(targetField.getFieldName()), "last_rat");
        List<ISelection> aggregateNodes = new ArrayList<>();
        aggregateNodes.add(asGr);
        aggregateNodes.add(asLastRate);
        return new HistpercSplV1Generator(
                new StreamStatsCommand(this.command, aggregateNodes, byFields, false,
                        StreamStatsCommand.DEFAULT_RESET_BEFORE_EXPRESSION,
                        StreamStatsCommand.DEFAULT_RESET_AFTER_EXPRESSION,
                        false, 0, StreamStatsCommand.DEFAULT_TIME_WINDOW, true, false));
    }

    @NotNull
    private HistpercSplV1Generator appendGrEval() {
        FieldNode gr = new FieldNode("gr");
        FieldNode lastRate = new FieldNode("last_rat");
        // Null gr or last_rat are replaced by 0, so the subtraction and division in appendResEval
        // get numbers and the gr = 0 test there can match.
        FunctionNode checkLastBucket = Function.if_(Function.isnull(gr), new NumberNode(0), gr);
        FunctionNode checkMaxFieldValue = Function.if_(Function.isnull(lastRate), new NumberNode(0), lastRate);
        List<AssignmentNode> assignmentNodes = new ArrayList<>();
        assignmentNodes.add(new AssignmentNode(gr, checkLastBucket));
        assignmentNodes.add(new AssignmentNode(lastRate, checkMaxFieldValue));

        return new HistpercSplV1Generator(new EvalCommand(command, assignmentNodes));
    }

    @NotNull
    private HistpercSplV1Generator appendWhere(@NotNull FieldNode targetField) {
        FieldNode rank = new FieldNode("rank");
        // Keeps only rows whose target value has reached the rank; because rows are in bound
        // order, the first survivor of each group is the bucket holding the percentile.
        ComparisonNode fieldValueGreaterOrEqualThanRank = Expression.greaterThanOrEqual(targetField, rank);
        return new HistpercSplV1Generator(new WhereCommand(command, fieldValueGreaterOrEqualThanRank));
    }

    @NotNull
    private HistpercSplV1Generator appendDedup(@NotNull Collection<IGroupBy> byFields) {
        // Without group fields, head 1 keeps the single first surviving row; otherwise dedup keeps
        // the first row for each combination of group values.
        if (byFields.isEmpty()) {
            return new HistpercSplV1Generator(new HeadCommand(command, 1));
        }

        List<FieldNode> dedupFields = new ArrayList<>();
        for (IGroupBy byField: byFields) {
            dedupFields.add(new FieldNode(byField.getByName()));
        }
        return new HistpercSplV1Generator(new DedupCommand(command, dedupFields));
    }

    @NotNull
    private HistpercSplV1Generator appendResEval(@NotNull FieldNode buckets,
                                                 FieldNode targetField) {
        FieldNode gr = new FieldNode("gr");
        FieldNode lastRate = new FieldNode("last_rat");
        FieldNode upperMostBound = new FieldNode("uppermost_bound");
        FieldNode numBuckets = new FieldNode("num_buckets");
        FieldNode rank = new FieldNode("rank");
        FieldNode res = new FieldNode("res");

        // NaN is returned when the group's last bound is not +Inf (compared in lower case) or when
        // the group has fewer than 2 buckets, because no percentile can be interpolated then.
        ComparisonNode upperMostBoundNotEqualInf =
                Expression.notEqual(Function.lower(upperMostBound), new StringNode("+inf"));
        ComparisonNode bucketNumLessThanTwo = Expression.lessThan(numBuckets, new NumberNode(2));
        OrNode fewBucketsCase = Expression.or(upperMostBoundNotEqualInf, bucketNumLessThanTwo);
        StringNode fewBucketsCaseRes = new StringNode("NaN");

        // When the matched bucket is the +Inf one, its bound is unusable, so the previous bound gr
        // is returned instead.
        ComparisonNode bucketBoundEqualInfCase = Expression.equal(Function.lower(buckets), new StringNode("+inf"));

        ComparisonNode grEqualZero = Expression.equal(gr, new NumberNode(0));
        ComparisonNode bucketBoundLessOrEqualThanZero = Expression.lessThanOrEqual(buckets, new NumberNode(0));
        // When gr is 0 and the bound is 0 or below, the bound itself is returned without
        // interpolation.
        AndNode bucketBoundNegativeCase = Expression.and(grEqualZero, bucketBoundLessOrEqualThanZero);

        FunctionNode otherCase = Function.true_();
        FunctionNode boundDiff = Function.subtract(buckets, gr);
        FunctionNode percFieldValueDiff = Function.subtract(rank, lastRate);
        FunctionNode fieldValueDiff = Function.subtract(targetField, lastRate);
        // Linear interpolation: gr 10, bound 20, rank 45, last_rat 40 and target 50 give 10 + (20
        // - 10) * (45 - 40) / (50 - 40) = 15.
        FunctionNode valueOverBound = Function.multiply(boundDiff, Function.divide(percFieldValueDiff, fieldValueDiff));
        FunctionNode otherCaseRes = Function.exact(Function.add(gr, valueOverBound));

        // case takes the first matching branch, so this order is significant; the final
        // always-true branch is reached only when none of the special cases apply.
        FunctionNode allResCases = Function.case_(
                new CaseNode(fewBucketsCase, fewBucketsCaseRes),
                new CaseNode(bucketBoundEqualInfCase, gr),
                new CaseNode(bucketBoundNegativeCase, buckets),
                new CaseNode((IWherePredicate) otherCase, otherCaseRes));
        return new HistpercSplV1Generator(new EvalCommand(
                this.command, Collections.singletonList(new AssignmentNode(res, allResCases))));
    }

    @NotNull
    private HistpercSplV1Generator appendFields(@NotNull Iterable<IGroupBy> byFields) {
        FieldNode res = new FieldNode("res");
        // Output keeps the group fields in their BY order, followed by res; every other helper
        // field is dropped.
        List<FieldNode> fieldsList = new ArrayList<>();
        for (IGroupBy byField : byFields) {
            fieldsList.add(new FieldNode(byField.getByName()));
        }
        fieldsList.add(res);
        return new HistpercSplV1Generator(new FieldsCommand(command, fieldsList));
    }

    @NotNull
    private HistpercSplV1Generator appendRename() {
        return new HistpercSplV1Generator(new RenameCommand(this.command,
                Collections.singletonList(new RenameNode("res", "histperc"))));
    }

    private CommandNode getCommand() {
        return command;
    }

    /**
     * Reads the percentage, bucket field, target field and group fields from the histperc command.
     * It then runs sort, eventstats, rank eval, streamstats, null fill, where, dedup, result eval,
     * fields and rename in that order, and returns the last command, whose sources chain back to
     * the one given to the constructor.
     */
    public CommandNode generateCommand(@NotNull HistpercCommand histpercCommand) {
        // get params from the HistpercCommand
        NumberNode percentage = histpercCommand.getPercentage();
        FieldNode buckets = histpercCommand.getBuckets();
        FieldNode targetField = histpercCommand.getTargetField();
        List<IGroupBy> byFields = histpercCommand.getByFields();

        return appendSort(buckets, byFields)
                .appendEventstats(targetField, buckets, byFields)
                .appendRankEval(percentage)
                .appendStreamStats(buckets, targetField, byFields)
                .appendGrEval()
                .appendWhere(targetField)
                .appendDedup(byFields)
                .appendResEval(buckets, targetField)
                .appendFields(byFields)
                .appendRename()
                .getCommand();
    }
}

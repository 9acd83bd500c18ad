/*
 * Builds an in-memory dataset node from a literal array of maps, turning each map into an Event
 * made of Field key/value pairs. The constructor rejects elements that are not maps, keys that are
 * neither strings nor field references and values that are not plain literals. Event and Field are
 * AST nodes in their own right: accept dispatches to the visitor, and rewrite copies a node only
 * when the rewriter hands back different objects.
 */
package com.splunk.commons.datasets;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.ArrayNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.MapNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.expressions.ValueNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class MemoryDataset extends AbstractDataset implements IMemoryDataset {
  @NotNull
  private final List<Event> events;

  public MemoryDataset(ArrayNode arrayNode) {
    // One Event per array element, in the same order; the first invalid element aborts the whole
    // literal.
    this(arrayNode.getElements().stream().map(MemoryDataset::arrayToEvents).collect(Collectors.toList()));
  }

  private static Event arrayToEvents(TypeNode element) {
    if (!(element instanceof MapNode)) {
      throw new IllegalArgumentException("Dataset literals must be a list of key-value pair maps");
    }
    final MapNode event = (MapNode) element;
    return new Event(
        event.getKeyValuePairs().stream().map(keyValuePair -> {
          if (!(keyValuePair.getKey() instanceof StringNode) && !(keyValuePair.getKey() instanceof FieldNode)) {
            throw new IllegalArgumentException(String.format(
                "'%s' is not a valid dataset literal field. Dataset literal fields must be field reference or quoted string",
                keyValuePair.getKey()
            ));
          }
          if (!(keyValuePair.getValue() instanceof ValueNode)) {
            throw new IllegalArgumentException(String.format(
                "'%s' for field '%s' is unsupported. Values must be either a boolean, number, null or string literal",
                keyValuePair.getValue(),
                keyValuePair.getKey()
            ));
          }
          // Quoted and bare keys end up as the same field, so "a": 1 and a: 1 build identical
          // Field entries.
          FieldNode key = (keyValuePair.getKey() instanceof FieldNode) ?
              (FieldNode) keyValuePair.getKey() :
              Expression.field(((StringNode) keyValuePair.getKey()).getValue());
          return new Event.Field(key, (ValueNode) keyValuePair.getValue());
        }).collect(Collectors.toList())
    );
  }

  private MemoryDataset(@NotNull List<Event> events) {
    super("memory");
    Preconditions.checkNotNull(events);
    this.events = events;
  }

  @Override
  @NotNull
  public List<Event> getEvents() {
    return events;
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  @NotNull
  public Node rewrite(TreeRewriter treeRewriter) {
    List<Event> newEvents = treeRewriter.rewriteNodes(events);
    // Compared by reference, so a new dataset is made only when the rewriter returns a different
    // list instance.
    if (newEvents != events) {
      return new MemoryDataset(newEvents);
    } else {
      return this;
    }
  }

  @EqualsAndHashCode(callSuper = true)
  @Data
  public static class Event extends Node {
    @NotNull
    private final List<Field> fields;

    public Event(@NotNull List<Field> fields) {
      Preconditions.checkNotNull(fields);
      // An unmodifiable view over the caller's list, so callers cannot add fields through
      // getFields.
      this.fields = Collections.unmodifiableList(fields);
    }

    @NotNull
    public List<Event.Field> getFields() {
      return fields;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
      return visitor.visit(this);
    }

    @Override
    @NotNull
    public Node rewrite(TreeRewriter treeRewriter) {
      List<Field> newFields = treeRewriter.rewriteNodes(fields);
      // Same reference check as the dataset: an unchanged list keeps this Event.
      if (newFields != fields) {
        return new Event(newFields);
      } else {
        return this;
      }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Field extends Node {
      private final FieldNode field;
      private final ValueNode value;

      public Field(FieldNode field, ValueNode value) {
        Preconditions.checkNotNull(field);
        Preconditions.checkNotNull(value);

        this.field = field;
        this.value = value;
      }

      @NotNull
      public FieldNode getField() {
        return field;
      }

      @NotNull
      public ValueNode getValue() {
        return value;
      }

      @Override
      public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
      }

      @Override
      @NotNull
      public Node rewrite(TreeRewriter treeRewriter) {
        FieldNode newField = (FieldNode) this.field.accept(treeRewriter);
        // The value is rewritten through its type node and cast back, so the rewriter must return
        // a ValueNode there or the cast throws.
        ValueNode newValue = (ValueNode) this.value.getTypeNode().accept(treeRewriter);
        if ((newField != this.field) || (newValue != this.value)) {
          return new Field(newField, newValue);
        } else {
          return this;
        }
      }
    }
  }
}

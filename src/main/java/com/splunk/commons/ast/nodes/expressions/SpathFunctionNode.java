package com.splunk.commons.ast.nodes.expressions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.commons.functions.FunctionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Node for spath(json, path): the value at a path in JSON text.
 */
@EqualsAndHashCode(callSuper = true)
@ToString
public class SpathFunctionNode extends FunctionNode {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public SpathFunctionNode(String functionName, List<TypeNode> args, FunctionInfo functionInfo) {
        super(functionName, args, functionInfo);
    }

    /**
     * The path is a dot-separated list of keys, and a key followed by {} steps into each element of
     * an array: for {"a":{"b":[1,2]}}, "a.b{}" gives the multivalue 1,2 and "a.b" gives the text
     * [1,2]. One value is returned as its text (objects and arrays as JSON), several as a
     * multivalue. A missing path, null, Boolean or multivalue arguments and text that is not JSON
     * give null.
     */
    public Object doSpath(Object[] args) {
        if (!isValidArg(args[0]) || !isValidArg(args[1])) {
            return null;
        }
        List<JsonNode> nodes;
        try {
            nodes = Collections.singletonList(MAPPER.readTree(args[0].toString()));
        } catch (JsonProcessingException e) {
            return null;
        }
        for (String step : args[1].toString().split("\\.")) {
            boolean eachElement = step.endsWith("{}");
            String key = eachElement ? step.substring(0, step.length() - 2) : step;
            List<JsonNode> next = new ArrayList<>();
            for (JsonNode node : nodes) {
                // An empty key, as in "{}" alone, stays on the current node.
                JsonNode child = key.isEmpty() ? node : node.get(key);
                if (child == null) {
                    continue;
                }
                if (!eachElement) {
                    next.add(child);
                } else if (child.isArray()) {
                    child.forEach(next::add);
                }
            }
            nodes = next;
        }

        if (nodes.isEmpty()) {
            return null;
        }
        String[] values = new String[nodes.size()];
        for (int i = 0; i < values.length; i++) {
            JsonNode node = nodes.get(i);
            values[i] = node.isContainerNode() ? node.toString() : node.asText();
        }
        return values.length == 1 ? values[0] : values;
    }

    private static boolean isValidArg(Object arg) {
        return arg != null && !(arg instanceof Boolean) && !(arg instanceof Object[]);
    }
}

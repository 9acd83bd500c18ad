package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOrderInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks the pipeline from its sources down and assigns the shared required
 * fields, order info and column order to every command it visits.
 */
public final class RequiredFieldsOrderVisitor extends CommandRebuilder {

    private static final Logger logger = LoggerFactory.getLogger(RequiredFieldsOrderVisitor.class);


    @NotNull
    private final LinkedHashSet<String> requiredFields = new LinkedHashSet<>();

    @NotNull
    private final CommandOrderInfo commandOrderInfo = new CommandOrderInfo();

    @NotNull
    private final ArrayList<String> columnOrder = new ArrayList<>();

    /**
     * Package-private, so only classes in this package can create one.
     */
    RequiredFieldsOrderVisitor() {
        super();
    }

    @NotNull
    public LinkedHashSet<String> getRequiredFields() {
        return requiredFields;
    }

    @NotNull
    public CommandOrderInfo getCommandOrderInfo() {
        return commandOrderInfo;
    }

    @NotNull
    public ArrayList<String> getColumnOrder() {
        return columnOrder;
    }


    @Override
    @NotNull
    public CommandNode visit(@NotNull CommandNode node) {
        List<CommandNode> currentNode = node.getSources();

        // Sources are handled before the command itself, so every upstream command is assigned
        // first.
        if (!node.getSources().isEmpty()) {
            // Recurse into the source
            for (int i = 0; i < currentNode.size(); i++) {
                // visit is called directly instead of accept, so each source goes through this
                // CommandNode overload whatever its concrete type.
                visit(currentNode.get(i));
            }
        }

        node.setRequiredFields(requiredFields);
        logger.debug("command={}, fields={}", node.getCommandName(), requiredFields);
        node.setOrderInfo(commandOrderInfo);
        node.setColumnOrder(columnOrder);

        return node;
    }

    /**
     * This visitor may be used across multiple asts in one
     * session, so ensure to call reset if needed between calls.
     */
    public void reset() {
        // Clears in place. The instances handed to commands earlier are the same ones emptied
        // here.
        requiredFields.clear();
        commandOrderInfo.reset();
        columnOrder.clear();
    }

}

/*
 * Evaluates a relative-time function from an epoch-seconds value and a modifier string. A literal
 * modifier is pre-parsed at construction with tryParse, and any other modifier is parsed with
 * parse on each call. RelativeTimeResolver applies the modifiers in the evaluation context's local
 * time zone, and the result comes back as a Double of epoch seconds.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.RelativeTimeResolver;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.visitors.EvaluationContext;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString
public class RelativeTimeFunctionNode extends FunctionNode {
    private final RelativeTimeModifierNode node;

    public RelativeTimeFunctionNode(String functionName, List<TypeNode> args, FunctionInfo functionInfo) {
        super(functionName, args, functionInfo);
        if(args.size() == 2 && args.get(1) instanceof StringNode){
            // If tryParse yields null, the node keeps no parsed form, and doRelativeTime parses
            // the string again on every call.
            node = RelativeTimeModifierNode.tryParse(((StringNode) args.get(1)).getValue());
        }else{
            node = null;
        }
    }

    /**
     * Any exception, including a bad modifier, a non-numeric time or too few arguments, gives
     * null, and so does a negative result.
     */
    public Double doRelativeTime(Object[] args, EvaluationContext evaluationContext){
        try{
            // Fractional seconds are truncated by longValue, so 1.9 is treated as 1.
            long unixTime = new BigDecimal(args[0].toString()).longValue();
            String format = args[1].toString();
            RelativeTimeModifierNode localNode;
            if (node == null){
                localNode = RelativeTimeModifierNode.parse(format);
            }else{
                localNode = node;
            }

            double ret = getUnixTime(unixTime, localNode, evaluationContext.getLocalTimeZone().toZoneId());

            if(ret < 0){
                return null;
            }else{
                return ret;
            }
        }catch (Exception e){
            return null;
       }
    }

    private double getUnixTime(long unixTime, RelativeTimeModifierNode localNode, ZoneId zoneId) {
        Instant instant = Instant.ofEpochSecond(unixTime);
        RelativeTimeResolver resolver = new RelativeTimeResolver(instant, zoneId);

        Instant ret = resolver.resolve(localNode.getRelativeTimeModifiers());

        // Only whole seconds are returned, so any sub-second part of the resolved instant is
        // dropped.
        return ret.getEpochSecond();
    }
}

/*
 * Evaluates a printf-style call whose first argument is the format. The format is parsed into
 * SubFormats once at construction when it is a string literal, and on each call otherwise.
 * doPrintf checks that the number of values matches what the format needs. getResultOnFormatInfo
 * then walks the sub-formats in order, copying literals and building a java.util.Formatter pattern
 * for each conversion through per-specifier helpers and shared flag routines. Every failure yields
 * null, except a conversion specifier outside the switch, which throws
 * UnsupportedOperationException.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.functions.FunctionInfo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString
public class PrintfFunctionNode extends FunctionNode {
    /**
     * Null when the first argument is not a string literal, so doPrintf parses arguments[0] on
     * every evaluation instead.
     */
    private final SubFormats subFormats;

    public PrintfFunctionNode(String functionName, List<TypeNode> args, FunctionInfo functionInfo) {
        super(functionName, args, functionInfo);
        // A literal format that fails to parse is rejected here with IllegalArgumentException,
        // when the node is built. A non-literal format fails only later, as a null result.
        if(args.size()>0 && args.get(0) instanceof StringNode){
            try{
                subFormats = new SubFormats(((StringNode) args.get(0)).getValue().toCharArray());
            }catch(Exception e){
                throw new IllegalArgumentException("Can not parse the format argument");
            }
        }else{
            subFormats = null;
        }
    }

    /**
     * Returns null when there are no arguments, when the format cannot be parsed, when the value
     * count differs from getArgsNeeded, or when any conversion fails. arguments[0] is the format
     * itself, so it is excluded from the count.
     */
    public Object doPrintf(Object[] arguments){
        if (arguments.length == 0) return null;

        SubFormats localSubFormats = subFormats;
        if(localSubFormats == null){
            try{
                // The parsed format is kept in a local and never stored, so the field stays null
                // and each call reparses its own format.
                localSubFormats = new SubFormats(arguments[0].toString().toCharArray());
            }catch (Exception e){
                return null;
            }
        }

        if(localSubFormats.getArgsNeeded() != arguments.length - 1){
            return null;
        }else{
            return getResultOnFormatInfo(localSubFormats.getSubformatsList(), arguments);
        }
    }

    /**
     * argsIndex starts at 0, which is the format. It moves forward once before each conversion,
     * and once more for each argument-supplied width or precision, so those values are read before
     * the value being converted.
     */
    private Object getResultOnFormatInfo(ArrayList<SubFormatInfo> subFormatInfos, Object[] arguments){

        StringBuilder finalRet = new StringBuilder();
        int argsIndex = 0;

        for(int i = 0; i < subFormatInfos.size(); i++){
            SubFormatInfo subFormat = subFormatInfos.get(i);
            Character conversionSpecifier = subFormat.getConversionSpecifier();
            // Copied, width and precision too, so one evaluation's changes never reach the parsed
            // literal format that later evaluations share.
            Set<Character> flags = new HashSet<>(subFormat.getFlags());
            StringBuilder subFormatStr = new StringBuilder();
            if(subFormat.getIsLiteral()){
                finalRet.append(subFormat.getLiteralStr());
                continue;
            }

            argsIndex++; //refer to the real arg

            int width = subFormat.getWidth();
            int precision = subFormat.getPrecision();
            if(subFormat.hasArgWidth()){
                try {
                    // intValue truncates any fraction. A negative width turns into left
                    // justification: -5 gives width 5 plus the '-' flag.
                    int argWidth = new BigDecimal(arguments[argsIndex].toString()).intValue();
                    if(argWidth < 0){
                        argWidth = -argWidth;
                        flags.add('-');
                    }
                    width = argWidth;
                    argsIndex++; //refer to the next real arg
                } catch (Exception e) {
                    return null;
                }
            }
            if(subFormat.hasArgPrecision()){
                try {
                    int argPrecision = new BigDecimal(arguments[argsIndex].toString()).intValue();
                    // A negative precision argument is consumed but ignored, so the parsed
                    // precision, or -1 for none, stays in effect.
                    if(argPrecision >= 0){
                        precision = argPrecision;
                    }
                    argsIndex++; //refer to the next real arg
                } catch (Exception e) {
                    return null;
                }
            }

            // -1 stands for no width. An explicit or argument-supplied width of 0 makes the whole
            // result null.
            if( width == 0 ){
                return null;
            }
            // Java's Formatter throws when '-' has no width, so a '-' without a width gets the
            // smallest width, 1, which pads nothing.
            if(flags.contains('-') && width == -1){
                width = 1;
            }

            // process sub format
            switch(conversionSpecifier){
                case 'd':
                    try {
                        finalRet.append(getResultOnSpecifierD(arguments, argsIndex, conversionSpecifier, subFormatStr, flags, precision, width));
                    }catch (Exception e){
                        return null;
                    }
                    break;
                case 'X'://fall through
                case 'x':
                    try {
                        finalRet.append(getResultOnSpecifierX(arguments, argsIndex, conversionSpecifier, subFormatStr, flags, precision, width));
                    }catch (Exception e){
                        return null;
                    }
                    break;
                case 's':
                    try {
                        finalRet.append(getResultOnSpecifierS(arguments, argsIndex, flags, precision, width));
                    }catch (Exception e){
                        return null;
                    }
                    break;
                case 'A'://fall through
                case 'a':
                    try {
                        finalRet.append(getFinalResultOnSpecifierA(arguments, argsIndex, conversionSpecifier, subFormatStr, flags, precision, width));
                    }catch (Exception e){
                        return null;
                    }
                    break;
                case 'G'://fall through
                case 'g'://fall through
                case 'E'://fall through
                case 'e'://fall through
                case 'f':
                    try {
                        finalRet.append(getResultOnSpecifierEAFG(arguments, argsIndex, conversionSpecifier, subFormatStr, flags, precision, width));
                    }catch (Exception e){
                        return null;
                    }

                    break;
                case 'u':
                    try {
                        finalRet.append(getResultOnSpecifierU(arguments, argsIndex, subFormatStr, flags, precision, width));
                    }catch (Exception e){
                        return null;
                    }
                    break;
                case 'c':
                    try {
                        finalRet.append(getResultOnSpecifierC(arguments, argsIndex, conversionSpecifier, subFormatStr, flags, width));
                    }catch (Exception e){
                        return null;
                    }
                    break;
                case 'o':
                    try {
                        finalRet.append(getResultOnSpecifierO(arguments, argsIndex, conversionSpecifier, subFormatStr, flags, precision, width));
                    }catch (Exception e){
                        return null;
                    }
                    break;
                // This throw is not caught in this method or in doPrintf, so it reaches the caller
                // instead of turning into null.
                default:
                    throw new UnsupportedOperationException(String.format("Conversion Specifier %1$s is not supported.", conversionSpecifier));
            }
        }

        return finalRet.toString();
    }

    /**
     * Java's %a prints positive exponents without a sign. This inserts '+' after the last 'p' or
     * 'P': 1.0 gives "0x1.0p0", which becomes "0x1.0p+0". A negative exponent keeps its '-'.
     */
    private String getFinalResultOnSpecifierA(Object[] arguments, int argsIndex, Character conversionSpecifier, StringBuilder subFormatStr , Set<Character> flags, int precision, int width){
        try{
            String subRet = getResultOnSpecifierEAFG(arguments, argsIndex, conversionSpecifier, subFormatStr, flags, precision, width);
            char[] subRetArr = subRet.toCharArray();
            StringBuilder ret = new StringBuilder();
            int index = subRetArr.length;
            char target;
            if(conversionSpecifier ==  'a'){
                target = 'p';
            }else{
                target = 'P';
            }
            // Scans from the end, so the last exponent marker is the one used. If no marker is
            // found, index stays at the array length, and the access just past it throws, which is
            // rethrown as IllegalArgumentException.
            for(int k = subRetArr.length-1; k>=0; k--){
                if(subRetArr[k] == target){
                    index = k;
                    break;
                }
            }
            ret.append(subRetArr, 0, index+1);
            if(subRetArr[index+1] != '-'){
                ret.append("+");
            }
            ret.append(subRetArr, index+1, subRetArr.length-index-1);
            return ret.toString();
        }catch (Exception e){
            throw new IllegalArgumentException("Exception happens when getting final result on conversion specifier " + conversionSpecifier);
        }
    }

    private String getResultOnSpecifierEAFG(Object[] arguments, int argsIndex, Character conversionSpecifier, StringBuilder subFormatStr , Set<Character> flags, int precision, int width){
        try{
            // Every e/f/g/a value goes through a double, so very large integers lose precision
            // here.
            Double arg = Double.parseDouble(arguments[argsIndex].toString());
            if(conversionSpecifier == 'g' || conversionSpecifier == 'G'){
                // Without '#', a value below 1000000 (including every negative) gets its precision
                // capped at its own digit count. For 3.5, "3.5" has length 3, so len is 2 and
                // precision becomes min(6, 2) = 2, and %.2g prints 3.5. For 42.0, a whole number,
                // len is indexOf('.') = 2, and %.2g prints 42.
                if(!flags.contains('#') && arg < 1000000){
                    if(precision == -1){
                        precision = 6;
                    }
                    String argStr;
                    if (arg < 0){
                        argStr = String.valueOf(-arg);
                    }else{
                        argStr = String.valueOf(arg);
                    }

                    int len = argStr.length()-1;
                    if(arg%1 == 0){
                        len = argStr.indexOf('.');
                    }
                    precision = Math.min(precision,len);
                }

                // Java's %g rejects the '#' flag, so '#' is dropped after it has chosen the branch
                // above.
                if(flags.contains('#')){
                    flags.remove('#');
                }
            }

            if((conversionSpecifier =='a' || conversionSpecifier =='A') && (arg == 0 || Math.abs(arg) >= 1)){
                // One column is reserved for the '+' that getFinalResultOnSpecifierA inserts when
                // the exponent is not negative. Width 10 is formatted at 9 and becomes 10 after it.
                width = width - 1;
            }

            subFormatStr.append("%");
            if(flags.contains('#')){
                subFormatStr.append("#");
            }
            // The quote flag maps to Java's ',' grouping flag. It is passed only for f, g and G,
            // because Java rejects ',' with e and a.
            if((conversionSpecifier =='f' || conversionSpecifier =='g' || conversionSpecifier =='G') && flags.contains('\'')){
                subFormatStr.append(",");
            }

            specialHandleOnFlagPlusAndSpace(subFormatStr, flags);

            return getBaseHandleOnSpecifier(subFormatStr, width, flags, conversionSpecifier, arg, precision);

        }catch (Exception e){
            throw new IllegalArgumentException("Exception happens when getting result on conversion specifier " + conversionSpecifier);
        }
    }

    /**
     * The argument is rendered with toString. A precision truncates the text, so %.2s of "hello"
     * gives "he".
     */
    private String getResultOnSpecifierS(Object[] arguments, int argsIndex, Set<Character> flags, int precision, int width){
        try {
            StringBuilder subFormatStr = new StringBuilder();
            subFormatStr.append("%");
            return getBaseHandleOnSpecifier(subFormatStr, width, flags, 's', arguments[argsIndex].toString(), precision);
        }catch(Exception e){
            throw new IllegalArgumentException("Exception happens when getting result on conversion specifier s");
        }
    }

    private String getResultOnSpecifierC(Object[] arguments, int argsIndex, Character conversionSpecifier, StringBuilder subFormatStr , Set<Character> flags, int width){
        Object arg;
        String curStr = null;
        try{
            // if the arg can be cast to a numeric value is fine, otherwise treat the first char as character.
            curStr = arguments[argsIndex].toString();
            // A numeric argument becomes a code point through intValue, so "65" prints 'A'. A
            // non-numeric string falls back to its first character, so "hello" prints 'h'. An
            // empty string is rejected.
            arg = new BigDecimal(curStr).intValue();
        }catch (Exception e){
            if(curStr != null && curStr.length() > 0){
                arg = curStr.charAt(0);
            }else{
                throw new IllegalArgumentException("Invalid argument for conversion specifier " + conversionSpecifier);
            }
        }

        if (arg instanceof Integer && (int)arg<0){
            throw new IllegalArgumentException("The numeric argument for conversion specifier c should not be less than 0");
        }

        try{
            subFormatStr.append("%");
            // -1 tells getBaseHandleOnSpecifier to add no precision, which Java's %c does not
            // accept.
            return getBaseHandleOnSpecifier(subFormatStr, width, flags, conversionSpecifier, arg, -1);

        } catch (Exception e) {
            throw new IllegalArgumentException("Exception when getting result on conversion specifier " + conversionSpecifier);
        }
    }

    private String getResultOnSpecifierO(Object[] arguments, int argsIndex, Character conversionSpecifier, StringBuilder subFormatStr , Set<Character> flags, int precision, int width){
        try{
            // The value passes through a double and a long cast, which truncates fractions, and is
            // then read as unsigned. So -1 becomes 18446744073709551615 as a BigInteger, and Java
            // prints it in octal as a positive number.
            String unsignedNumStr = Long.toUnsignedString((long)Double.parseDouble(arguments[argsIndex].toString()));
            BigInteger unsignedNum = new BigInteger(unsignedNumStr);
            subFormatStr.append("%");
            if(flags.contains('#')){
                subFormatStr.append("#");
            }
            return getSubResult(subFormatStr, flags, conversionSpecifier, unsignedNum, width, precision);
        } catch (Exception e) {
            throw new IllegalArgumentException("Exception when getting result on conversion specifier " + conversionSpecifier);
        }
    }

    private String getResultOnSpecifierD(Object[] arguments, int argsIndex, Character conversionSpecifier, StringBuilder subFormatStr , Set<Character> flags, int precision, int width){
        try {
            // longValue drops the fraction, so "7.9" formats as 7.
            long arg = new BigDecimal(arguments[argsIndex].toString()).longValue();

            subFormatStr.append("%");
            if(flags.contains('\'')){
                subFormatStr.append(",");
            }

            // Appends '+' or ' '; a ' ' is dropped when '+' is present.
            specialHandleOnFlagPlusAndSpace(subFormatStr, flags);

            // Zero padding counts the sign inside the width, so one column is added for the sign of
            // a '+' or ' ' flag or of a negative value. For %+.3d of 5, precision 4 gives "%+04d",
            // which prints "+005"; %.3d of -5 gives "%04d", which prints "-005".
            if(precision != -1){
                if(flags.contains('+') || flags.contains(' ') || arg < 0){
                    precision = precision + 1;
                }
            }
            return getSubResult(subFormatStr, flags, conversionSpecifier, arg, width, precision);
        } catch (Exception e) {
            throw new IllegalArgumentException("Exception when getting result on conversion specifier " + conversionSpecifier);
        }
    }

    private String getResultOnSpecifierU(Object[] arguments, int argsIndex, StringBuilder subFormatStr , Set<Character> flags, int precision, int width){
        try {
            String unsignedNumStr = Long.toUnsignedString((long)Double.parseDouble(arguments[argsIndex].toString()));
            BigInteger unsignedNum = new BigInteger(unsignedNumStr);

            subFormatStr.append("%");
            if(flags.contains('\'')){
                subFormatStr.append(",");
            }

            // Unsigned values are printed by Java's 'd' conversion on the BigInteger, since
            // Formatter has no 'u'.
            return getSubResult(subFormatStr, flags, 'd',unsignedNum , width, precision);
        } catch (Exception e) {
            throw new IllegalArgumentException("Exception when getting result on conversion specifier u");
        }
    }

    private Object getResultOnSpecifierX(Object[] arguments, int argsIndex, Character conversionSpecifier, StringBuilder subFormatStr , Set<Character> flags, int precision, int width){
        try{
            String unsignedNumStr = Long.toUnsignedString((long)Double.parseDouble(arguments[argsIndex].toString()));
            BigInteger unsignedNum = new BigInteger(unsignedNumStr);
            subFormatStr.append("%");
            // '#' is skipped for zero, so 0 prints "0" with no "0x". The precision grows by 2
            // because the prefix sits inside the zero-padded field. For %#.4x of 255, the pattern
            // becomes "%#06x", which prints "0x00ff".
            if(unsignedNum.compareTo(BigInteger.ZERO)!=0 && flags.contains('#')){
                subFormatStr.append('#');
                if(precision != -1){
                    precision = precision + 2;
                }
            }

            return getSubResult(subFormatStr, flags, conversionSpecifier, unsignedNum, width, precision);
        } catch (Exception e) {
            throw new IllegalArgumentException("Exception when getting result on conversion specifier " + conversionSpecifier);
        }
    }

    /**
     * A positive precision becomes a zero-padded minimum width for an inner format that keeps the
     * flags already appended. setLength(1) then cuts the pattern back to "%", so the padded text
     * is placed into the width as a string. For %8.3d of 5, the inner "%03d" gives "005", and
     * "%8s" gives "     005".
     */
    private String getSubResult(StringBuilder subFormatStr, Set<Character> flags, Character conversionSpecifier, Object arg, int width, int precision){

        try{
            // Precision 0 and -1 both take the direct path, where the precision is passed as -1
            // and never appears in the pattern.
            if(precision>0){//add precision 0s in front of arg
                subFormatStr.append("0");
                subFormatStr.append(precision);
                subFormatStr.append(conversionSpecifier);
                String prevStr = String.format(subFormatStr.toString(), arg);
                subFormatStr.setLength(1);
                return getBaseHandleOnSpecifier(subFormatStr, width, flags, 's', prevStr, -1);
            } else {
                return getBaseHandleOnSpecifier(subFormatStr, width, flags, conversionSpecifier, arg, -1);
            }
        }catch (Exception e){
            throw new IllegalArgumentException("Exception when handle specifier " + conversionSpecifier);
        }
    }

    /**
     * Mutates the flag set: '-' removes '0' because Java rejects the two together. '0' is also
     * left out for c and s, which Java does not allow to be zero-padded.
     */
    private void specialHandleOnFlagMinusAndZero(StringBuilder subFormatStr, Set<Character> flags, Character conversionSpecifier){
        // handle '-' and '0' specially.
        if(flags.contains('-')){
            subFormatStr.append("-");
            if(flags.contains('0')){
                flags.remove('0');
            }
        }
        if(conversionSpecifier != 'c' && conversionSpecifier != 's' && flags.contains('0')){
            subFormatStr.append("0");
        }
    }

    /**
     * Java rejects '+' and ' ' together, so ' ' is removed from the set when '+' is present.
     */
    private void specialHandleOnFlagPlusAndSpace(StringBuilder subFormatStr, Set<Character> flags){
        if(flags.contains('+')){
            subFormatStr.append('+');
            if(flags.contains(' ')) flags.remove(' ');
        }
        if(flags.contains(' ')){
            subFormatStr.append(" ");
        }
    }

    /**
     * Completes the pattern as %, then flags, then width unless -1, then .precision unless -1 or
     * the specifier is 'c', then the specifier.
     */
    private String getBaseHandleOnSpecifier(StringBuilder subFormatStr, int width, Set<Character> flags, Character conversionSpecifier, Object arg, int precision){

        try{
            specialHandleOnFlagMinusAndZero(subFormatStr, flags, conversionSpecifier);
            if(width != -1){
                subFormatStr.append(width);
            }

            if(conversionSpecifier != 'c' && precision != -1){
                subFormatStr.append(".");
                subFormatStr.append(precision);
            }


            subFormatStr.append(conversionSpecifier);

            // String.format uses the default locale, which sets the decimal and grouping
            // separators in the output.
            String subRet = String.format(subFormatStr.toString(), arg);

            return subRet;

        }catch (Exception e){
            throw new IllegalArgumentException("Exception when do base handle for specifier " + conversionSpecifier);
        }
    }

}

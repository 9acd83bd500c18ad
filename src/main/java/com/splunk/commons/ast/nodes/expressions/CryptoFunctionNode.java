/*
 * Function node that computes a hash digest of one argument. Each of md5, sha1, sha256 and sha512
 * first normalizes the argument to a string, then hashes its UTF-8 bytes with the named
 * MessageDigest algorithm and returns lowercase hexadecimal. Booleans, object arrays and null
 * produce null instead of a hash.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.functions.FunctionInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString
public class CryptoFunctionNode extends FunctionNode {
    public CryptoFunctionNode(String functionName, List<TypeNode> args, FunctionInfo functionInfo) {
        super(functionName, args,functionInfo);
    }

    public Object md5(Object arg) throws IllegalArgumentException {
        Object argStr = null;
        argStr = normalizeArg(arg);
        if (argStr == null) {
            return  null;
        }
        return getHashVal("MD5", (String) argStr);
    }

    public Object sha1(Object arg) {
        Object argStr = null;
        argStr = normalizeArg(arg);
        if (argStr == null) {
            return  null;
        }
        return getHashVal("SHA-1", (String) argStr);
    }

    public Object sha256(Object arg) {
        Object argStr = null;
        argStr = normalizeArg(arg);
        if (argStr == null) {
            return  null;
        }
        return getHashVal("SHA-256", (String) argStr);
    }

    public Object sha512(Object arg) {
        Object argStr = null;
        argStr = normalizeArg(arg);
        if (argStr == null) {
            return  null;
        }
        return getHashVal("SHA-512", (String) argStr);
    }

    /**
     * Any other value is hashed through its toString, so the number 42 and the string "42" give
     * the same digest.
     */
    private Object normalizeArg(Object arg) {
        if (arg instanceof Boolean || arg == null || arg instanceof Object[]) {
            return null;
        } else {
            return arg.toString();
        }
    }

    private String getHashVal(String hashType, String argStr) {
        try {
            MessageDigest md = MessageDigest.getInstance(hashType);
            byte[] hashBytes = md.digest(argStr.getBytes(StandardCharsets.UTF_8));
            StringBuilder strBuilder = new StringBuilder();
            for (byte b: hashBytes) {
                // %02x pads each byte to two lowercase hex digits and treats it as unsigned, so -1
                // becomes "ff"; a 16-byte MD5 digest yields 32 characters.
                strBuilder.append(String.format("%02x", b));
            }

            return strBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown as an unchecked one, so the public hash methods
            // need not declare it.
            throw new UnsupportedOperationException(hashType + " is not supported.");
        }
    }
}

package com.splunk.commons.ast.antlr;

import java.util.Stack;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

/**
 * Base class which is extended by the generated lexer.
 *
 * This enables us to implement some custom tokenization behavior, e.g.
 * template strings and regex nuances.
 *
 */
public abstract class SplLexer extends Lexer
{
    /**
     * The last token on the default channel. Tokens on other channels never replace it, so they
     * cannot affect regex detection.
     */
    private Token lastToken;
    private boolean inRex;
    private int templateDepth;
    /**
     * One entry per open template expression, counting its unmatched '{'. Entries are pushed by
     * enterPossibleExpressionMode and popped when the count reaches zero.
     */
    private Stack<Integer> leftBraceDepth = new Stack<>();

    protected SplLexer() { }

    protected SplLexer(final CharStream input)
    {
        super(input);
    }

    /**
     * Call the superclass nextToken and then augment as needed based on the
     * returned token.
     */
    @Override
    public Token nextToken()
    {
        final Token next = super.nextToken();
        if (next.getChannel() == DEFAULT_TOKEN_CHANNEL)
        {
            lastToken = next;
        }

        // Heuristic tracking of whether the lexer is currently inside a regex
        switch (next.getType())
        {
            // These are the generated lexer's numeric token types. They must follow its token
            // numbering, or the flag is set on the wrong tokens.
            case 1:
                inRex = false;
                break;
            case 15:
                inRex = true;
                break;
        }

        return next;
    }

    /**
     * Returns {@code true} if the last token was one after which seeing a '/'
     * would reasonably indicate the start of a regex.
     */
    protected boolean isRegexPossible()
    {
        // Before any default-channel token has been seen, a '/' never starts a regex.
        if (lastToken != null)
        {
            switch (lastToken.getType())
            {
                case 75:
                case 83:
                case 98:
                    return true;
                default:
                    return inRex;
            }
        }
        return false;
    }

    protected void enterTemplateMode()
    {
        templateDepth++;
    }

    protected void exitTemplateMode()
    {
        templateDepth--;
    }

    /**
     * Even when we are inside of template mode we still need to track
     * left and right braces to know when the current template expression ends.
     */
    protected void enterPossibleTemplateExpression()
    {
        // Braces are counted only inside templates. The top entry must exist there, or pop throws
        // EmptyStackException.
        if (templateDepth > 0)
        {
            leftBraceDepth.push(leftBraceDepth.pop() + 1);
        }
    }

    protected void exitPossibleTemplateExpression()
    {
        if (templateDepth > 0)
        {
            leftBraceDepth.push(leftBraceDepth.pop() - 1);

            // Reaching zero closes the template expression: the closing '}' is dropped and the
            // lexer returns to the mode it came from.
            if (leftBraceDepth.peek() == 0)
            {
                leftBraceDepth.pop();
                skip();
                popMode();
            }
        }
    }

    protected void enterPossibleExpressionMode(final int replacementToken)
    {
        // This looks ahead one character without consuming it. Only a following '{' opens an
        // expression.
        if (_input.LA(1) == '{')
        {
            _input.consume(); // Consume the '{'

            // If it's a dollar sign, throw it out, we'll start emitting tokens
            // as if it wasn't there.
            if (getText().equals("${"))
            {
                skip();
            }
            else // strip the trailing '${' from the text
            {
                // For example, the text "abc${" becomes "abc" and takes the replacement type.
                setText(getText().substring(0, getText().length() - 2));
                // so we can validate at the parser level, replace the sequence indicating start of string interpolation with a
                // single token
                setType(replacementToken);
            }

            // The count starts at 1 for the '{' just consumed.
            leftBraceDepth.push(1);

            // To process tokens as if it were a normal query we
            // enter DEFAULT_MODE.
            pushMode(DEFAULT_MODE);
        }
        else
        {
            // so we can validate at the parser level, replace the sequence indicating start of string interpolation with a
            // single token
            setType(replacementToken);
        }
    }
}

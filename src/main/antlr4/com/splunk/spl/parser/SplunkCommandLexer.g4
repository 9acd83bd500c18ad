lexer grammar SplunkCommandLexer;

options { superClass = com.splunk.commons.ast.antlr.SplLexer; }

// The Java code relies on some token numbers (SplLexer, CommandFieldsVisitor): PIPE must be 1,
// REX 15, COMMA 75, MINUS 79, LPAREN 83 and EQ 98. Listing the tokens here fixes their numbers
// independently of the order of the rules below.
tokens {
    PIPE, APPLY, BIN, BRANCH, DEDUP, EVAL, EVENTSTATS, FIT, FROM, HEAD,
    HISTPERC, INTO, JOIN, LOOKUP, REX, RENAME, REVERSE, SEARCH, SORT, STATS,
    STREAMSTATS, THRU, TIMECHART, TIMEWRAP, UNION, WHERE, GROUP, BY, SELECT, DISTINCT,
    HAVING, ORDER, LIMIT, OFFSET, ASC, DESC, ON, AS, LEFT, INNER,
    OUTER, OUTPUT, OUTPUTNEW, WHILE, RESET, BEFORE, AFTER, ONCHANGE, SPAN, EXECUTE,
    AND, OR, XOR, NOT, IN, LIKE, IS, NULL, BETWEEN, EXISTS,
    TRUE, FALSE, INTEGER, LONG, FLOAT, DOUBLE, TIME_AMOUNT, RELATIVE_TIME, SNAP_TO_TIME, LOG_SPAN,
    REGEX, PARAMETER, IDENTIFIER, QUOTED_IDENTIFIER, COMMA, DOT, COLON, PLUS, MINUS, STAR,
    DIV, MOD, LPAREN, RPAREN, LBRACKET, RBRACKET, LBRACE, RBRACE, SEMI, BACKTICK,
    DEQ, NEQ, LTE, GTE, LT, GT, RAW_STRING, EQ
}

@lexer::members {
    /**
     * One entry per open search expression (started by the search keyword or a backtick) with the
     * number of its parentheses that are still open. An unmatched ')' ends the search expression,
     * e.g. in WHERE EXISTS (search foo) AND x = 1.
     */
    private final java.util.ArrayDeque<int[]> searchParens = new java.util.ArrayDeque<>();

    private void beginSearch() {
        searchParens.push(new int[1]);
    }

    private void endSearch() {
        if (!searchParens.isEmpty()) {
            searchParens.pop();
        }
    }

    private void openSearchParen() {
        if (!searchParens.isEmpty()) {
            searchParens.peek()[0]++;
        }
    }

    private void closeSearchParen() {
        if (searchParens.isEmpty()) {
            return;
        }
        if (searchParens.peek()[0] > 0) {
            searchParens.peek()[0]--;
        } else {
            searchParens.pop();
            mode(DEFAULT_MODE);
        }
    }

    /** A stray ']' must not empty the mode stack (that would throw EmptyStackException). */
    private void closeBracket() {
        if (!_modeStack.isEmpty()) {
            popMode();
        }
    }
}

// ---------------------------------------------------------------------------------------------
// DEFAULT mode
// ---------------------------------------------------------------------------------------------

// Commands (keywords are case-insensitive)
APPLY options { caseInsensitive = true; } : 'apply' ;
BIN options { caseInsensitive = true; } : 'bin' ;
BRANCH options { caseInsensitive = true; } : 'branch' ;
DEDUP options { caseInsensitive = true; } : 'dedup' ;
EVAL options { caseInsensitive = true; } : 'eval' ;
EVENTSTATS options { caseInsensitive = true; } : 'eventstats' ;
FIT options { caseInsensitive = true; } : 'fit' ;
FROM options { caseInsensitive = true; } : 'from' ;
HEAD options { caseInsensitive = true; } : 'head' ;
HISTPERC options { caseInsensitive = true; } : 'histperc' ;
INTO options { caseInsensitive = true; } : 'into' ;
JOIN options { caseInsensitive = true; } : 'join' ;
LOOKUP options { caseInsensitive = true; } : 'lookup' ;
REX options { caseInsensitive = true; } : 'rex' ;
RENAME options { caseInsensitive = true; } : 'rename' ;
REVERSE options { caseInsensitive = true; } : 'reverse' ;
SEARCH options { caseInsensitive = true; } : 'search' { beginSearch(); } -> mode(SEARCH_MODE) ;
SORT options { caseInsensitive = true; } : 'sort' ;
STATS options { caseInsensitive = true; } : 'stats' ;
STREAMSTATS options { caseInsensitive = true; } : 'streamstats' ;
THRU options { caseInsensitive = true; } : 'thru' ;
TIMECHART options { caseInsensitive = true; } : 'timechart' ;
TIMEWRAP options { caseInsensitive = true; } : 'timewrap' ;
UNION options { caseInsensitive = true; } : 'union' ;

// Clauses
WHERE options { caseInsensitive = true; } : 'where' ;
GROUP options { caseInsensitive = true; } : 'group' ;
BY options { caseInsensitive = true; } : 'by' ;
SELECT options { caseInsensitive = true; } : 'select' ;
DISTINCT options { caseInsensitive = true; } : 'distinct' ;
HAVING options { caseInsensitive = true; } : 'having' ;
ORDER options { caseInsensitive = true; } : 'order' ;
LIMIT options { caseInsensitive = true; } : 'limit' ;
OFFSET options { caseInsensitive = true; } : 'offset' ;
ASC options { caseInsensitive = true; } : 'asc' ;
DESC options { caseInsensitive = true; } : 'desc' ;
ON options { caseInsensitive = true; } : 'on' ;
AS options { caseInsensitive = true; } : 'as' ;
LEFT options { caseInsensitive = true; } : 'left' ;
INNER options { caseInsensitive = true; } : 'inner' ;
OUTER options { caseInsensitive = true; } : 'outer' ;
OUTPUT options { caseInsensitive = true; } : 'output' ;
OUTPUTNEW options { caseInsensitive = true; } : 'outputnew' ;
WHILE options { caseInsensitive = true; } : 'while' ;
RESET options { caseInsensitive = true; } : 'reset' ;
BEFORE options { caseInsensitive = true; } : 'before' ;
AFTER options { caseInsensitive = true; } : 'after' ;
ONCHANGE options { caseInsensitive = true; } : 'onchange' ;
SPAN options { caseInsensitive = true; } : 'span' ;
EXECUTE options { caseInsensitive = true; } : 'execute' ;

// Operators and literals
AND options { caseInsensitive = true; } : 'and' ;
OR options { caseInsensitive = true; } : 'or' ;
XOR options { caseInsensitive = true; } : 'xor' ;
NOT options { caseInsensitive = true; } : 'not' ;
IN options { caseInsensitive = true; } : 'in' ;
LIKE options { caseInsensitive = true; } : 'like' ;
IS options { caseInsensitive = true; } : 'is' ;
NULL options { caseInsensitive = true; } : 'null' ;
BETWEEN options { caseInsensitive = true; } : 'between' ;
EXISTS options { caseInsensitive = true; } : 'exists' ;
TRUE options { caseInsensitive = true; } : 'true' ;
FALSE options { caseInsensitive = true; } : 'false' ;

// Numbers and times (before IDENTIFIER)
INTEGER : DIGIT_SEQ ;
LONG : DIGIT_SEQ [lL] ;
FLOAT : ( DIGIT_SEQ | DEC_NUM ) EXP_PART? [fF] ;
DOUBLE : DEC_NUM EXP_PART? | DIGIT_SEQ EXP_PART ;
TIME_AMOUNT : DIGIT_SEQ TIME_UNIT ;
// A single snap such as @d is a SNAP_TO_TIME (first rule wins a tie), longer chains such as
// -1d@d are RELATIVE_TIMEs. A relative time needs digits after its sign here, so that a-d or
// sort -d stay operators.
SNAP_TO_TIME : SNAP_PART ;
RELATIVE_TIME : ( SIGNED_AMOUNT SNAP_PART? | SNAP_PART )+ ;

// Comments come before REGEX, so that a tie with a regex-looking text goes to the comment.
BLOCK_COMMENT : '/*' .*? '*/' -> channel(HIDDEN) ;
LINE_COMMENT : '//' ~[\r\n]* -> channel(HIDDEN) ;

// A '/' starts a regex only where the base lexer allows it (after '(', ',' '=' or inside rex).
REGEX : '/' { isRegexPossible() }? ( '\\' ~[\r\n] | ~[/\\\r\n] )+ '/' [a-zA-Z]* ;

PARAMETER : '$' [a-zA-Z_] [a-zA-Z0-9_]* ;
IDENTIFIER : [a-zA-Z_] [a-zA-Z0-9_]* ;
// After IDENTIFIER, so that log10 stays an identifier, while 2log10 or log10.0 are longer.
LOG_SPAN : ( DIGIT_SEQ ( '.' DIGIT_SEQ )? )? 'log' ( DIGIT_SEQ ( '.' DIGIT_SEQ )? )? ;

// A quoted literal is one token as long as it contains no '${'; otherwise it is a template.
DQ_STRING : String ;
RAW_STRING : '@"' ( '\\"' | ~'"' )* '"' ;
QUOTED_IDENTIFIER : '\'' ( '\\' ~[\r\n] | ~['\\$] | '$'+ ( '\\' ~[\r\n] | ~['\\${] ) )* '$'* '\'' ;
ST_START : '"' { enterTemplateMode(); } -> pushMode(STRING_TEMPLATE) ;
FT_START : '\'' { enterTemplateMode(); } -> pushMode(FIELD_TEMPLATE) ;

PIPE : '|' ;
COMMA : ',' ;
DOT : '.' ;
COLON : ':' ;
PLUS : '+' ;
MINUS : '-' ;
STAR : '*' ;
DIV : '/' ;
MOD : '%' ;
LPAREN : '(' ;
RPAREN : ')' ;
LBRACKET : '[' -> pushMode(DEFAULT_MODE) ;
RBRACKET : ']' { closeBracket(); } ;
LBRACE : '{' { enterPossibleTemplateExpression(); } ;
RBRACE : '}' { exitPossibleTemplateExpression(); } ;
SEMI : ';' ;
BACKTICK : '`' { beginSearch(); } -> pushMode(SEARCH_MODE) ;
DEQ : '==' ;
NEQ : '!=' ;
LTE : '<=' ;
GTE : '>=' ;
LT : '<' ;
GT : '>' ;
EQ : '=' ;

WS : [ \t\r\n\f]+ -> channel(HIDDEN) ;

fragment String : '"' ( ESC_SEQ | ~["\\$] | '$'+ ( ESC_SEQ | ~["\\${] ) )* '$'* '"' ;
fragment ESC_SEQ : '\\' . ;
fragment DIGIT_SEQ : [0-9]+ ;
fragment DEC_NUM : DIGIT_SEQ '.' DIGIT_SEQ | '.' DIGIT_SEQ ;
fragment EXP_PART : [eE] [+-]? DIGIT_SEQ ;
fragment SIGNED_AMOUNT : [+-] [1-9] [0-9]* TIME_UNIT ;
fragment SNAP_PART : '@' TIME_UNIT [0-7]? ;
fragment TIME_UNIT
    : 'us' | 'ms' | 'cs' | 'ds'
    | 's' | 'sec' | 'secs' | 'second' | 'seconds'
    | 'm' | 'min' | 'mins' | 'minute' | 'minutes'
    | 'h' | 'hr' | 'hrs' | 'hour' | 'hours'
    | 'd' | 'day' | 'days'
    | 'w' | 'week' | 'weeks'
    | 'mon' | 'month' | 'months'
    | 'q' | 'qtr' | 'qtrs' | 'quarter' | 'quarters'
    | 'y' | 'yr' | 'yrs' | 'year' | 'years'
    ;

// ---------------------------------------------------------------------------------------------
// mode 1: the text of a double-quoted string template "...${expr}..."
// ---------------------------------------------------------------------------------------------
mode STRING_TEMPLATE;

ST_END : '"' { exitTemplateMode(); } -> popMode ;
// Text ending in '$': when '{' follows, the base lexer starts an expression (DEFAULT mode).
ST_DOLLAR : ( ESC_SEQ | ~["\\$] )* '$' { enterPossibleExpressionMode(ST_STRING); } ;
ST_STRING : ( ESC_SEQ | ~["\\$] )+ ;

// ---------------------------------------------------------------------------------------------
// mode 2: the text of a single-quoted field template '...${expr}...'
// ---------------------------------------------------------------------------------------------
mode FIELD_TEMPLATE;

FT_END : '\'' { exitTemplateMode(); } -> popMode ;
FT_DOLLAR : ( ESC_SEQ | ~['\\$] )* '$' { enterPossibleExpressionMode(FT_STRING); } ;
FT_STRING : ( ESC_SEQ | ~['\\$] )+ ;

// ---------------------------------------------------------------------------------------------
// mode 3: search expressions (after the search keyword, between backticks, parseSearchPredicate)
// ---------------------------------------------------------------------------------------------
mode SEARCH_MODE;

S_WS : [ \t\r\n\f]+ -> channel(HIDDEN) ;
// Search operators are upper case only; lower case and/or/not/in are terms.
CASE : 'CASE' ;
TERM : 'TERM' ;
S_AND : 'AND' -> type(AND) ;
S_OR : 'OR' -> type(OR) ;
S_NOT : 'NOT' -> type(NOT) ;
S_IN : 'IN' -> type(IN) ;
S_STRING : '"' ( '\\' . | ~["\\] )* '"' ;
S_PARAMETER : '$' [a-zA-Z_] [a-zA-Z0-9_]* -> type(PARAMETER) ;
S_RELATIVE_TIME : ( ( '+' | '-' ) [1-9] [0-9]* TIME_UNIT SNAP_PART? | SNAP_PART )+ -> type(RELATIVE_TIME) ;
S_PIPE : '|' { endSearch(); } -> type(PIPE), mode(DEFAULT_MODE) ;
S_SEMI : ';' { endSearch(); } -> type(SEMI), mode(DEFAULT_MODE) ;
S_BACKTICK : '`' { endSearch(); } -> type(BACKTICK), popMode ;
S_LBRACKET : '[' -> type(LBRACKET), pushMode(DEFAULT_MODE) ;
S_RBRACKET : ']' { endSearch(); closeBracket(); } -> type(RBRACKET) ;
S_LPAREN : '(' { openSearchParen(); } -> type(LPAREN) ;
S_RPAREN : ')' { closeSearchParen(); } -> type(RPAREN) ;
S_COMMA : ',' -> type(COMMA) ;
S_DEQ : '==' -> type(DEQ) ;
S_NEQ : '!=' -> type(NEQ) ;
S_LTE : '<=' -> type(LTE) ;
S_GTE : '>=' -> type(GTE) ;
S_LT : '<' -> type(LT) ;
S_GT : '>' -> type(GT) ;
S_EQ : '=' -> type(EQ) ;
S_TERM : ~[ \t\r\n\f"()[\]=!<>,|`;]+ ;

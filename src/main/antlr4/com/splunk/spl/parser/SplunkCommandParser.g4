parser grammar SplunkCommandParser;

options { tokenVocab = SplunkCommandLexer; }

// The rule names and alternative labels below are exactly the visit methods of the checked-in
// SplunkCommandParserVisitor, so no helper rules or labels may be added.

@parser::members {
    // Debug mode (SplV2Parser(true)) treats every SLL conflict as an error. Expressions may follow
    // each other directly in templates ("${a}${-b}") and in generic command arguments, so many
    // ordinary inputs (a + b, f(x), x NOT IN (...)) would conflict. The predicates below sit at the
    // left edge of the alternatives concerned: SLL prediction evaluates them and decides without
    // failing over to full context. They do not change what is accepted, except in the corners
    // named at each of them.

    /** A composed FROM command (where, select, ... as a pipeline command) needs a clause keyword. */
    private boolean clauseAhead() {
        switch (_input.LA(1)) {
            case LEFT:
            case INNER:
            case JOIN:
            case WHERE:
            case GROUP:
            case SELECT:
            case HAVING:
            case ORDER:
            case LIMIT:
            case OFFSET:
                return true;
            default:
                return false;
        }
    }

    /** In x BETWEEN a AND b, the AND belongs to BETWEEN and cannot join the lower bound. */
    private boolean andAllowed() {
        return !(_ctx.getParent() instanceof ExpressionBetweenContext
                && ((ExpressionBetweenContext) _ctx.getParent()).lower == null);
    }

    /** An identifier directly followed by '(' is a function call, not a field. */
    private boolean notCall() {
        return !(_input.LA(1) == IDENTIFIER && _input.LA(2) == LPAREN);
    }

    /** A literal (null, true, false) directly followed by '(' is a function call. */
    private boolean notCallOfKeyword() {
        return _input.LA(2) != LPAREN;
    }

    /** a.b.c is a navigation field, a.b.any(...) a navigation function call. */
    private boolean notNavigationCall() {
        int i = 1;
        while (isIdentifierToken(_input.LA(i)) && _input.LA(i + 1) == DOT) {
            i += 2;
        }
        return !(_input.LA(i) == IDENTIFIER && _input.LA(i + 1) == LPAREN);
    }

    private static boolean isIdentifierToken(int type) {
        return type == IDENTIFIER || type == QUOTED_IDENTIFIER || type == OUTPUT;
    }

    /** A sign right after a generic command name is its operator (fields - a, b). */
    private boolean genericArgumentsStart() {
        return !(_ctx instanceof GenericCommandContext
                && ((GenericCommandContext) _ctx).op == null
                && (_input.LA(1) == MINUS || _input.LA(1) == PLUS));
    }

    /** Generic command arguments without a comma between them must start with a name (mvexpand limit=5 x). */
    private boolean juxtaposedArgument() {
        int type = _input.LA(1);
        return isIdentifierToken(type) || type == LIMIT || type == FT_START;
    }

    /**
     * The next template part: literal text, or an expression that starts a new ${...} right after
     * the previous one (the lexer drops "}${", so the gap between the tokens shows it).
     */
    private boolean nextTemplatePart() {
        int next = _input.LA(1);
        int previous = _input.LA(-1);
        return next == ST_STRING || next == FT_STRING || previous == ST_STRING || previous == FT_STRING
                || templateExpressionStarts();
    }

    /** True when a new ${...} starts between the previous token and the next one. */
    private boolean templateExpressionStarts() {
        Token previousToken = _input.LT(-1);
        Token nextToken = _input.LT(1);
        if (previousToken == null || nextToken == null) {
            return false;
        }
        CharStream chars = nextToken.getInputStream();
        int from = previousToken.getStopIndex() + 1;
        int to = nextToken.getStartIndex() - 1;
        return chars != null && to >= from
                && chars.getText(org.antlr.v4.runtime.misc.Interval.of(from, to)).contains("${");
    }

    /** CASE("a b") is one quoted phrase, not a list of one term. */
    private boolean singlePhrase() {
        return _input.LA(1) == S_STRING && _input.LA(2) == RPAREN;
    }

    /**
     * The AND of BETWEEN: true at its place in the rule, and also when evaluated while predicting
     * inside the lower bound. Elsewhere it is false, so that an AND after an expression is not
     * taken for the AND of an enclosing BETWEEN (this keeps SLL prediction from failing over to
     * full context, which debug mode reports as an error).
     */
    private boolean betweenAndAllowed() {
        return (_ctx instanceof ExpressionBetweenContext && ((ExpressionBetweenContext) _ctx).upper == null)
                || !andAllowed();
    }
}

// ---------------------------------------------------------------------------------------------
// Statements and pipelines
// ---------------------------------------------------------------------------------------------

statementList
    : statement ( SEMI statement )* SEMI? EOF
    ;

statement
    : PARAMETER EQ terminatingCommandChain                                  # statementAssignment
    | EXECUTE? terminatingCommandChain                                      # statementCommandExecute
    | EXECUTE PARAMETER                                                     # statementParameterExecute
    ;

query
    : terminatingCommandChain EOF
    ;

terminatingCommandChain
    : commandChain ( PIPE terminatingCommand )?
    ;

commandChain
    : PIPE? generatingCommand ( PIPE processingCommand )*
    ;

generatingCommand
    : fromParse
    | searchParse
    | unionParse
    ;

terminatingCommand
    : intoParse
    | branchParse
    ;

processingCommand
    : applyParse
    | binParse
    | dedupParse
    | evalParse
    | eventstatsParse
    | fitParse
    | headParse
    | histpercParse
    | joinParse
    | lookupParse
    | renameParse
    | reverseParse
    | rexParse
    | searchParse
    | sortParse
    | statsParse
    | streamstatsParse
    | timechartParse
    | timewrapParse
    | thruParse
    | unionParse
    | genericCommand
    | { clauseAhead() }? composedFromParse
    ;

// ---------------------------------------------------------------------------------------------
// Commands
// ---------------------------------------------------------------------------------------------

applyParse
    : APPLY modelName=string ( as outputField=field )?
    ;

binParse
    : BIN commandOption* originalField=field ( as newField=field )?
    ;

branchParse
    : BRANCH branchTerm ( COMMA branchTerm )*
    ;

branchTerm
    : branchedSubsearchParse                                                # simpleBranchTerm
    ;

branchedSubsearchParse
    : LBRACKET branchedCommandChain RBRACKET
    ;

branchedCommandChain
    : PIPE? processingCommand ( PIPE processingCommand )* ( PIPE terminatingCommand )?
    ;

dedupParse
    : DEDUP INTEGER? commandOption* dedupFieldList commandOption*
    ;

dedupFieldList
    : field ( COMMA field )*
    ;

evalParse
    : EVAL assignment ( COMMA assignment )*
    ;

assignment
    : ( identifier | fieldTemplate | LIMIT ) EQ expression
    ;

eventstatsParse
    : EVENTSTATS commandOption* aliasedExpression ( COMMA aliasedExpression )* eventstatsBy?
    ;

eventstatsBy
    : BY field ( COMMA field )*
    ;

genericCommand
    : IDENTIFIER op=( MINUS | PLUS )?
      ( { genericArgumentsStart() }? genericCommandArgument ( ( COMMA | { juxtaposedArgument() }? ) genericCommandArgument )* )?
    ;

genericCommandArgument
    : assignment
    | aliasedExpression
    ;

fitParse
    : FIT algorithm=string commandOption* fitTrainingField ( INTO modelName=string )? ( as outputField=field )?
    ;

fitTrainingField
    : ( field FROM )? fitFeatureFields
    ;

fitFeatureFields
    : field ( COMMA field )*
    ;

fromParse
    : FROM fromClause composedFromParse
    | selectClause FROM fromClause preSelectClauses postSelectClauses
    ;

composedFromParse
    : preSelectClauses selectClause? postSelectClauses
    ;

preSelectClauses
    : joinClause* whereClause? groupByClause?
    ;

postSelectClauses
    : havingClause? orderByClause? limitClause? offsetClause?
    ;

fromClause
    : dataset ( AS? alias=identifier )?
    ;

joinClause
    : ( LEFT OUTER? | INNER )? JOIN dataset AS? alias=identifier ON joinCondition ( AND joinCondition )*
    ;

joinCondition
    : lhs=field ( EQ | DEQ ) rhs=field
    ;

selectClause
    : SELECT DISTINCT? selection ( COMMA selection )*
    ;

selection
    : aliasedExpression                                                     # selectionExpression
    | ( identifier DOT )? STAR                                              # selectionStar
    | IDENTIFIER LPAREN STAR RPAREN asClause?                               # selectionCountStar
    ;

whereClause
    : WHERE expression
    ;

groupByClause
    : GROUP BY expression ( COMMA expression )*
    ;

havingClause
    : HAVING expression
    ;

orderByClause
    : ORDER BY ordering ( COMMA ordering )*
    ;

limitClause
    : LIMIT INTEGER
    ;

offsetClause
    : OFFSET INTEGER
    ;

ordering
    : field orderingType?
    ;

orderingType
    : ASC
    | DESC
    ;

headParse
    : HEAD ( INTEGER headWhileClause? | headWhileClause INTEGER? )?
    ;

headWhileClause
    : commandOption* WHILE LPAREN expression RPAREN
    ;

histpercParse
    : HISTPERC histpercOptions field histpercBy?
    ;

histpercOptions
    : commandOption*
    ;

histpercBy
    : BY field ( COMMA field )*
    ;

joinParse
    : JOIN commandOption* joinWherePredicate dataset
    ;

joinWherePredicate
    : WHERE joinCondition ( AND joinCondition )*
    ;

intoParse
    : INTO commandOption? dataset
    ;

lookupParse
    : LOOKUP lookupTableName lookupArgs
    ;

lookupTableName
    : moduleQualifiedName
    ;

lookupArgs
    : lookupInputFields=lookupFields ( lookupMode=( OUTPUT | OUTPUTNEW ) lookupOutputFields=lookupFields )?
    ;

lookupFields
    : lookupField2Event ( COMMA lookupField2Event )*
    ;

lookupField2Event
    : lookupField=identifier ( as eventField=identifier )?
    ;

renameParse
    : RENAME renameArgs
    ;

renameArgs
    : renameArg ( COMMA renameArg )*
    ;

renameArg
    : src=field as dest=field
    ;

reverseParse
    : REVERSE
    ;

rexParse
    : REX commandOption* ( string | REGEX ) commandOption*
    ;

searchParse
    : SEARCH searchExpression
    ;

searchExpressionParseOnly
    : searchExpression EOF
    ;

// Earlier alternatives bind tighter: NOT, then OR, then AND (explicit or by juxtaposition).
searchExpression
    : LPAREN searchExpression RPAREN                                        # searchParensExpression
    | ( CASE | TERM ) LPAREN ( S_STRING | { !singlePhrase() }? searchTerm+ ) RPAREN # searchCaseTermExpression
    | searchField IN LPAREN values+=searchTerm ( COMMA values+=searchTerm )* RPAREN # searchInExpression
    | left=searchField op=comparator right=searchExpression                 # searchComparisonExpression
    | subsearch                                                             # searchSubsearchExpression
    | searchTerm                                                            # searchTermExpression
    | NOT searchExpression                                                  # searchNotExpression
    | left=searchExpression OR right=searchExpression                       # searchOrExpression
    | left=searchExpression AND? right=searchExpression                     # searchAndExpression
    ;

searchField
    : S_TERM
    ;

searchTerm
    : S_STRING
    | RELATIVE_TIME
    | PARAMETER
    | S_TERM
    ;

searchFunction
    : CASE
    | TERM
    ;

sortParse
    : SORT sortExpression
    ;

sortExpression
    : INTEGER? sortParam ( COMMA sortParam )*
    ;

sortParam
    : MINUS? sortField
    ;

sortField
    : field                                                                 # sortFieldNoType
    | functionCall                                                          # sortFieldWithType
    ;

statsParse
    : STATS commandOption* aliasedExpression ( COMMA aliasedExpression )* statsBy?
    ;

statsBy
    : BY statsByField ( COMMA statsByField )*
    ;

statsByField
    : field
    | timeSpan
    ;

streamstatsParse
    : STREAMSTATS aliasedExpression ( COMMA aliasedExpression )* statsBy? ( RESET resetBefore? resetAfter? ONCHANGE? )?
    ;

resetBefore
    : BEFORE expression
    ;

resetAfter
    : AFTER expression
    ;

timechartParse
    : TIMECHART commandOption* aliasedExpression ( COMMA aliasedExpression )* timechartSplitBy?
    ;

timechartSplitBy
    : BY tableColumnSplitBy
    ;

tableColumnSplitBy
    : field commandOption*
    ;

timewrapParse
    : TIMEWRAP commandOption* TIME_AMOUNT
    ;

thruParse
    : THRU commandOption? dataset
    ;

unionParse
    : UNION dataset ( COMMA? dataset )*
    ;

// ---------------------------------------------------------------------------------------------
// Shared pieces
// ---------------------------------------------------------------------------------------------

commandOption
    : ( identifier | optionName=( LEFT | LIMIT | SPAN ) ) EQ commandOptionValue
    ;

commandOptionValue
    : string
    | number
    | bool
    | LOG_SPAN
    | TIME_AMOUNT
    | SNAP_TO_TIME
    | RELATIVE_TIME
    | identifier
    | LEFT
    | OUTER
    | INNER
    | REGEX
    ;

timeSpan
    : functionCall                                                          # windowFunc
    | field SPAN EQ TIME_AMOUNT                                             # timeSpanField
    ;

asClause
    : as field
    ;

dataset
    : namedDataset
    | functionCall
    | PARAMETER
    | array
    | subquery
    | subsearch
    ;

subquery
    : LPAREN commandChain RPAREN
    ;

subsearch
    : LBRACKET commandChain RBRACKET
    ;

namedDatasetOnly
    : namedDataset EOF
    ;

namedDataset
    : ( datasetKind=( IDENTIFIER | LOOKUP ) COLON )? moduleQualifiedName
    ;

moduleQualifiedName
    : ( module=identifier DOT )? name=identifier
    ;

// ---------------------------------------------------------------------------------------------
// Expressions
// ---------------------------------------------------------------------------------------------

expressionOnly
    : expression EOF
    ;

// Earlier alternatives bind tighter.
expression
    : LPAREN expression RPAREN                                              # expressionNested
    | navigation                                                            # expressionNavigation
    | number                                                                # expressionNumber
    | string                                                                # expressionString
    | fieldTemplate                                                         # expressionFieldTemplate
    | stringTemplate                                                        # expressionStringTemplate
    | { notCallOfKeyword() }? bool                                          # expressionBooleanLiteral
    | { notCallOfKeyword() }? NULL                                          # expressionNull
    | PARAMETER                                                             # expressionParameter
    | TIME_AMOUNT                                                           # expressionTimeAmount
    | ( RELATIVE_TIME | SNAP_TO_TIME )                                      # expressionRelativeTime
    | REGEX                                                                 # expressionRegex
    | array                                                                 # expressionArray
    | map                                                                   # expressionMap
    | EXISTS subquery                                                       # expressionExistsOperator
    | BACKTICK searchExpression BACKTICK                                    # expressionSearchLiteral
    | functionCall                                                          # expressionFunctionCall
    | { notCall() }? simpleField                                            # expressionField
    | prefix=( MINUS | PLUS ) expression                                    # expressionUnary
    | left=expression multOp=( STAR | DIV | MOD ) right=expression          # expressionMultiply
    | left=expression { !templateExpressionStarts() }? addOp=( PLUS | MINUS ) right=expression # expressionAdd
    | operand=expression IS NOT? NULL                                       # expressionIsNull
    | values+=expression NOT? IN LPAREN values+=expression ( COMMA values+=expression )* RPAREN # expressionIn
    | left=expression NOT? LIKE right=expression                            # expressionLike
    | operand=expression NOT? BETWEEN lower=expression { betweenAndAllowed() }? AND upper=expression # expressionBetween
    | left=expression compOp=comparator right=expression                    # expressionCompare
    | NOT expression                                                        # expressionNotOperator
    | left=expression XOR right=expression                                  # expressionXor
    | left=expression { andAllowed() }? AND right=expression                # expressionAnd
    | left=expression OR right=expression                                   # expressionOr
    ;

aliasedExpression
    : expression asClause?
    ;

functionName
    : IDENTIFIER
    | BIN
    | SPAN
    | LIKE
    | IN
    | NULL
    | TRUE
    | FALSE
    ;

functionCall
    : functionName LPAREN functionArguments? RPAREN
    ;

functionArguments
    : aliasedExpression ( COMMA aliasedExpression )*
    ;

string
    : DQ_STRING
    | RAW_STRING
    ;

field
    : simpleField
    | navigationField
    ;

simpleField
    : ( modifier=IDENTIFIER COLON )? identifier
    ;

navigation
    : { notNavigationCall() }? navigationField
    | navigationPath DOT functionCall
    ;

navigationField
    : navigationPath DOT simpleField
    ;

navigationPath
    : identifier ( DOT identifier )*
    ;

array
    : LBRACKET ( aliasedExpression ( COMMA aliasedExpression )* )? RBRACKET
    ;

map
    : LBRACE ( mapKeyValue ( COMMA mapKeyValue )* )? RBRACE
    ;

mapKeyValue
    : mapKey COLON value=expression
    ;

mapKey
    : string
    | identifier
    ;

identifier
    : IDENTIFIER
    | QUOTED_IDENTIFIER
    | OUTPUT
    ;

fieldTemplate
    : FT_START fieldTemplatePart ( { nextTemplatePart() }? fieldTemplatePart )* FT_END
    ;

fieldTemplatePart
    : expression
    | FT_STRING
    ;

stringTemplate
    : ST_START stringTemplatePart ( { nextTemplatePart() }? stringTemplatePart )* ST_END
    ;

stringTemplatePart
    : expression
    | ST_STRING
    ;

number
    : INTEGER
    | LONG
    | FLOAT
    | DOUBLE
    ;

comparator
    : EQ
    | DEQ
    | NEQ
    | LT
    | LTE
    | GT
    | GTE
    ;

bool
    : TRUE
    | FALSE
    ;

as
    : AS
    ;

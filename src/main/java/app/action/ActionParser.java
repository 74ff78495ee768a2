package app.action;

import logging.Logger;
import app.model.ActionList;
import app.model.ActionSet;
import app.resources.ResourceManager;
import app.diagnostics.DialogHelper;
import app.diagnostics.TagUtils;

import com.obrolio.layout.LayoutXmlInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns action strings into ActionSet and ActionList objects. Only static methods, so the class is
 * never instantiated.
 */
public abstract class ActionParser {

    private static final String TAG = "x4.b";

    /**
     * Checks if action value has balanced brackets [].
     * Only this type of brackets needs to match. Other types - () can have different number of opening and closing bracket.
     * @param actionValue action value to check
     * @return true if brackets match, false otherwise
     */
    private static boolean hasBalancedBrackets(String actionValue) {
        // Only the total count is compared, so "][" also counts as zero and passes; nesting order
        // is not checked here.
        int openBracketsCount = 0;
        for (int i = 0; i < actionValue.length(); i++) {
            String el = actionValue.substring(i, i + 1);
            if (el.equals("[")) {
                openBracketsCount++;
            } else if (el.equals("]")) {
                openBracketsCount--;
            }
        }
        if (openBracketsCount != 0) {
            // On a mismatch the user gets a warning and the caller gets false, which parseInto
            // turns into an empty list.
            DialogHelper.INSTANCE.showMessage(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxActionBracketsError") + actionValue);
            Logger.log(Logger.LogCategory.ACTION, TAG, "INVALID SQUARE BRACKET PAIRS!\n" + actionValue);
            return false;
        }
        return true;
    }

    /**
     * Parses action value into action set, resolving if actions.
     * @param action action value
     * @param actionParent action parent that is used as parent for resulting action set
     * @param options options
     * @return action set
     */
    private static ActionSet parseAction(String action, ActionSet actionParent, ActionDeserializationOptions options) {
        // If actions are recognised only by this exact prefix; everything else is parsed as a
        // simple "name|body" action.
        if (action.startsWith("[gn:act_if")) {
            return parseIfAction(action, actionParent, options);
        } else {
            return parseSimpleAction(action, actionParent, options);
        }
    }

    /**
     * Parses action value into list of action sets.
     * Resulting actions have specified action as parent. Action parent is only for root actions, not for sub actions.
     * Resulting actions have supplied list as parent.
     * @param action action value
     * @param actionParent action parent for actions in list (this can also be list level action that "contains" this list)
     * @param options options
     * @return list of actions
     */
    public static ActionList parse(String action, ActionSet actionParent, ActionDeserializationOptions options, ActionList parent) {
        return parseInto(action, actionParent, null, options, parent);
    }

    /**
     * Parses action value into list of action sets.
     * Resulting actions have specified action as parent. Action parent is only for root actions, not for sub actions.
     * Resulting actions have supplied list as parent.
     * @param action action value
     * @param listParent value that will be set as parent (attachment point) of all resulting actions (this can also be list level action that "contains" this list)
     * @param listContainerActionParent parent action for list container action itself
     * @param options options
     * @return list of actions
     */
    public static ActionList parseInto(String action, ActionSet listParent, ActionSet listContainerActionParent, ActionDeserializationOptions options, ActionList result) {
        // A supplied list is appended to, so repeated calls can build one list.
        if (result == null) {
            result = new ActionList();
        }

        // Without an explicit container parent, parsed actions are attached to listParent.
        if (listContainerActionParent == null) {
            listContainerActionParent = listParent;
        }

        // Early exits return a fresh empty list, not result, so the caller's list is left as it
        // was.
        if (action == null) {
            Logger.log(Logger.LogCategory.ACTION, TAG, "Action value is empty, skipping action:\n" + (listParent == null ? null : listParent.getDescription()));
            return new ActionList();
        }

        String actionValue = LayoutXmlInflater.stripComments(action);

        if (!hasBalancedBrackets(actionValue)) {
            return new ActionList();
        }

        // An action is a bracket group that closes at depth zero after a '|' has been seen, e.g.
        // "[a|x][b|y]" gives "[a|x]" and "[b|y]". A group without '|' is only taken if it ends the
        // string, so "[a][b|y]" yields the single substring "[a][b|y]". Text outside brackets is
        // skipped.
        int openBracketsCount = 0;
        boolean allowSplit = false;

        int actStart = -1;
        int actEnd = -1;
        for (int i = 0; i < actionValue.length(); i++) {
            if (actionValue.charAt(i) == '[') {
                openBracketsCount++;
                if (actStart == -1) {
                    actStart = i;
                }
            } else if (actionValue.charAt(i) == ']') {
                openBracketsCount--;
                if (allowSplit && openBracketsCount == 0) {
                    actEnd = i;
                }

                if (!allowSplit && openBracketsCount == 0 && actionValue.length() == i + 1) {
                    actEnd = i;
                }
            } else if (actionValue.charAt(i) == '|') {
                allowSplit = true;
            }

            // a complete action was found: parse it and reset the markers
            if (actStart != -1 && actEnd != -1) {
                String subActionValue = actionValue.substring(actStart, actEnd + 1);

                // Failure of any one action discards the whole list and shows an error naming that
                // action.
                ActionSet parsedAction = parseAction(subActionValue, listContainerActionParent, options);
                if (parsedAction == null) {
                    String errMsg = String.format(ResourceManager.getInstance().getString("@string/$msgBoxActionInvalid"), subActionValue, actionValue);
                    DialogHelper.INSTANCE.showMessage(DialogHelper.DialogType.ERROR, null, errMsg);
                    return new ActionList();
                }
                parsedAction.setParentList(result);
                if (parsedAction.getTrueActions() != null) {
                    // This overwrites the parent set while parsing the if branches, so branch
                    // actions hang off the container parent and this list.
                    for (ActionSet subAction : parsedAction.getTrueActions()) {
                        if (subAction != null) {
                            subAction.setParent(listContainerActionParent);
                            subAction.setParentList(result);
                        }
                    }
                }
                if (parsedAction.getFalseActions() != null) {
                    for (ActionSet subAction : parsedAction.getFalseActions()) {
                        if (subAction != null) {
                            subAction.setParent(listContainerActionParent);
                            subAction.setParentList(result);
                        }
                    }
                }

                result.add(parsedAction);

                // Clearing the markers lets the next '[' at depth zero start a new action.
                allowSplit = false;
                actStart = -1;
                actEnd = -1;
            }
        }

        return result;
    }

    /**
     * Parses an if action of the form [name|condition--trueActions::falseActions].
     * @param action action value
     * @param actionParent parent of the resulting action
     * @param options options
     * @return action set, or null if the action is invalid
     */
    private static ActionSet parseIfAction(String action, ActionSet actionParent, ActionDeserializationOptions options) {
        List<String> ifTerms = new ArrayList<>();
        List<String> termsConverted = new ArrayList<>();

        // Split at the first '|' only; the name keeps the leading '[', and later pipes stay in the
        // remainder.
        int pipeIdx = action.indexOf("|");
        if (pipeIdx == -1) {
            return null;
        }
        ifTerms.add(action.substring(0, pipeIdx));
        ifTerms.add(action.substring(pipeIdx + 1));

        if (ifTerms.size() != 2) {
            return null;
        }

        String actionName = ifTerms.get(0);
        actionName = TagUtils.quoteValue(actionName);
        actionName = TagUtils.balanceBrackets(actionName);
        String ifExpr = null;
        String ifTrueAction = null;
        String ifFalseAction;

        if (actionName.equals("")) {
            return null;
        }

        String ifActions = "";
        if (ifTerms.size() > 1) {
            ifActions = ifTerms.get(1);
            ifActions = TagUtils.quoteValue(ifActions);
            ifActions = TagUtils.balanceBrackets(ifActions);
        }

        // Without "--" there is no condition/branch separator, so the if action is rejected.
        if (!ifActions.contains("--")) {
            return null;
        }

        // The first "--" always ends the condition, wherever it occurs. Bracket depth is tracked
        // only after it, so "::" inside a nested if's brackets is not taken as this action's false
        // separator.
        boolean isFirstSeparator = false;
        int sepStart = -1;
        int parenthCount = 0;
        // 97 is 'a', the first placeholder letter.
        int charNum = 97;
        String ifExprConv = "";
        for (int i = 0; i < ifActions.length(); i++) {
            String currChar = ifActions.charAt(i) + "";

            if (currChar.equals("[")) {
                if (isFirstSeparator) {
                    parenthCount++;
                }
            } else if (currChar.equals("]")) {
                if (isFirstSeparator) {
                    parenthCount--;
                }
            } else if (ifExpr == null && ifActions.startsWith("--", i)) {
                String condition = ifActions.substring(0, i);
                sepStart = i + 2;
                isFirstSeparator = true;

                // "(word)(word)" pairs are dropped before conversion and do not show up in the
                // expression.
                String ifExprTmp = condition.replaceAll("\\([\\w\\d]+\\)\\([\\w\\d]+\\)", "");

                // converts the condition into an expression of letters (a, b, c, ... skipping e) joined by && and ||
                for (int ii = 0; ii < ifExprTmp.length(); ii++) {
                    currChar = ifExprTmp.charAt(ii) + "";
                    String prevChar = (ii - 1) >= 0 ? ifExprTmp.charAt(ii - 1) + "" : null;
                    String nextChar = (ii + 1) < ifExprTmp.length() ? ifExprTmp.charAt(ii + 1) + "" : null;

                    if (currChar.equals("(")) {
                        ifExprConv += "(";
                    }

                    if (currChar.equals(")")) {
                        ifExprConv += ")";
                    }

                    // "]**" becomes "&&", "]||" becomes "||", and a single pipe in "]|[" emits the
                    // next letter.
                    if (currChar.equals("*") && nextChar != null && nextChar.equals("*") && prevChar != null && (prevChar.equals("]") || prevChar.equals(")"))) {
                        ifExprConv += "&&";
                    }

                    if (currChar.equals("|") && nextChar != null && nextChar.equals("|") && prevChar != null && (prevChar.equals("]") || prevChar.equals(")"))) {
                        ifExprConv += "||";
                    }

                    if (prevChar != null && prevChar.equals("]") && currChar.equals("|") && nextChar != null && nextChar.equals("[")) {
                        ifExprConv += (char) charNum++;

                        // Letters run a, b, c, d, f, g, ...; 'e' is never emitted.
                        if (charNum == 'e') {
                            charNum++;
                        }
                    }
                }
                // With "||" replaced, those pipes no longer count as a '|' split point when the
                // condition is parsed by parse().
                ifExpr = condition.replace("||", "##");

            } else if (parenthCount == 0 && ifActions.startsWith("::", i)) {
                if (!isFirstSeparator) {
                    return null;
                }
                ifTrueAction = ifActions.substring(sepStart, i);
                sepStart = i + 2;
                break;
            }
        }

        // No "::" means the rest is the true branch and the false branch is empty, which parses to
        // an empty list.
        if (ifTrueAction == null) {
            ifTrueAction = ifActions.substring(sepStart);
            ifFalseAction = "";
        } else {
            ifFalseAction = ifActions.substring(sepStart);
        }

        termsConverted.add(ifExpr);
        termsConverted.add(ifTrueAction);
        termsConverted.add(ifFalseAction);

        ActionSet ifAction = new ActionSet();
        ifAction.setName(actionName);
        ifAction.setParent(actionParent);

        ifAction.setExpression(ifExprConv);

        ActionList ifExprActions = parse(ifExpr, ifAction, options, null);
        ifAction.setConditionActions(ifExprActions);
        ActionList trueActions = parse(ifTrueAction, ifAction, options, null);
        ifAction.setTrueActions(trueActions);
        ActionList falseActions = parse(ifFalseAction, ifAction, options, null);
        ifAction.setFalseActions(falseActions);

        // The value keeps the full text after the first '|', before it is split into condition and
        // branches.
        ifAction.setValue(ifActions);

        if (options != null) {
            ifAction.setForEachIndex(options.getForEachIndex());
            ifAction.setForEachColumn(options.getForEachColumn());
            ifAction.setForEachTarget(options.getForEachTarget());
        }

        // Rejected when no condition is available after the condition actions have been set.
        if (ifAction.getCondition() == null) {
            return null;
        }
        return ifAction;
    }

    /**
     * Splits "[name|body]" at the first '|', e.g. "[setText|a|b]" gives name "[setText" and body
     * "a|b]" before quoting and bracket balancing.
     */
    private static ActionSet parseSimpleAction(String action, ActionSet actionParent, ActionDeserializationOptions options) {
        List<String> terms = new ArrayList<>();

        int pipeIdx = action.indexOf("|");
        if (pipeIdx == -1) {
            return null;
        }
        terms.add(action.substring(0, pipeIdx));
        terms.add(action.substring(pipeIdx + 1));

        if (terms.size() != 2) {
            return null;
        }

        String actionName = terms.get(0);
        actionName = TagUtils.quoteValue(actionName);
        actionName = TagUtils.balanceBrackets(actionName);

        if (actionName.equals("")) {
            return null;
        }

        String actionBody = "";
        if (terms.size() > 1) {
            actionBody = terms.get(1);
            actionBody = TagUtils.quoteValue(actionBody);
            actionBody = TagUtils.balanceBrackets(actionBody);
        }

        ActionSet simpleAction = new ActionSet();
        // Only the name is trimmed; the body keeps its whitespace.
        simpleAction.setName(actionName.trim());
        simpleAction.setValue(actionBody);
        simpleAction.setParent(actionParent);

        if (options != null) {
            simpleAction.setForEachIndex(options.getForEachIndex());
            simpleAction.setForEachColumn(options.getForEachColumn());
            simpleAction.setForEachTarget(options.getForEachTarget());
        }

        return simpleAction;
    }
}

/*
 * Turns a Couchbase Lite Query into N1QL-like text by reading the JSON carried in the query's
 * string form. format delegates to formatQuery, which parses that JSON and appends clauses in a
 * fixed order: SELECT, FROM, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT, OFFSET. Every expression
 * inside those clauses goes through formatValue, which recurses over nested JSON arrays whose
 * first string names the operator. The object keeps no state, and any failure while parsing or
 * building yields the query's own string form instead.
 */
package app.query2

import com.couchbase.lite.Query
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object N1qlQueryFormatter {

    @JvmStatic
    fun format(query: Query): String {
        return formatQuery(query)
    }

    /**
     * Renders one expression node recursively: null, numbers, booleans and strings map directly,
     * arrays are dispatched on their first element as operator, and any other value falls back to
     * toString.
     */
    private fun formatValue(value: Any?): String {
        if (value == null) {
            return "NULL"
        }

        if (value is Number) {
            return value.toString()
        }

        // Booleans become TRUE or FALSE; the uppercasing uses the default locale.
        if (value is Boolean) {
            return value.toString().uppercase(Locale.getDefault())
        }

        if (value is String) {
            // A leading dot marks a property path and one further dot is also stripped, so ".name"
            // and "..name" both give name, "." alone gives *, and ".$p" gives the parameter `$p`.
            if (value.startsWith(".")) {
                var propertyName = value.substring(1)
                if (propertyName.startsWith(".")) {
                    propertyName = propertyName.substring(1)
                }

                // The document id maps to the metadata id, so "._id" becomes META().id.
                if (propertyName == "_id") {
                    return "META().id"
                }

                return if (propertyName.isEmpty()) "*"
                else if (propertyName.startsWith("$")) {
                    var param = propertyName.substring(1)
                    "`$$param`"
                } else propertyName
            }

            // A bare leading dollar marks a named parameter, kept with its dollar inside
            // backticks, so "$limit" gives `$limit`.
            if (value.startsWith("$")) {
                var param = value.substring(1)
                return "`$$param`"
            }

            // Any other string is a literal with single quotes doubled, so it's becomes 'it''s'.
            return "'${value.replace("'", "''")}'"
        }

        if (value is JSONArray) {
            val array = value

            // An empty array renders as an empty string.
            if (array.length() == 0) {
                return ""
            }

            val firstElement = array.opt(0)

            // A one-element string array unwraps to that element, e.g. [".name"] gives name.
            if (array.length() == 1 && firstElement is String) {
                return formatValue(firstElement)
            } else if (firstElement is String) {

                // AND and OR take any number of operands from index 1, joined by the operator and
                // wrapped in parentheses: ["AND", a, b, c] gives (a AND b AND c).
                if ("AND" == firstElement || "OR" == firstElement) {
                    val expression = StringBuilder("(")

                    for (i in 1..<array.length()) {
                        if (i > 1) {
                            expression.append(" ")
                            expression.append(firstElement)
                            expression.append(" ")
                        }
                        expression.append(formatValue(array.get(i)))
                    }

                    return expression.append(")").toString()
                } else if ("NOT" == firstElement && array.length() == 2) {
                    return "NOT " + formatValue(array.get(1))
                } else if ("IS" == firstElement && array.length() == 3) {
                    val left = formatValue(array.get(1))
                    val rightElement = array.get(2)

                    // Both a Kotlin null and the org.json JSONObject.NULL sentinel count as null
                    // here, giving IS NULL.
                    if (rightElement == null || rightElement == JSONObject.NULL) {
                        return "$left IS NULL"
                    }

                    // A right side of ["MISSING"] is matched here and printed as the MISSING
                    // keyword, instead of going through formatValue.
                    if (rightElement is JSONArray) {

                        if (rightElement.length() == 1
                                && "MISSING" == rightElement.optString(0)) {
                            return "$left IS MISSING"
                        }
                    }

                    val right = formatValue(rightElement)
                    return "$left IS $right"
                } else if ("IS NOT" == firstElement && array.length() == 3) {
                    val left = formatValue(array.get(1))
                    val rightElement = array.get(2)
                    if (rightElement is JSONArray && rightElement.length() == 1
                            && "MISSING" == rightElement.optString(0)) {
                        return "$left IS NOT MISSING"
                    }
                    val right = formatValue(rightElement)
                    return "$left IS NOT $right"
                } else if ("IS VALUED" == firstElement && array.length() == 2) {
                    val left = formatValue(array.get(1))
                    return "$left IS VALUED"
                }
                else if ("BETWEEN" == firstElement && array.length() == 4) {
                    // BETWEEN needs exactly three operands: ["BETWEEN", ".x", 1, 5] gives x
                    // BETWEEN 1 AND 5.
                    val left = formatValue(array.get(1))
                    val right1 = formatValue(array.get(2))
                    val right2 = formatValue(array.get(3))
                    return "$left BETWEEN $right1 AND $right2"
                } else if (array.length() == 3
                        && ("=" == firstElement || "!=" == firstElement || "<" == firstElement
                                || "<=" == firstElement || ">" == firstElement
                                || ">=" == firstElement || "LIKE" == firstElement
                                || "IN" == firstElement || "regexp_like()" == firstElement)) {

                    // Comparisons take exactly two operands and print infix, e.g. ["=", ".name",
                    // "Bob"] gives name = 'Bob'; regexp_like() is singled out to print as
                    // REGEXP_LIKE(a, b).
                    if ("regexp_like()" == firstElement) {
                        return ("REGEXP_LIKE("
                                + formatValue(array.get(1)) + ", "
                                + formatValue(array.get(2)) + ")")
                    } else {
                        val left = formatValue(array.get(1))
                        val right = formatValue(array.get(2))
                        return "$left $firstElement $right"
                    }
                } else if (array.length() == 3
                        && ("+" == firstElement || "-" == firstElement
                                || "*" == firstElement || "/" == firstElement
                                || "%" == firstElement)) {
                    // Two-operand arithmetic is parenthesised so nesting keeps its grouping: ["+",
                    // 1, ["*", 2, 3]] gives (1 + (2 * 3)).
                    val left = formatValue(array.get(1))
                    val right = formatValue(array.get(2))
                    return "($left $firstElement $right)"
                } else if (firstElement.endsWith("()")) {

                    // Any other operator ending in () is a function call with the suffix dropped
                    // and operands comma-joined, so ["upper()", ".name"] gives upper(name).
                    var functionName = firstElement.substring(0, firstElement.length - 2)
                    val expression = StringBuilder(functionName)
                    expression.append("(")

                    for (i in 1..<array.length()) {
                        if (i > 1) {
                            expression.append(", ")
                        }
                        expression.append(formatValue(array.get(i)))
                    }

                    return expression.append(")").toString()
                }
                else if (("ANY" == firstElement || "EVERY" == firstElement
                                || "ANY AND EVERY" == firstElement)
                        && array.length() == 4) {
                    // The bound variable is read as a raw string, not formatted, so ["ANY", "v",
                    // ".tags", cond] gives ANY v IN tags SATISFIES ... END.
                    val variable = array.getString(1)
                    val collection = formatValue(array.get(2))
                    val condition = formatValue(array.get(3))
                    return "$firstElement $variable IN $collection SATISFIES $condition END"
                }
                else if ("DESC" == firstElement && array.length() == 2) {
                    val expression = formatValue(array.get(1))
                    return "$expression DESC"
                } else if ("MISSING" == firstElement && array.length() == 1) {
                    return "MISSING"
                }
            }

            // Arrays whose first element is not a string, or whose operator and length match no
            // branch above, render as a bracketed, comma-separated list of formatted elements.
            val expression = StringBuilder("[")

            for (i in 0..<array.length()) {
                if (i > 0) {
                    expression.append(", ")
                }
                expression.append(formatValue(array.get(i)))
            }

            return expression.append("]").toString()
        }


        // Other types, such as JSONObject and the JSONObject.NULL sentinel, print through their
        // own toString.
        return value.toString()
    }

    /**
     * Renders the JSON form of a query as N1QL-like text; falls back to the
     * query's own string form when that is not possible.
     */
    fun formatQuery(query: Query): String {
        try {
            var i: Int
            var limit: Int
            // The string form is expected to hold json= followed by the JSON text and exactly one
            // trailing character, which the substring below drops.
            val queryJsonStr = query.toString()


            // Extract the JSON that follows "json=", dropping the last character
            val jsonStart = queryJsonStr.indexOf("json=")
            // Without the marker there is nothing to parse, so the raw string is returned
            // unchanged.
            if (jsonStart < 0) {
                return queryJsonStr
            }

            val jsonStr = queryJsonStr.substring(jsonStart + 5, queryJsonStr.length - 1)
            val json = JSONObject(jsonStr)

            val sql = StringBuilder()

            sql.append("SELECT ")


            // DISTINCT
            if (json.has("DISTINCT")) {
                sql.append("DISTINCT ")
            }

            // With no WHAT key the result selects everything via *.
            if (json.has("WHAT")) {
                val selectResults = json.getJSONArray("WHAT")
                i = 0
                limit = selectResults.length()
                while (i < limit) {
                    if (i > 0) {
                        sql.append(", ")
                    }
                    sql.append(formatValue(selectResults.get(i)))
                    i++
                }
            } else {
                sql.append("*")
            }

            sql.append(" FROM ")
            // Each FROM entry prints only as _, so sources are counted but not named; with no FROM
            // key there is still one _.
            if (json.has("FROM")) {
                i = 0
                limit = json.getJSONArray("FROM").length()
                while (i < limit) {
                    if (i > 0) {
                        sql.append(", ")
                    }
                    sql.append("_")
                    i++
                }
            } else {
                sql.append("_")
            }

            // WHERE and HAVING each hold a single expression tree, passed whole to formatValue.
            if (json.has("WHERE")) {
                sql.append(" WHERE ")
                sql.append(formatValue(json.get("WHERE")))
            }

            if (json.has("GROUP_BY")) {
                sql.append(" GROUP BY ")
                val groupBy = json.getJSONArray("GROUP_BY")
                i = 0
                limit = groupBy.length()
                while (i < limit) {
                    if (i > 0) {
                        sql.append(", ")
                    }
                    sql.append(formatValue(groupBy.get(i)))
                    i++
                }
            }

            if (json.has("HAVING")) {
                sql.append(" HAVING ")
                sql.append(formatValue(json.get("HAVING")))
            }

            if (json.has("ORDER_BY")) {
                sql.append(" ORDER BY ")
                val orderBy = json.getJSONArray("ORDER_BY")
                i = 0
                limit = orderBy.length()
                while (i < limit) {
                    if (i > 0) {
                        sql.append(", ")
                    }
                    val sortItem = orderBy.get(i)

                    // A sort item of the form ["DESC", expr] prints as expr DESC, and every other
                    // item gets an explicit ASC; a one-element DESC array makes get(1) throw,
                    // which ends in the fallback below.
                    if (sortItem is JSONArray) {
                        if (sortItem.length() > 0 && "DESC" == sortItem.optString(0)) {
                            sql.append(formatValue(sortItem.get(1)))
                            sql.append(" DESC")
                        } else {
                            sql.append(formatValue(sortItem))
                            sql.append(" ASC")
                        }
                    } else {
                        sql.append(formatValue(sortItem))
                        sql.append(" ASC")
                    }
                    i++
                }
            }

            if (json.has("LIMIT")) {
                sql.append(" LIMIT ")
                // LIMIT and OFFSET are appended as their raw JSON values without formatValue.
                sql.append(json.get("LIMIT"))
            }

            if (json.has("OFFSET")) {
                sql.append(" OFFSET ")
                sql.append(json.get("OFFSET"))
            }

            return sql.toString()
        } catch (e: Exception) {

            // Any exception, such as malformed JSON or a clause holding a different JSON type than
            // expected, returns the query's own string form.
            return query.toString()
        }
    }
}

/*
 * Builds the SQL text for an adverse-reaction listing over a set of monographs. One sort option
 * chooses the leading select column, the ordering and the grouping, and incidence, severity and
 * onset filters extend the last join. buildMonographClause turns the search items into an OR of
 * per-monograph conditions, used in a term-count subquery and in the outer WHERE.
 * buildFilterClause produces the filter conditions. Sort names are compared as exact strings.
 */
package com.valronor.elseviercp.util;

import android.text.TextUtils;

import com.valronor.elseviercp.pojo.MonographSearchObject;
import com.valronor.elseviercp.pojo.adr.SortFilter;

import java.util.Iterator;
import java.util.List;

public final class AdrQueryBuilder {

    public static String buildQuery(List<MonographSearchObject> searchItems,
    SortFilter.SortSortFilterOption sortOption, List<SortFilter.BaseSortFilterOption> filterOptions) {
        // These defaults belong to the frequency sort: terms rank by how many searched monographs
        // list them, with a label like "3 of these drugs may cause:".
        String orderByField = "groupByClause.termCount desc";
        String selectOrderByField = "groupByClause.termCount || ' of these drugs may cause:' ";
        String monographTypeGroup = "COUNT(DISTINCT(ai.severity)) AS groupCount ";
        String optionalGroupBy = " GROUP BY gsta.cpnum, gsta.gstermid ";
        boolean groupByIncidence = false;
        // A null option, or the exact text "Frequency of Reaction", selects the frequency sort;
        // any other text falls to the branches below.
        if (sortOption == null || TextUtils.equals("Frequency of Reaction", sortOption.getQueryParameter())) {
            groupByIncidence = true;
        }

        if (!groupByIncidence) {
            if (TextUtils.equals("Name of Reaction", sortOption.getQueryParameter())) {
                // The label is the upper-cased first letter of the term name, so "nausea" gives
                // "N".
                selectOrderByField = "UPPER(substr(gst.name, 1, 1)) ";
                orderByField = "gst.name";
            } else if (TextUtils.equals("Severity of Reaction", sortOption.getQueryParameter())) {
                // Severity codes 3, 2 and 1 map to labels; any other value reads Unknown.
                selectOrderByField = "case when ai.severity = 3 then 'Severe' " +
                        "when ai.severity = 2 then 'Moderate' " +
                        "when ai.severity = 1 then 'Mild' " +
                        "else 'Unknown' end ";
                orderByField = "ai.severity desc";
                // The severity sort drops the GROUP BY, so groupCount becomes the constant 1.
                optionalGroupBy = "";
                monographTypeGroup = "1 AS groupCount ";
            } else if (TextUtils.equals("Incidence of Reaction", sortOption.getQueryParameter())) {
                selectOrderByField = "ai.incidenceTag ";
                orderByField = "ai.incidenceTag asc";
            } else if (TextUtils.equals("Onset of Drug", sortOption.getQueryParameter())) {
                selectOrderByField = "gsta.onset ";
                orderByField = "gsta.onset desc";
            } else {
                selectOrderByField = null;
                orderByField = null;
            }
        }

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append(selectOrderByField);
        query.append("as selectOrderByField, m.cpNum, m.monographType, m.name, ai.gsTermId, ");
        query.append("gst.name AS term, ai.incidenceTag, ai.severity, gsta.onset, ");
        query.append(monographTypeGroup);

        query.append("FROM gsTerm gst ");
        query.append("INNER JOIN adveIncidence ai ON gst.gsTermId = ai.gsTermId ");
        query.append("INNER JOIN monographSearch m ON ai.cpNum = m.cpNum AND ai.monographType = m.monographType ");

        if (groupByIncidence) {
            // Only the frequency sort joins this subquery, which counts gsTermAdve rows per term
            // across the searched monographs, with no table prefix and no name test.
            query.append("INNER JOIN (");
            query.append("SELECT gsTermId, COUNT(gsTermid) AS termCount FROM gsTermAdve ");
            query.append("WHERE (");
            query.append(buildMonographClause(searchItems, null, false));
            query.append(") ");
            query.append("GROUP BY gsTermid) AS groupByClause ON groupByClause.gsTermId = ai.gsTermId ");
        }

        // Joined on number, term and type, so the onset comes from the same monograph and term as
        // the incidence row.
        query.append("INNER JOIN gsTermAdve gsta ON ai.cpNum = gsta.cpNum AND ai.gsTermId = gsta.gsTermId AND ai.monographType = gsta.monographType ");

        // Each filter condition starts with "and", so the filter text must come directly after an
        // INNER JOIN ... ON and extends that join's condition; it follows the gsta join, the last
        // table it names.
        query.append(buildFilterClause(filterOptions));

        // The outer condition also matches the monograph name.
        query.append("WHERE (");
        query.append(buildMonographClause(searchItems, "m", true));
        query.append(") ");
        // Groups by monograph number and term, so groupCount counts each pair's distinct
        // severities.
        query.append(optionalGroupBy);

        query.append(" ORDER BY ");
        query.append(orderByField);
        query.append(", gst.name, m.name, m.monographType");

        return query.toString();
    }

    /**
     * Each item becomes a parenthesised group, and groups are joined by " or ". With prefix "m"
     * and names on, item (10, 2, "X") gives (m.cpnum = 10 AND m.monographtype = 2 AND m.name =
     * 'X'). An empty list yields empty text.
     */
    private static StringBuilder buildMonographClause(List<MonographSearchObject> searchItems, String tablePrefix, boolean nameClause) {
        StringBuilder query = new StringBuilder();

        Iterator<MonographSearchObject> iterator = searchItems.iterator();
        while(iterator.hasNext()) {
            MonographSearchObject searchItem = iterator.next();
            query.append("(");

            if (tablePrefix != null) {
                query.append(tablePrefix);
                query.append(".");
            }
            query.append("cpnum = ");
            // The number and type are appended unquoted.
            query.append(searchItem.CpNum);

            query.append(" AND ");

            if (tablePrefix != null) {
                query.append(tablePrefix);
                query.append(".");
            }
            query.append("monographtype = ");
            query.append(searchItem.MonographType);

            if (nameClause) {
                query.append(" AND ");

                if (tablePrefix != null) {
                    query.append(tablePrefix);
                    query.append(".");
                }
                query.append("name = '");
                // Only the name is quoted, after it is escaped.
                query.append(StringUtils.escapeForSql(searchItem.Name));
                query.append("'");
            }

            query.append(")");

            if (iterator.hasNext()) {
                query.append(" or ");
            }
        }

        return query;
    }

    private static StringBuilder buildFilterClause(List<SortFilter.BaseSortFilterOption> filterOptions) {
        StringBuilder query = new StringBuilder();

        // A null list yields empty text, as an empty list does.
        if (filterOptions == null) {
            return query;
        }

        for (SortFilter.BaseSortFilterOption filterOption : filterOptions) {
            // Incidence and onset values are quoted, while severity is appended bare; options of
            // any other type add nothing.
            if (filterOption instanceof SortFilter.FilterIncidenceSortFilterOption) {
                query.append("and ai.incidenceTag = '");
                query.append(filterOption.getQueryParameter());
                query.append("' ");
            } else if (filterOption instanceof SortFilter.FilterSeveritySortFilterOption) {
                query.append("and ai.severity = ");
                query.append(filterOption.getQueryParameter());
                query.append(" ");
            } else if (filterOption instanceof SortFilter.FilterOnsetSortFilterOption) {
                query.append("and gsta.onset = '");
                query.append(filterOption.getQueryParameter());
                query.append("' ");
            }
        }

        return query;
    }
}

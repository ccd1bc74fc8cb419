/*
 * Builds raw SQLite query strings for drug and lifestyle interactions, drug identification, photos
 * and search relevance ranking. Every caller-supplied value placed inside SQL quotes first goes
 * through StringUtils.escapeForSql. Id lists, numeric fields and filter values are concatenated as
 * given, so callers must pass well-formed SQL fragments. Drug-identification searches flow from
 * buildDrugSearchQuery through buildJoinClauses to appendWhereClause, with one SELECT per chosen
 * colour combined by INTERSECT.
 */
package com.valronor.elseviercp.util;

import androidx.annotation.Nullable;

import com.valronor.elseviercp.model.ProductInfo;
import com.valronor.elseviercp.pojo.Photo;
import com.valronor.elseviercp.ui.drugid.DrugIdentifierTab;

import java.util.HashMap;
import java.util.regex.Pattern;

public final class SqlQueries {
	/**
	 * Matches a single whitespace character; used to strip all whitespace from imprint search
	 * text.
	 */
	private static final Pattern WHITESPACE = Pattern.compile("\\s");

	/**
	 * gpcIds is a comma-separated list inserted unchanged into both IN lists. Only pairs of two
	 * different ids from the set match, and GROUP BY keeps one row per interaction id, so A-B and
	 * B-A collapse to one row.
	 */
	public static String drugInteractionQuery(String gpcIds) {
		return
				"SELECT *,"
						+ "dic.DrugInteractClassName AS drug1,"
						+ "dic1.DrugInteractClassName AS drug2 "
				+ "FROM  DrugInteractionMapV2 dim "
				+ "INNER JOIN DrugInteraction di "
				+ "ON di.DrugInteractionId=dim.DrugInteractionId "
				+ "INNER JOIN  DrugInteractionClass dic "
				+ "ON  dim.DrugInteractClassId1 = dic.DrugInteractClassId "
				+ "INNER JOIN  DrugInteractionClass dic1 "
				+ "ON  dim.DrugInteractClassId2 = dic1.DrugInteractClassId "
				+ "WHERE dim.gpcid1 IN (" + gpcIds + ") "
					+ "AND dim.gpcid2 IN (" + gpcIds + ") "
					+ "AND dim.gpcid1 != dim.gpcid2 "
				+ "GROUP BY dim.DrugInteractionId ";
	}

	/**
	 * Returns two comma-separated CASE expressions for an ORDER BY: text relevance first, then
	 * source table, from Monograph 1 to GsTermAdve 4, with any other table at 10. The query must
	 * expose a TableName column.
	 */
	public static String matchRelevanceWithTableSql(String columnName, String columnValue) {

		final String matchSql = matchRelevanceSql(columnName, columnValue);

		return matchSql + ", (CASE"
				+ " WHEN TableName='Monograph' THEN 1"
				+ " WHEN TableName='GsTermIndi' THEN 2"
				+ " WHEN TableName='GsTermCont' THEN 3"
				+ " WHEN TableName='GsTermAdve' THEN 4"
				+ " ELSE 10"
				+ " END) ";
	}

	/**
	 * Ranks a match from 1 (exact) to 9 (anywhere), with 10 for no match. SQLite's LIKE ignores
	 * ASCII case, so for "aspirin", "Aspirin 81 mg" ranks 2, "Baby aspirin" ranks 4 and
	 * "Aspirinate" ranks 5.
	 */
	public static String matchRelevanceSql(String columnName, String value) {
		final String columnValue = StringUtils.escapeForSql(value);
		return " (CASE"
			// Match 'columnValue' exactly
			+ " WHEN " + columnName + " LIKE   '" + columnValue + "'   THEN 1"
			// Matches 'columnValue' at the beginning
			+ " WHEN " + columnName + " LIKE   '" + columnValue + " %' THEN 2"
			// Matches 'columnValue' in the middle
			+ " WHEN " + columnName + " LIKE '% " + columnValue + " %' THEN 3"
			// Matches 'columnValue' at the end
			+ " WHEN " + columnName + " LIKE '% " + columnValue + "'   THEN 4"
			// All the permutations of without a space
			+ " WHEN " + columnName + " LIKE   '" + columnValue + "%'  THEN 5"
			+ " WHEN " + columnName + " LIKE '% " + columnValue + "%'  THEN 6"
			+ " WHEN " + columnName + " LIKE  '%" + columnValue + " %' THEN 7"
			+ " WHEN " + columnName + " LIKE  '%" + columnValue + "'   THEN 8"
			+ " WHEN " + columnName + " LIKE  '%" + columnValue + "%'  THEN 9"
			+ " ELSE 10"
		+ " END)";
	}

	/**
	 * A null or empty clause with "a=1" gives " WHERE (a=1)". Passing that result back with "b=2"
	 * gives " WHERE (a=1) AND (b=2)".
	 */
	private static String appendWhereClause(@Nullable String clause, String param) {
		return (StringUtils.isEmpty(clause) ? " WHERE " : clause + " AND ") + '(' + param + ')';
	}

	/**
	 * Both id lists are inserted unchanged. GROUP BY keeps one row per concept and lifestyle pair.
	 */
	public static String lifestyleInteractionQuery(String gpcIds, String conceptIds) {
		return
				"SELECT DISTINCT * "
				+ "FROM LifestyleInteraction li "
						+ "INNER JOIN LifestyleConceptMap m "
						+ "ON m.ConceptId=li.ConceptId "
						+ "INNER JOIN LifestyleInteractionMapV2 lim "
						+ "ON lim.LifestyleId=li.LifestyleId "
						+ "INNER JOIN InteractionSearch ins "
						+ "ON ins.GpcId= lim.GpcId "
				+ "WHERE ins.GpcId IN (" + gpcIds + ") "
					+ "AND m.CpConceptId IN (" + conceptIds + ") "
				+ "GROUP BY m.ConceptId, li.LifestyleId ";
	}

	/**
	 * Results are ordered by product name. isOffMarket is 0 when the off-market date is null or
	 * still in the future.
	 */
	public static String productNameQuery(String searchText, HashMap<DrugIdentifierTab, String> filters) {
		return buildDrugSearchQuery(
				"p.productnamelong AS ProductNameLong,"
						+ " pvdi.drugitemversiondescription AS Description,"
						+ " d.imprint AS Imprint,"
						+ " p.productname AS ProductName,"
						+ " p.ndc9 AS NDC9,"
						+ " p.manufacturername AS ManufacturerName,"
						+ " count(DISTINCT(d.drugItemId)) AS groupCount,"
						+ " d.productId AS productId,"
						+ " d.packageId AS PackageId,"
						+ " d.packageVersion AS PackageVersion,"
						+ " d.drugItemId AS DrugItemId,"
						+ " d.drugItemVersion AS DrugItemVersion,"
						+ " case when p.offmarketdate is null or p.offmarketdate > date('now')"
						+ " then 0 else 1 end AS isOffMarket",
				searchText, filters, "p.productname");
	}

	/**
	 * A null photo yields a null query, and Version is appended as an unquoted number.
	 */
	public static String photoQuery(Photo photo) {
		if(photo == null) return null;
		return "SELECT * FROM Photo_Image_Resized"
				+ " WHERE Filename = '" + StringUtils.escapeForSql(photo.Filename) + "'"
				+ " AND Version = " + photo.Version + ';';
	}

	/**
	 * Photo rows attach either to the package (type 'P', matched on package id and version) or to
	 * the drug item (type 'D'), so one query returns both kinds for a package version.
	 */
	public static String packagePhotoQuery(ProductInfo info) {
		return "select * from "
				+ " PackageVersionDrugItem pvdi"
				+ " INNER JOIN Photo ph"
				+ " ON "
				+ " ((pvdi.PackageId = ph.Id AND pvdi.PackageVersion = ph.Version and ph.Type = 'P')"
				+ " OR  "
				+ " (pvdi.DrugItemId = ph.Id AND pvdi.DrugItemVersion = ph.Version and ph.Type = 'D'))"
				+ "  WHERE pvdi.PackageId = " + info.packageId
				+ " AND pvdi.PackageVersion = " + info.packageVersion;
	}

	/**
	 * The comma join with Product is tied by the WHERE on productId. Each non-null field of info
	 * adds an exact-match condition, and GROUP BY keeps one row per drug item.
	 */
	public static String drugIdentificationQuery(ProductInfo info) {
		StringBuilder query = new StringBuilder();
		query.append("select DISTINCT ");
		query.append("p.productnamelong AS ProductNameLong,\n"
				+ " pvdi.drugitemversiondescription AS Description,\n"
				+ " d.imprint AS Imprint,\n"
				+ "                p.productname AS ProductName,\n"
				+ "        p.ndc9 AS NDC9,\n"
				+ "                p.manufacturername AS ManufacturerName,\n"
				+ "        d.SolidDoseFormId AS dosageId,\n"
				+ "                c.splcolorcode AS colorCode ,\n"
				+ "        c.splcolor AS colorName,\n"
				+ "                s.splshapecode AS shapeCode ,\n"
				+ "        s.splshape AS shapeName,\n"
				+ "                d.productId AS productId,\n"
				+ "        d.splcolorId AS colorId,\n"
				+ "                d.splShapeId AS shapeId,\n"
				+ "        d.scoringId AS scoringId,\n"
				+ "                d.packageId, d.packageVersion, d.drugItemId, d.drugItemVersion,\n"
				+ "        case when p.offmarketdate is null or p.offmarketdate > date('now') then 0 else 1 end AS isOffMarket,\n"
				+ "                1 AS groupCount FROM Product P, drugIdentification d\n"
				+ "        LEFT OUTER JOIN splcolor c\n"
				+ "        ON c.splcolorid = d.splcolorid\n"
				+ "        LEFT OUTER JOIN splshape s\n"
				+ "        ON s.splshapeid = d.splshapeid "
					+ "LEFT OUTER JOIN packageversiondrugitem pvdi\n"
				+ "        ON d.packageId = pvdi.packageId AND\n"
				+ "        d.packageVersion = pvdi.packageVersion AND\n"
				+ "        d.drugItemid = pvdi.drugItemId ");
		query.append(" WHERE (d.productId = p.productId)");
		if(info.productName != null) {
			query.append(" AND  p.productname = '").append(StringUtils.escapeForSql(info.productName)).append('\'');
		}
		if(info.manufacturerName != null) {
			query.append(" AND p.manufacturername = '").append(StringUtils.escapeForSql(info.manufacturerName)).append('\'');
		}
		if(info.ndc9 != null) {
			query.append(" AND p.ndc9 = '").append(StringUtils.escapeForSql(info.ndc9)).append('\'');
		}
		// offMarket keeps products whose off-market date has passed; otherwise only products with
		// no date or a future date are kept. This matches the isOffMarket column.
		if(info.offMarket){
			query.append(" AND date('now') >= p.offMarketDate");
		}else{
			query.append(" AND (p.offMarketDate is null or date('now') < p.offMarketDate)");
		}

		query.append(" GROUP BY d.drugItemId ").append("ORDER BY p.productnamelong");
		query.append(";");

		return query.toString();
	}

	/**
	 * productId is inserted unquoted, as given.
	 */
	public static String productQueryById(String productId) {
		return "SELECT * FROM Product WHERE ProductId = " + productId;
	}

	/**
	 * Collects the distinct imprints matching the filters, then ranks them against the raw search
	 * text, which matchRelevanceSql escapes itself.
	 */
	public static String imprintQuery(String searchText, HashMap<DrugIdentifierTab, String> filters) {
		String subQuery = buildDrugSearchQuery("DISTINCT d.Imprint AS Imprint", searchText, filters, null);
		return "SELECT * FROM (" + subQuery + ") ORDER BY " + matchRelevanceSql("Imprint", searchText);
	}

	/**
	 * where is a local copy, so dosage and scoring conditions added here belong to this branch
	 * only and each INTERSECT branch starts from the caller's imprint clause. HashMap key order is
	 * not fixed, so clause order can vary without changing the result.
	 */
	private static String buildJoinClauses(int iteration, HashMap<DrugIdentifierTab, String> filters, String query, String where) {
		// Splits the colour list the same way the caller does, so color[iteration] lines up with
		// the caller's loop index. It is read only in the COLOR case.
		String[] color = filters.get(DrugIdentifierTab.COLOR) != null
				? filters.get(DrugIdentifierTab.COLOR).split(",")
				: null;
		for(DrugIdentifierTab key : filters.keySet()) {
			switch(key) {
				case COLOR: query += " INNER JOIN SPLColor c ON d.splcolorid=c.splcolorid"
							+ " AND c.splcolorcode=" + color[iteration]; break;
				case SHAPE: query += " INNER JOIN SPLShape s ON d.splshapeid=s.splshapeid"
							+ " AND s.splshapecode=" + filters.get(DrugIdentifierTab.SHAPE); break;
				case DOSAGE: where = appendWhereClause(where,
							"d.SolidDoseFormId=(" + filters.get(DrugIdentifierTab.DOSAGE) + ')'); break;
				// IFNULL turns a missing scoring id into 0, so a scoring list that includes 0 also
				// matches rows with no scoring.
				case SCORING: where = appendWhereClause(where,
							"IFNULL(d.scoringId, 0) IN (" + filters.get(DrugIdentifierTab.SCORING) + ')'); break;
			}
		}
		return query + ' ' + where;
	}

	private static String buildDrugSearchQuery(String columns, String searchText, HashMap<DrugIdentifierTab, String> filters, String orderBy) {
		StringBuilder query = new StringBuilder();

		boolean isImprintProvided = StringUtils.isNotEmpty(searchText);
		String where = "";
		// Whitespace is removed on both sides: the search "AB 12" becomes "AB12" and matches a
		// stored "A B12" once REPLACE drops its space.
		if(isImprintProvided) {
			where = appendWhereClause(where, "REPLACE(d.imprint, ' ', '')"+ " LIKE '%" + StringUtils.escapeForSql(WHITESPACE.matcher(searchText).replaceAll("")) + "%'");
		}
		// check if colour is given
		String[] colors = filters.get(DrugIdentifierTab.COLOR) != null
				? filters.get(DrugIdentifierTab.COLOR).split(",")
				: null;

		// Runs once when no colour is chosen and once per colour otherwise. For example, colours
		// "3,7" give two SELECTs joined by INTERSECT, keeping only rows produced under both
		// colours.
		for(int i = 0; i == 0 || (colors != null && i < colors.length); i++) {
			if(i == 0) {
				query.append(" SELECT ");
			} else {
				query.append(" INTERSECT SELECT ");
			}
			query.append(columns);

			String from = " FROM DrugIdentification d"
							+ " INNER JOIN Product p"
							+ " ON d.productid = p.productid"
							+ " INNER JOIN PackageVersionDrugItem pvdi"
							+ " ON d.packageId = pvdi.packageid"
							+ " AND d.packageversion = pvdi.packageversion"
							+ " AND d.drugitemid = pvdi.drugitemid";

			query.append(buildJoinClauses(i, filters, from, where));

			// Each branch carries its own GROUP BY, so aggregates such as groupCount in
			// productNameQuery are counted per group within a branch.
			query.append(
					" GROUP BY p.manufacturername,"
					+ " p.ndc9,"
					+ " p.offmarketdate,"
					+ " p.productname,"
					+ " d.packageversion,"
					+ " d.drugItemVersion");
		}

		// ORDER BY is appended once after the whole compound statement, so it orders the INTERSECT
		// result. imprintQuery passes null and does its ordering outside.
		if(StringUtils.isNotEmpty(orderBy)){
			query.append(" ORDER BY " + orderBy);
		}
		return query.toString();
	}
}

package com.valronor.elseviercp.pojo.adr;

/**
 * 
 * @Description Holds severity, incidence and onset attributes of an adverse reaction.
 * 
 *
 */
public class ReactionInfo {

	public final String severity;
	public final String incidence;
	public final String onset;

	/**
	 * severity comes in as a numeric code and is stored as its label. For example, "2" becomes
	 * "Moderate". Unknown codes become "", and non-numeric input throws NumberFormatException.
	 */
	public ReactionInfo(String severity, String incidence, String onset) {
		this.severity = AdverseReaction.getSeverityString(severity);
		this.incidence = incidence;
		this.onset = onset;
	}
	
}

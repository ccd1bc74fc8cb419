package com.valronor.elseviercp.pojo;

/**
 * Holds only column names. There are no fields and no cursor constructor.
 */
public class ProductTherapeuticConcept {

	public static final String columnProductId = "ProductId";//product id
	public static final String columnTherapeuticConceptId = "TherapeuticConceptId";//therapeutic id
	public static final String columnTherapeuticConceptTreeId = "TherapeuticConceptTreeId";//therapeutic tree id
	
}

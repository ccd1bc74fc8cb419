-- Stand-in sample content: schema and a few invented sample drugs for the app's MainDB.db (not real clinical data).
-- Format: one statement per line or block; a statement ends on a line ending in ';'. Lines starting with -- are skipped by stubs.SampleDb.
-- MonographSearch is not created here: the app builds it from the name stubs and GsTerm* tables.

-- ===== Monographs =====
CREATE TABLE Monograph (CpNum INTEGER, MonographType INTEGER, Type INTEGER, Name TEXT, Description TEXT, DoseLimits TEXT,
  Hepatic TEXT, Renal TEXT, Pharmacokinetic TEXT, Pregnancy TEXT, Lactation TEXT, MechanismOfAction TEXT, DescriptionNonHtml TEXT);
CREATE TABLE MonographGenericNameStub (CpNum INTEGER, GenericNameStub TEXT);
CREATE TABLE BrandedNameStub (CpNum INTEGER, BrandedNameStubName TEXT, GenericNameStub TEXT);
CREATE TABLE MonographClassification (CpNum INTEGER, ConceptName TEXT, Parent1 TEXT, Parent2 TEXT, Parent3 TEXT,
  Parent4 TEXT, Parent5 TEXT, Parent6 TEXT);
CREATE TABLE MonographConfusedDrugName (CpNum INTEGER, ConfusedDrugName TEXT, Confused_CpNum INTEGER);
CREATE TABLE MonographAdditionalInfo (CpNum INTEGER, HasMedGuides INTEGER, HasRems INTEGER);
CREATE TABLE MonoMenuType (Id INTEGER, MonoType INTEGER);
CREATE TABLE MonoMenuItem (Id INTEGER, Description TEXT);
CREATE TABLE MonoMenuMap (MenuTypeId INTEGER, MenuItemId INTEGER, SortOrder INTEGER);
CREATE TABLE MonoInte (CpNum INTEGER, InteractionText TEXT);
CREATE TABLE MonoAdminDetail (CpNum INTEGER, MonographType INTEGER, RouteName TEXT, RouteDetail TEXT);
CREATE TABLE MonographPharmacokineticRouteSpecific (CpNum INTEGER, MonographType INTEGER, Name TEXT, SpecificContent TEXT);
CREATE TABLE MonographPharmacokineticSpecificPopulation (CpNum INTEGER, MonographType INTEGER, Name TEXT, SpecificContent TEXT);
CREATE TABLE MonographIvCompatibility (CpNum INTEGER, Agent1 TEXT, Agent2 TEXT, Solution TEXT, CompatibilityCode TEXT, ResultType TEXT);
CREATE TABLE MonographIVCompatibilityProduct (CpNum INTEGER, Description TEXT);

-- ===== Terms: indications, contraindications, adverse reactions =====
CREATE TABLE GsTerm (GsTermId INTEGER, Name TEXT);
CREATE TABLE GsTermIndi (GsTermId INTEGER, CpNum INTEGER);
CREATE TABLE GsTermCont (GsTermId INTEGER, CpNum INTEGER, MonographType INTEGER, IsAbsolute INTEGER, IsBlackBox INTEGER);
CREATE TABLE GsTermAdve (GsTermId INTEGER, CpNum INTEGER, MonographType INTEGER, Onset TEXT);
CREATE TABLE AdveIncidence (CpNum INTEGER, GsTermId INTEGER, MonographType INTEGER, IncidenceTag TEXT, Severity INTEGER NOT NULL);
CREATE TABLE MonographAdverseReaction (CpNum INTEGER, GsTermId INTEGER, MonographType INTEGER, Description TEXT);
CREATE TABLE MonoIndi (IndicationSectionId INTEGER, ParentIndicationSectionId INTEGER, CpNum INTEGER, MonographType INTEGER,
  Heading TEXT, Notes TEXT, SortOrder INTEGER);
CREATE TABLE MonoIndiGsTerm (IndicationSectionId INTEGER, GsTermId INTEGER, IsOffLabel INTEGER);
CREATE TABLE MonoIndiRoute (IndicationRouteSectionId INTEGER, IndicationSectionId INTEGER, Heading TEXT);
CREATE TABLE MonoIndiRouteAge (IndicationRouteSectionId INTEGER, Heading TEXT, AbbreviatedDescription TEXT, SortOrder INTEGER);

-- ===== Products, packages, drug identification, photos =====
CREATE TABLE Product (ProductId INTEGER, CpNum INTEGER, GpcId INTEGER, ProductName TEXT, ProductNameLong TEXT, GenericProductName TEXT,
  OffMarketDate TEXT, ManufacturerName TEXT, LegendStatus TEXT, DeaClassification TEXT, Trimester1 TEXT, Trimester2 TEXT,
  Trimester3 TEXT, DesiStatus TEXT, NDC9 TEXT, ISMPName TEXT);
CREATE TABLE TherapeuticConcept (TherapeuticConceptId INTEGER, ConceptName TEXT);
CREATE TABLE ProductTherapeuticConcept (ProductId INTEGER, TherapeuticConceptId INTEGER, TherapeuticConceptTreeId INTEGER);
CREATE TABLE Classification (ProductId INTEGER, CpNum INTEGER, ConceptName TEXT, Parent1 TEXT, Parent2 TEXT, Parent3 TEXT,
  Parent4 TEXT, Parent5 TEXT, Parent6 TEXT);
CREATE TABLE ProductTherapeuticEquivalence (ProductID INTEGER, EquivalenceCode TEXT, EquivalenceDescription TEXT);
CREATE TABLE ProductStorage (ProductID INTEGER, StorageID INTEGER, StorageConcept TEXT);
CREATE TABLE PregnancyRiskCode (PregnancyRiskCodeId TEXT, Description TEXT);
CREATE TABLE Package (PackageId INTEGER, Version INTEGER, ProductId INTEGER, PackageVersionDescription TEXT, NDC10 TEXT, NDC11 TEXT,
  UPC TEXT, NotSplittable INTEGER, Dilution TEXT, OffMarketDate TEXT);
CREATE TABLE PackageVersionDrugItem (PackageId INTEGER, PackageVersion INTEGER, DrugItemId INTEGER, DrugItemVersion INTEGER,
  DrugItemVersionDescription TEXT);
CREATE TABLE DrugItemAttribute (DrugItemId INTEGER, IngredientId INTEGER, IngredientOrder INTEGER, Type TEXT, Value TEXT);
CREATE TABLE Photo (Id INTEGER, Version INTEGER, Type TEXT, Filename TEXT);
CREATE TABLE Photo_Image_Resized (Filename TEXT, Version INTEGER, ImageData BLOB);
CREATE TABLE DrugIdentification (ProductId INTEGER, PackageId INTEGER, PackageVersion INTEGER, DrugItemId INTEGER, DrugItemVersion INTEGER,
  Imprint TEXT, SolidDoseFormId INTEGER, SPLColorId INTEGER, SPLShapeId INTEGER, ScoringId INTEGER);
CREATE TABLE SPLColor (SPLColorId INTEGER, SPLColorCode TEXT, SPLColor TEXT);
CREATE TABLE SPLShape (SPLShapeId INTEGER, SPLShapeCode TEXT, SPLShape TEXT);

-- ===== Interactions =====
CREATE TABLE InteractionSearch (Name TEXT, GpcId INTEGER);
CREATE TABLE DrugInteractionMapV2 (DrugInteractionId INTEGER, DrugInteractClassId1 INTEGER, DrugInteractClassId2 INTEGER, GpcId1 INTEGER, GpcId2 INTEGER);
CREATE TABLE DrugInteraction (DrugInteractionId INTEGER, SeverityRanking INTEGER, SeverityText TEXT, DocumentationRanking INTEGER,
  DocumentationText TEXT, ForwardObservationText TEXT, InverseObservationText TEXT, ProfessionalNotes TEXT, ConsumerNotes TEXT);
CREATE TABLE DrugInteractionClass (DrugInteractClassId INTEGER, DrugInteractClassName TEXT);
CREATE TABLE DrugInteractionClinicalManagement (DrugInteractionId INTEGER, ClinicalManagementText TEXT);
CREATE TABLE LifestyleInteraction (LifestyleId INTEGER, ConceptId INTEGER, SeverityRanking INTEGER, SeverityText TEXT,
  DocumentationRanking INTEGER, DocumentationText TEXT, ProfessionalNotes TEXT, ConsumerNotes TEXT);
CREATE TABLE LifestyleConceptMap (ConceptId INTEGER, ConceptName TEXT, CpConceptId INTEGER, CpConceptName TEXT);
CREATE TABLE LifestyleInteractionMapV2 (LifestyleId INTEGER, LifestyleName TEXT, IngredientId INTEGER, GpcId INTEGER);
CREATE TABLE LifestyleInteractionClinicalManagement (LifestyleId INTEGER, ConceptId INTEGER, ClinicalManagementText TEXT);

-- ===== Indexes the app reindexes (DatabaseManager.rebuildIndexes) =====
CREATE INDEX DDIInteractions ON DrugInteractionMapV2 (GpcId1, GpcId2);
CREATE INDEX LDIInteractions ON LifestyleInteractionMapV2 (GpcId);
CREATE INDEX DuplicateProductIndex ON Product (ProductName, ManufacturerName, NDC9, OffMarketDate);
CREATE INDEX idx_AdveIncidence ON AdveIncidence (CpNum, GsTermId, MonographType);

-- ===================================================================
-- Sample rows. CpNum 1 Amoxicillin (adult 0 + pediatric 1), 2 Warfarin, 3 Lisinopril, 4 Ibuprofen (adult 0).
-- Brand names, manufacturers and NDCs are invented.
-- ===================================================================

INSERT INTO Monograph VALUES
(1, 0, 1, 'Amoxicillin', '<p><b>Amoxicillin</b> is an oral aminopenicillin antibiotic (sample text).</p>', '<p>Adults: max 3 g/day PO (sample).</p>', '<p>No dosage adjustment needed.</p>', '<p>CrCl less than 30 mL/minute: do not use the 875 mg tablet (sample).</p>', '<p>Well absorbed orally; half-life about 1 hour (sample).</p>', '<p>Generally considered safe in pregnancy (sample).</p>', '<p>Excreted in breast milk in small amounts (sample).</p>', '<p>Inhibits bacterial cell wall synthesis by binding penicillin-binding proteins (sample).</p>', 'Amoxicillin is an oral aminopenicillin antibiotic (sample text).'),
(1, 1, 1, 'Amoxicillin', '<p><b>Amoxicillin</b> for children (sample text).</p>', '<p>Children: max 90 mg/kg/day PO (sample).</p>', '<p>No dosage adjustment needed.</p>', '<p>Reduce dose in severe renal impairment (sample).</p>', '<p>Pediatric half-life about 1 to 1.5 hours (sample).</p>', NULL, NULL, '<p>Inhibits bacterial cell wall synthesis (sample).</p>', 'Amoxicillin for children (sample text).'),
(2, 0, 1, 'Warfarin', '<p><b>Warfarin</b> is an oral vitamin K antagonist anticoagulant (sample text).</p>', '<p>Dose by INR; no fixed maximum (sample).</p>', '<p>Use lower initial doses in hepatic impairment (sample).</p>', '<p>No adjustment; monitor INR closely (sample).</p>', '<p>Highly protein bound; half-life 20 to 60 hours (sample).</p>', '<p>Contraindicated in pregnancy except in some patients with mechanical heart valves (sample).</p>', '<p>Not detected in breast milk (sample).</p>', '<p>Inhibits vitamin K epoxide reductase, lowering clotting factors II, VII, IX and X (sample).</p>', 'Warfarin is an oral vitamin K antagonist anticoagulant (sample text).'),
(3, 0, 1, 'Lisinopril', '<p><b>Lisinopril</b> is an oral ACE inhibitor (sample text).</p>', '<p>Adults: max 80 mg/day PO (sample).</p>', '<p>No adjustment needed.</p>', '<p>CrCl 10 to 30 mL/minute: start at 5 mg/day (sample).</p>', '<p>Not metabolized; excreted unchanged in urine (sample).</p>', '<p>Fetal toxicity: stop as soon as pregnancy is detected (sample).</p>', '<p>Unknown whether excreted in breast milk (sample).</p>', '<p>Inhibits angiotensin-converting enzyme (sample).</p>', 'Lisinopril is an oral ACE inhibitor (sample text).'),
(4, 0, 1, 'Ibuprofen', '<p><b>Ibuprofen</b> is an oral nonsteroidal anti-inflammatory drug (sample text).</p>', '<p>Adults: max 3200 mg/day PO (sample).</p>', '<p>Use with caution (sample).</p>', '<p>Avoid in advanced renal disease (sample).</p>', '<p>Rapidly absorbed; half-life about 2 hours (sample).</p>', '<p>Avoid at 30 weeks gestation and later (sample).</p>', '<p>Compatible with breast-feeding (sample).</p>', '<p>Reversibly inhibits cyclooxygenase-1 and -2 (sample).</p>', 'Ibuprofen is an oral nonsteroidal anti-inflammatory drug (sample text).');

INSERT INTO MonographGenericNameStub VALUES (1, 'Amoxicillin'), (2, 'Warfarin'), (3, 'Lisinopril'), (4, 'Ibuprofen');

INSERT INTO BrandedNameStub VALUES
(1, 'Amoxisamp', 'Amoxicillin'),
(2, 'Warfasamp', 'Warfarin'),
(3, 'Lisisamp', 'Lisinopril'),
(4, 'Ibusamp', 'Ibuprofen');

INSERT INTO MonographClassification VALUES
(1, 'Aminopenicillins', 'Anti-infectives', 'Antibacterials', 'Penicillins', NULL, NULL, NULL),
(2, 'Coumarin anticoagulants', 'Blood modifiers', 'Anticoagulants', NULL, NULL, NULL, NULL),
(3, 'ACE inhibitors', 'Cardiovascular agents', 'Antihypertensives', 'Renin-angiotensin agents', NULL, NULL, NULL),
(4, 'Propionic acid derivatives', 'Analgesics', 'Nonsteroidal anti-inflammatory drugs', NULL, NULL, NULL, NULL);

INSERT INTO MonographConfusedDrugName VALUES (2, 'Lisisamp', 3), (3, 'Warfasamp', 2);

INSERT INTO MonographAdditionalInfo VALUES (1, 0, 0), (2, 1, 0), (3, 0, 0), (4, 1, 1);

INSERT INTO MonoMenuType VALUES (1, 1);

INSERT INTO MonoMenuItem VALUES
(24, 'How Supplied'),
(4, 'Dosing Guidelines'),
(8, 'Interactions'),
(6, 'Contraindications/Precautions'),
(9, 'Adverse Reactions'),
(5, 'Administration'),
(16, 'IV Compatibility'),
(3, 'Pharmacokinetics'),
(2, 'Mechanism of Action'),
(7, 'Pregnancy/Breast-feeding'),
(11, 'Sample item the app filters out');

INSERT INTO MonoMenuMap VALUES
(1, 24, 1), (1, 4, 2), (1, 8, 3), (1, 6, 4), (1, 9, 5), (1, 5, 6), (1, 16, 7), (1, 3, 8), (1, 2, 9), (1, 7, 10), (1, 11, 11);

INSERT INTO MonoInte VALUES
(1, '<p>Probenecid may increase amoxicillin levels. Amoxicillin may increase the INR in patients taking warfarin (sample).</p>'),
(2, '<p>Many drugs alter warfarin response, including NSAIDs such as ibuprofen and some antibiotics (sample).</p>'),
(3, '<p>NSAIDs may reduce the antihypertensive effect of lisinopril (sample).</p>'),
(4, '<p>Ibuprofen increases bleeding risk with anticoagulants (sample).</p>');

INSERT INTO MonoAdminDetail VALUES
(1, 0, 'Oral Administration', '<p>May be taken with or without food (sample).</p>'),
(1, 0, 'Oral Liquid Formulations', '<p>Shake the suspension well before each use (sample).</p>'),
(1, 1, 'Oral Liquid Formulations', '<p>Use a calibrated measuring device (sample).</p>'),
(2, 0, 'Oral Administration', '<p>Take at the same time each day (sample).</p>'),
(3, 0, 'Oral Administration', '<p>May be taken with or without food (sample).</p>'),
(4, 0, 'Oral Administration', '<p>Take with food or milk to reduce stomach upset (sample).</p>');

INSERT INTO MonographPharmacokineticRouteSpecific VALUES
(1, 0, 'Oral Route', '<p>Bioavailability about 90 percent; peak in 1 to 2 hours (sample).</p>'),
(1, 1, 'Oral Route', '<p>Peak concentration in 1 to 2 hours in children (sample).</p>'),
(2, 0, 'Oral Route', '<p>Completely absorbed; peak in 4 hours (sample).</p>'),
(3, 0, 'Oral Route', '<p>About 25 percent absorbed; peak in 7 hours (sample).</p>'),
(4, 0, 'Oral Route', '<p>Peak in 1 to 2 hours (sample).</p>');

INSERT INTO MonographPharmacokineticSpecificPopulation VALUES
(1, 0, 'Renal Impairment', '<p>Half-life is prolonged in renal impairment (sample).</p>'),
(2, 0, 'Geriatric', '<p>Older adults may need lower doses (sample).</p>'),
(3, 0, 'Renal Impairment', '<p>Accumulates when CrCl is below 30 mL/minute (sample).</p>');

INSERT INTO MonographIVCompatibilityProduct VALUES (1, 'Amoxicillin'), (1, 'Heparin');

INSERT INTO MonographIvCompatibility VALUES
(1, 'Amoxicillin', 'Heparin', NULL, 'C', 'Ysite'),
(1, 'Amoxicillin', 'Gentamicin', NULL, 'I', 'Ysite'),
(1, 'Amoxicillin', NULL, 'Sodium chloride 0.9%', 'C', 'Soln'),
(1, 'Amoxicillin', NULL, 'Dextrose 5%', 'I', 'Soln'),
(1, 'Amoxicillin', 'Metronidazole', NULL, 'C', 'Admix'),
(1, 'Amoxicillin', 'Metronidazole', NULL, 'I', 'Admix'),
(1, 'Amoxicillin', 'Lidocaine', NULL, 'C', 'Syr');

INSERT INTO GsTerm VALUES
(100, 'Otitis media'),
(101, 'Pharyngitis'),
(102, 'Lyme disease'),
(103, 'Atrial fibrillation'),
(104, 'Venous thromboembolism'),
(105, 'Hypertension'),
(106, 'Heart failure'),
(107, 'Pain'),
(108, 'Fever'),
(109, 'Diabetic nephropathy'),
(200, 'Penicillin hypersensitivity'),
(201, 'Infectious mononucleosis'),
(202, 'Bleeding'),
(203, 'Pregnancy'),
(204, 'Angioedema'),
(205, 'Renal impairment'),
(206, 'GI bleeding'),
(207, 'Coronary artery bypass graft surgery'),
(300, 'Diarrhea'),
(301, 'Nausea'),
(302, 'Rash'),
(303, 'Anaphylaxis'),
(304, 'Hemorrhage'),
(305, 'Cough'),
(306, 'Hyperkalemia'),
(307, 'Dizziness'),
(308, 'Headache'),
(309, 'Stevens-Johnson syndrome');

INSERT INTO GsTermIndi VALUES
(100, 1), (101, 1), (102, 1), (103, 2), (104, 2), (105, 3), (106, 3), (109, 3), (107, 4), (108, 4);

-- IsAbsolute 1 = contraindication, 0 = precaution; IsBlackBox 1 = boxed warning.
INSERT INTO GsTermCont VALUES
(200, 1, 0, 1, 0), (201, 1, 0, 0, 0), (205, 1, 0, 0, 0),
(200, 1, 1, 1, 0), (201, 1, 1, 0, 0),
(202, 2, 0, 1, 1), (203, 2, 0, 1, 0), (205, 2, 0, 0, 0),
(204, 3, 0, 1, 0), (203, 3, 0, 1, 1), (205, 3, 0, 0, 0),
(207, 4, 0, 1, 1), (206, 4, 0, 0, 1), (205, 4, 0, 0, 0);

-- Onset: Rapid, Early, Delayed. IncidenceTag: Common, Infrequent, Rare, Unknown. Severity: 1 Mild, 2 Moderate, 3 Severe.
INSERT INTO GsTermAdve VALUES
(300, 1, 0, 'Early'), (301, 1, 0, 'Early'), (302, 1, 0, 'Delayed'), (303, 1, 0, 'Rapid'), (309, 1, 0, 'Delayed'),
(300, 1, 1, 'Early'), (302, 1, 1, 'Delayed'),
(304, 2, 0, 'Delayed'), (301, 2, 0, 'Early'), (302, 2, 0, 'Delayed'),
(305, 3, 0, 'Delayed'), (307, 3, 0, 'Early'), (306, 3, 0, 'Delayed'), (204, 3, 0, 'Rapid'),
(308, 4, 0, 'Early'), (301, 4, 0, 'Early'), (304, 4, 0, 'Delayed');

INSERT INTO AdveIncidence VALUES
(1, 300, 0, 'Common', 1), (1, 301, 0, 'Common', 1), (1, 302, 0, 'Infrequent', 2), (1, 303, 0, 'Rare', 3), (1, 309, 0, 'Rare', 3),
(1, 300, 1, 'Common', 1), (1, 302, 1, 'Common', 2),
(2, 304, 0, 'Common', 3), (2, 301, 0, 'Unknown', 1), (2, 302, 0, 'Rare', 2),
(3, 305, 0, 'Common', 1), (3, 307, 0, 'Common', 1), (3, 306, 0, 'Infrequent', 2), (3, 204, 0, 'Rare', 3),
(4, 308, 0, 'Common', 1), (4, 301, 0, 'Common', 1), (4, 304, 0, 'Rare', 3);

INSERT INTO MonographAdverseReaction VALUES
(1, 300, 0, '<p>Diarrhea is the most frequent adverse reaction to amoxicillin (sample).</p>'),
(1, 301, 0, '<p>Nausea was reported in clinical trials (sample).</p>'),
(1, 302, 0, '<p>Maculopapular rash may occur, especially with mononucleosis (sample).</p>'),
(1, 303, 0, '<p>Serious hypersensitivity reactions have been reported (sample).</p>'),
(1, 309, 0, '<p>Severe skin reactions are rare (sample).</p>'),
(1, 300, 1, '<p>Diarrhea is common in children (sample).</p>'),
(1, 302, 1, '<p>Rash is common in children (sample).</p>'),
(2, 304, 0, '<p>Bleeding is the main risk of warfarin therapy (sample).</p>'),
(2, 301, 0, '<p>Nausea has been reported (sample).</p>'),
(2, 302, 0, '<p>Skin necrosis and rash are rare (sample).</p>'),
(3, 305, 0, '<p>A dry persistent cough may occur (sample).</p>'),
(3, 307, 0, '<p>Dizziness is common at the start of therapy (sample).</p>'),
(3, 306, 0, '<p>Serum potassium may rise (sample).</p>'),
(3, 204, 0, '<p>Angioedema of the face and airway may be life-threatening (sample).</p>'),
(4, 308, 0, '<p>Headache has been reported (sample).</p>'),
(4, 301, 0, '<p>Take with food to reduce nausea (sample).</p>'),
(4, 304, 0, '<p>GI bleeding may occur without warning (sample).</p>');

-- Root sections have a NULL parent; sub-indications point to their root and are ordered by SortOrder.
INSERT INTO MonoIndi VALUES
(10, NULL, 1, 0, 'For the treatment of otitis media', '<p>Notes on otitis media (sample).</p>', 1),
(11, 10, 1, 0, 'For acute otitis media caused by susceptible organisms', '<p>Use high-dose therapy in some cases (sample).</p>', 1),
(12, 10, 1, 0, 'For recurrent otitis media', NULL, 2),
(13, NULL, 1, 0, 'For the treatment of pharyngitis', '<p>Treat for 10 days (sample).</p>', 2),
(14, NULL, 1, 0, 'For the treatment of early Lyme disease', '<p>Off-label use (sample).</p>', 3),
(20, NULL, 1, 1, 'For the treatment of otitis media in children', NULL, 1),
(21, 20, 1, 1, 'For acute otitis media in infants and children', NULL, 1),
(22, NULL, 1, 1, 'For the treatment of early Lyme disease in children', '<p>Off-label use (sample).</p>', 2),
(30, NULL, 2, 0, 'For stroke prevention in atrial fibrillation', NULL, 1),
(31, NULL, 2, 0, 'For venous thromboembolism', NULL, 2),
(32, 31, 2, 0, 'For the treatment of deep venous thrombosis', NULL, 1),
(33, 31, 2, 0, 'For prophylaxis after hip replacement surgery', NULL, 2),
(40, NULL, 3, 0, 'For the treatment of hypertension', NULL, 1),
(41, NULL, 3, 0, 'For the treatment of heart failure', NULL, 2),
(42, NULL, 3, 0, 'For diabetic nephropathy', '<p>Off-label use (sample).</p>', 3),
(50, NULL, 4, 0, 'For the relief of mild to moderate pain', NULL, 1),
(51, NULL, 4, 0, 'For the reduction of fever', NULL, 2);

INSERT INTO MonoIndiGsTerm VALUES
(10, 100, 0), (13, 101, 0), (14, 102, 1),
(20, 100, 0), (22, 102, 1),
(30, 103, 0), (31, 104, 0),
(40, 105, 0), (41, 106, 0), (42, 109, 1),
(50, 107, 0), (51, 108, 0);

INSERT INTO MonoIndiRoute VALUES
(1000, 10, 'Oral dosage'), (1001, 11, 'Oral dosage'), (1002, 13, 'Oral dosage'), (1003, 14, 'Oral dosage'),
(1004, 20, 'Oral dosage'), (1005, 22, 'Oral dosage'),
(1006, 30, 'Oral dosage'), (1007, 31, 'Oral dosage'),
(1008, 40, 'Oral dosage'), (1009, 41, 'Oral dosage'), (1010, 42, 'Oral dosage'),
(1011, 50, 'Oral dosage'), (1012, 51, 'Oral dosage');

INSERT INTO MonoIndiRouteAge VALUES
(1000, 'Adults', '<p>500 mg PO every 12 hours for 10 days (sample).</p>', 1),
(1000, 'Geriatric', '<p>See adult dosage (sample).</p>', 2),
(1001, 'Adults', '<p>875 mg PO every 12 hours (sample).</p>', 1),
(1002, 'Adults', '<p>500 mg PO every 12 hours for 10 days (sample).</p>', 1),
(1003, 'Adults', '<p>500 mg PO three times daily for 14 to 21 days (sample).</p>', 1),
(1004, 'Children', '<p>80 to 90 mg/kg/day PO divided every 12 hours (sample).</p>', 1),
(1004, 'Infants', '<p>30 mg/kg/day PO divided every 12 hours (sample).</p>', 2),
(1005, 'Children', '<p>50 mg/kg/day PO divided three times daily (sample).</p>', 1),
(1006, 'Adults', '<p>Adjust dose to a target INR of 2 to 3 (sample).</p>', 1),
(1007, 'Adults', '<p>Start 5 mg PO once daily, then adjust to INR (sample).</p>', 1),
(1008, 'Adults', '<p>10 mg PO once daily; usual range 20 to 40 mg/day (sample).</p>', 1),
(1009, 'Adults', '<p>2.5 to 5 mg PO once daily (sample).</p>', 1),
(1010, 'Adults', '<p>10 to 20 mg PO once daily (sample).</p>', 1),
(1011, 'Adults', '<p>200 to 400 mg PO every 4 to 6 hours as needed (sample).</p>', 1),
(1012, 'Adults', '<p>200 to 400 mg PO every 4 to 6 hours as needed (sample).</p>', 1);

-- ===== Products =====
-- 1003 and 1004 are identical (name, manufacturer, NDC9, OffMarketDate) for the duplicates screen; 1006 is off market; 1008 has no monograph.
INSERT INTO Product VALUES
(1001, 1, 5001, 'Amoxisamp', 'Amoxisamp 500 mg oral capsule', 'Amoxicillin 500 mg oral capsule', NULL, 'Sample Pharma Inc', 'Rx', 'Not Applicable', 'B', 'B', 'B', 'Non-DESI', '50001-0101', NULL),
(1002, 1, 5002, 'Amoxicillin', 'Amoxicillin 250 mg/5 mL powder for oral suspension', 'Amoxicillin 250 mg/5 mL powder for oral suspension', NULL, 'Demo Generics LLC', 'Rx', 'Not Applicable', 'B', 'B', 'B', 'Non-DESI', '50002-0202', NULL),
(1003, 2, 5003, 'Warfasamp', 'Warfasamp 5 mg oral tablet', 'Warfarin sodium 5 mg oral tablet', NULL, 'Sample Pharma Inc', 'Rx', 'Not Applicable', 'X', 'X', 'X', 'Non-DESI', '50001-0303', 'Warfasamp'),
(1004, 2, 5003, 'Warfasamp', 'Warfasamp 5 mg oral tablet, unit dose', 'Warfarin sodium 5 mg oral tablet', NULL, 'Sample Pharma Inc', 'Rx', 'Not Applicable', 'X', 'X', 'X', 'Non-DESI', '50001-0303', 'Warfasamp'),
(1005, 3, 5004, 'Lisisamp', 'Lisisamp 10 mg oral tablet', 'Lisinopril 10 mg oral tablet', NULL, 'Demo Generics LLC', 'Rx', 'Not Applicable', 'D', 'D', 'D', 'Non-DESI', '50002-0404', NULL),
(1006, 3, 5004, 'Lisisamp', 'Lisisamp 10 mg oral tablet', 'Lisinopril 10 mg oral tablet', '2019-06-30', 'Old Labs Co', 'Rx', 'Not Applicable', 'D', 'D', 'D', 'Non-DESI', '50003-0404', NULL),
(1007, 4, 5005, 'Ibusamp', 'Ibusamp 200 mg oral tablet', 'Ibuprofen 200 mg oral tablet', NULL, 'Demo Generics LLC', 'OTC', 'Not Applicable', 'C', 'C', 'D', 'Non-DESI', '50002-0505', NULL),
(1008, 9, 5006, 'Vitamin D3', 'Vitamin D3 1000 unit oral tablet', 'Cholecalciferol 1000 unit oral tablet', NULL, 'Sample Pharma Inc', 'OTC', 'Not Applicable', NULL, NULL, NULL, 'Non-DESI', '50001-0606', NULL);

INSERT INTO TherapeuticConcept VALUES
(7001, 'Penicillins'), (7002, 'Coumarin anticoagulants'), (7003, 'ACE inhibitors'), (7004, 'Nonsteroidal anti-inflammatory drugs'), (7005, 'Vitamins');

INSERT INTO ProductTherapeuticConcept VALUES
(1001, 7001, 1), (1002, 7001, 1), (1003, 7002, 2), (1004, 7002, 2), (1005, 7003, 3), (1006, 7003, 3), (1007, 7004, 4), (1008, 7005, 5);

INSERT INTO Classification VALUES
(1001, 1, 'Aminopenicillins', 'Anti-infectives', 'Antibacterials', 'Penicillins', NULL, NULL, NULL),
(1002, 1, 'Aminopenicillins', 'Anti-infectives', 'Antibacterials', 'Penicillins', NULL, NULL, NULL),
(1003, 2, 'Coumarin anticoagulants', 'Blood modifiers', 'Anticoagulants', NULL, NULL, NULL, NULL),
(1004, 2, 'Coumarin anticoagulants', 'Blood modifiers', 'Anticoagulants', NULL, NULL, NULL, NULL),
(1005, 3, 'ACE inhibitors', 'Cardiovascular agents', 'Antihypertensives', NULL, NULL, NULL, NULL),
(1006, 3, 'ACE inhibitors', 'Cardiovascular agents', 'Antihypertensives', NULL, NULL, NULL, NULL),
(1007, 4, 'Propionic acid derivatives', 'Analgesics', 'Nonsteroidal anti-inflammatory drugs', NULL, NULL, NULL, NULL),
(1008, 9, 'Vitamin D', 'Nutritional products', 'Vitamins', NULL, NULL, NULL, NULL);

INSERT INTO ProductTherapeuticEquivalence VALUES
(1001, 'AB', 'Therapeutically equivalent (sample)'),
(1003, 'AB', 'Therapeutically equivalent (sample)'),
(1005, 'AB', 'Therapeutically equivalent (sample)'),
(1007, 'NA', 'Not rated (sample)');

INSERT INTO ProductStorage VALUES
(1001, 1, 'Store at 20 to 25 degrees C'),
(1002, 1, 'Store dry powder at 20 to 25 degrees C'),
(1002, 2, 'Refrigerate after reconstitution; discard after 14 days'),
(1003, 1, 'Store at 20 to 25 degrees C; protect from light'),
(1004, 1, 'Store at 20 to 25 degrees C; protect from light'),
(1005, 1, 'Store at 20 to 25 degrees C'),
(1007, 1, 'Store at 20 to 25 degrees C');

INSERT INTO PregnancyRiskCode VALUES
('B', 'No evidence of risk in humans (sample)'),
('C', 'Risk cannot be ruled out (sample)'),
('D', 'Positive evidence of risk (sample)'),
('X', 'Contraindicated in pregnancy (sample)');

INSERT INTO Package VALUES
(2001, 1, 1001, 'Bottle, 30 capsules', '5000101011', '50001010130', '350001010136', 0, NULL, NULL),
(2002, 1, 1002, 'Bottle, 100 mL after reconstitution', '5000202021', '50002020210', NULL, 1, 'Add 78 mL water', NULL),
(2003, 1, 1003, 'Bottle, 100 tablets', '5000103031', '50001030310', '350001030318', 0, NULL, NULL),
(2004, 1, 1004, 'Carton, 10 x 10 unit-dose tablets', '5000103032', '50001030320', NULL, 0, NULL, NULL),
(2005, 1, 1005, 'Bottle, 90 tablets', '5000204041', '50002040490', NULL, 0, NULL, NULL),
(2006, 1, 1006, 'Bottle, 30 tablets', '5000304041', '50003040430', NULL, 0, NULL, '2019-06-30'),
(2007, 1, 1007, 'Bottle, 50 tablets', '5000205051', '50002050550', NULL, 0, NULL, NULL),
(2008, 1, 1008, 'Bottle, 100 tablets', '5000106061', '50001060610', NULL, 0, NULL, NULL);

INSERT INTO PackageVersionDrugItem VALUES
(2001, 1, 3001, 1, 'Pink and white capsule imprinted AXS 500'),
(2002, 1, 3002, 1, 'White powder for pink suspension'),
(2003, 1, 3003, 1, 'Orange round scored tablet imprinted WS 5'),
(2004, 1, 3004, 1, 'Orange round scored tablet imprinted WS 5, unit dose'),
(2005, 1, 3005, 1, 'Yellow oval tablet imprinted LS 10'),
(2006, 1, 3006, 1, 'White round tablet imprinted OL 10'),
(2007, 1, 3007, 1, 'Brown round tablet imprinted IBS 200'),
(2008, 1, 3008, 1, 'White round tablet imprinted D3S');

-- Type A = active ingredient, I = inactive; other types (M imprint, C colour, S shape) are stored but not shown by the app.
INSERT INTO DrugItemAttribute VALUES
(3001, 801, 1, 'A', 'Amoxicillin 500 mg'), (3001, 850, 2, 'I', 'Gelatin'), (3001, 851, 3, 'I', 'Magnesium stearate'),
(3001, NULL, 4, 'M', 'AXS 500'), (3001, NULL, 5, 'C', 'PINK'), (3001, NULL, 6, 'S', 'CAPSULE'),
(3002, 801, 1, 'A', 'Amoxicillin 250 mg/5 mL'), (3002, 852, 2, 'I', 'Sucrose'),
(3003, 802, 1, 'A', 'Warfarin sodium 5 mg'), (3003, 853, 2, 'I', 'Lactose'),
(3004, 802, 1, 'A', 'Warfarin sodium 5 mg'), (3004, 853, 2, 'I', 'Lactose'),
(3005, 803, 1, 'A', 'Lisinopril 10 mg'), (3005, 854, 2, 'I', 'Mannitol'),
(3006, 803, 1, 'A', 'Lisinopril 10 mg'),
(3007, 804, 1, 'A', 'Ibuprofen 200 mg'), (3007, 855, 2, 'I', 'Corn starch'),
(3008, 805, 1, 'A', 'Cholecalciferol 1000 units');

-- SolidDoseFormId 1 tablet, 2 capsule. ScoringId 3,4,5 scored; NULL,0,1,2 unscored (the app's IN (NULL,...) never matches NULL).
-- A two-colour item has one row per colour (the app INTERSECTs per colour): the Amoxisamp capsule is pink and white.
INSERT INTO SPLColor VALUES (1, 'C48325', 'WHITE'), (2, 'C48331', 'ORANGE'), (3, 'C48330', 'YELLOW'), (4, 'C48328', 'PINK'), (5, 'C48332', 'BROWN');
INSERT INTO SPLShape VALUES (1, 'C48348', 'ROUND'), (2, 'C48336', 'CAPSULE'), (3, 'C48345', 'OVAL');

INSERT INTO DrugIdentification VALUES
(1001, 2001, 1, 3001, 1, 'AXS 500', 2, 4, 2, 1),
(1001, 2001, 1, 3001, 1, 'AXS 500', 2, 1, 2, 1),
(1003, 2003, 1, 3003, 1, 'WS 5', 1, 2, 1, 4),
(1004, 2004, 1, 3004, 1, 'WS 5', 1, 2, 1, 4),
(1005, 2005, 1, 3005, 1, 'LS 10', 1, 3, 3, 0),
(1006, 2006, 1, 3006, 1, 'OL 10', 1, 1, 1, NULL),
(1007, 2007, 1, 3007, 1, 'IBS 200', 1, 5, 1, 1),
(1008, 2008, 1, 3008, 1, 'D3S', 1, 1, 1, 2);

-- Type P = package photo (Id = PackageId), D = drug-item photo (Id = DrugItemId).
INSERT INTO Photo VALUES
(2001, 1, 'P', 'amoxisamp_pkg.png'),
(3001, 1, 'D', 'amoxisamp_cap.png'),
(3003, 1, 'D', 'warfasamp_5mg.png'),
(2004, 1, 'P', 'warfasamp_unitdose.png'),
(3005, 1, 'D', 'lisisamp_10mg.png'),
(2005, 1, 'P', 'lisisamp_bottle.png'),
(3007, 1, 'D', 'ibusamp_200mg.png');

INSERT INTO Photo_Image_Resized VALUES
('amoxisamp_pkg.png', 1, X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC0000000F4944415478DA63F88003300C2D090054E2B401054666990000000049454E44AE426082'),
('amoxisamp_cap.png', 1, X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC000000114944415478DA63F8306D0B56C430B42400BD018E81452A8BA20000000049454E44AE426082'),
('warfasamp_5mg.png', 1, X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC000000114944415478DA6338A1A18115310C2D0900825D4601176289750000000049454E44AE426082'),
('warfasamp_unitdose.png', 1, X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC0000000F4944415478DA63988603300C2D0900F54D7081A07C35850000000049454E44AE426082'),
('lisisamp_10mg.png', 1, X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC000000114944415478DA637876C9062B62185A120002277D01FF8B08C10000000049454E44AE426082'),
('lisisamp_bottle.png', 1, X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC0000000F4944415478DA63F88003300C2D090054E2B401054666990000000049454E44AE426082'),
('ibusamp_200mg.png', 1, X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC000000114944415478DA63B0893A8115310C2D09000DC65781A96597670000000049454E44AE426082');

-- ===== Interactions =====
-- GpcId: 5001 Amoxicillin capsule, 5002 Amoxicillin suspension, 5003 Warfarin, 5004 Lisinopril, 5005 Ibuprofen, 5006 Vitamin D3.
INSERT INTO InteractionSearch VALUES
('Amoxicillin', 5001), ('Amoxicillin', 5002), ('Amoxisamp', 5001),
('Warfarin', 5003), ('Warfasamp', 5003),
('Lisinopril', 5004), ('Lisisamp', 5004),
('Ibuprofen', 5005), ('Ibusamp', 5005),
('Vitamin D3', 5006);

INSERT INTO DrugInteractionClass VALUES
(10, 'Warfarin'), (11, 'NSAIDs'), (12, 'ACE inhibitors'), (13, 'Penicillins');

-- SeverityRanking 1 Severe, 2 Major, 3 Moderate, 4 Minor.
INSERT INTO DrugInteraction VALUES
(1, 1, 'Severe', 2, 'Probable', 'may increase the risk of bleeding with', 'Warfarin may increase the risk of bleeding with NSAIDs.', 'Both drugs impair hemostasis; serious GI bleeding has been reported (sample).', 'Taking these together may cause serious bleeding (sample).'),
(2, 2, 'Major', 3, 'Suspected', 'may change blood pressure control with', 'ACE inhibitors may increase the renal risk of NSAIDs.', 'NSAIDs inhibit renal prostaglandins (sample).', 'Your blood pressure medicine may work less well (sample).'),
(3, 3, 'Moderate', 4, 'Possible', 'may increase the anticoagulant effect of', 'Warfarin effect may be increased by penicillins.', 'Changes in gut flora may alter vitamin K production (sample).', 'Your INR may rise during antibiotic treatment (sample).'),
(4, 4, 'Minor', 5, 'Unlikely', 'may slightly change the effect of', 'ACE inhibitors may slightly change penicillin levels.', 'Clinical significance is minimal (sample).', 'No action is usually needed (sample).');

INSERT INTO DrugInteractionMapV2 VALUES
(1, 10, 11, 5003, 5005), (1, 11, 10, 5005, 5003),
(2, 11, 12, 5005, 5004), (2, 12, 11, 5004, 5005),
(3, 13, 10, 5001, 5003), (3, 13, 10, 5002, 5003), (3, 10, 13, 5003, 5001), (3, 10, 13, 5003, 5002),
(4, 13, 12, 5001, 5004), (4, 13, 12, 5002, 5004), (4, 12, 13, 5004, 5001), (4, 12, 13, 5004, 5002);

INSERT INTO DrugInteractionClinicalManagement VALUES
(1, 'Avoid the combination if possible; monitor for bleeding (sample).'),
(2, 'Monitor blood pressure and renal function (sample).'),
(3, 'Monitor INR during and after antibiotic therapy (sample).'),
(4, 'No special monitoring is needed (sample).');

-- CpConceptId is what the user picks on the lifestyle screen; ConceptId is the specific concept.
INSERT INTO LifestyleConceptMap VALUES
(901, 'Ethanol', 90, 'Alcohol'),
(902, 'Beer', 90, 'Alcohol'),
(911, 'Vitamin K-rich foods', 91, 'Food'),
(921, 'Tobacco smoke', 92, 'Smoking');

INSERT INTO LifestyleInteraction VALUES
(1, 901, 2, 'Major', 3, 'Suspected', 'Acute alcohol intake may increase the INR (sample).', 'Limit alcohol while taking warfarin (sample).'),
(2, 911, 3, 'Moderate', 2, 'Probable', 'Large changes in vitamin K intake alter warfarin response (sample).', 'Keep your diet steady (sample).'),
(3, 901, 3, 'Moderate', 4, 'Possible', 'Alcohol increases the risk of GI bleeding with NSAIDs (sample).', 'Avoid heavy drinking (sample).'),
(4, 921, 4, 'Minor', 5, 'Unlikely', 'Smoking may slightly lower warfarin levels (sample).', 'Tell your doctor if you stop smoking (sample).');

INSERT INTO LifestyleInteractionMapV2 VALUES
(1, 'Warfarin', 802, 5003),
(2, 'Warfarin', 802, 5003),
(3, 'Ibuprofen', 804, 5005),
(4, 'Warfarin', 802, 5003);

INSERT INTO LifestyleInteractionClinicalManagement VALUES
(1, 901, 'Advise patients to limit alcohol; check INR (sample).'),
(2, 911, 'Advise a consistent vitamin K intake (sample).'),
(3, 901, 'Advise against heavy alcohol use (sample).'),
(4, 921, 'Monitor INR when smoking habits change (sample).');

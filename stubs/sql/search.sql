-- Search area: a product whose name holds an apostrophe (type-ahead, results and recents must
-- still match it). CpNum 9 has no monograph, like Vitamin D3 in core.sql.
INSERT INTO Product VALUES
(1009, 9, 5007, 'Sunny''s Vitamin D3', 'Sunny''s Vitamin D3 2000 unit oral tablet', 'Cholecalciferol 2000 unit oral tablet', NULL, 'Sample Pharma Inc', 'OTC', 'Not Applicable', NULL, NULL, NULL, 'Non-DESI', '50001-0707', NULL);
INSERT INTO ProductTherapeuticConcept VALUES (1009, 7005, 5);

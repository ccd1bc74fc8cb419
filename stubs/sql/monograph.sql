-- Monograph area sample rows (after core.sql): Ibuprofen (CpNum 4) has a single IV compatibility agent,
-- so its IV compatibility section opens the results at once.
INSERT INTO MonographIVCompatibilityProduct VALUES (4, 'Ibuprofen');

INSERT INTO MonographIvCompatibility VALUES
(4, 'Ibuprofen', 'Famotidine', NULL, 'C', 'Ysite'),
(4, 'Ibuprofen', NULL, 'Sodium chloride 0.9%', 'C', 'Soln');

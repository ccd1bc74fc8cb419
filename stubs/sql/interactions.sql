-- Interactions area: the app shows these texts as plain text, and builds each summary as
-- "<drug class> <ForwardObservationText> <drug class>", so the observation is a verb phrase.
UPDATE DrugInteraction SET ForwardObservationText = 'may increase the risk of bleeding with' WHERE DrugInteractionId = 1;
UPDATE DrugInteraction SET ForwardObservationText = 'may change blood pressure control with' WHERE DrugInteractionId = 2;
UPDATE DrugInteraction SET ForwardObservationText = 'may increase the anticoagulant effect of' WHERE DrugInteractionId = 3;
UPDATE DrugInteraction SET ForwardObservationText = 'may slightly change the effect of' WHERE DrugInteractionId = 4;
UPDATE DrugInteraction SET ProfessionalNotes = REPLACE(REPLACE(ProfessionalNotes, '<p>', ''), '</p>', '');
UPDATE DrugInteractionClinicalManagement SET ClinicalManagementText = REPLACE(REPLACE(ClinicalManagementText, '<p>', ''), '</p>', '');
UPDATE LifestyleInteraction SET ProfessionalNotes = REPLACE(REPLACE(ProfessionalNotes, '<p>', ''), '</p>', '');
UPDATE LifestyleInteractionClinicalManagement SET ClinicalManagementText = REPLACE(REPLACE(ClinicalManagementText, '<p>', ''), '</p>', '');

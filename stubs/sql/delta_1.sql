UPDATE Monograph /* Stand-in sample delta served by stubs.StubServer: client rules, no comment lines, each statement ends on a line ending in a semicolon */
SET Description = '<p><b>Warfarin</b> is an oral vitamin K antagonist anticoagulant. Updated by the sample delta: check the INR at least every 4 weeks once stable (sample).</p>', DescriptionNonHtml = 'Warfarin is an oral vitamin K antagonist anticoagulant. Updated by the sample delta (sample).' WHERE CpNum = 2;
INSERT INTO InteractionSearch (Name, GpcId) VALUES ('Warfarin sodium', 5003);
INSERT INTO BrandedNameStub (CpNum, BrandedNameStubName, GenericNameStub) VALUES (2, 'Warfasamp Plus', 'Warfarin');

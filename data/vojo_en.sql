-- Sample content, English: the last three stages of the Camino Francés to Santiago de Compostela.
INSERT INTO android_metadata VALUES ('en_US');

INSERT INTO Category(_id, name) VALUES
 (11, 'Offers'), (12, 'Friends'), (13, 'Points of interest'), (14, 'Hotels'), (15, 'Hostels'),
 (16, 'Entertainment'), (17, 'Bars and restaurants'), (18, 'Pharmacies'), (19, 'Nightlife'),
 (20, 'Shops'), (21, 'Healthcare'), (22, 'Professional services'), (23, 'Transport'),
 (24, 'Public services'), (25, 'Tourism');

INSERT INTO Way(_id, title, name, distance, stages, description, position, poly) VALUES
 (1, 'Camino Francés', 'Palas de Rei - Santiago de Compostela', 68, 3,
 '==The last 68 km==
The **French Way** crosses Galicia through villages, oak woods and eucalyptus groves.
These three stages take you from //Palas de Rei// to the cathedral of Santiago.', 1,
 'cutdG~z_o@sb@nuDwj@vyEwQ~mDgbCnlF_X~bBgEvhKg^fiBo}@ffFvQv`EoKnhCfEn~GvQvrF~p@vyEf^fmEvj@vnCgEvgD~p@fqHn}@fmEnKvgDnKnoBfT~wD');

INSERT INTO Stage(_id, wayId, position, name, distance, description, advices, warnings,
                  byBoat, byBus, byPlane, byTrain, dificulty, poly, slope) VALUES
 (1, 1, 1, 'Palas de Rei - Arzúa', 29,
 'The longest stage: through **Leboreiro** and over the medieval bridge of **Furelos** to Melide, famous for its octopus.
Then up and down through Boente and Ribadiso to Arzúa.',
 'Water|There are fountains in Leboreiro, Melide and Ribadiso.
Food|Try the <b>pulpo á feira</b> in Melide.',
 'Roads|The route crosses the N-547 several times: take care.', 0, 1, 0, 0, 1,
 'cutdG~z_o@sb@nuDwj@vyEwQ~mDgbCnlF_X~bBgEvhKg^fiBo}@ffFvQv`E',
 '0,565;4000,520;8000,470;11500,440;14500,420;15500,455;20000,400;22000,410;26500,300;29000,390'),
 (2, 1, 2, 'Arzúa - O Pedrouzo', 19,
 'A gentle stage among farms and eucalyptus woods, past **Salceda** and **Santa Irene**.',
 'Cheese|Arzúa is the home of the Arzúa-Ulloa cheese.',
 '', 0, 1, 0, 0, 0,
 'wd_eGviyp@oKnhCfEn~GvQvrF~p@vyEf^fmEvj@vnC',
 '0,390;2000,370;6000,390;10000,360;13000,400;16500,330;19000,300'),
 (3, 1, 3, 'O Pedrouzo - Santiago de Compostela', 20,
 'The last stage: past the airport and **Monte do Gozo**, where pilgrims first see the towers of the cathedral.',
 'Credential|Keep your credential stamped to get the <i>Compostela</i>.',
 'Airport|The path runs along the airport fence near Lavacolla.
City|Watch the traffic when entering Santiago.', 0, 1, 1, 1, 0,
 'g{zdGf_`r@gEvgD~p@fqHn}@fmEnKvgDnKnoBfT~wD',
 '0,290;2500,300;8000,310;10500,340;14500,370;16500,300;20000,260');

INSERT INTO Media(_id, author, site, path) VALUES
 (1, 'Sample author', 'example.org', 'way1.png'),
 (2, 'Sample author', 'example.org', 'way1_2.png'),
 (3, 'Sample author', 'example.org', 'stage1.png'),
 (4, 'Sample author', 'example.org', 'stage2.png'),
 (5, 'Sample author', 'example.org', 'stage3.png');

-- Ids ...001 (first step), ...002 (Barry) and ...003 (footprint) are the special check-in POIs.
INSERT INTO Poi(id, name, description, icon, address, lat, lng, categoryId, phones, schedules, updated) VALUES
 ('000000000000000000000001', 'First step', 'Welcome to the Camino: your first check-in.', '', 'Palas de Rei', 42.8740, -7.8700, 13, '[]', '[]', 1420070400),
 ('000000000000000000000002', 'Barry', 'Barry the dog walks the Camino with you.', '', 'Monte do Gozo', 42.8865, -8.4950, 13, '[]', '[]', 1420070400),
 ('000000000000000000000003', 'Footprint', 'Your footprint on the Camino.', '', 'Santiago de Compostela', 42.8815, -8.5420, 13, '[]', '[]', 1420070400),
 ('000000000000000000000004', 'Melide hostel', 'Public hostel, 156 beds.', '', 'Rúa San Antonio, Melide', 42.9145, -8.0135, 15,
  '["+34981000004"]', '[{"day":128,"from":"13:00","to":"22:00"}]', 1420070400),
 ('000000000000000000000005', 'Melide octopus house', 'Octopus, bread and wine at long wooden tables.', '', 'Avenida de Lugo, Melide', 42.9137, -8.0148, 17,
  '["+34981000005","+34600000005"]', '[{"day":31,"from":"10:00","to":"23:00"},{"day":96,"from":"10:00","to":"01:00"}]', 1420070400),
 ('000000000000000000000006', 'Melide pharmacy', '', '', 'Rúa Principal, Melide', 42.9141, -8.0160, 18,
  '["+34981000006"]', '[{"day":31,"from":"09:30","to":"14:00"},{"day":31,"from":"16:30","to":"20:30"},{"day":32,"from":"10:00","to":"14:00"}]', 1420070400),
 ('000000000000000000000007', 'Furelos bridge', 'Medieval bridge of four arches over the river Furelos.', '', 'Furelos', 42.9098, -7.9982, 25, '[]', '[]', 1420070400),
 ('000000000000000000000008', 'Arzúa hotel', 'Small hotel on the Camino.', '', 'Rúa Lugo, Arzúa', 42.9268, -8.1610, 14,
  '["+34981000008"]', '[]', 1420070400),
 ('000000000000000000000009', 'Arzúa cheese shop', 'Arzúa-Ulloa cheese and local honey.', '', 'Rúa Santiago, Arzúa', 42.9275, -8.1660, 20,
  '["+34981000009"]', '[{"day":63,"from":"09:00","to":"21:00"}]', 1420070400),
 ('000000000000000000000010', 'Santa Irene hostel', 'Private hostel in a stone house.', '', 'Santa Irene', 42.9172, -8.3040, 15,
  '["+34981000010"]', '[{"day":128,"from":"12:00","to":"22:00"}]', 1420070400),
 ('000000000000000000000011', 'Santa Irene fountain', 'Baroque fountain with drinking water.', '', 'Santa Irene', 42.9168, -8.3055, 24, '[]', '[]', 1420070400),
 ('000000000000000000000012', 'O Pedrouzo health centre', 'Primary care centre.', '', 'O Pedrouzo', 42.9060, -8.3590, 21,
  '["+34981000012"]', '[{"day":31,"from":"08:00","to":"21:00"}]', 1420070400),
 ('000000000000000000000013', 'Lavacolla bar', 'Breakfast and sandwiches.', '', 'Lavacolla', 42.8985, -8.4380, 17,
  '["+34981000013"]', '[{"day":128,"from":"07:00","to":"22:00"}]', 1420070400),
 ('000000000000000000000014', 'Santiago airport', 'Rosalía de Castro airport.', '', 'Lavacolla', 42.8960, -8.4150, 23,
  '["+34981000014"]', '[]', 1420070400),
 ('000000000000000000000015', 'Monte do Gozo monument', 'Viewpoint over Santiago.', '', 'Monte do Gozo', 42.8872, -8.4965, 25, '[]', '[]', 1420070400),
 ('000000000000000000000016', 'Obradoiro hotel', 'Hotel next to the cathedral square.', '', 'Praza do Obradoiro, Santiago', 42.8812, -8.5430, 14,
  '["+34981000016"]', '[]', 1420070400),
 ('000000000000000000000017', 'Santiago music bar', 'Live folk music at night.', '', 'Rúa do Franco, Santiago', 42.8818, -8.5410, 19,
  '["+34981000017"]', '[{"day":112,"from":"22:00","to":"04:00"}]', 1420070400),
 ('000000000000000000000018', 'Pilgrim luggage service', 'Luggage transport between stages.', '', 'Rúa de San Pedro, Santiago', 42.8830, -8.5300, 22,
  '["+34981000018"]', '[{"day":31,"from":"09:00","to":"19:00"}]', 1420070400),
 ('000000000000000000000019', 'Santiago cinema', 'Films in original version.', '', 'Rúa do Hórreo, Santiago', 42.8850, -8.5250, 16,
  '["+34981000019"]', '[{"day":128,"from":"16:00","to":"23:30"}]', 1420070400);

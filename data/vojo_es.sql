-- Contenido de ejemplo, español: las tres últimas etapas del Camino Francés hasta Santiago de Compostela.
INSERT INTO android_metadata VALUES ('es_ES');

INSERT INTO Category(_id, name) VALUES
 (11, 'Ofertas'), (12, 'Amigos'), (13, 'Puntos de interés'), (14, 'Hoteles'), (15, 'Albergues'),
 (16, 'Ocio'), (17, 'Bares y restaurantes'), (18, 'Farmacias'), (19, 'Vida nocturna'),
 (20, 'Tiendas'), (21, 'Salud'), (22, 'Servicios profesionales'), (23, 'Transporte'),
 (24, 'Servicios públicos'), (25, 'Turismo');

INSERT INTO Way(_id, title, name, distance, stages, description, position, poly) VALUES
 (1, 'Camino Francés', 'Palas de Rei - Santiago de Compostela', 68, 3,
 '==Los últimos 68 km==
El **Camino Francés** cruza Galicia entre aldeas, robledales y eucaliptos.
Estas tres etapas te llevan de //Palas de Rei// a la catedral de Santiago.', 1,
 'cutdG~z_o@sb@nuDwj@vyEwQ~mDgbCnlF_X~bBgEvhKg^fiBo}@ffFvQv`EoKnhCfEn~GvQvrF~p@vyEf^fmEvj@vnCgEvgD~p@fqHn}@fmEnKvgDnKnoBfT~wD');

INSERT INTO Stage(_id, wayId, position, name, distance, description, advices, warnings,
                  byBoat, byBus, byPlane, byTrain, dificulty, poly, slope) VALUES
 (1, 1, 1, 'Palas de Rei - Arzúa', 29,
 'La etapa más larga: por **Leboreiro** y el puente medieval de **Furelos** hasta Melide, famosa por su pulpo.
Después, subidas y bajadas por Boente y Ribadiso hasta Arzúa.',
 'Agua|Hay fuentes en Leboreiro, Melide y Ribadiso.
Comida|Prueba el <b>pulpo á feira</b> en Melide.',
 'Carreteras|El camino cruza varias veces la N-547: ten cuidado.', 0, 1, 0, 0, 1,
 'cutdG~z_o@sb@nuDwj@vyEwQ~mDgbCnlF_X~bBgEvhKg^fiBo}@ffFvQv`E',
 '0,565;4000,520;8000,470;11500,440;14500,420;15500,455;20000,400;22000,410;26500,300;29000,390'),
 (2, 1, 2, 'Arzúa - O Pedrouzo', 19,
 'Una etapa suave entre granjas y eucaliptos, por **Salceda** y **Santa Irene**.',
 'Queso|Arzúa es la tierra del queso Arzúa-Ulloa.',
 '', 0, 1, 0, 0, 0,
 'wd_eGviyp@oKnhCfEn~GvQvrF~p@vyEf^fmEvj@vnC',
 '0,390;2000,370;6000,390;10000,360;13000,400;16500,330;19000,300'),
 (3, 1, 3, 'O Pedrouzo - Santiago de Compostela', 20,
 'La última etapa: junto al aeropuerto y por el **Monte do Gozo**, desde donde los peregrinos ven por primera vez las torres de la catedral.',
 'Credencial|Sella tu credencial para obtener la <i>Compostela</i>.',
 'Aeropuerto|El camino bordea la valla del aeropuerto cerca de Lavacolla.
Ciudad|Cuidado con el tráfico al entrar en Santiago.', 0, 1, 1, 1, 0,
 'g{zdGf_`r@gEvgD~p@fqHn}@fmEnKvgDnKnoBfT~wD',
 '0,290;2500,300;8000,310;10500,340;14500,370;16500,300;20000,260');

INSERT INTO Media(_id, author, site, path) VALUES
 (1, 'Autor de ejemplo', 'example.org', 'way1.png'),
 (2, 'Autor de ejemplo', 'example.org', 'way1_2.png'),
 (3, 'Autor de ejemplo', 'example.org', 'stage1.png'),
 (4, 'Autor de ejemplo', 'example.org', 'stage2.png'),
 (5, 'Autor de ejemplo', 'example.org', 'stage3.png');

-- Los ids ...001 (primer paso), ...002 (Barry) y ...003 (huella) son los POIs especiales de los check-ins.
INSERT INTO Poi(id, name, description, icon, address, lat, lng, categoryId, phones, schedules, updated) VALUES
 ('000000000000000000000001', 'Primer paso', 'Bienvenido al Camino: tu primer check-in.', '', 'Palas de Rei', 42.8740, -7.8700, 13, '[]', '[]', 1420070400),
 ('000000000000000000000002', 'Barry', 'Barry, el perro que hace el Camino contigo.', '', 'Monte do Gozo', 42.8865, -8.4950, 13, '[]', '[]', 1420070400),
 ('000000000000000000000003', 'Huella', 'Tu huella en el Camino.', '', 'Santiago de Compostela', 42.8815, -8.5420, 13, '[]', '[]', 1420070400),
 ('000000000000000000000004', 'Albergue de Melide', 'Albergue público, 156 plazas.', '', 'Rúa San Antonio, Melide', 42.9145, -8.0135, 15,
  '["+34981000004"]', '[{"day":128,"from":"13:00","to":"22:00"}]', 1420070400),
 ('000000000000000000000005', 'Pulpería de Melide', 'Pulpo, pan y vino en largas mesas de madera.', '', 'Avenida de Lugo, Melide', 42.9137, -8.0148, 17,
  '["+34981000005","+34600000005"]', '[{"day":31,"from":"10:00","to":"23:00"},{"day":96,"from":"10:00","to":"01:00"}]', 1420070400),
 ('000000000000000000000006', 'Farmacia de Melide', '', '', 'Rúa Principal, Melide', 42.9141, -8.0160, 18,
  '["+34981000006"]', '[{"day":31,"from":"09:30","to":"14:00"},{"day":31,"from":"16:30","to":"20:30"},{"day":32,"from":"10:00","to":"14:00"}]', 1420070400),
 ('000000000000000000000007', 'Puente de Furelos', 'Puente medieval de cuatro arcos sobre el río Furelos.', '', 'Furelos', 42.9098, -7.9982, 25, '[]', '[]', 1420070400),
 ('000000000000000000000008', 'Hotel de Arzúa', 'Pequeño hotel en el Camino.', '', 'Rúa Lugo, Arzúa', 42.9268, -8.1610, 14,
  '["+34981000008"]', '[]', 1420070400),
 ('000000000000000000000009', 'Quesería de Arzúa', 'Queso Arzúa-Ulloa y miel de la zona.', '', 'Rúa Santiago, Arzúa', 42.9275, -8.1660, 20,
  '["+34981000009"]', '[{"day":63,"from":"09:00","to":"21:00"}]', 1420070400),
 ('000000000000000000000010', 'Albergue de Santa Irene', 'Albergue privado en una casa de piedra.', '', 'Santa Irene', 42.9172, -8.3040, 15,
  '["+34981000010"]', '[{"day":128,"from":"12:00","to":"22:00"}]', 1420070400),
 ('000000000000000000000011', 'Fuente de Santa Irene', 'Fuente barroca de agua potable.', '', 'Santa Irene', 42.9168, -8.3055, 24, '[]', '[]', 1420070400),
 ('000000000000000000000012', 'Centro de salud de O Pedrouzo', 'Centro de atención primaria.', '', 'O Pedrouzo', 42.9060, -8.3590, 21,
  '["+34981000012"]', '[{"day":31,"from":"08:00","to":"21:00"}]', 1420070400),
 ('000000000000000000000013', 'Bar de Lavacolla', 'Desayunos y bocadillos.', '', 'Lavacolla', 42.8985, -8.4380, 17,
  '["+34981000013"]', '[{"day":128,"from":"07:00","to":"22:00"}]', 1420070400),
 ('000000000000000000000014', 'Aeropuerto de Santiago', 'Aeropuerto Rosalía de Castro.', '', 'Lavacolla', 42.8960, -8.4150, 23,
  '["+34981000014"]', '[]', 1420070400),
 ('000000000000000000000015', 'Monumento del Monte do Gozo', 'Mirador sobre Santiago.', '', 'Monte do Gozo', 42.8872, -8.4965, 25, '[]', '[]', 1420070400),
 ('000000000000000000000016', 'Hotel Obradoiro', 'Hotel junto a la plaza de la catedral.', '', 'Praza do Obradoiro, Santiago', 42.8812, -8.5430, 14,
  '["+34981000016"]', '[]', 1420070400),
 ('000000000000000000000017', 'Bar de música de Santiago', 'Música folk en directo por la noche.', '', 'Rúa do Franco, Santiago', 42.8818, -8.5410, 19,
  '["+34981000017"]', '[{"day":112,"from":"22:00","to":"04:00"}]', 1420070400),
 ('000000000000000000000018', 'Servicio de equipajes', 'Transporte de mochilas entre etapas.', '', 'Rúa de San Pedro, Santiago', 42.8830, -8.5300, 22,
  '["+34981000018"]', '[{"day":31,"from":"09:00","to":"19:00"}]', 1420070400),
 ('000000000000000000000019', 'Cine de Santiago', 'Películas en versión original.', '', 'Rúa do Hórreo, Santiago', 42.8850, -8.5250, 16,
  '["+34981000019"]', '[{"day":128,"from":"16:00","to":"23:30"}]', 1420070400);

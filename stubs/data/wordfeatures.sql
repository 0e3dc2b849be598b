-- Word-features database (righttoread.db) for the stand-in server: Room schema version 5 as
-- DatabaseUtility_Impl creates it. DataGenerator runs these statements with sqlite-jdbc, fills each
-- NULL IMG_DATA with a generated PNG (data URI), and sets PRAGMA user_version = 5.
CREATE TABLE IF NOT EXISTS `Dictionary` (`DICTIONARY_ID` INTEGER NOT NULL, `DICTIONARY_WORD` TEXT, `VERB` TEXT, `NOUN` TEXT, `ADVERB` TEXT, `ADJECTIVE` TEXT, `DICTIONARY_SOURCE` TEXT, `SOURCE_LANG` TEXT, PRIMARY KEY(`DICTIONARY_ID`));
CREATE TABLE IF NOT EXISTS `translation_data` (`word_id` INTEGER NOT NULL, `word` TEXT, `translation` TEXT, `source` TEXT, `language` TEXT, PRIMARY KEY(`word_id`));
CREATE TABLE IF NOT EXISTS `syllabify` (`SYLLABLIFY_ID` INTEGER NOT NULL, `WORD` TEXT, `SYLLABLE` TEXT, `SOURCE` TEXT, PRIMARY KEY(`SYLLABLIFY_ID`));
CREATE TABLE IF NOT EXISTS `picture_dictionary` (`KEY_WORD_ID` INTEGER NOT NULL, `IMG_DATA` TEXT, `KEY_WORD` TEXT, `SOURCE` TEXT, PRIMARY KEY(`KEY_WORD_ID`));
CREATE  INDEX `index_picture_dictionary_KEY_WORD` ON `picture_dictionary` (`KEY_WORD`);
CREATE TABLE IF NOT EXISTS `synonyms` (`SYNONYMS_ID` INTEGER NOT NULL, `KEY_WORD_ID` INTEGER NOT NULL, `SYNONYMS_WORD` TEXT, PRIMARY KEY(`SYNONYMS_ID`), FOREIGN KEY(`KEY_WORD_ID`) REFERENCES `picture_dictionary`(`KEY_WORD_ID`) ON UPDATE NO ACTION ON DELETE NO ACTION );
CREATE  INDEX `index_synonyms_SYNONYMS_WORD` ON `synonyms` (`SYNONYMS_WORD`);
CREATE  INDEX `index_synonyms_KEY_WORD_ID` ON `synonyms` (`KEY_WORD_ID`);
CREATE TABLE IF NOT EXISTS `version` (`VERSION` TEXT NOT NULL, PRIMARY KEY(`VERSION`));
CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT);
INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3931c1017cf45ffdb6371590517090da');

INSERT INTO `version` (`VERSION`) VALUES ('v1.0');

INSERT INTO `Dictionary` VALUES (1, 'apple', NULL, 'A round fruit with red, green or yellow skin.', NULL, NULL, 'wordnet', 'en');
INSERT INTO `Dictionary` VALUES (2, 'tree', NULL, 'A tall plant with a wooden trunk and branches.', NULL, NULL, 'wordnet', 'en');
INSERT INTO `Dictionary` VALUES (3, 'river', NULL, 'A large stream of water flowing to the sea.', NULL, NULL, 'wordnet', 'en');
INSERT INTO `Dictionary` VALUES (4, 'calm', 'To make quiet.', NULL, NULL, 'Still and quiet, without waves or wind.', 'wordnet', 'en');
INSERT INTO `Dictionary` VALUES (5, 'hard', NULL, NULL, 'With great force.', 'Firm and not easy to press.', 'wordnet', 'en');

INSERT INTO `translation_data` VALUES (1, 'apple', 'सेब', 'rtm', 'hi');
INSERT INTO `translation_data` VALUES (2, 'apple', 'manzana', 'rtm', 'es');
INSERT INTO `translation_data` VALUES (3, 'tree', 'पेड़', 'rtm', 'hi');
INSERT INTO `translation_data` VALUES (4, 'river', 'नदी', 'rtm', 'hi');
INSERT INTO `translation_data` VALUES (5, 'boat', 'barco', 'rtm', 'es');

INSERT INTO `syllabify` VALUES (1, 'apple', 'ap-ple', 'en');
INSERT INTO `syllabify` VALUES (2, 'garden', 'gar-den', 'en');
INSERT INTO `syllabify` VALUES (3, 'river', 'riv-er', 'en');
INSERT INTO `syllabify` VALUES (4, 'little', 'lit-tle', 'en');
INSERT INTO `syllabify` VALUES (5, 'village', 'vil-lage', 'en');

INSERT INTO `picture_dictionary` VALUES (1, NULL, 'apple', 'rtm');
INSERT INTO `picture_dictionary` VALUES (2, NULL, 'tree', 'rtm');
INSERT INTO `picture_dictionary` VALUES (3, NULL, 'boat', 'rtm');
INSERT INTO `picture_dictionary` VALUES (4, NULL, 'bird', 'rtm');

INSERT INTO `synonyms` VALUES (1, 1, 'fruit');
INSERT INTO `synonyms` VALUES (2, 3, 'ship');
INSERT INTO `synonyms` VALUES (3, 4, 'sparrow');
